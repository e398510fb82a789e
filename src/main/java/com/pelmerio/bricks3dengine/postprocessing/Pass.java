/*
 * Base of each step in the post-processing chain. It holds the chain it belongs to, the scene and
 * camera the chain sets before each render, an enabled flag the chain checks, and whether the
 * chain should draw the scene into the read buffer first. Subclasses override render; the default
 * does nothing.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessing;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Scene;

public abstract class Pass {

    protected boolean enabled = true;
    /**
     * True by default; passes that draw the scene themselves set it to false.
     */
    protected boolean renderSceneToReadBuffer = true;
    protected PostProcessing postProcessing;
    protected Scene renderScene;
    protected Camera renderCamera;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Nullable
    public PostProcessing getPostProcessing() {
        return postProcessing;
    }

    public void setPostProcessing(@Nullable PostProcessing postProcessing) {
        this.postProcessing = postProcessing;
    }

    @Nullable
    public Scene getRenderScene() {
        return renderScene;
    }

    public void setRenderScene(@Nullable Scene scene) {
        this.renderScene = scene;
    }

    @Nullable
    public Camera getRenderCamera() {
        return renderCamera;
    }

    public void setRenderCamera(@Nullable Camera camera) {
        this.renderCamera = camera;
    }

    public boolean isRenderSceneToReadBuffer() {
        return renderSceneToReadBuffer;
    }

    @NonNull
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * writeBuffer is null for the last enabled pass in the chain.
     */
    public void render(@Nullable RenderTarget writeBuffer, @Nullable RenderTarget readBuffer) {

    }
}
