package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmerio.bricks3dengine.core.ImageUtils;

/**
 * Reads an image from an asset path (a String) or a resource id (an Integer). The source can be
 * changed, and each load reads it again.
 */
public class ImageLoader {
    private final Context context;
    private Object source;

    public ImageLoader(Context context, Object source) {
        this.context = context;
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    /**
     * Null when the image cannot be read. Resources are decoded at their stored size, not scaled
     * for the screen density.
     */
    public Bitmap load() {
        if (source instanceof Integer) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            return BitmapFactory.decodeResource(context.getResources(), (Integer) source, options);
        }
        return source == null ? null : ImageUtils.getBitmapFromAsset(context, source.toString());
    }
}
