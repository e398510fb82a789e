/*
 * Random-sampling helpers for particles: jittered vectors in a box, points on a sphere or disc,
 * outward directions, cone directions, jittered scalars and colours. Fillers write three lifetime
 * values per particle into flat float arrays. The two-argument randomVector3, the three-argument
 * randomVector3OnSphere and randomDirectionVector3OnSphere all return one static shared vector, so
 * their result is valid only until the next such call and callers copy it out at once.
 */
package com.pelmerio.bricks3dengine.particle;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.math.Vector3;

public class ParticleUtils {
    /**
     * Created lazily and overwritten by each helper that uses it.
     */
    private static Vector3 sharedVector;

    public ParticleUtils() {
    }

    /**
     * Each axis gets offset plus a uniform value in [-spread/2, spread/2): offset x 1 with spread
     * x 4 gives x in [-1, 3). With all-zero spread this is a plain copy and no random numbers are
     * drawn.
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
     * u is uniform in [-1, 1] and becomes z, t is the matching circle radius sqrt(1 - u²), and p
     * is an angle around z. Drawing u uniformly rather than a polar angle spreads the points
     * evenly over the surface. The radius is jittered by ± randomness/2 first.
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
     * Unit vector from offset towards (x, y, z), scaled by speed ± spread/2: offset minus the
     * point is normalized and then multiplied by the negated factor. A negative speed points
     * inward.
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
     * Uniform in [base - spread/2, base + spread/2): base 10 with spread 4 gives 8 to 12.
     */
    public static float randomFloat(float base, float spread) {
        return (float) ((double) base + (double) spread * (Math.random() - 0.5D));
    }

    /**
     * Jitters each channel in 0..1 by its own spread component (none when spread is null), clamps
     * it and packs an opaque RGB. The int colour is returned widened to float, since the colour
     * arrays are float.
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
     * Three values for a particle's lifetime, each base ± spread/2, written at offset, offset + 1
     * and offset + 2.
     */
    public static void assignLifetimeValue(Float[] valueOverLifetime, Float[] spread, float[] output, int offset) {
        output[offset] = randomFloat(valueOverLifetime[0], spread[0]);
        output[offset + 1] = randomFloat(valueOverLifetime[1], spread[1]);
        output[offset + 2] = randomFloat(valueOverLifetime[2], spread[2]);
    }

    /**
     * Negative results are mirrored: size 1 with spread 4 can draw -1, which is stored as 1.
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

    /**
     * A random point on the disc of the given radius around center, facing normal (the disc is
     * perpendicular to it), uniform over the disc's area; the radius is jittered by ±
     * randomness/2. output may be center itself.
     */
    public static Vector3 randomVector3OnDisc(Vector3 center, Vector3 normal, float radius, float randomness, Vector3 output) {
        // Center is read into locals before output is written, which is what allows output to be
        // center.
        float cx = center.x;
        float cy = center.y;
        float cz = center.z;
        Vector3 u = new Vector3();
        Vector3 v = new Vector3();
        perpendicularAxes(normal, u, v);
        // Taking the square root of a uniform number keeps the density even over the area; without
        // it the points would bunch at the middle.
        float r = randomFloat(radius, randomness) * (float) Math.sqrt(Math.random());
        float angle = (float) (Math.PI * 2 * Math.random());
        float a = (float) Math.cos(angle) * r;
        float b = (float) Math.sin(angle) * r;
        return output.set(cx + u.x * a + v.x * b, cy + u.y * a + v.y * b, cz + u.z * a + v.z * b);
    }

    /**
     * A random unit direction inside a cone around direction: it points from the apex to a random
     * point of the ring between minRadius and maxRadius on the cone's base, distance away along
     * direction. For example, radius 6 at distance 100 is a spread of about 3.4 degrees.
     */
    public static Vector3 randomDirectionVector3OnCone(float minRadius, float maxRadius, float distance, Vector3 direction, Vector3 output) {
        Vector3 axis = new Vector3().copy(direction).normalize();
        Vector3 u = new Vector3();
        Vector3 v = new Vector3();
        perpendicularAxes(axis, u, v);
        float minSq = minRadius * minRadius;
        // Uniform over the ring's area because r² is uniform between minRadius² and maxRadius².
        float r = (float) Math.sqrt(minSq + Math.random() * (maxRadius * maxRadius - minSq));
        float angle = (float) (Math.PI * 2 * Math.random());
        float a = (float) Math.cos(angle) * r;
        float b = (float) Math.sin(angle) * r;
        return output.set(axis.x * distance + u.x * a + v.x * b,
                axis.y * distance + u.y * a + v.y * b,
                axis.z * distance + u.z * a + v.z * b).normalize();
    }

    /**
     * Two unit vectors perpendicular to normal and to each other.
     */
    private static void perpendicularAxes(Vector3 normal, Vector3 u, Vector3 v) {
        Vector3 n = new Vector3().copy(normal).normalize();
        // Any axis not parallel to the normal gives a perpendicular through the cross product.
        if (Math.abs(n.y) < 0.9f) {
            u.set(0, 1, 0);
        } else {
            u.set(1, 0, 0);
        }
        u.cross(n).normalize();
        v.copy(n).cross(u).normalize();
    }
}
