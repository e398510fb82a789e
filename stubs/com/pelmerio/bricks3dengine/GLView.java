// Stand-in for the engine's GL view (the renderer is not rebuilt, see README): a GLSurfaceView
// that holds a stand-in GLRenderer and starts no GL thread and no EGL context. Whoever hosts it
// (the program's start, a test) calls the renderer's onSurfaceCreated, onSurfaceChanged and
// onDrawFrame; surface callbacks of the view's holder, if any come, are passed on to the renderer
// once init() has run. queueEvent runs its runnable at the start of the next frame.
package com.pelmerio.bricks3dengine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class GLView extends GLSurfaceView {

    private final GLRenderer renderer;
    private boolean initialized = false;
    private boolean renderContinuously = true;
    private boolean antialias = false;
    private int antialiasSamples = 0;

    public GLView(Context context) {
        this(context, null);
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.renderer = new GLRenderer(context);
    }

    /**
     * Whether the device offers OpenGL ES 3, answered from its configuration without a GL context.
     */
    public static boolean supportsGLES3(@NonNull Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        final ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x30000;
    }

    @NonNull
    public GLRenderer getRenderer() {
        return renderer;
    }

    /**
     * Call after the settings: the real view creates its GL context and thread here.
     */
    public void init() {
        initialized = true;
    }

    public boolean isRenderContinuously() {
        return renderContinuously;
    }

    /**
     * False: frames are drawn only when requestRender asks for one.
     */
    public void setRenderContinuously(boolean renderContinuously) {
        this.renderContinuously = renderContinuously;
    }

    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    public void setAntialiasSamples(int antialiasSamples) {
        this.antialiasSamples = antialiasSamples;
    }

    /**
     * A picture of the scene at the given size; a height of 0 keeps the aspect of the renderer's
     * viewport. The stand-in draws nothing, so the picture is blank.
     */
    @NonNull
    public Bitmap generateBitmap(int width, int height) {
        if (height <= 0) {
            height = renderer.viewport.width > 0 ? width * renderer.viewport.height / renderer.viewport.width : width;
        }
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    }

    @Override
    public void queueEvent(Runnable runnable) {
        renderer.runOnBeginDrawFrame(runnable);
    }

    /**
     * Asks the GL thread for a frame; there is none here.
     */
    @Override
    public void requestRender() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (initialized) {
            renderer.onSurfaceCreated(null, null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (initialized) {
            renderer.onSurfaceChanged(null, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {

    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        finishDrawing.run();
    }
}
