package com.pelmerio.bricks3dengine.particle;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.math.Vector3;

public class ParticleUtils {
    /**
     * This vector is returned by the overloads that take no output vector, so each result must be
     * used before the next call to any of them.
     */
    private static Vector3 sharedVector;

    public ParticleUtils() {
    }

    /**
     * Each component lands in [offset - spread/2, offset + spread/2). For example, offset 5 with
     * spread 2 gives 4 to 6. When all spreads are zero, output equals offset.
     */
    public static Vector3 randomVector3(Vector3 output, Vector3 offset, Vector3 spread) {
        output.copy(offset);
        if (spread.x != 0.0F || spread.y != 0.0F || spread.z != 0.0F) {
            output.x = (float) (output.x + (Math.random() * spread.x - (double) (spread.x / 2.0F)));
            output.y = (float) (output.y + (Math.random() * spread.y - (double) (spread.y / 2.0F)));
            output.z = (float) (output.z + (Math.random() * spread.z - (double) (spread.z / 2.0F)));
        }

        return output;
    }

    public static Vector3 randomVector3(Vector3 offset, Vector3 spread) {
        if (sharedVector == null) {
            sharedVector = new Vector3();
        }

        return randomVector3(sharedVector, offset, spread);
    }

    public static Vector3 randomVector3OnSphere(Vector3 offset, float radius, float randomness) {
        if (sharedVector == null) {
            sharedVector = new Vector3();
        }

        return randomVector3OnSphere(sharedVector, offset, radius, randomness);
    }

    /**
     * u is uniform in [-1, 1] and becomes the z direction, while p is an angle around z. This
     * spreads points evenly over the sphere's surface. The radius is jittered by ± randomness/2.
     */
    public static Vector3 randomVector3OnSphere(Vector3 output, Vector3 offset, float radius, float randomness) {
        float u = (float) (2.0D * Math.random() - 1.0D);
        float p = (float) (6.2831997871398926D * Math.random());
        float t = (float) Math.sqrt(1.0F - u * u);
        radius = randomFloat(radius, randomness);
        return output.set((float) (Math.cos(p) * t * radius) + offset.x,
                (float) (t * Math.sin(p) * radius) + offset.y,
                u * radius + offset.z);
    }

    /**
     * The direction runs from offset to the point and is negated, so it points away from the
     * center. Its length is speed ± spread/2.
     */
    public static Vector3 randomDirectionVector3OnSphere(float x, float y, float z, Vector3 offset, float speed, float spread) {
        if (sharedVector == null) {
            sharedVector = new Vector3();
        }

        sharedVector.copy(offset);
        sharedVector.x -= x;
        sharedVector.y -= y;
        sharedVector.z -= z;
        return sharedVector.normalize().multiplyScalar(-randomFloat(speed, spread));
    }

    /**
     * Result is in [base - spread/2, base + spread/2). For example, base 10 with spread 4 gives 8
     * to 12.
     */
    public static float randomFloat(float base, float spread) {
        return (float) ((double) base + (double) spread * (Math.random() - 0.5D));
    }

    /**
     * A null spread means no jitter. Each channel is clamped to [0, 1] before scaling back to
     * 0..255.
     */
    public static float randomColor(int colorInt, Vector3 spread) {
        float r = (float) Color.red(colorInt) / 255.0F;
        float g = (float) Color.green(colorInt) / 255.0F;
        float b = (float) Color.blue(colorInt) / 255.0F;
        float x = spread != null ? spread.x : 0.0F;
        float y = spread != null ? spread.y : 0.0F;
        float z = spread != null ? spread.z : 0.0F;
        float finalRed = (float) (r + (Math.random() * (double) x - (double) (x / 2.0F)));
        float finalGreen = (float) (g + (Math.random() * (double) y - (double) (y / 2.0F)));
        float finalBlue = (float) (b + (Math.random() * (double) z - (double) (z / 2.0F)));
        int red = (int) (Math.max(0.0F, Math.min(finalRed, 1.0F)) * 255.0F);
        int green = (int) (Math.max(0.0F, Math.min(finalGreen, 1.0F)) * 255.0F);
        int blue = (int) (Math.max(0.0F, Math.min(finalBlue, 1.0F)) * 255.0F);
        return Color.rgb(red, green, blue);
    }

    /**
     * Each array needs at least three entries. They fill a particle's three consecutive slots.
     */
    public static void assignLifetimeValue(Float[] valueOverLifetime, Float[] spread, float[] output, int offset) {
        output[offset] = randomFloat(valueOverLifetime[0], spread[0]);
        output[offset + 1] = randomFloat(valueOverLifetime[1], spread[1]);
        output[offset + 2] = randomFloat(valueOverLifetime[2], spread[2]);
    }

    /**
     * Negative results from a wide spread are mirrored to positive values.
     */
    public static void assignAbsLifetimeValue(Float[] valueOverLifetime, Float[] spread, float[] output, int offset) {
        output[offset] = Math.abs(randomFloat(valueOverLifetime[0], spread[0]));
        output[offset + 1] = Math.abs(randomFloat(valueOverLifetime[1], spread[1]));
        output[offset + 2] = Math.abs(randomFloat(valueOverLifetime[2], spread[2]));
    }

    public static void assignLifetimeColor(Integer[] valueOverLifetime, Vector3[] spread, float[] output, int offset) {
        output[offset] = randomColor(valueOverLifetime[0], spread[0]);
        output[offset + 1] = randomColor(valueOverLifetime[1], spread[1]);
        output[offset + 2] = randomColor(valueOverLifetime[2], spread[2]);
    }
}
