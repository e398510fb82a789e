package com.pelmerio.bricks3dengine.material;

/**
 * Draws whatever it is given in plain white, ignoring the object's own material, to mark where
 * objects are (e.g. the selection mask of an outline).
 */
public class MaskMaterial extends Material {

    public MaskMaterial() {
        setColor(0xFFFFFF);
        setBlending(Blending.NONE);
    }
}
