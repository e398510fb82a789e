/*
 * Builds a flat fence panel with a textured, transparent middle and solid-coloured end posts, each
 * in its own material group, placed at half the depth. Scaling is non-uniform and bounded by
 * textureSize, and collisions use a thin polyhedron box.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class TextureFencePiece extends Piece implements CreateColliderShapeListener {

    private byte textureSize = 1;
    private Texture texture;

    public TextureFencePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
        updateScaleLimits();
    }

    /**
     * Scale snaps to half the texture size; with textureSize 1 the step and the x and y minimum
     * are 0.5, the maximum is 24 by 12, and z stays 1.
     */
    private void updateScaleLimits() {
        scaleStep = textureSize / 2.0f;
        maxScale = new Vector3(24.0f, 12.0f, 1);
        minScale = new Vector3(scaleStep, scaleStep, 1);
    }

    public byte getTextureSize() {
        return textureSize;
    }

    public void setTextureSize(byte textureSize) {
        this.textureSize = textureSize;
        updateScaleLimits();
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfDepth = (short) (depth / 2);
        // One texture repeat spans textureSize × 16 units, so width 64 with textureSize 1 gives a
        // UV scale of 4, which WrapMode.REPEAT tiles across.
        float divScale = 1.0f / (textureSize * 16);

        PlaneGeometry part1 = new PlaneGeometry(width - 16, height);
        UVMapping.Options options = new UVMapping.Options();
        options.scale.set(width * divScale, height * divScale);
        UVMapping.transform(part1, options);
        part1.setGroups(0);

        // Two 8-unit posts, centred 4 units in from each end, fill the 16 units left out of the
        // middle panel and take material group 1.
        PlaneGeometry part2 = new PlaneGeometry(8, height);
        part2.translateX(-halfWidth + 4);
        part2.setGroups(1);
        part1.merge(part2);

        PlaneGeometry part3 = new PlaneGeometry(8, height);
        part3.translateX(halfWidth - 4);
        part3.setGroups(1);
        part1.merge(part3);

        return part1.translateZ(halfDepth);
    }

    @Override
    public Material createMaterial(int... args) {
        // MultiMaterial is built from cachedGeometry, so the geometry has to exist before the
        // materials are grouped.
        getGeometry();

        MeshMaterial material = (MeshMaterial) super.createMaterial();
        if (texture == null) {
            texture = new Texture(helper.context, "textures/fence/" + filename);
            texture.setFilter(Filter.NEAREST);
            texture.setWrapMode(WrapMode.REPEAT);
        }
        material.setTransparent(true);
        material.setTexture(texture);
        material.setFaceCulling(Material.FaceCulling.NONE);

        MeshMaterial material1 = (MeshMaterial) super.createMaterial();
        material1.setColor(0x424242);
        material1.setFaceCulling(Material.FaceCulling.NONE);

        Material[] materials = {material, material1};
        return MultiMaterial.createFromGeometry(cachedGeometry, materials);
    }

    @Override
    public ColliderShape createColliderShape(PieceView pieceView) {
        Geometry geometry = new BoxGeometry(pieceView.width, pieceView.height, 0.5f);
        // A box 0.5 units deep is moved to half the piece depth, the same z where createGeometry
        // places the panel.
        geometry.translate(0, 0, pieceView.depth * 0.5f);
        Shape[] shapes = {new PolyhedronShape(geometry)};
        return new ColliderShape(colliderType, geometry, shapes);
    }

}
