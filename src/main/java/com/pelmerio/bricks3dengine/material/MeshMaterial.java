package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A mesh drawn in its colour, optionally textured, without lighting unless enabled.
 */
public class MeshMaterial extends Material {

    private Texture texture;
    private TextureCombine textureCombine = TextureCombine.MULTIPLY;
    private boolean premultipliedAlpha = false;
    private boolean enableLighting = false;
    private boolean tileRepeat = false;
    /**
     * Offset x, offset y, scale x and scale y of each atlas tile, by the group of the vertices.
     */
    private float[] tileOffsetScale;
    private Texture mirrorTexture;

    public MeshMaterial() {
    }

    public MeshMaterial(int color) {
        setColor(color);
    }

    public MeshMaterial(Texture texture) {
        this.texture = texture;
    }

    public Texture getTexture() {
        return texture;
    }

    public MeshMaterial setTexture(Texture texture) {
        this.texture = texture;
        return this;
    }

    public TextureCombine getTextureCombine() {
        return textureCombine;
    }

    public MeshMaterial setTextureCombine(TextureCombine textureCombine) {
        this.textureCombine = textureCombine;
        return this;
    }

    /**
     * The texture's colours are already multiplied by their alpha, as in images drawn with a
     * Canvas.
     */
    public boolean isPremultipliedAlpha() {
        return premultipliedAlpha;
    }

    public MeshMaterial setPremultipliedAlpha(boolean premultipliedAlpha) {
        this.premultipliedAlpha = premultipliedAlpha;
        return this;
    }

    public boolean isEnableLighting() {
        return enableLighting;
    }

    public MeshMaterial setEnableLighting(boolean enableLighting) {
        this.enableLighting = enableLighting;
        return this;
    }

    /**
     * The texture is a tile map: the UVs repeat inside one tile (chosen by the texture offset or
     * by tileOffsetScale) instead of across the whole texture.
     */
    public boolean isTileRepeat() {
        return tileRepeat;
    }

    public MeshMaterial setTileRepeat(boolean tileRepeat) {
        this.tileRepeat = tileRepeat;
        return this;
    }

    public float[] getTileOffsetScale() {
        return tileOffsetScale;
    }

    public MeshMaterial setTileOffsetScale(float[] tileOffsetScale) {
        this.tileOffsetScale = tileOffsetScale;
        return this;
    }

    /**
     * The render target of a mirror this material shows; the mirror hides the material while it
     * draws its reflection.
     */
    public Texture getMirrorTexture() {
        return mirrorTexture;
    }

    public MeshMaterial setMirrorTexture(Texture mirrorTexture) {
        this.mirrorTexture = mirrorTexture;
        return this;
    }

    /**
     * Also frees the texture, which must then not be shared with another material in use.
     */
    @Override
    public void onDestroy() {
        if (texture != null) {
            texture.onDestroy();
        }
    }
}
