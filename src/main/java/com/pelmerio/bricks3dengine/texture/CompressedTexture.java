/*
 * A texture whose asset or resource holds ETC1 data, uploaded as a raw stream rather than a
 * decoded bitmap, with a LINEAR minification filter because no mipmaps are generated for it.
 */
package com.pelmerio.bricks3dengine.texture;

import android.content.Context;

public class CompressedTexture extends Texture {

    public CompressedTexture(Context context, int resourceId) {
        imageSource = new ImageSource(context, ImageSource.Type.RESOURCES, resourceId);
        minFilter = Filter.LINEAR;
    }

    public CompressedTexture(Context context, String asset) {
        imageSource = new ImageSource(context, ImageSource.Type.ASSETS, asset);
        minFilter = Filter.LINEAR;
    }
}
