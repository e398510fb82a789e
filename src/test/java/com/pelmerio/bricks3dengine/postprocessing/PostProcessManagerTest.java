package com.pelmerio.bricks3dengine.postprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostProcessManagerTest {

    private final List<String> runs = new ArrayList<>();

    private Pass recordingPass(String name) {
        return new Pass() {
            @Override
            public void render(RenderTarget writeBuffer, RenderTarget readBuffer) {
                runs.add(name + (renderScene != null && renderCamera != null ? "" : " without scene"));
            }
        };
    }

    @Test
    public void framesRunTheEnabledPassesInOrder() {
        final GLRenderer renderer = new GLRenderer(RuntimeEnvironment.getApplication());
        renderer.setCamera(new PerspectiveCamera(45, 1, 1, 1000));
        final PostProcessManager manager = renderer.getPostProcessManager();
        final Pass a = recordingPass("A");
        final Pass b = recordingPass("B");
        final Pass c = recordingPass("C");
        manager.addPass(a);
        manager.addPass(b);
        manager.addPass(c);
        manager.addPass(a);
        b.setEnabled(false);

        renderer.onSurfaceChanged(null, 64, 32);
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("A", "C"), runs);
        assertSame(renderer, a.getPostProcessing().getRenderer());

        manager.removePass(a);
        assertFalse(manager.hasPass(a));
        assertTrue(manager.hasPass(c));
        runs.clear();
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("C"), runs);
    }

    @Test
    public void outlineSelectionTogglesPerColour() {
        final OutlinePass pass = new OutlinePass(true);
        final Object3D first = new Object3D();
        final Object3D second = new Object3D();

        assertTrue(pass.addSelectedObject(first, 0xff0000));
        assertFalse(pass.addSelectedObject(first, 0xff0000));
        assertTrue(pass.addSelectedObject(first, 0x00ff00));
        assertTrue(pass.addSelectedObject(second, 0xff0000));

        pass.removeSelectedObject(first, 0xff0000);
        assertFalse(pass.addSelectedObject(second, 0xff0000));
        assertTrue(pass.addSelectedObject(first, 0xff0000));

        pass.removeAllSelectedObjects();
        assertTrue(pass.addSelectedObject(second, 0xff0000));
    }
}
