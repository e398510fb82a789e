// Stand-in for the engine's off-screen GL pixel buffer (the renderer is not rebuilt, see README):
// it plays the GL host of its renderer on the caller's thread (surface created and changed to its
// size, one frame per picture) and, drawing nothing, gives blank bitmaps of its size.
package com.pelmerio.bricks3dengine;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class GLPixelBuffer {

    private final int width;
    private final int height;
    private GLRenderer renderer;

    public GLPixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(@Nullable GLRenderer renderer) {
        this.renderer = renderer;
        if (renderer != null) {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
        }
    }

    /**
     * Draws one frame of the renderer, if any, and returns the picture.
     */
    @NonNull
    public Bitmap generateBitmap() {
        if (renderer != null) {
            renderer.onDrawFrame(null);
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public void onDestroy() {
        renderer = null;
    }
}
