// Stand-in for the engine's OpenGL renderer (the renderer is not rebuilt, see README): it keeps
// the scene, camera, clear colour, cull distances, post-processing chain, frame queues and
// listeners, and on each frame advances the clock, runs the queues and listeners and updates the
// world matrices, but draws nothing. No GL thread calls it here: the host (the program's start or
// a test) calls onSurfaceCreated, onSurfaceChanged and onDrawFrame itself; GL10/EGLConfig may be
// null.
package com.pelmerio.bricks3dengine.renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Frustum;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessing;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

    public interface OnSurfaceChangedListener {
        void onSurfaceChanged(Viewport viewport);
    }

    public interface OnDrawFrameListener {
        void onDrawFrame(Clock clock);
    }

    /**
     * The number of texture units handed out before they wrap around.
     */
    private static final int TEXTURE_UNITS = 16;

    public final Clock clock = new Clock();
    public final Viewport viewport = new Viewport();
    public final GLState state = new GLState();
    /**
     * Index 0 is the camera's own frustum; addCullDistance adds one per cull distance, which
     * objects pick with their cull distance index.
     */
    public final ArrayList<Frustum> frustumList = new ArrayList<>();

    private final Context context;
    private final Scene scene = new Scene();
    private final PostProcessManager postProcessManager;
    private final Queue<Runnable> beginDrawFrameQueue = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> endDrawFrameQueue = new ConcurrentLinkedQueue<>();
    private Camera camera;
    private int clearColor = 0xff000000;
    private boolean autoClear = true;
    private int nextTextureUnit = 0;
    private OnSurfaceChangedListener onSurfaceChangedListener;
    private OnDrawFrameListener onDrawFrameListener;
    private float frameTime = 0;

    public GLRenderer(@NonNull Context context) {
        this.context = context;
        this.frustumList.add(new Frustum());
        this.postProcessManager = new PostProcessManager(this);
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public Scene getScene() {
        return scene;
    }

    @Nullable
    public Camera getCamera() {
        return camera;
    }

    public void setCamera(@Nullable Camera camera) {
        this.camera = camera;
    }

    @NonNull
    public PostProcessManager getPostProcessManager() {
        return postProcessManager;
    }

    /**
     * The same chain as getPostProcessManager, for callers of the older PostProcessing API.
     */
    @NonNull
    public PostProcessing getPostProcessing() {
        return postProcessManager;
    }

    public int getClearColor() {
        return clearColor;
    }

    public void setClearColor(int clearColor) {
        this.clearColor = clearColor;
    }

    public boolean isAutoClear() {
        return autoClear;
    }

    public void setAutoClear(boolean autoClear) {
        this.autoClear = autoClear;
    }

    public void addCullDistance(float cullDistance) {
        final Frustum frustum = new Frustum();
        frustum.setCullDistance(cullDistance);
        frustumList.add(frustum);
    }

    public Frustum getFrustumAt(int index) {
        return frustumList.get(index);
    }

    public void setOnSurfaceChangedListener(@Nullable OnSurfaceChangedListener listener) {
        this.onSurfaceChangedListener = listener;
    }

    public void setOnDrawFrameListener(@Nullable OnDrawFrameListener listener) {
        this.onDrawFrameListener = listener;
    }

    /**
     * Runs on the next frame, before the draw-frame listener. Any thread may call it.
     */
    public void runOnBeginDrawFrame(@NonNull Runnable runnable) {
        beginDrawFrameQueue.add(runnable);
    }

    /**
     * Runs on the next frame, after the scene is drawn; posted from within a frame, on that same
     * frame. Any thread may call it.
     */
    public void runOnEndDrawFrame(@NonNull Runnable runnable) {
        endDrawFrameQueue.add(runnable);
    }

    @Override
    public void onSurfaceCreated(@Nullable GL10 gl, @Nullable EGLConfig config) {
        // A new surface means a new GL context: textures are given out from unit 0 again.
        nextTextureUnit = 0;
    }

    @Override
    public void onSurfaceChanged(@Nullable GL10 gl, int width, int height) {
        viewport.set(0, 0, width, height);
        state.viewport(viewport);
        postProcessManager.setSize(width, height);
        final OnSurfaceChangedListener listener = onSurfaceChangedListener;
        if (listener != null) {
            listener.onSurfaceChanged(viewport);
        }
    }

    /**
     * For a host that times the frames itself, as a GL thread drawing at a steady rate: each
     * later frame advances the clock by seconds; 0 (the default) goes back to real time.
     */
    public void setFrameTime(float seconds) {
        frameTime = seconds;
    }

    @Override
    public void onDrawFrame(@Nullable GL10 gl) {
        if (frameTime > 0) {
            clock.update(frameTime);
        } else {
            clock.update();
        }
        runQueue(beginDrawFrameQueue);
        final OnDrawFrameListener listener = onDrawFrameListener;
        if (listener != null) {
            listener.onDrawFrame(clock);
        }
        final Camera camera = this.camera;
        if (camera != null) {
            if (postProcessManager.isInitialized() && postProcessManager.hasPasses()) {
                postProcessManager.process(scene, camera);
            } else {
                drawFrame(scene, camera, null);
            }
        }
        runQueue(endDrawFrameQueue);
    }

    /**
     * Only the runnables queued before the run starts: those they queue wait for the next frame.
     */
    private static void runQueue(Queue<Runnable> queue) {
        for (int i = queue.size(); i > 0; i--) {
            final Runnable runnable = queue.poll();
            if (runnable == null) {
                break;
            }
            runnable.run();
        }
    }

    /**
     * Would draw scene as seen by camera into target (the screen when null). The stand-in updates
     * the world matrices and the camera's frusta and draws nothing.
     */
    public void drawFrame(@NonNull Scene scene, @NonNull Camera camera, @Nullable RenderTarget target) {
        scene.updateMatrixWorld();
        camera.updateMatrixWorld();
        for (int i = 0, size = frustumList.size(); i < size; i++) {
            frustumList.get(i).setFromCamera(camera);
        }
    }

    /**
     * Would draw one object with the given material. The stand-in draws nothing.
     */
    public void renderObject(@NonNull Scene scene, @NonNull Camera camera, @NonNull Object3D object,
                             @Nullable Material material) {

    }

    /**
     * Would point the vertex attribute at location to buffer. The stand-in keeps nothing.
     */
    public void setVertexAttribute(int location, @Nullable FloatArrayBuffer buffer) {

    }

    /**
     * Hands out the next texture unit for the sampler at location.
     */
    public int setTextureUnit(int location, @NonNull String name) {
        final int unit = nextTextureUnit;
        nextTextureUnit = (nextTextureUnit + 1) % TEXTURE_UNITS;
        return unit;
    }

    /**
     * One unit for each of the count samplers of the array at location.
     */
    @NonNull
    public int[] setTextureUnits(int location, @NonNull String name, int count) {
        final int[] units = new int[count];
        for (int i = 0; i < count; i++) {
            units[i] = setTextureUnit(location, name);
        }
        return units;
    }

    /**
     * Would bind texture to unit, uploading it first if needed.
     */
    public void bindTexture(@NonNull Texture texture, int unit) {
        GLTextures.uploadTexture(texture, unit);
    }

    /**
     * Drops the queued runnables and the listeners.
     */
    public void onDestroy() {
        beginDrawFrameQueue.clear();
        endDrawFrameQueue.clear();
        onSurfaceChangedListener = null;
        onDrawFrameListener = null;
    }
}
