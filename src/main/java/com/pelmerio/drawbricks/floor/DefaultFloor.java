/*
 * Builds the standard floor: a grid of lines from the engine's grid helper plus white and black
 * repeating textures loaded once in the constructor. update then swaps which texture the mesh uses
 * according to the theme.
 */
package com.pelmerio.drawbricks.floor;

import android.content.Context;

import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;

public class DefaultFloor extends Floor {
    /**
     * Both are loaded once here; update only changes which one the mesh material points at.
     */
    private final Texture textureWhite, textureBlack;

    public DefaultFloor(Context context, String id) {
        super(context, id);

        // Grid.
        lines = new GridHelper(size, divisions).create();

        // Textures.
        textureWhite = new Texture(context, "textures/floor/default-white.png");
        textureWhite.setTileMode(Texture.TileMode.REPEAT);
        textureWhite.repeat.set(divisions, divisions);

        textureBlack = new Texture(context, "textures/floor/default-black.png");
        textureBlack.setTileMode(Texture.TileMode.REPEAT);
        textureBlack.repeat.set(divisions, divisions);
    }

    @Override
    public void update(boolean isDarkTheme, int color1, int color2) {
        // Assumes the grid helper returned at least two lines; the first takes color1 and the
        // second color2.
        lines[0].getMaterial().setColor(color1);
        lines[1].getMaterial().setColor(color2);

        MeshMaterial meshMaterial = (MeshMaterial) mesh.getMaterial();

        // Dark theme shows the black texture faintly at 0.2 opacity, light theme the white one at
        // 0.8.
        if (isDarkTheme) {
            meshMaterial.setOpacity(0.2f);
            meshMaterial.setTexture(textureBlack);
        } else {
            meshMaterial.setOpacity(0.8f);
            meshMaterial.setTexture(textureWhite);
        }
    }
}
