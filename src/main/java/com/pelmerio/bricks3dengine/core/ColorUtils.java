package com.pelmerio.bricks3dengine.core;

import android.opengl.GLES20;

import java.util.Locale;

/**
 * Helpers for colors packed as ints (0xAARRGGBB). Most colors in the engine are plain 0xRRGGBB
 * with an alpha of 0; functions that change the color keep the alpha as it was.
 */
public class ColorUtils {

    /**
     * Largest difference per channel that isAlmostEquals still accepts; covers the rounding of
     * colors that went through floats.
     */
    private static final int ALMOST_EQUALS_TOLERANCE = 2;

    private static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    private static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    private static int blue(int color) {
        return color & 0xFF;
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }

    private static int withRGB(int color, int r, int g, int b) {
        return (color & 0xFF000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /**
     * Hex digits without '#': 6 digits for an alpha of 0 or 255, 8 (AARRGGBB) otherwise, so that
     * Color.parseColor("#" + result) gives the color back.
     */
    public static String toHexString(int color) {
        int alpha = color >>> 24;
        if (alpha == 0 || alpha == 0xFF) {
            return String.format(Locale.ENGLISH, "%06x", color & 0xFFFFFF);
        }
        return String.format(Locale.ENGLISH, "%08x", color);
    }

    /**
     * Compares red, green and blue within a small tolerance; the alpha is ignored.
     */
    public static boolean isAlmostEquals(int color1, int color2) {
        return Math.abs(red(color1) - red(color2)) <= ALMOST_EQUALS_TOLERANCE
                && Math.abs(green(color1) - green(color2)) <= ALMOST_EQUALS_TOLERANCE
                && Math.abs(blue(color1) - blue(color2)) <= ALMOST_EQUALS_TOLERANCE;
    }

    /**
     * Shifts the HSV brightness (value) by amount, -1 to 1: 0.15 is lighter, -0.15 darker. Hue
     * and saturation stay.
     */
    public static int setBrightness(int color, float amount) {
        float r = red(color) / 255f;
        float g = green(color) / 255f;
        float b = blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float value = Math.max(0f, Math.min(1f, max + amount));
        if (max == 0) {
            // Black has no hue: brightening gives a grey.
            int grey = Math.round(value * 255);
            return withRGB(color, grey, grey, grey);
        }
        // Scaling all channels by value / max keeps hue and saturation.
        float scale = value / max * 255;
        return withRGB(color, Math.round(r * scale), Math.round(g * scale), Math.round(b * scale));
    }

    public static int invert(int color) {
        return withRGB(color, 255 - red(color), 255 - green(color), 255 - blue(color));
    }

    /**
     * HSL lightness, 0 (black) to 1 (white).
     */
    public static float getLightness(int color) {
        int max = Math.max(red(color), Math.max(green(color), blue(color)));
        int min = Math.min(red(color), Math.min(green(color), blue(color)));
        return (max + min) / 510f;
    }

    /**
     * Scales each channel by factor, clamped to 0-255.
     */
    public static int multiply(int color, float factor) {
        return withRGB(color, Math.round(red(color) * factor), Math.round(green(color) * factor),
                Math.round(blue(color) * factor));
    }

    /**
     * Per channel, alpha included: t = 0 gives color1 and t = 1 gives color2.
     */
    public static int interpolate(int color1, int color2, float t) {
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int c1 = (color1 >>> shift) & 0xFF;
            int c2 = (color2 >>> shift) & 0xFF;
            result |= clamp(Math.round(c1 + (c2 - c1) * t)) << shift;
        }
        return result;
    }

    /**
     * Puts opacity (0 to 1) into the alpha byte.
     */
    public static int setAlpha(int color, float opacity) {
        int alpha = clamp(Math.round(opacity * 255));
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /**
     * The color with an opaque alpha, for Android views. A null color gives transparent black.
     */
    public static int toARGB(Integer color) {
        return color == null ? 0 : 0xFF000000 | color;
    }

    /**
     * Reads red, green and blue floats (0 to 1) from array at offset; the result has no alpha.
     */
    public static int toIntColor(float[] array, int offset) {
        return withRGB(0, Math.round(array[offset] * 255), Math.round(array[offset + 1] * 255),
                Math.round(array[offset + 2] * 255));
    }

    /**
     * Writes red, green and blue floats (0 to 1) into array at offset and returns the array.
     */
    public static float[] toFloatArray(int color, float[] array, int offset) {
        array[offset] = red(color) / 255f;
        array[offset + 1] = green(color) / 255f;
        array[offset + 2] = blue(color) / 255f;
        return array;
    }

    /**
     * Sets a vec3 uniform to the color's red, green and blue.
     */
    public static void setUniformColor(int location, int color) {
        GLES20.glUniform3f(location, red(color) / 255f, green(color) / 255f, blue(color) / 255f);
    }
}
