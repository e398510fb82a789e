/*
 * Runs the physics World through whole simulations and checks where bodies end up. The cases are
 * bodies settling on a ground plane, two boxes bouncing apart, raycasts picking the nearest body,
 * and a sleeping body woken by contact. Each test builds a fresh World with the addGround and
 * addBody helpers. It advances the world in fixed steps of DT, through run or a loop of its own,
 * and then asserts on positions, velocities and raycast results.
 */
package com.pelmerio.bricks3dphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;

import org.junit.Test;

public class WorldTest {
    /**
     * Fixed step of one sixtieth of a second, used by every test, so that step counts and times
     * convert directly: 60 steps make one simulated second.
     */
    private static final float DT = 1 / 60f;

    /**
     * A static plane through the origin facing +Y.
     */
    private static Body addGround(World world) {
        Body ground = new Body();
        ground.addShape(new PlaneShape());
        // A quarter turn (−π/2 radians) about the X axis, which the helper's doc says leaves the
        // plane facing +Y.
        ground.quaternion.setFromAxisAngle(new Vector3(1, 0, 0), -1.5707964f);
        world.addBody(ground);
        return ground;
    }

    private static Body addBody(World world, float mass, float x, float y, float z, com.pelmerio.bricks3dphysics.shapes.Shape shape) {
        Body body = new Body();
        body.addShape(shape);
        body.position.set(x, y, z);
        body.setMass(mass);
        world.addBody(body);
        return body;
    }

    private static void run(World world, float seconds) {
        // Rounding the step count keeps float division from landing just below a whole number: 4
        // seconds gives Math.round(240.0) = 240 steps.
        for (int i = 0; i < Math.round(seconds / DT); i++) {
            world.step(DT);
        }
    }

    @Test
    public void fallingBodiesComeToRestOnThePlane() {
        World world = new World();
        addGround(world);
        // The box starts 5 units to the side so the two bodies fall without touching each other.
        Body sphere = addBody(world, 1, 0, 5, 0, new SphereShape(1));
        Body box = addBody(world, 1, 5, 4, 0, new BoxShape(2, 2, 2));

        run(world, 4);

        // A sphere of radius 1 and a 2-unit box both rest with their centres 1 above the plane at
        // y = 0.
        assertEquals(1, sphere.position.y, 0.05f);
        assertEquals(1, box.position.y, 0.05f);
        assertEquals(0, sphere.linearVelocity.length(), 0.05f);
        assertEquals(0, box.linearVelocity.length(), 0.05f);
        // The box lands flat and stays upright.
        assertEquals(1, new Vector3(0, 1, 0).applyQuaternion(box.quaternion).y, 1e-3f);
    }

    @Test
    public void twoBoxesCollideAndSeparate() {
        World world = new World();
        // With no gravity and no friction, only the collision along X changes the velocities, so
        // restitution alone decides the rebound.
        world.setGravity(0, 0, 0);
        world.globalContactMaterial.setFriction(0);
        world.globalContactMaterial.setRestitution(0.8f);
        Body left = addBody(world, 1, -3, 0, 0, new BoxShape(2, 2, 2));
        Body right = addBody(world, 1, 3, 0, 0, new BoxShape(2, 2, 2));
        left.linearVelocity.set(5, 0, 0);
        right.linearVelocity.set(-5, 0, 0);

        // Tracks the smallest gap between the centres. Boxes 2 wide touch when their centres are 2
        // apart. They start 6 apart and close at 10 units per second, so contact comes after about
        // 0.4 s (24 steps), well inside the 90 steps (1.5 s).
        float closest = Float.MAX_VALUE;
        for (int i = 0; i < 90; i++) {
            world.step(DT);
            closest = Math.min(closest, right.position.x - left.position.x);
        }

        // They touched (2 apart) without passing through each other, and bounced back.
        assertTrue(closest < 2.1f);
        assertTrue(closest > 1.8f);
        // A restitution of 0.8 on a 5-unit approach would give a rebound near 4 units per second
        // each way. The test only requires more than 2.
        assertTrue(left.linearVelocity.x < -2);
        assertTrue(right.linearVelocity.x > 2);
        assertTrue(right.position.x - left.position.x > 3);
    }

    @Test
    public void raycastHitsTheNearestBody() {
        World world = new World();
        world.setGravity(0, 0, 0);
        Body far = addBody(world, 1, 15, 0, 0, new SphereShape(1));
        Body near = addBody(world, 1, 5, 0, 0, new BoxShape(2, 2, 2));
        Body middle = addBody(world, 1, 10, 0, 0, new SphereShape(1));
        world.step(DT);

        RaycastHit<Body> hit = new RaycastHit<>();
        // The ray runs along +X from the origin. The box centred at x = 5 with half-width 1 has
        // its near face at x = 4, giving a distance of 4 and a normal of −X. The hit object is
        // reused and overwritten by each later cast.
        world.raycast(new Vector3(0, 0, 0), new Vector3(20, 0, 0), hit);
        assertTrue(hit.hasHit);
        assertSame(near, hit.object);
        assertEquals(4, hit.distance, 1e-3f);
        assertEquals(-1, hit.normal.x, 1e-3f);

        // Bodies on layer 27 are not hit.
        near.layers.set(27);
        world.raycast(new Vector3(0, 0, 0), new Vector3(20, 0, 0), hit);
        assertSame(middle, hit.object);
        // With the box skipped, the sphere at x = 10 with radius 1 is met at x = 9.
        assertEquals(9, hit.point.x, 1e-3f);

        // At y = 2 the ray passes above the spheres, which reach up to y = 1, and above the box,
        // whose top is at y = 1, so nothing is hit.
        world.raycast(new Vector3(0, 2, 0), new Vector3(20, 2, 0), hit);
        assertFalse(hit.hasHit);
        // The far sphere lies behind the middle one on the ray, so it should never be reported
        // while the middle sphere is there.
        assertTrue(far.position.x > middle.position.x);
    }

    @Test
    public void sleepingBodyWakesOnContact() {
        World world = new World();
        addGround(world);
        // The box starts already resting on the plane (centre at y = 1), so it can reach sleep
        // within the 3 seconds.
        Body box = addBody(world, 1, 0, 1, 0, new BoxShape(2, 2, 2));
        box.setAllowSleep(true);

        run(world, 3);
        assertTrue(box.isSleeping());
        // Cloned, because position is changed in place by later steps.
        Vector3 restPosition = box.position.clone();

        // The ball is dropped 0.5 off the box's centre line. Resting on the box top at y = 2, its
        // centre should sit at about 2.5, hence the later check for more than 2.4.
        Body ball = addBody(world, 1, 0.5f, 6, 0, new SphereShape(0.5f));
        boolean woke = false;
        // Stops at the first step where the box is awake, and gives up after 120 steps (2 s).
        for (int i = 0; i < 120 && !woke; i++) {
            world.step(DT);
            woke = !box.isSleeping();
        }
        assertTrue(woke);
        // The ball rests on the box, not inside it.
        run(world, 3);
        assertTrue(ball.position.y > 2.4f);
        assertEquals(restPosition.y, box.position.y, 0.05f);
    }
}
