/*
 * Exercises the pass chain owned by a GLRenderer and the selection bookkeeping of OutlinePass.
 * Recording passes append their name to runs on each render, so after a frame the list shows which
 * passes ran and in what order. A frame needs a camera on the renderer and a call to
 * onSurfaceChanged before onDrawFrame. The outline tests check that selection is keyed by object
 * and colour, and that drawing an outline leaves each mesh and instance as visible or hidden as it
 * was before.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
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

    /**
     * Shared by every recording pass in a test, and cleared between frames so that each assertion
     * sees a single frame.
     */
    private final List<String> runs = new ArrayList<>();

    /**
     * renderScene and renderCamera are fields inherited from Pass, so a pass that runs before both
     * are set records its name with " without scene", and the order assertions then fail.
     */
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
        // a is added twice, yet the expected list A, C shows it runs once per frame, and the
        // disabled b is skipped.
        manager.addPass(a);
        manager.addPass(b);
        manager.addPass(c);
        manager.addPass(a);
        b.setEnabled(false);

        renderer.onSurfaceChanged(null, 64, 32);
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("A", "C"), runs);
        // After a frame the pass is linked to a post-processing object whose renderer is this same
        // renderer.
        assertSame(renderer, a.getPostProcessing().getRenderer());

        // A single removePass is enough even though a was added twice, since hasPass then reports
        // false.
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

        // Selection is per pair of object and colour: the same pair again returns false, while the
        // same object in another colour, or another object in the same colour, returns true.
        assertTrue(pass.addSelectedObject(first, 0xff0000));
        assertFalse(pass.addSelectedObject(first, 0xff0000));
        assertTrue(pass.addSelectedObject(first, 0x00ff00));
        assertTrue(pass.addSelectedObject(second, 0xff0000));

        // Removing the red first leaves the red second and the green first selected, so re-adding
        // second fails and re-adding first succeeds.
        pass.removeSelectedObject(first, 0xff0000);
        assertFalse(pass.addSelectedObject(second, 0xff0000));
        assertTrue(pass.addSelectedObject(first, 0xff0000));

        pass.removeAllSelectedObjects();
        // After the selection is cleared, the same pair can be added again.
        assertTrue(pass.addSelectedObject(second, 0xff0000));
    }

    @Test
    public void anOutlineLeavesTheObjectsAndInstancesHiddenBeforeItHidden() {
        final GLRenderer renderer = new GLRenderer(RuntimeEnvironment.getApplication());
        renderer.setCamera(new PerspectiveCamera(45, 1, 1, 1000));
        final Mesh selected = new Mesh(new BoxGeometry(1, 1, 1), null);
        final Mesh shown = new Mesh(new BoxGeometry(1, 1, 1), null);
        final Mesh hidden = new Mesh(new BoxGeometry(1, 1, 1), null);
        hidden.setVisible(false);
        final InstancedMesh instances = new InstancedMesh(new InstancedGeometry(new BoxGeometry(1, 1, 1)), new InstancedMeshMaterial());
        final int selectedInstance = instances.addMesh(0xff0000, new Vector3(), new Quaternion());
        final int shownInstance = instances.addMesh(0xff0000, new Vector3(2, 0, 0), new Quaternion());
        final int hiddenInstance = instances.addMesh(0xff0000, new Vector3(4, 0, 0), new Quaternion());
        // Passing false hides the third instance. The ids from addMesh are turned back into
        // positions with indexOfSubMeshId before visibility is read.
        instances.updateSubMesh(hiddenInstance, false);
        renderer.getScene().addChild(selected);
        renderer.getScene().addChild(shown);
        renderer.getScene().addChild(hidden);
        renderer.getScene().addChild(instances);

        final OutlinePass pass = new OutlinePass(false);
        // One mesh and one instance are selected. After the frame each object and instance must
        // have the visibility it had before, whether selected, shown or already hidden.
        pass.addSelectedObject(selected);
        pass.addSelectedObject(instances, selectedInstance);
        renderer.getPostProcessManager().addPass(pass);
        renderer.onSurfaceChanged(null, 64, 32);
        renderer.onDrawFrame(null);

        assertTrue(selected.isVisible() && shown.isVisible());
        assertFalse(hidden.isVisible());
        assertTrue(instances.getSubMeshAt(instances.indexOfSubMeshId(selectedInstance)).isVisible());
        assertTrue(instances.getSubMeshAt(instances.indexOfSubMeshId(shownInstance)).isVisible());
        assertFalse(instances.getSubMeshAt(instances.indexOfSubMeshId(hiddenInstance)).isVisible());
    }
}
