/*
 * A box piece drawn as translucent reflective glass. It can be scaled freely on all three axes.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;

public class GlassBoxPiece extends Piece {

    public GlassBoxPiece(PieceHelper helper) {
        super(helper);

        scaleMode = ScaleMode.NON_UNIFORM;
    }

    @Override
    public Geometry createGeometry() {
        // Each side is 0.01 smaller than the piece bounds, so the faces sit just inside them.
        return new BoxGeometry(this.width - 0.01f, this.height - 0.01f, this.depth - 0.01f);
    }

    @Override
    public Material createMaterial(int... colors) {
        // Relies on the base material being a MeshGouraudMaterial. Culling is disabled so the back
        // faces show through the 70% opacity.
        final MeshGouraudMaterial material = (MeshGouraudMaterial) super.createMaterial(colors);
        material.setEnvironmentTexture(helper.getCubeReflectionTexture());
        material.setOpacity(0.7f);
        material.setReflectivity(0.1f);
        material.setFaceCulling(Material.FaceCulling.NONE);

        return material;
    }
}
