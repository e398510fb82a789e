/*
 * Describes where a texture image lives, either an asset path or a resource id held in one untyped
 * source field, and reads it in the form a caller needs: a decoded Bitmap, a raw InputStream for
 * compressed data, or just the pixel size. The size is read once from the image header and then
 * cached.
 */
package com.pelmerio.bricks3dengine.material.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmerio.bricks3dengine.core.ImageUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Contain information of the texture source.
 * Load and caches the size of the image texture.
 */
public class ImageSource {

    public enum Type {
        ASSETS,
        RESOURCES
    }

    private final Type type;
    /**
     * A String asset path for ASSETS or an Integer resource id for RESOURCES; the casts in each
     * method rely on this pairing.
     */
    private final Object source;
    private final Context context;

    /**
     * Cached width and height, null until getSize first runs; later calls return this same array.
     */
    private int[] size = null;

    public ImageSource(Context context, Type type, Object source) {
        this.context = context;
        this.type = type;
        this.source = source;
    }

    public Bitmap loadBitmap() {
        switch (type) {
            case ASSETS: {
                return ImageUtils.getBitmapFromAsset(context, source.toString());
            }
            case RESOURCES: {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Without this the resource would be scaled to the screen density, and its pixels
                // would differ from the stored image's size.
                options.inScaled = false;

                return BitmapFactory.decodeResource(context.getResources(), (int) source, options);
            }
            default: {
                return null;
            }
        }
    }

    public InputStream loadInputStream() {
        switch (type) {
            case ASSETS: {
                try {
                    return context.getAssets().open((String) source);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            case RESOURCES: {
                return context.getResources().openRawResource((int) source);
            }
        }

        return null;
    }

    public int[] getSize() {
        if (size != null) {
            return size;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed: no pixels are allocated, and the dimensions land in outWidth
        // and outHeight.
        options.inJustDecodeBounds = true;

        switch (type) {
            case ASSETS: {
                ImageUtils.getBitmapFromAsset(context, source.toString(), options);

                break;
            }
            case RESOURCES: {
                // Matches loadBitmap, so the reported size equals the size of the bitmap that is
                // later decoded.
                options.inScaled = false;
                BitmapFactory.decodeResource(context.getResources(), (int) source, options);

                break;
            }
        }

        size = new int[]{options.outWidth, options.outHeight};

        return size;
    }
}
