/*
 * Stands for an image in either the app assets, where source is a path, or the resources, where
 * source is an int id, and decodes it on request as a bitmap, a raw stream or just its width and
 * height. The runtime type of source must match type, since each path casts it that way.
 */
package com.pelmerio.bricks3dengine.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmerio.bricks3dengine.core.ImageUtils;

import java.io.IOException;
import java.io.InputStream;

public class ImageSource {
    private final Context context;
    private final Type type;
    private final Object source;
    /**
     * Cached {width, height}, filled by the first getSize call.
     */
    private int[] size = null;

    public ImageSource(Context context, Type type, Object source) {
        this.context = context;
        this.type = type;
        this.source = source;
    }

    public Bitmap loadBitmap() {
        Bitmap bitmap = null;
        switch (type) {
            case ASSETS:
                bitmap = ImageUtils.getBitmapFromAsset(context, source.toString());
                break;
            case RESOURCES:
                // inScaled false decodes at the stored pixel size, with no density scaling.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                bitmap = BitmapFactory.decodeResource(context.getResources(), (int) source, options);
                break;
        }
        return bitmap;
    }

    /**
     * The caller must close the returned stream. If an asset cannot be opened, the trace is
     * printed and null is returned.
     */
    public InputStream loadInputStream() {
        InputStream inputStream = null;
        switch (type) {
            case RESOURCES:
                inputStream = context.getResources().openRawResource((int) source);
                break;
            case ASSETS:
                try {
                    inputStream = context.getAssets().open((String) source);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
        return inputStream;
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is used. The cached array
     * itself is returned, so changing it changes every later result.
     */
    public int[] getSize() {
        if (size != null) {
            return size;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        switch (type) {
            case RESOURCES:
                options.inScaled = false;
                BitmapFactory.decodeResource(context.getResources(), (int) source, options);
                break;
            case ASSETS:
                ImageUtils.getBitmapFromAsset(context, source.toString(), options);
                break;
        }
        size = new int[]{options.outWidth, options.outHeight};
        return size;
    }

    public Context getContext() {
        return context;
    }

    public Type getType() {
        return type;
    }

    public Object getSource() {
        return source;
    }

    public enum Type {
        ASSETS,
        RESOURCES
    }
}
