package com.pelmerio.bricks3dengine.texture;

import android.graphics.Bitmap;

/**
 * A texture whose pixels are set in code, e.g. a palette of colours looked up by the UVs. It keeps
 * its pixels (ARGB ints, row by row from the top), so it can be changed and uploaded again after
 * invalidate(). Sampled with NEAREST, so each texel stays one flat colour.
 */
public class DataTexture extends Texture {
    private final int width;
    private final int height;
    private final int[] pixels;

    public DataTexture(int width, int height, Format format) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
        this.format = format;
        this.minFilter = Filter.NEAREST;
        this.magFilter = Filter.NEAREST;
    }

    /**
     * A texture of one row, one pixel per colour.
     */
    public static DataTexture fromColors(int[] colors) {
        return fromColors(colors.length, colors);
    }

    /**
     * The colours laid out in rows of the given width, left to right and top to bottom.
     */
    public static DataTexture fromColors(int width, int[] colors) {
        int height = Math.max(1, (colors.length + width - 1) / width);
        DataTexture texture = new DataTexture(width, height, Format.RGB8);
        for (int i = 0; i < colors.length; i++) {
            texture.setPixel(i % width, i / width, colors[i]);
        }
        return texture;
    }

    /**
     * A size x size square of diagonal stripes stripeWidth wide, alternating the two colours.
     */
    public static DataTexture createStripeTexture(int stripeWidth, int size, int color1, int color2) {
        return createStripeTexture(stripeWidth, size, color1, color2, false);
    }

    /**
     * With gradient, the stripes are straight rows instead, stepping evenly from color1 at the
     * top to color2 at the bottom.
     */
    public static DataTexture createStripeTexture(int stripeWidth, int size, int color1, int color2, boolean gradient) {
        DataTexture texture = new DataTexture(size, size, Format.RGBA8);
        int bands = Math.max(1, (size + stripeWidth - 1) / stripeWidth);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int color;
                if (gradient) {
                    float t = bands > 1 ? (float) (y / stripeWidth) / (bands - 1) : 0;
                    color = interpolate(color1, color2, t);
                } else {
                    color = ((x + y) / stripeWidth) % 2 == 0 ? color1 : color2;
                }
                texture.setPixel(x, y, color);
            }
        }
        return texture;
    }

    private static int interpolate(int color1, int color2, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (color1 >>> shift) & 0xFF;
            int b = (color2 >>> shift) & 0xFF;
            result |= (Math.round(a + (b - a) * t) & 0xFF) << shift;
        }
        return result;
    }

    /**
     * An RGB8 texture ignores the colour's alpha and stores it opaque. Call invalidate() once done
     * to have it uploaded again.
     */
    public void setPixel(int x, int y, int color) {
        pixels[y * width + x] = format == Format.RGB8 ? color | 0xFF000000 : color;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public int[] getPixels() {
        return pixels;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * A bitmap of the current pixels, made again after each invalidate().
     */
    @Override
    public Bitmap getImage() {
        if (image == null) {
            image = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        return image;
    }

    @Override
    public void invalidate() {
        image = null;
        needsUpdate = true;
    }

    @Override
    public Texture clone(boolean shareTexture) {
        DataTexture texture = new DataTexture(width, height, format);
        texture.copy(this);
        System.arraycopy(pixels, 0, texture.pixels, 0, pixels.length);
        texture.image = null;
        if (shareTexture) {
            texture.textureId = this.textureId;
        }
        return texture;
    }
}
