/*
 * Turns a Texture into an OpenGL ES 2.0 texture object: uploadTexture creates a texture name,
 * binds it on the given unit, and fills it with six cube faces, an ETC1 stream or a single bitmap.
 * While the texture is still bound, setTextureParameters then generates mipmaps and sets filters
 * and wrapping, after which the texture is unbound, its bitmaps are freed and the name is stored
 * in textureHandle. Cube textures use the cube map target and every other type the 2D target; all
 * calls need the thread that owns the GL context.
 */
package com.pelmerio.bricks3dengine.material.texture;

import com.pelmerio.bricks3dengine.texture.CompressedTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Texture;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

public class TextureUtils {

    private static int getTarget(Texture texture) {
        if (texture instanceof CubeTexture) {
            return GLES20.GL_TEXTURE_CUBE_MAP;
        } else {
            return GLES20.GL_TEXTURE_2D;
        }
    }

    public static int generateTextureHandle() {
        final int[] handle = new int[1];

        GLES20.glGenTextures(1, handle, 0);

        return handle[0];
    }

    public static void uploadTexture(Texture texture, int unit) {
        final int target = getTarget(texture);
        final int handle = generateTextureHandle();

        // The unit constants are consecutive, so unit 2 selects GL_TEXTURE2; the bind below
        // attaches the new name to that unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, handle);

        if (texture instanceof CubeTexture) {
            CubeTexture cubeTexture = (CubeTexture) texture;

            int index = 0;
            // The six face targets are consecutive GL constants in the order +X, -X, +Y, -Y, +Z,
            // -Z, so index 0 to 5 matches the slots filled by CubeTexture's setters.
            for (int i = GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X; i <= GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z; i++) {
                GLUtils.texImage2D(i, 0, cubeTexture.getImageAtIndex(index), 0);
                index++;
            }
        } else if (texture instanceof CompressedTexture) {
            final InputStream is = texture.getImageSource().loadInputStream();

            try {
                // Loads the ETC1 data as level 0; on a device without ETC1 support, ETC1Util
                // decodes it and uploads RGB 565 pixels instead.
                ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, is);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether or not loading failed; a failure only prints the
                // stack trace and leaves the texture without image data.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            GLUtils.texImage2D(target, 0, texture.getImage(), 0);
        }

        // Comes after the image upload because mipmap generation builds the smaller levels from
        // level 0.
        setTextureParameters(texture);

        GLES20.glBindTexture(target, 0);

        // The pixels now live in GL, so the bitmaps are released; a texture with a source reads
        // them again on a later getImage call.
        texture.recycle();

        texture.textureHandle = handle;
    }

    /**
     * Acts on whatever texture is bound to the matching target on the active unit, so it must be
     * called while that texture is bound, as uploadTexture does.
     */
    public static void setTextureParameters(Texture texture) {
        final int target = getTarget(texture);

        int wrapS = 0;
        int wrapT = 0;
        int minFilter = 0;
        int magFilter = 0;
        boolean hasMipmap = false;

        switch (texture.getMinFilter()) {
            case NEAREST: {
                minFilter = GLES20.GL_NEAREST;
                break;
            }

            case LINEAR: {
                minFilter = GLES20.GL_LINEAR;
                break;
            }

            case NEAREST_MIPMAP_NEAREST: {
                minFilter = GLES20.GL_NEAREST_MIPMAP_NEAREST;
                hasMipmap = true;
                break;
            }

            case LINEAR_MIPMAP_NEAREST: {
                minFilter = GLES20.GL_LINEAR_MIPMAP_NEAREST;
                hasMipmap = true;
                break;
            }

            case NEAREST_MIPMAP_LINEAR: {
                minFilter = GLES20.GL_NEAREST_MIPMAP_LINEAR;
                hasMipmap = true;
                break;
            }

            case LINEAR_MIPMAP_LINEAR: {
                minFilter = GLES20.GL_LINEAR_MIPMAP_LINEAR;
                hasMipmap = true;
                break;
            }
        }

        // A mipmap magnification filter also requests mipmap generation
        switch (texture.getMagFilter()) {
            case NEAREST: {
                magFilter = GLES20.GL_NEAREST;
                break;
            }

            case LINEAR: {
                magFilter = GLES20.GL_LINEAR;
                break;
            }

            case NEAREST_MIPMAP_NEAREST: {
                // GL accepts only NEAREST or LINEAR for magnification, so each mipmap choice keeps
                // just its first part; for example, NEAREST_MIPMAP_LINEAR becomes GL_NEAREST.
                magFilter = GLES20.GL_NEAREST;
                hasMipmap = true;
                break;
            }

            case LINEAR_MIPMAP_NEAREST: {
                magFilter = GLES20.GL_LINEAR;
                hasMipmap = true;
                break;
            }

            case NEAREST_MIPMAP_LINEAR: {
                magFilter = GLES20.GL_NEAREST;
                hasMipmap = true;
                break;
            }

            case LINEAR_MIPMAP_LINEAR: {
                magFilter = GLES20.GL_LINEAR;
                hasMipmap = true;
                break;
            }
        }

        switch (texture.getTileModeX()) {
            case CLAMP_TO_EDGE: {
                wrapS = GLES20.GL_CLAMP_TO_EDGE;
                break;
            }

            case REPEAT: {
                wrapS = GLES20.GL_REPEAT;
                break;
            }

            case MIRRORED_REPEAT: {
                wrapS = GLES20.GL_MIRRORED_REPEAT;
                break;
            }
        }

        switch (texture.getTileModeY()) {
            case CLAMP_TO_EDGE: {
                wrapT = GLES20.GL_CLAMP_TO_EDGE;
                break;
            }

            case REPEAT: {
                wrapT = GLES20.GL_REPEAT;
                break;
            }

            case MIRRORED_REPEAT: {
                wrapT = GLES20.GL_MIRRORED_REPEAT;
                break;
            }
        }

        // Compressed textures get no generated levels here, so only their level 0 exists; for
        // other types the levels are rebuilt from level 0 on each call.
        if (hasMipmap && !(texture instanceof CompressedTexture)) {
            GLES20.glGenerateMipmap(target);
        }

        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);

        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrapS);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrapT);
    }

}
