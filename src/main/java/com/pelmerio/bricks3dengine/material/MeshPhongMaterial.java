/*
 * Mesh material that turns lighting on and switches shading to PHONG in each constructor, and
 * holds a specular colour and shininess for the highlight.
 */
package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A lit mesh whose light is worked out per pixel, with a specular highlight of the given colour
 * and shininess.
 */
public class MeshPhongMaterial extends MeshMaterial {

    /**
     * The default specular colour is a dim grey, 0x11 in each of red, green and blue.
     */
    private int specularColor = 0x111111;
    private float shininess = 30f;

    public MeshPhongMaterial() {
        setEnableLighting(true);
        // Material starts at GOURAUD; a later setFlatShading(false) also sets GOURAUD, not PHONG.
        setShading(Shading.PHONG);
    }

    public MeshPhongMaterial(int color) {
        super(color);
        setEnableLighting(true);
        setShading(Shading.PHONG);
    }

    public MeshPhongMaterial(Texture texture) {
        super(texture);
        setEnableLighting(true);
        setShading(Shading.PHONG);
    }

    public int getSpecularColor() {
        return specularColor;
    }

    public MeshPhongMaterial setSpecularColor(int specularColor) {
        this.specularColor = specularColor;
        return this;
    }

    public float getShininess() {
        return shininess;
    }

    public MeshPhongMaterial setShininess(float shininess) {
        this.shininess = shininess;
        return this;
    }
}
