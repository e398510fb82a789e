package com.pelmerio.bricks3dengine.material;

import android.content.Context;

/**
 * A lit, see-through water surface: its colour, a ripple pattern repeated textureScale times, and
 * optionally foam, a band of foamScale units along what pokes through the surface, as strong as
 * foamStrength.
 */
public class WaterMaterial extends MeshMaterial {

    private final boolean foam;
    private float textureScale = 1f;
    private float foamStrength = 0f;
    private float foamScale = 1f;

    public WaterMaterial(Context context, boolean foam) {
        this.foam = foam;
        setEnableLighting(true);
        setTransparent(true);
    }

    public boolean isFoam() {
        return foam;
    }

    public float getTextureScale() {
        return textureScale;
    }

    public WaterMaterial setTextureScale(float textureScale) {
        this.textureScale = textureScale;
        return this;
    }

    public float getFoamStrength() {
        return foamStrength;
    }

    public WaterMaterial setFoamStrength(float foamStrength) {
        this.foamStrength = foamStrength;
        return this;
    }

    public float getFoamScale() {
        return foamScale;
    }

    public WaterMaterial setFoamScale(float foamScale) {
        this.foamScale = foamScale;
        return this;
    }
}
