package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.texture.CubeTexture;

/**
 * For boxes. Made with a side, it textures only the faces turned to that side (in the material
 * colour times the texture) and paints the others in the base colour. Made with a cube texture,
 * each face shows the cube map in the direction it faces, e.g. for a backdrop box seen from
 * inside.
 */
public class CubeMaterial extends MeshMaterial {

    private final Side side;
    private int baseColor = 0xFFFFFF;

    public CubeMaterial(Side side) {
        this.side = side;
    }

    public CubeMaterial(CubeTexture texture) {
        super(texture);
        this.side = null;
    }

    /**
     * The textured side; null for a cube map.
     */
    public Side getSide() {
        return side;
    }

    public int getBaseColor() {
        return baseColor;
    }

    public CubeMaterial setBaseColor(int baseColor) {
        this.baseColor = baseColor;
        return this;
    }
}
