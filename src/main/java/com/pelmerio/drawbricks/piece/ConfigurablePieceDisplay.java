package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.app.SceneUtils;

/**
 * The live preview of a piece dialog: lights the scene of the dialog's GLTextureView, gives it a
 * camera and draws on request. The dialog puts its preview mesh in the scene and overrides
 * update() to rebuild it from the edited settings, usually ending with fitCameraToObject.
 */
public abstract class ConfigurablePieceDisplay {
    protected final GLTextureView textureView;
    protected final GLRenderer renderer;
    protected final Scene scene;
    protected final PerspectiveCamera camera;

    public ConfigurablePieceDisplay(GLTextureView textureView) {
        this(textureView, 4000);
    }

    /**
     * @param far the camera's far plane, large enough for the biggest preview.
     */
    public ConfigurablePieceDisplay(GLTextureView textureView, float far) {
        this.textureView = textureView;
        renderer = textureView.getRenderer();
        scene = renderer.getScene();
        renderer.setClearColor(0xFF535353);
        SceneUtils.createLights(scene);

        camera = new PerspectiveCamera(40, 1, 1, far);
        renderer.setCamera(camera);
        // The view's size is known only once its surface exists; the preview is built again then.
        renderer.setOnSurfaceChangedListener(viewport -> {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
            update();
        });

        textureView.setRenderContinuously(false);
        textureView.init();
    }

    /**
     * Rebuilds the preview from the edited settings.
     */
    public abstract void update();

    /**
     * Frames the object from slightly above and draws the preview.
     */
    protected void fitCameraToObject(Object3D object3D) {
        camera.fitToObject(object3D, 0.8f, 30f);
        textureView.requestRender();
    }
}
