package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

/**
 * The material of an instanced mesh: lit like MeshGouraudMaterial, plus per instance values in
 * parameters (4 floats each, advanced once per instance), e.g. the instance's colour index.
 */
public class InstancedMeshMaterial extends MeshGouraudMaterial {

    public final FloatArrayBuffer parameters = new FloatArrayBuffer(4);
    private boolean useSingleColor = false;
    private boolean textureAlphaMix = false;

    public InstancedMeshMaterial() {
        parameters.setDivisor(1);
        parameters.setDynamic(true);
    }

    /**
     * Every instance in the material colour, ignoring the group colours.
     */
    public boolean isUseSingleColor() {
        return useSingleColor;
    }

    public InstancedMeshMaterial setUseSingleColor(boolean useSingleColor) {
        this.useSingleColor = useSingleColor;
        return this;
    }

    /**
     * The texture is laid over the colour by its alpha instead of multiplying it.
     */
    public boolean isTextureAlphaMix() {
        return textureAlphaMix;
    }

    public InstancedMeshMaterial setTextureAlphaMix(boolean textureAlphaMix) {
        this.textureAlphaMix = textureAlphaMix;
        return this;
    }
}
