/*
 * Steps a physics World that holds constraints and checks where the bodies end up. addBody places
 * a unit box on the x axis with a given mass, and the fixed anchor and base get mass 0. In the
 * hinge test gravity swings an arm about z within angle limits while its pivot and axis stay put.
 * In the slider test gravity is off, and a motor drives a carriage along x at its target velocity
 * until the carriage reaches a limit.
 */
package com.pelmerio.bricks3dphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.HingeConstraint;
import com.pelmerio.bricks3dphysics.constraints.SliderConstraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;

import org.junit.Test;

public class ConstraintTest {
    /**
     * Fixed step of 1/60 s, so 15, 60, 180 and 600 steps are 0.25, 1, 3 and 10 s.
     */
    private static final float DT = 1 / 60f;

    private static Body addBody(World world, float mass, float x) {
        Body body = new Body();
        body.addShape(new BoxShape(1, 1, 1));
        body.position.set(x, 0, 0);
        body.setMass(mass);
        world.addBody(body);
        return body;
    }

    @Test
    public void hingeKeepsItsAxisAndRespectsItsLimits() {
        World world = new World();
        Body anchor = addBody(world, 0, 0);
        Body arm = addBody(world, 1, 2);
        // The arm hangs off the anchor's +x side and turns about z; gravity swings it down.
        HingeConstraint hinge = new HingeConstraint(anchor, new Vector3(1, 0, 0), new Vector3(0, 0, 1), arm, new Vector3(-1, 0, 0));
        // Limits are given in degrees, while getCurrentAngle returns radians, as the later
        // toDegrees calls show.
        hinge.setLimits(-30, 30);
        world.addConstraint(hinge);

        float lowest = 0;
        for (int i = 0; i < 180; i++) {
            world.step(DT);
            lowest = Math.min(lowest, hinge.getCurrentAngle());

            // The axis of the arm stays on z and its pivot on the anchor's.
            assertEquals(1, new Vector3(0, 0, 1).applyQuaternion(arm.quaternion).z, 1e-3f);
            Vector3 pivot = new Vector3(-1, 0, 0).applyQuaternion(arm.quaternion).add(arm.position);
            assertEquals(0, pivot.distanceTo(new Vector3(1, 0, 0)), 0.05f);
        }

        float degrees = (float) Math.toDegrees(hinge.getCurrentAngle());
        assertEquals(-30, degrees, 2);
        // The swing may pass the -30 limit by less than 3 degrees.
        assertTrue(Math.toDegrees(lowest) > -33);

        // Freed, the arm hangs straight down.
        hinge.setLimits(1, -1);
        for (int i = 0; i < 600; i++) {
            world.step(DT);
        }
        assertTrue(Math.toDegrees(hinge.getCurrentAngle()) < -60);
    }

    @Test
    public void sliderMotorMovesItAlongItsAxisUpToTheLimit() {
        World world = new World();
        world.setGravity(0, 0, 0);
        Body base = addBody(world, 0, 0);
        Body carriage = addBody(world, 1, 2);
        SliderConstraint slider = new SliderConstraint(base, new Vector3(1, 0, 0), new Vector3(1, 0, 0), carriage, new Vector3(-1, 0, 0));
        slider.setLimits(0, 1);
        slider.setMotorEnabled(true);
        slider.setMotorTargetVelocity(2);
        world.addConstraint(slider);

        for (int i = 0; i < 15; i++) {
            world.step(DT);
        }
        // 2 units/s for 15 steps (0.25 s) gives 0.5.
        assertEquals(0.5f, slider.getCurrentPosition(), 0.05f);
        assertEquals(2, slider.getCurrentPositionRate(), 0.1f);

        for (int i = 0; i < 60; i++) {
            world.step(DT);
        }
        // One more second would carry it 2 units, but the upper limit holds it at 1, so x = 2 + 1
        // = 3, with no sideways drift and no rotation (w = 1).
        assertEquals(1, slider.getCurrentPosition(), 0.05f);
        assertEquals(3, carriage.position.x, 0.05f);
        assertEquals(0, carriage.position.y, 1e-3f);
        assertEquals(1, carriage.quaternion.w, 1e-4f);

        // At -4 units/s it takes 0.25 s to get back to 0, so after 1 s it rests at the lower
        // limit.
        slider.setMotorTargetVelocity(-4);
        for (int i = 0; i < 60; i++) {
            world.step(DT);
        }
        assertEquals(0, slider.getCurrentPosition(), 0.05f);
    }
}
