package com.pelmerio.bricks3dengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmerio.bricks3dengine.geometries.Geometry;

import java.util.ArrayList;

/**
 * Encapsulates the state of a Texture image.
 */
public class Texture {

    // Tile Modes
    public static final int CLAMP_TO_EDGE = 1;
    public static final int REPEAT = 2;
    public static final int MIRRORED_REPEAT = 3;
    
    /**
     * A reference to the bitmap image.
     */
    private Bitmap image;

    /**
     * The texture tile mode.
     */
    private int tileMode = 1;

    /// Texture width and height
    private int width;
    private int height;

    /**
     * The texture name used by OpenGL.
     */
    private int textureID = 0;

    public Texture(Context context, int imageResId) {
        // BitmapFactory returns null for data it cannot decode, and then getWidth throws.
        image = BitmapFactory.decodeResource(context.getResources(), imageResId);
        width = image.getWidth();
        height = image.getHeight();

        image = Bitmap.createBitmap(image, 0, 0, width, height, null, true);
    }
    
    public Texture(Bitmap image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Get the texture name (id) used by OpenGL.
     *
     * @return The texture name.
     */
    public int getTextureID() {
        // Stays 0 until setTextureID is called.
        return textureID;
    }
    
    public void setTextureID(int textureID){
        this.textureID = textureID;
    }

    /**
     * Returns the distance, in pixels, across the texture.
     *
     * @return The pixel width of the texture image.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Changes only the recorded size; the bitmap itself is not resized.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns the distance, in pixels, down the texture.
     *
     * @return The pixel height of the texture image.
     */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
    
    /**
     * The texture scale filter mode. False: nearest and True: linear
     */
    private boolean linearFilter = false;

    public boolean isLinearFilter() {
        return linearFilter;
    }

    /**
     * False selects nearest sampling and true selects linear.
     */
    public void setLinearFilter(boolean linearFilter) {
        this.linearFilter = linearFilter;
    }

    public int getTileMode() {
        return tileMode;
    }

    public void setTileMode(int tileMode) {
        this.tileMode = tileMode;
    }
    
    /* Utils */
    
    public static void flipY(Geometry geometry){
        // Mirrors each v in place, for example 0.25 becomes 0.75. Applying it twice restores the
        // original values.
        ArrayList<Vector2[]> faceVertexUvs = geometry.getFaceVertexUVs();
        for (Vector2[] uvs : faceVertexUvs){
            for (Vector2 uv : uvs){
                uv.y = 1 - uv.y;
            }
        }
    }
    
    public static void offset(Geometry geometry, float x, float y){
        // Every UV is shifted by (x, y) in place, so values may move outside 0..1.
        Vector2 vec2 = new Vector2(x, y);
        ArrayList<Vector2[]> faceVertexUvs = geometry.getFaceVertexUVs();
        for (Vector2[] uvs : faceVertexUvs){
            for (Vector2 uv : uvs){
                uv.add(vec2);
            }
        }
    }
}
