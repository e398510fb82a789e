/*
 * Checks the bounds math in the package: Box3 union, containment, size, transform and overlap
 * tests; the box-triangle and triangle-triangle tests; and Frustum culling of spheres built from a
 * PerspectiveCamera. The cases sit just inside or just outside each boundary, so each one pins
 * down whether touching counts as a hit.
 */
package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;

import org.junit.Test;

public class BoundsTest {

    private static final float EPS = 1e-4f;

    private static Sphere sphere(float x, float y, float z, float radius) {
        Sphere sphere = new Sphere();
        sphere.center.set(x, y, z);
        sphere.radius = radius;
        return sphere;
    }

    @Test
    public void unionStartsFromEmptyAndContainmentIsInclusive() {
        // A new Box3 is empty, so the first union makes it equal to the box that is added.
        Box3 union = new Box3();
        union.union(new Box3(0, 0, 0, 1, 1, 1));
        union.union(new Box3(2, -1, 0, 3, 0, 4));
        assertEquals(new Vector3(0, -1, 0), union.min);
        assertEquals(new Vector3(3, 1, 4), union.max);
        // The size is max minus min: (3 - 0, 1 - (-1), 4 - 0).
        assertEquals(new Vector3(3, 2, 4), union.getSize());

        assertTrue(union.contains(new Box3(0, -1, 0, 3, 1, 4)));
        // A max x of 3.5 passes the union's 3.
        assertFalse(union.contains(new Box3(0, -1, 0, 3.5f, 1, 4)));
        // A point on the max corner counts as inside.
        assertTrue(union.contains(new Vector3(3, 1, 4)));
        // The empty box contains nothing, not even the origin, and its size is zero, not negative.
        assertFalse(new Box3().contains(Vector3.zero));
        assertEquals(new Vector3(), new Box3().getSize());

        Box3 box = new Box3(-1, -1, -1, 1, 1, 1);
        // Boxes that touch only at the corner (1, 1, 1) still intersect.
        assertTrue(box.intersects(new Box3(1, 1, 1, 2, 2, 2)));
        assertFalse(box.intersects(new Box3(1.1f, 0, 0, 2, 1, 1)));
        // The sphere at (2, 0, 0) with radius 1 just touches the face at x = 1.
        assertTrue(box.intersects(sphere(2, 0, 0, 1)));
        // The nearest box point is (1, 1, 0), at a distance of about 1.414, which is more than
        // 1.4.
        assertFalse(box.intersects(sphere(2, 2, 0, 1.4f)));
    }

    @Test
    public void transformBoundsTheTurnedBox() {
        Box3 box = new Box3(0, 0, 0, 2, 1, 1);
        // The box spans x 0 to 2 and z 0 to 1. Turning it takes x to -z and z to x, giving z from
        // -2 to 0 and x from 0 to 1, and x is then moved by 10.
        box.transform(new Vector3(10, 0, 0), new Quaternion().setFromAxisAngle(Vector3.up, (float) Math.PI / 2));
        // Turned about +Y, +X goes to -Z.
        assertEquals(10, box.min.x, EPS);
        assertEquals(11, box.max.x, EPS);
        assertEquals(-2, box.min.z, EPS);
        assertEquals(0, box.max.z, EPS);
    }

    @Test
    public void boxTriangleTestUsesEveryAxis() {
        Vector3 center = new Vector3(0, 0, 0);
        Vector3 half = new Vector3(0.5f);
        Triangle crossing = new Triangle();
        crossing.vA.set(-2, 0, 0);
        crossing.vB.set(2, 0, 0);
        crossing.vC.set(0, 2, 0);
        // This overload takes the box as a center and half extents.
        assertTrue(Box3.intersects(center, half, crossing));

        // Its box overlaps the cube, but the hypotenuse x + y = 1.6 passes beyond the corner.
        Triangle corner = new Triangle();
        corner.vA.set(1.6f, 0, 0);
        corner.vB.set(0, 1.6f, 0);
        corner.vC.set(1.6f, 1.6f, 0);
        // The separating direction (1, 1, 0) is the hypotenuse crossed with the z axis; the box
        // faces and the triangle's z normal both overlap.
        assertFalse(Box3.intersects(center, half, corner));

        Triangle other = new Triangle();
        other.vA.set(0, -1, -1);
        other.vB.set(0, 1, -1);
        other.vC.set(0, 0, 1);
        // other lies in x = 0 and spans y -1 to 1; crossing meets x = 0 at y 0 to 2, so they
        // cross. Moved to x = 3, other lies beyond crossing's x range of -2 to 2.
        assertTrue(crossing.intersects(other));
        other.vA.x = other.vB.x = other.vC.x = 3;
        assertFalse(crossing.intersects(other));

        // Parallel to crossing, one unit in front of it: only the normal axis separates them.
        Triangle parallel = crossing.clone();
        parallel.vA.z = parallel.vB.z = parallel.vC.z = 1;
        assertFalse(crossing.intersects(parallel));
        parallel.vA.z = parallel.vB.z = parallel.vC.z = 0;
        assertTrue(crossing.intersects(parallel));
    }

    @Test
    public void frustumKeepsWhatTheCameraSees() {
        // 90 degrees wide and high, from z = -1 to -100, looking down -Z from the origin.
        PerspectiveCamera camera = new PerspectiveCamera(90, 1, 1, 100);
        // The camera's matrix is updated before setFromCamera reads it.
        camera.updateMatrix();
        Frustum frustum = new Frustum();
        frustum.setFromCamera(camera);

        assertTrue(frustum.intersects(sphere(0, 0, -50, 1)));
        // Centered at z = 5, the sphere with radius 6.5 reaches z = -1.5, past the near plane at
        // -1; the one with radius 1 reaches only z = 4.
        assertTrue(frustum.intersects(sphere(0, 0, 5, 6.5f)));
        assertFalse(frustum.intersects(sphere(0, 0, 5, 1)));
        // At z = -20 the 90-degree side plane is at x = 20; the center is 10 beyond it, which is
        // about 7.07 from the slanted plane, more than the radius of 5.
        assertFalse(frustum.intersects(sphere(30, 0, -20, 5)));
        // The sphere reaches only to z = -140, beyond the far plane at -100.
        assertFalse(frustum.intersects(sphere(0, 0, -150, 10)));

        // Turned to look down +X, and its far plane pulled in to 40.
        camera.quaternion.setFromAxisAngle(Vector3.up, -(float) Math.PI / 2);
        camera.updateMatrix();
        // The cull distance is set before the frustum is rebuilt from the turned camera.
        frustum.setCullDistance(40);
        frustum.setFromCamera(camera);
        assertTrue(frustum.intersects(sphere(30, 0, 0, 1)));
        assertFalse(frustum.intersects(sphere(0, 0, -30, 1)));
        // The sphere's near edge at x = 45 lies past the shortened far distance of 40.
        assertFalse(frustum.intersects(sphere(50, 0, 0, 5)));
    }
}
