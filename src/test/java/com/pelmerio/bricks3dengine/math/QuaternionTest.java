package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuaternionTest {

    private static final float EPS = 1e-4f;

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, EPS);
        assertEquals(y, v.y, EPS);
        assertEquals(z, v.z, EPS);
    }

    @Test
    public void eulerAnglesComposeInYxzOrderAndRoundTrip() {
        // YXZ: z is applied first, then x, then y (in the parent's frame).
        Quaternion q = new Quaternion().setFromEulerAngles((float) Math.PI / 2, (float) Math.PI / 2, 0);
        // Forward is pitched by x to (0, -1, 0), which the yaw about Y leaves alone.
        assertVector(0, -1, 0, Vector3.forward.clone().applyQuaternion(q));
        // Up is pitched to (0, 0, 1), then yawed to (1, 0, 0).
        assertVector(1, 0, 0, Vector3.up.clone().applyQuaternion(q));

        Vector3 angles = new Quaternion().setFromEulerAngles(0.3f, -1.2f, 0.5f).toEulerAngles();
        assertVector(0.3f, -1.2f, 0.5f, angles);
        assertEquals(-1.2f, new Quaternion().setFromEulerAngles(angles).getEulerAngleAt(1), EPS);
    }

    @Test
    public void multiplyAppliesTheArgumentFirst() {
        Quaternion yaw = new Quaternion().setFromAxisAngle(Vector3.up, (float) Math.PI / 2);
        Quaternion pitch = new Quaternion().setFromAxisAngle(Vector3.right, (float) Math.PI / 2);

        // yaw * pitch: forward pitched to (0, -1, 0) stays there under the yaw.
        assertVector(0, -1, 0, Vector3.forward.clone().applyQuaternion(yaw.clone().multiply(pitch)));
        // pitch * yaw: forward yawed to (1, 0, 0) stays there under the pitch.
        assertVector(1, 0, 0, Vector3.forward.clone().applyQuaternion(yaw.clone().premultiply(pitch)));
        // The inverse turns back.
        assertVector(0, 0, 1, new Vector3(1, 0, 0).applyQuaternion(yaw.clone().inverse()));
    }

    @Test
    public void slerpFollowsTheShorterArcAtConstantSpeed() {
        Quaternion from = new Quaternion();
        Quaternion to = new Quaternion().setFromAxisAngle(Vector3.up, (float) Math.PI / 2);

        Quaternion quarter = from.clone().slerp(to, 0.25f);
        assertEquals((float) Math.PI / 8, quarter.getAngle(Vector3.up), EPS);

        // The same target with all signs flipped is the same rotation: still the short way.
        Quaternion negated = new Quaternion().set(-to.x, -to.y, -to.z, -to.w);
        Quaternion half = from.clone().slerp(negated, 0.5f);
        assertVector((float) Math.sin(Math.PI / 4), 0, (float) Math.cos(Math.PI / 4),
                Vector3.forward.clone().applyQuaternion(half));
    }

    @Test
    public void lookAtTurnsForwardToTheDirectionKeepingUpUp() {
        Vector3 direction = new Vector3(1, 0, 1).normalize();
        Quaternion q = new Quaternion().lookAt(direction);
        assertVector(direction.x, direction.y, direction.z, Vector3.forward.clone().applyQuaternion(q));
        assertVector(0, 1, 0, Vector3.up.clone().applyQuaternion(q));

        Quaternion fromUnit = new Quaternion().setFromUnitVectors(Vector3.forward, Vector3.back);
        assertVector(0, 0, -1, Vector3.forward.clone().applyQuaternion(fromUnit));
    }
}
