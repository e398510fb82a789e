/*
 * A cube map texture with six faces, each given either directly as a bitmap or as an asset or
 * resource that is read into a bitmap on first access. Slots 0 to 5 hold +X, -X, +Y, -Y, +Z, -Z,
 * the order in which TextureUtils uploads them to the cube map face targets. After upload, recycle
 * frees the loaded bitmaps but keeps the sources.
 */
package com.pelmerio.bricks3dengine.texture;

import android.content.Context;
import android.graphics.Bitmap;

public class CubeTexture extends Texture {

    /**
     * Decoded faces; a slot stays null until it is set directly or loaded from its source.
     */
    private Bitmap[] images = new Bitmap[6];

    /**
     * Face sources by slot; a source set here is decoded only when getImageAtIndex first asks for
     * that face.
     */
    private ImageSource[] imageSources = new ImageSource[6];

    public CubeTexture() {
        super();
        minFilter = Filter.LINEAR;
        magFilter = Filter.LINEAR;
    }

    public Bitmap getImageAtIndex(int index) {
        // A directly set bitmap takes priority, and the source is read only when the slot is
        // empty: after recycle, a face with a source loads again, while a face given only as a
        // bitmap returns null. Indices outside 0 to 5 throw ArrayIndexOutOfBoundsException.
        if (images[index] == null && imageSources[index] != null) {
            images[index] = imageSources[index].loadBitmap();
        }

        return images[index];
    }

    /**
     * The asset or resource a face is read from, null when it has none.
     */
    protected ImageSource getImageSourceAtIndex(int index) {
        return imageSources[index];
    }

    private void setImageAtIndex(int index, Bitmap image) {
        images[index] = image;
    }

    private void setImageAtIndex(int index, Context context, int resourceId) {
        imageSources[index] = new ImageSource(context, ImageSource.Type.RESOURCES, resourceId);
    }

    private void setImageAtIndex(int index, Context context, String asset) {
        imageSources[index] = new ImageSource(context, ImageSource.Type.ASSETS, asset);
    }

    public void setImagePositiveX(Bitmap image) {
        setImageAtIndex(0, image);
    }

    public void setImagePositiveX(Context context, int resourceId) {
        setImageAtIndex(0, context, resourceId);
    }

    public void setImagePositiveX(Context context, String asset) {
        setImageAtIndex(0, context, asset);
    }

    public void setImageNegativeX(Bitmap image) {
        setImageAtIndex(1, image);
    }

    public void setImageNegativeX(Context context, int resourceId) {
        setImageAtIndex(1, context, resourceId);
    }

    public void setImageNegativeX(Context context, String asset) {
        setImageAtIndex(1, context, asset);
    }

    public void setImagePositiveY(Bitmap image) {
        setImageAtIndex(2, image);
    }

    public void setImagePositiveY(Context context, int resourceId) {
        setImageAtIndex(2, context, resourceId);
    }

    public void setImagePositiveY(Context context, String asset) {
        setImageAtIndex(2, context, asset);
    }

    public void setImageNegativeY(Bitmap image) {
        setImageAtIndex(3, image);
    }

    public void setImageNegativeY(Context context, int resourceId) {
        setImageAtIndex(3, context, resourceId);
    }

    public void setImageNegativeY(Context context, String asset) {
        setImageAtIndex(3, context, asset);
    }

    public void setImagePositiveZ(Bitmap image) {
        setImageAtIndex(4, image);
    }

    public void setImagePositiveZ(Context context, int resourceId) {
        setImageAtIndex(4, context, resourceId);
    }

    public void setImagePositiveZ(Context context, String asset) {
        setImageAtIndex(4, context, asset);
    }

    public void setImageNegativeZ(Bitmap image) {
        setImageAtIndex(5, image);
    }

    public void setImageNegativeZ(Context context, int resourceId) {
        setImageAtIndex(5, context, resourceId);
    }

    public void setImageNegativeZ(Context context, String asset) {
        setImageAtIndex(5, context, asset);
    }

    @Override
    public void recycle() {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                // The bitmap's native memory is freed and its slot cleared, so a recycled bitmap
                // is never handed out later.
                images[i].recycle();
                images[i] = null;
            }
        }
    }
}
