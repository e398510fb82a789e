// Stand-in for the engine's GL texture view (the renderer is not rebuilt, see README): a
// TextureView that holds a stand-in GLRenderer and starts no GL thread and no EGL context; its
// host calls the renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame.
package com.pelmerio.bricks3dengine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class GLTextureView extends TextureView {

    private final GLRenderer renderer;
    private boolean initialized = false;
    private boolean renderContinuously = true;
    private boolean antialias = false;
    private int antialiasSamples = 0;

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.renderer = new GLRenderer(context);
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
     * Asks the GL thread for a frame; there is none here.
     */
    public void requestRender() {

    }
}
