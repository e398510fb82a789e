/*
 * Shows a flat textured sprite that has no collider and cannot be used in vehicles. The texture
 * under textures/sprite/ named by filename is loaded on the first createMaterial call and cached.
 * Each material wraps that texture with premultiplied alpha and a quarter-turn rotation.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;

public class SpritePiece extends Piece {
    private Texture texture;

    public SpritePiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.NONE;
        canBeUsedInVehicle = false;
    }

    @Override
    public Sprite createMesh(Material material) {
        // The sprite is height by height, and the cast requires a material from createMaterial.
        Sprite sprite = new Sprite((SpriteMaterial) material, height, height);
        sprite.setDirection(new Vector3(0, 1, 0));
        return sprite;
    }

    @Override
    public Material createMaterial(int... colors) {
        if (texture == null) {
            texture = new Texture(helper.context, "textures/sprite/" + filename);
            // The texture is loaded once per piece, and nearest filtering keeps pixels sharp when
            // scaled.
            texture.setFilter(Filter.NEAREST);
        }

        SpriteMaterial material = new SpriteMaterial(texture);
        material.setPremultipliedAlpha(true);
        material.setRotation((float) -Math.PI / 2f);
        return material;
    }
}
