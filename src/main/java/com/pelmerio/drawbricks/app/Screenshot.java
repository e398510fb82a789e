package com.pelmerio.drawbricks.app;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.drawbricks.BaseActivity;

/**
 * A picture of the scene as the renderer draws it, at the size of the view.
 */
public abstract class Screenshot {

    /**
     * Renders the picture off the UI thread, then hands it to the callback on the UI thread.
     * Nothing is handed over when the view has no size yet.
     */
    public static void take(final BaseActivity activity, final Callback<Bitmap> callback) {
        final GLView glView = activity.getGLView();
        final GLRenderer renderer = activity.getRenderer();
        final int width = renderer.viewport.width > 0 ? renderer.viewport.width : glView.getWidth();
        final int height = renderer.viewport.height > 0 ? renderer.viewport.height : glView.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        new Thread(() -> {
            final Bitmap bitmap = glView.generateBitmap(width, height);
            if (bitmap != null) {
                activity.runOnUiThread(() -> callback.call(bitmap));
            }
        }).start();
    }
}
