package com.pelmerio.bricks3dengine.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

/**
 * The editor's zoom buttons and camera placement keep the camera within the set bounds.
 */
public class OrbitControlsTest {

    private static final float EPS = 1e-2f;

    @Test
    public void zoomStaysWithinTheDistanceBounds() {
        PerspectiveCamera camera = new PerspectiveCamera(45, 1, 1, 100000);
        camera.position.set(0, 600, 800);
        OrbitControls controls = new OrbitControls(camera);
        controls.setMinDistance(250);
        controls.setMaxDistance(10000);

        // Nothing pending: no move.
        assertFalse(controls.update());

        controls.zoomIn();
        assertTrue(controls.update());
        assertEquals(1000 / OrbitControls.ZOOM_STEP, camera.position.distanceTo(controls.target), EPS);

        for (int i = 0; i < 20; i++) controls.zoomIn();
        controls.update();
        assertEquals(250, camera.position.distanceTo(controls.target), EPS);
        // The direction is kept: still 3 up for 4 back.
        assertEquals(0.75f, camera.position.y / camera.position.z, EPS);

        controls.zoomOut(1000);
        controls.update();
        assertEquals(10000, camera.position.distanceTo(controls.target), EPS);
        // The camera looks at the target.
        Vector3 direction = camera.getWorldDirection(new Vector3());
        assertEquals(-0.6f, direction.y, EPS);
        assertEquals(-0.8f, direction.z, EPS);

        controls.reset();
        assertEquals(1000, camera.position.distanceTo(controls.target), EPS);
    }

    @Test
    public void placementBelowTheHorizonIsLifted() {
        PerspectiveCamera camera = new PerspectiveCamera(45, 1, 1, 100000);
        OrbitControls controls = new OrbitControls(camera);
        controls.target.set(100, 0, 0);
        camera.position.set(100, -300, 400);

        // The default polar range ends at the horizon.
        controls.update(true);
        assertEquals(0, camera.position.y, EPS);
        assertEquals(500, camera.position.distanceTo(controls.target), EPS);

        // With a wider range the camera may go below.
        controls.setMaxPolarAngle((float) Math.PI);
        camera.position.set(100, -300, 400);
        controls.update(true);
        assertEquals(-300, camera.position.y, EPS);
    }
}
