package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * The root of what a renderer draws, with the background drawn behind it, the fog over it, and an
 * optional mask material that replaces every object's material while set (used to draw masks of
 * the objects, e.g. for outlines).
 */
public class Scene extends Object3D {
    private Background background;
    private Fog fog;
    private MaskMaterial maskMaterial;

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Fog getFog() {
        return fog;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public MaskMaterial getMaskMaterial() {
        return maskMaterial;
    }

    public void setMaskMaterial(MaskMaterial maskMaterial) {
        this.maskMaterial = maskMaterial;
    }
}
