package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A lit mesh whose light, specular highlight included, is worked out per vertex; it can also
 * reflect an environment cube map and glow in an emissive colour.
 */
public class MeshGouraudMaterial extends MeshMaterial {

    private int specularColor = 0x111111;
    private float shininess = 30f;
    private int emissiveColor = 0x000000;
    private Texture environmentTexture;
    private float reflectivity = 1f;
    private boolean alphaTest = false;

    public MeshGouraudMaterial() {
        setEnableLighting(true);
    }

    public MeshGouraudMaterial(int color) {
        super(color);
        setEnableLighting(true);
    }

    public MeshGouraudMaterial(Texture texture) {
        super(texture);
        setEnableLighting(true);
    }

    public int getSpecularColor() {
        return specularColor;
    }

    public MeshGouraudMaterial setSpecularColor(int specularColor) {
        this.specularColor = specularColor;
        return this;
    }

    public float getShininess() {
        return shininess;
    }

    public MeshGouraudMaterial setShininess(float shininess) {
        this.shininess = shininess;
        return this;
    }

    public int getEmissiveColor() {
        return emissiveColor;
    }

    public MeshGouraudMaterial setEmissiveColor(int emissiveColor) {
        this.emissiveColor = emissiveColor;
        return this;
    }

    /**
     * A cube map (a CubeTexture or cube render target) mirrored on the surface.
     */
    public Texture getEnvironmentTexture() {
        return environmentTexture;
    }

    public MeshGouraudMaterial setEnvironmentTexture(Texture environmentTexture) {
        this.environmentTexture = environmentTexture;
        return this;
    }

    /**
     * How much of the environment shows, 0 to 1.
     */
    public float getReflectivity() {
        return reflectivity;
    }

    public MeshGouraudMaterial setReflectivity(float reflectivity) {
        this.reflectivity = reflectivity;
        return this;
    }

    /**
     * Texels with little alpha are not drawn at all, so they leave no depth behind.
     */
    public boolean isAlphaTest() {
        return alphaTest;
    }

    public MeshGouraudMaterial setAlphaTest(boolean alphaTest) {
        this.alphaTest = alphaTest;
        return this;
    }
}
