package com.pelmerio.bricks3dengine.math;

/**
 * A sphere given by its center and radius.
 */
public class Sphere {

    public final Vector3 center = new Vector3();
    public float radius;

    /**
     * The smallest sphere around the three points when they form an acute triangle (its
     * circumsphere); otherwise the sphere on the longest side, which then holds all three.
     */
    public Sphere setFromPoints(Vector3 a, Vector3 b, Vector3 c) {
        Vector3 ab = new Vector3().subVectors(b, a);
        Vector3 ac = new Vector3().subVectors(c, a);
        Vector3 normal = new Vector3().crossVectors(ab, ac);
        float normalLengthSq = normal.lengthSq();
        float abDotAc = ab.dot(ac);
        float baDotBc = (a.x - b.x) * (c.x - b.x) + (a.y - b.y) * (c.y - b.y) + (a.z - b.z) * (c.z - b.z);
        float caDotCb = (a.x - c.x) * (b.x - c.x) + (a.y - c.y) * (b.y - c.y) + (a.z - c.z) * (b.z - c.z);

        if (normalLengthSq > 0 && abDotAc > 0 && baDotBc > 0 && caDotCb > 0) {
            // Circumcenter: a + (|ac|^2 (n x ab) + |ab|^2 (ac x n)) / (2 |n|^2), with n = ab x ac.
            Vector3 t1 = new Vector3().crossVectors(normal, ab).multiplyScalar(ac.lengthSq());
            Vector3 t2 = new Vector3().crossVectors(ac, normal).multiplyScalar(ab.lengthSq());
            Vector3 offset = t1.add(t2).multiplyScalar(1f / (2 * normalLengthSq));
            center.copy(a).add(offset);
            radius = offset.length();
        } else {
            // Obtuse, right or degenerate: the longest side is the diameter.
            Vector3 p = a, q = b;
            float longest = a.distanceToSq(b);
            if (a.distanceToSq(c) > longest) {
                q = c;
                longest = a.distanceToSq(c);
            }
            if (b.distanceToSq(c) > longest) {
                p = b;
                q = c;
                longest = b.distanceToSq(c);
            }
            center.copy(p).add(q).multiplyScalar(0.5f);
            radius = (float) Math.sqrt(longest) / 2;
        }
        return this;
    }

    /**
     * True when the spheres overlap or touch.
     */
    public boolean intersects(Sphere sphere) {
        float radiusSum = radius + sphere.radius;
        return center.distanceToSq(sphere.center) <= radiusSum * radiusSum;
    }
}
