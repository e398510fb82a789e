/*
 * Builds a brick piece textured with one tile of the shared brick atlas, using box geometry from
 * BrickPiece at the same dimensions. createMaterial clones the atlas texture once and points the
 * clone at the tile. When displacement is set, createGeometry converts the box to non-indexed
 * form, and applyDisplacement reads the tile's pixels from the bricks asset to add inward copies
 * of faces wherever the tile's edges are transparent. Those copies need the two-sided,
 * alpha-tested material and rule out instanced meshes. Pieces whose filename starts with tnt also
 * explode.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;

import java.util.ArrayList;

public class TextureBrickPiece extends Piece implements ExplosivePiece {

    /**
     * Per-piece clone of the shared atlas, made on the first createMaterial call and reused
     * afterwards, so each piece keeps its own tile offset without changing helper.bricksTexture.
     */
    private Texture texture;
    /**
     * Read when the texture is first cloned and by applyDisplacement, so changing it after the
     * first createMaterial leaves the cached clone's offset unchanged.
     */
    private int tileIndex;
    private boolean transparent = false;
    private boolean displacement = false;

    public TextureBrickPiece(PieceHelper helper) {
        super(helper);
    }

    public int getTileIndex() {
        return tileIndex;
    }

    public void setTileIndex(int tileIndex) {
        this.tileIndex = tileIndex;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public void setDisplacement(boolean displacement) {
        this.displacement = displacement;
    }

    @Override
    public Material createMaterial(int... args) {
        MeshGouraudMaterial material = (MeshGouraudMaterial) super.createMaterial();
        material.setSpecularColor(0x303030);
        if (texture == null) {
            texture = helper.bricksTexture.clone();
            PieceHelper.getTileOffset(helper.bricksTexture, tileIndex, texture.offset);
        }
        material.setTexture(texture);
        if (transparent) {
            material.setTransparent(true);
        }
        // Displaced geometry adds extra faces inside the box, so neither side is culled, and alpha
        // testing discards transparent texels instead of blending them.
        if (displacement) {
            material.setFaceCulling(Material.FaceCulling.NONE);
            material.setAlphaTest(true);
        }
        return material;
    }

    /**
     * Reads this tile's strip from the bricks asset, measures how far each of its six 16-pixel
     * tiles stays opaque inward from each edge, and merges into geometry moved copies of its
     * faces. The geometry must be non-indexed, because every vertex is read with its own normal
     * and uv.
     */
    private void applyDisplacement(Geometry geometry) {
        Vector2 tileOffset = new Vector2();
        PieceHelper.getTileOffset(helper.bricksTexture, tileIndex, tileOffset);

        // The tile offset is a fraction of the atlas size, so multiplying by the atlas pixel size
        // gives the strip's top-left pixel; the strip holds six 16×16 tiles side by side.
        int left = (int) (tileOffset.x * helper.bricksTexture.getWidth());
        int top = (int) (tileOffset.y * helper.bricksTexture.getHeight());
        Rect rect = new Rect(left, top, left + 16 * 6, top + 16);
        Bitmap bitmap = ImageUtils.getBitmapFromAsset(helper.context, "textures/bricks.png", rect, null);

        // Measure the opaque border widths of each of the six 16px tiles
        Rect[] edgesList = {
            new Rect(), new Rect(), new Rect(),
            new Rect(), new Rect(), new Rect()
        };
        Rect tempEdges = new Rect();
        // For each row, left counts opaque pixels from the tile's left edge up to the first clear
        // one, so 3 opaque pixels followed by a clear one give 3. Counts of 0, 15 or 16 are
        // ignored, and the largest accepted count over all rows is kept. Right, top and bottom are
        // measured the same way from their own edges.
        for (int i = 0; i < edgesList.length; i++) {
            int offsetX = i * 16;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                tempEdges.left = 0;
                for (int x = offsetX; x < offsetX + 16; x++) {
                    if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                        tempEdges.left++;
                    } else {
                        break;
                    }
                }
                if (tempEdges.left > 0 && tempEdges.left < 15) {
                    edgesList[i].left = Math.max(tempEdges.left, edgesList[i].left);
                }
                tempEdges.right = 0;
                for (int x = offsetX + 15; x >= offsetX; x--) {
                    if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                        tempEdges.right++;
                    } else {
                        break;
                    }
                }
                if (tempEdges.right > 0 && tempEdges.right < 15) {
                    edgesList[i].right = Math.max(tempEdges.right, edgesList[i].right);
                }
            }
            for (int x = offsetX; x < offsetX + 16; x++) {
                tempEdges.top = 0;
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                        tempEdges.top++;
                    } else {
                        break;
                    }
                }
                if (tempEdges.top > 0 && tempEdges.top < 15) {
                    edgesList[i].top = Math.max(tempEdges.top, edgesList[i].top);
                }
                tempEdges.bottom = 0;
                for (int y = bitmap.getHeight() - 1; y >= 0; y--) {
                    if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                        tempEdges.bottom++;
                    } else {
                        break;
                    }
                }
                if (tempEdges.bottom > 0 && tempEdges.bottom < 15) {
                    edgesList[i].bottom = Math.max(tempEdges.bottom, edgesList[i].bottom);
                }
            }
        }
        // The pixels are no longer needed once the border widths are measured.
        bitmap.recycle();

        ArrayList<Vector3> vertices = new ArrayList<>();
        ArrayList<Vector3> normals = new ArrayList<>();
        ArrayList<Vector2> uvs = new ArrayList<>();

        Vector3 vertex = new Vector3();
        Vector3 normal = new Vector3();
        Vector2 uv = new Vector2();

        // Top and bottom insets use the smallest border among tiles 0, 1, 4 and 5, at 4 geometry
        // units per pixel; top borders of 2, 3, 2 and 4 give 2 × 4 = 8.
        float topDisplacementY = Mathf.min(edgesList[0].top, edgesList[1].top,
                                           edgesList[4].top, edgesList[5].top);
        topDisplacementY *= 4;
        float bottomDisplacementY = Mathf.min(edgesList[0].bottom, edgesList[1].bottom,
                                              edgesList[4].bottom, edgesList[5].bottom);
        bottomDisplacementY *= 4;

        for (int i = 0; i < geometry.vertices.count(); i++) {
            vertex.fromArrayBuffer(geometry.vertices, i);
            // Vertices more than 32 units from the centre on y are not copied.
            if (Math.abs(vertex.y) > 32) {
                continue;
            }
            normal.fromArrayBuffer(geometry.normals, i);
            uv.fromArrayBuffer(geometry.uvs, i);
            // The face is chosen by its normal. Forward uses the smaller of tile 0's left and tile
            // 1's right border, left and right use tiles 4 and 5, and each value is times 4.
            // Vertices with any other normal are copied unmoved.
            if (normal.isAlmostEquals(Vector3.forward)) {
                vertex.z -= Mathf.min(edgesList[0].left, edgesList[1].right) * 4;
            } else if (normal.isAlmostEquals(Vector3.back)) {
                vertex.z += Mathf.min(edgesList[0].right, edgesList[1].left) * 4;
            } else if (normal.isAlmostEquals(Vector3.right)) {
                vertex.x -= Mathf.min(edgesList[4].left, edgesList[5].right) * 4;
            } else if (normal.isAlmostEquals(Vector3.left)) {
                vertex.x += Mathf.min(edgesList[4].right, edgesList[5].left) * 4;
            } else if (normal.isAlmostEquals(Vector3.up)) {
                // Top and bottom vertices are dropped when their inset is zero, while the four
                // side faces are copied even with a zero offset.
                if (topDisplacementY == 0) {
                    continue;
                }
                vertex.y -= topDisplacementY;
            } else if (normal.isAlmostEquals(Vector3.down)) {
                if (bottomDisplacementY == 0) {
                    continue;
                }
                vertex.y += bottomDisplacementY;
            }
            vertices.add(vertex.clone());
            normals.add(normal.clone());
            uvs.add(uv.clone());
        }

        Geometry displacementGeometry = new Geometry();
        displacementGeometry.vertices.fromList(vertices);
        displacementGeometry.normals.fromList(normals);
        displacementGeometry.uvs.fromList(uvs);
        displacementGeometry.flipArrayBuffers();

        geometry.merge(displacementGeometry);
    }

    @Override
    public Geometry createGeometry() {
        BrickPiece piece = new BrickPiece(helper);
        piece.setDimension(width, height, depth);
        Geometry geometry;
        // Displacement needs the non-indexed form so each face owns the vertices that get copied
        // and moved.
        if (displacement) {
            geometry = piece.createGeometry().toNonIndexed();
            applyDisplacement(geometry);
        } else {
            geometry = piece.createGeometry();
        }
        return geometry;
    }

    @Override
    public boolean isUseInstancedMesh() {
        // Displaced geometry depends on this tile's borders, so such pieces never take the
        // instanced mesh path.
        return helper.isUseInstancedMesh() && !displacement;
    }

    @Override
    public void onExplode(CharacterControl characterControl, PieceView pieceView) {
        // Only tnt-named pieces react: they trigger particles at the collider position and destroy
        // pieces within getExplosionRadius of it, while other textured bricks ignore the call.
        if (getFilenameWithoutExtension().startsWith("tnt")) {
            characterControl.particleSystems.createExplosionParticleEmitters();
            characterControl.particleSystems.triggerExplosionParticleEmitters(pieceView.colliderMesh.position);
            characterControl.destroyPiecesWithinExplosionRadius(pieceView.colliderMesh.position, getExplosionRadius());
        }
    }

}
