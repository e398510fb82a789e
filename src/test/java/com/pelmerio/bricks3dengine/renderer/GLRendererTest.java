package com.pelmerio.bricks3dengine.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {

    @Test
    public void hostDrivesSurfaceChangeAndFrames() throws InterruptedException {
        final GLRenderer renderer = new GLRenderer(RuntimeEnvironment.getApplication());
        renderer.setCamera(new PerspectiveCamera(45, 1, 1, 1000));
        final Object3D parent = new Object3D();
        parent.position.set(10, 0, 0);
        final Object3D child = new Object3D();
        child.position.set(0, 5, 0);
        parent.addChild(child);
        renderer.getScene().addChild(parent);

        final List<String> events = new ArrayList<>();
        final List<Viewport> viewports = new ArrayList<>();
        final List<Float> elapsedTimes = new ArrayList<>();
        renderer.setOnSurfaceChangedListener(viewport -> {
            viewports.add(viewport);
            events.add("changed " + viewport.width + "x" + viewport.height);
        });
        renderer.setOnDrawFrameListener(clock -> {
            elapsedTimes.add(clock.getElapsedTime());
            events.add("frame");
            renderer.runOnEndDrawFrame(() -> events.add("end"));
        });
        renderer.runOnBeginDrawFrame(() -> events.add("begin"));

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 240);
        renderer.onDrawFrame(null);
        SystemClock.sleep(40);
        Thread.sleep(40);
        renderer.onDrawFrame(null);

        assertEquals(Arrays.asList("changed 320x240", "begin", "frame", "end", "frame", "end"), events);
        assertSame(renderer.viewport, viewports.get(0));
        assertTrue("the clock advanced: " + elapsedTimes, elapsedTimes.get(1) > elapsedTimes.get(0));
        // The frame updated the world matrices: the child sits at its parent's offset.
        assertEquals(10f, child.matrixWorld[12], 1e-5f);
        assertEquals(5f, child.matrixWorld[13], 1e-5f);
    }
}
