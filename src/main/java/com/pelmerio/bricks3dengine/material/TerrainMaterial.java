package com.pelmerio.bricks3dengine.material;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;

/**
 * A lit terrain coloured by height: layers start at a fraction of the height range (0 at
 * minHeight, 1 at maxHeight) and blend into the layer below over their blend width. A mask
 * texture, repeated textureScale times, breaks up the colours.
 */
public class TerrainMaterial extends MeshMaterial {

    private final ArrayList<Layer> layers = new ArrayList<>();
    private Texture maskTexture;
    private float textureScale = 1f;
    private float minHeight = 0f;
    private float maxHeight = 1f;

    public TerrainMaterial() {
        setEnableLighting(true);
    }

    /**
     * Layers are given from the lowest up.
     */
    public TerrainMaterial addLayer(int color, float start, float blend) {
        layers.add(new Layer(color, start, blend));
        return this;
    }

    public int getLayerCount() {
        return layers.size();
    }

    public Layer getLayerAt(int index) {
        return layers.get(index);
    }

    public int getLayerColor(int index) {
        return layers.get(index).color;
    }

    /**
     * An index past the last layer is ignored.
     */
    public TerrainMaterial setLayerColor(int index, int color) {
        if (index >= 0 && index < layers.size()) {
            layers.get(index).color = color;
        }
        return this;
    }

    /**
     * A map of the terrain seen from above, one pixel per height sample (x to the right, y down),
     * in the colours of the layers. With shading, slopes facing away from a light in the upper
     * left are darkened.
     */
    public Bitmap generateBitmap(HeightfieldGeometry geometry, boolean shading) {
        int width = geometry.getWidth();
        int depth = geometry.getDepth();
        int[] pixels = new int[width * depth];
        for (int y = 0; y < depth; y++) {
            for (int x = 0; x < width; x++) {
                int color = getColorAtHeight(geometry.getHeightAt(x, y));
                if (shading) {
                    float dx = geometry.getHeightAt(Math.min(x + 1, width - 1), y) - geometry.getHeightAt(Math.max(x - 1, 0), y);
                    float dy = geometry.getHeightAt(x, Math.min(y + 1, depth - 1)) - geometry.getHeightAt(x, Math.max(y - 1, 0));
                    float slope = -(dx + dy) / (4 * geometry.getElementSize());
                    color = mix(color, 0x000000, Math.max(0, Math.min(0.5f, slope)));
                }
                pixels[y * width + x] = 0xFF000000 | color;
            }
        }
        return Bitmap.createBitmap(pixels, width, depth, Bitmap.Config.ARGB_8888);
    }

    /**
     * The colour of the layers at a height: each layer covers the ones below from its start,
     * blended over its blend width.
     */
    public int getColorAtHeight(float height) {
        if (layers.isEmpty()) return getColor();
        float range = maxHeight - minHeight;
        float t = range != 0 ? (height - minHeight) / range : 0;
        int color = layers.get(0).color;
        for (int i = 1; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            float weight = layer.blend > 0 ? (t - layer.start) / layer.blend + 0.5f : (t >= layer.start ? 1 : 0);
            color = mix(color, layer.color, Math.max(0, Math.min(1, weight)));
        }
        return color;
    }

    private static int mix(int a, int b, float t) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = (a >> shift) & 0xFF;
            int cb = (b >> shift) & 0xFF;
            result |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return result;
    }

    public Texture getMaskTexture() {
        return maskTexture;
    }

    public TerrainMaterial setMaskTexture(Texture maskTexture) {
        this.maskTexture = maskTexture;
        return this;
    }

    public float getTextureScale() {
        return textureScale;
    }

    public TerrainMaterial setTextureScale(float textureScale) {
        this.textureScale = textureScale;
        return this;
    }

    public float getMinHeight() {
        return minHeight;
    }

    public TerrainMaterial setMinHeight(float minHeight) {
        this.minHeight = minHeight;
        return this;
    }

    public float getMaxHeight() {
        return maxHeight;
    }

    public TerrainMaterial setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public static class Layer {
        public int color;
        /**
         * Where the layer starts, as a fraction of the height range.
         */
        public final float start;
        /**
         * The width of the blend into the layer below, same units.
         */
        public final float blend;

        Layer(int color, float start, float blend) {
            this.color = color;
            this.start = start;
            this.blend = blend;
        }
    }
}
