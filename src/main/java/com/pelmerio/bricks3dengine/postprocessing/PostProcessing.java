/*
 * Runs an ordered list of passes over a scene, swapping two full-size render targets between them.
 * init must be called with a renderer and size before process, which uses the renderer and targets
 * that init creates; init also stores the size in resolution, which passes read. The chain owns a
 * full-screen quad in its own scene, with an orthographic camera spanning -1..1, that passes draw
 * with their own materials. addPass and removePass set or clear each pass's back-reference.
 * process holds the list lock while it runs, so the list cannot change during a frame.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.postprocessing.Pass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PostProcessing {

    private final List<Pass> passes = Collections.synchronizedList(new ArrayList<>());
    protected RenderTarget readBuffer;
    protected RenderTarget writeBuffer;
    public final Scene scene = new Scene();
    public final OrthographicCamera camera = new OrthographicCamera(-1, 1, 1, -1, 0, 1);
    /**
     * The 2x2 plane exactly fills the camera's -1..1 view; culling is turned off in the
     * constructor so it is never skipped.
     */
    public final Mesh quad = new Mesh(new PlaneGeometry(2, 2), null);
    public final Vector2 resolution = new Vector2();

    private GLRenderer renderer;
    private boolean initialized = false;

    public PostProcessing() {
        quad.setFrustumCulling(false);
        scene.addChild(quad);
    }

    /**
     * A second call replaces both targets and resolution; passes that sized their own targets from
     * resolution earlier keep the old size.
     */
    public void init(@NonNull GLRenderer renderer, int width, int height) {
        this.renderer = renderer;
        this.readBuffer = new RenderTarget(width, height);
        this.writeBuffer = new RenderTarget(width, height);
        this.initialized = true;

        resolution.set(width, height);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public PostProcessing addPass(@NonNull Pass pass) {
        synchronized (passes) {
            // A pass that is already in the list is ignored, so it is never added twice.
            if (passes.contains(pass)) {
                return this;
            }
            pass.setPostProcessing(this);
            passes.add(pass);
        }
        return this;
    }

    public PostProcessing removePass(Pass pass) {
        synchronized (passes) {
            if (pass != null) {
                pass.setPostProcessing(null);
                passes.remove(pass);
            }
        }
        return this;
    }

    public boolean hasPasses() {
        return !passes.isEmpty();
    }

    public boolean hasPass(@Nullable Pass pass) {
        return passes.contains(pass);
    }

    @Nullable
    public GLRenderer getRenderer() {
        return renderer;
    }

    public void process(@NonNull Scene scene, @NonNull Camera camera) {
        boolean renderedSceneOnReadBuffer = false;

        RenderTarget readBuffer = this.readBuffer;
        RenderTarget writeBuffer = this.writeBuffer;

        synchronized (passes) {
            Pass pass;
            final int passCount = passes.size();
            // Found first so the last enabled pass is known; with none enabled it stays -1, and no
            // pass runs.
            int lastEnabledIndex = -1;
            for (int j = 0; j < passCount; j++) {
                if (passes.get(j).isEnabled()) {
                    lastEnabledIndex = j;
                }
            }

            for (int i = 0; i < passCount; i++) {
                pass = passes.get(i);

                if (!pass.isEnabled()) {
                    continue;
                }

                // Only the first enabled pass may render the scene into the read buffer.
                if (pass.isRenderSceneToReadBuffer() && !renderedSceneOnReadBuffer) {
                    renderer.drawFrame(scene, camera, readBuffer);
                }

                // The last enabled pass gets a null write target so it draws to the renderer's
                // default target. Example with passes A, B, C: A reads R and writes W, B reads W
                // and writes R, C reads R and writes null.
                final boolean lastPass = i == lastEnabledIndex;
                pass.setRenderScene(scene);
                pass.setRenderCamera(camera);
                pass.render(lastPass ? null : writeBuffer, readBuffer);

                // Set even when the pass asked for no scene draw, so no later pass gets a fresh
                // scene render.
                renderedSceneOnReadBuffer = true;

                // Swap the buffers.
                final RenderTarget temp = readBuffer;
                // Swapped after each enabled pass so the next pass reads what this one wrote.
                readBuffer = writeBuffer;
                writeBuffer = temp;
            }
        }
    }
}
