package com.pelmerio.bricks3dengine.material;

/**
 * How an object is drawn, as plain data the renderer reads: colour and per-group colours, opacity
 * and transparency, blending, face culling, depth test and writes, polygon offset, shading and
 * shader precision. A material can be shared by many objects.
 */
public class Material implements java.lang.Cloneable {

    private int color = 0xFFFFFF;
    /**
     * Red, green and blue in 0..1 for each group colour, three floats per colour; null without
     * group colours.
     */
    private float[] colors;
    private float opacity = 1f;
    private boolean transparent = false;
    private Transparency transparency = Transparency.NONE;
    private Blending blending = Blending.NORMAL;
    private FaceCulling faceCulling = FaceCulling.BACK;
    private boolean depthTest = true;
    private boolean depthWrite = true;
    private boolean polygonOffset = false;
    private float polygonOffsetFactor = 0f;
    private float polygonOffsetUnits = 0f;
    private Precision precision = Precision.MEDIUMP;
    private Shading shading = Shading.GOURAUD;
    private boolean fog = false;
    private boolean skinning = false;
    private boolean visible = true;
    private Object tag;

    public int getColor() {
        return color;
    }

    public Material setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * One colour per group: the group values of a geometry's vertices pick them by index.
     */
    public Material setColors(int... colors) {
        this.colors = new float[colors.length * 3];
        for (int i = 0; i < colors.length; i++) {
            this.colors[i * 3] = ((colors[i] >> 16) & 0xFF) / 255f;
            this.colors[i * 3 + 1] = ((colors[i] >> 8) & 0xFF) / 255f;
            this.colors[i * 3 + 2] = (colors[i] & 0xFF) / 255f;
        }
        return this;
    }

    /**
     * The group colours as red, green and blue floats, three per colour; changing the array
     * changes the material.
     */
    public float[] getColors() {
        return colors;
    }

    /**
     * The group colour at index as an RGB int; the plain colour when there are no group colours.
     */
    public int getColorAt(int index) {
        if (colors == null || index * 3 + 2 >= colors.length) {
            return color;
        }
        return (Math.round(colors[index * 3] * 255) << 16)
                | (Math.round(colors[index * 3 + 1] * 255) << 8)
                | Math.round(colors[index * 3 + 2] * 255);
    }

    public int getColorCount() {
        return colors == null ? 0 : colors.length / 3;
    }

    public float getOpacity() {
        return opacity;
    }

    public Material setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    /**
     * Transparent objects are drawn after the opaque ones, blended over them.
     */
    public boolean isTransparent() {
        return transparent;
    }

    public Material setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public Transparency getTransparency() {
        return transparency;
    }

    /**
     * A transparency other than NONE also makes the material transparent.
     */
    public Material setTransparency(Transparency transparency) {
        this.transparency = transparency;
        if (transparency != Transparency.NONE) {
            this.transparent = true;
        }
        return this;
    }

    public Blending getBlending() {
        return blending;
    }

    public Material setBlending(Blending blending) {
        this.blending = blending;
        return this;
    }

    public FaceCulling getFaceCulling() {
        return faceCulling;
    }

    public Material setFaceCulling(FaceCulling faceCulling) {
        this.faceCulling = faceCulling;
        return this;
    }

    public boolean isDepthTest() {
        return depthTest;
    }

    public Material setDepthTest(boolean depthTest) {
        this.depthTest = depthTest;
        return this;
    }

    public boolean isDepthWrite() {
        return depthWrite;
    }

    public Material setDepthWrite(boolean depthWrite) {
        this.depthWrite = depthWrite;
        return this;
    }

    /**
     * The same flag as setDepthWrite, under GL's name.
     */
    public Material setDepthMask(boolean depthMask) {
        return setDepthWrite(depthMask);
    }

    public boolean isDepthMask() {
        return depthWrite;
    }

    public boolean isPolygonOffset() {
        return polygonOffset;
    }

    /**
     * Pushes the depth of the drawn faces by factor * slope + units, e.g. negative values draw a
     * decal in front of the surface under it.
     */
    public Material setPolygonOffset(boolean polygonOffset) {
        this.polygonOffset = polygonOffset;
        return this;
    }

    public float getPolygonOffsetFactor() {
        return polygonOffsetFactor;
    }

    public Material setPolygonOffsetFactor(float polygonOffsetFactor) {
        this.polygonOffsetFactor = polygonOffsetFactor;
        return this;
    }

    public float getPolygonOffsetUnits() {
        return polygonOffsetUnits;
    }

    public Material setPolygonOffsetUnits(float polygonOffsetUnits) {
        this.polygonOffsetUnits = polygonOffsetUnits;
        return this;
    }

    public Precision getPrecision() {
        return precision;
    }

    public Material setPrecision(Precision precision) {
        this.precision = precision;
        return this;
    }

    public Shading getShading() {
        return shading;
    }

    public Material setShading(Shading shading) {
        this.shading = shading;
        return this;
    }

    /**
     * Flat shading lights each face with its own normal; turning it off goes back to GOURAUD.
     */
    public Material setFlatShading(boolean flatShading) {
        this.shading = flatShading ? Shading.FLAT : Shading.GOURAUD;
        return this;
    }

    public boolean isFlatShading() {
        return shading == Shading.FLAT;
    }

    public boolean isFog() {
        return fog;
    }

    public Material setFog(boolean fog) {
        this.fog = fog;
        return this;
    }

    /**
     * Whether vertices are moved by bones, as for skinned meshes.
     */
    public boolean isSkinning() {
        return skinning;
    }

    public Material setSkinning(boolean skinning) {
        this.skinning = skinning;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public Material setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public Material setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Frees what the material holds on the GPU; a plain material holds nothing.
     */
    public void onDestroy() {
    }

    /**
     * A copy with the same settings; textures and other shared objects are shared, the group
     * colours are copied.
     */
    @Override
    public Material clone() {
        try {
            Material material = (Material) super.clone();
            material.colors = colors == null ? null : colors.clone();
            return material;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public enum Blending {
        /**
         * Replaces what is behind.
         */
        NONE,
        /**
         * Mixes by alpha.
         */
        NORMAL,
        /**
         * Adds to what is behind, for glows and sparks.
         */
        ADDITIVE
    }

    /**
     * Which faces are not drawn: the back faces by default, the front ones to see the inside of a
     * box, or none.
     */
    public enum FaceCulling {
        BACK,
        FRONT,
        NONE
    }

    public enum Precision {
        LOWP,
        MEDIUMP,
        HIGHP
    }

    public enum Shading {
        FLAT,
        GOURAUD,
        PHONG
    }

    /**
     * How a texture meets the material colour: multiplied with it, or laid over it by the
     * texture's alpha.
     */
    public enum TextureCombine {
        MULTIPLY,
        MIX
    }

    /**
     * How transparent objects are sorted out: NONE draws them back to front as they come,
     * WEIGHTED_BLENDED blends them in any order.
     */
    public enum Transparency {
        NONE,
        WEIGHTED_BLENDED
    }
}
