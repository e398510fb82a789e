/*
 * Renders a model piece as a translucent, reflective crystal by giving the base Gouraud material
 * the shared cube reflection texture, half reflectivity and 90% opacity.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;

public class RockCrystalPiece extends ModelPiece {

    public RockCrystalPiece(PieceHelper pieceHelper) {
        super(pieceHelper);
    }

    @Override
    public Material createMaterial(int... colors) {
        MeshGouraudMaterial material = (MeshGouraudMaterial) super.createMaterial(colors);
        material.setEnvironmentTexture(helper.getCubeReflectionTexture());
        material.setReflectivity(0.5f);
        material.setOpacity(0.9f);
        return material;
    }
}
