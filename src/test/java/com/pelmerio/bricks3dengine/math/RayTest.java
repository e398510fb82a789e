/*
 * Checks Ray's static intersection helpers against a plane, a triangle and a box. Each helper
 * takes an origin and a direction and writes the hit point into the vector it is given. It returns
 * that vector, or null on a miss. Directions need not be unit length.
 */
package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RayTest {

    private static final float EPS = 1e-4f;

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, EPS);
        assertEquals(y, v.y, EPS);
        assertEquals(z, v.z, EPS);
    }

    @Test
    public void planeIsHitAheadAndMissedBehindOrParallel() {
        // The plane with normal +Y through (0, 2, 0), that is y = 2.
        Plane ground = new Plane(Vector3.up, new Vector3(0, 2, 0));
        Vector3 out = new Vector3();

        // From y = 10 going 2 down per step, y = 2 is reached after 4 steps, at x = 1 + 4 = 5,
        // with z unchanged at 1.
        assertSame(out, Ray.intersectPlane(new Vector3(1, 10, 1), new Vector3(1, -2, 0), ground, out));
        assertVector(5, 2, 1, out);

        // The ray points up, away from the plane below it.
        assertNull(Ray.intersectPlane(new Vector3(0, 10, 0), new Vector3(0, 1, 0), ground, new Vector3()));
        // A horizontal ray never meets the horizontal plane.
        assertNull(Ray.intersectPlane(new Vector3(0, 10, 0), new Vector3(1, 0, 0), ground, new Vector3()));
    }

    @Test
    public void triangleIsHitInsideMissedOutsideAndCulledFromBehind() {
        // Counter-clockwise seen from +Z, so its front faces +Z.
        Vector3 a = new Vector3(0, 0, 0), b = new Vector3(4, 0, 0), c = new Vector3(0, 4, 0);
        Vector3 out = new Vector3();

        // The true flag culls back faces; this ray comes from the +Z front and hits (1, 1, 0).
        assertSame(out, Ray.intersectTriangle(new Vector3(1, 1, 5), Vector3.back, a, b, c, true, out));
        assertVector(1, 1, 0, out);

        // (3, 3) has x + y = 6 > 4, so it lies outside the triangle.
        assertNull(Ray.intersectTriangle(new Vector3(3, 3, 5), Vector3.back, a, b, c, false, new Vector3()));
        // From the back with culling on it misses; the next call, with culling off, hits the same
        // point.
        assertNull(Ray.intersectTriangle(new Vector3(1, 1, -5), Vector3.forward, a, b, c, true, new Vector3()));
        assertVector(1, 1, 0, Ray.intersectTriangle(new Vector3(1, 1, -5), Vector3.forward, a, b, c, false, new Vector3()));
        // A ray pointing away from the triangle misses even with culling off.
        assertNull(Ray.intersectTriangle(new Vector3(1, 1, 5), Vector3.forward, a, b, c, false, new Vector3()));
    }

    @Test
    public void boxIsHitOnTheNearFaceOrLeftFromInside() {
        Box3 box = new Box3(-1, -1, -1, 1, 1, 1);
        Vector3 out = new Vector3();

        // A direction of length 2 still gives the near-face hit at x = -1.
        assertVector(-1, 0.5f, 0, Ray.intersectBox(new Vector3(-5, 0.5f, 0), new Vector3(2, 0, 0), box, out));
        // From inside, the hit is where the ray leaves the box, at z = 1.
        assertVector(0, 0, 1, Ray.intersectBox(new Vector3(0, 0, 0), Vector3.forward, box, new Vector3()));
        // y = 2 passes above the box's top at y = 1.
        assertNull(Ray.intersectBox(new Vector3(-5, 2, 0), Vector3.right, box, new Vector3()));
        // The ray points away from the box.
        assertNull(Ray.intersectBox(new Vector3(-5, 0, 0), Vector3.left, box, new Vector3()));
    }
}
