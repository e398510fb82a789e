/*
 * Moves Texture objects into OpenGL ES 2.0. The target, cube map or 2D, is chosen from the
 * texture's class. uploadTexture creates a texture name, uploads data in a way chosen by the
 * texture's class, applies filter and wrap settings and then calls recycle. updateTexture rewrites
 * the pixels of an already uploaded texture in place. All calls need the current GL context.
 */
package com.pelmerio.bricks3dengine.texture;

import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.pelmerio.bricks3dengine.renderer.CubeRenderTarget;

import java.io.IOException;
import java.io.InputStream;

public class TextureUtils {

    public static int getTarget(final Texture texture) {
        if (texture instanceof CubeTexture || texture instanceof CubeRenderTarget) {
            return GLES20.GL_TEXTURE_CUBE_MAP;
        } else {
            return GLES20.GL_TEXTURE_2D;
        }
    }

    /**
     * Only reserves a name; no storage is allocated and nothing is bound.
     */
    public static int generateTextureId() {
        final int[] textureHandles = new int[1];
        GLES20.glGenTextures(1, textureHandles, 0);
        return textureHandles[0];
    }

    /**
     * activeTextureId is an offset from GL_TEXTURE0, so 2 selects GL_TEXTURE2. The texture is
     * unbound and recycle is called at the end, so its images are needed again before any later
     * update.
     */
    public static void uploadTexture(final Texture texture, int activeTextureId) {
        int textureTarget = getTarget(texture);
        texture.textureId = generateTextureId();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + activeTextureId);
        GLES20.glBindTexture(textureTarget, texture.textureId);
        // A compressed cube map has ETC1 faces, not bitmaps.
        if (texture instanceof CompressedCubeTexture) {
            ((CompressedCubeTexture) texture).uploadFaces();
        } else
        if (texture instanceof CubeTexture) {
            CubeTexture cubeTexture = (CubeTexture) texture;
            // The six face constants are consecutive, from POSITIVE_X through NEGATIVE_Z, so i
            // counts 0 to 5 and picks the image for each face in that order.
            for (int i = 0, face = GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X; face <= GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z; face++, i++) {
                GLUtils.texImage2D(face, 0, cubeTexture.getImageAtIndex(i), 0);
            }
        } else if (texture instanceof CompressedTexture) {
            InputStream inputStream = texture.getImageSource().loadInputStream();
            try {
                // RGB with 5_6_5 is the format ETC1Util falls back to when it must decode on the
                // CPU. Any failure is printed and the texture keeps its name with no image.
                ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        } else if (texture instanceof DepthTexture) {
            // Allocates empty depth storage at the texture's size; a null buffer uploads no
            // pixels.
            GLES20.glTexImage2D(textureTarget, 0, GLES20.GL_DEPTH_COMPONENT, texture.getWidth(),
                    texture.getHeight(), 0, GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_SHORT, null);
        } else {
            GLUtils.texImage2D(textureTarget, 0, texture.getImage(), 0);
        }
        // glTexParameteri acts on the bound texture, so this must run before the unbind below.
        setTextureParameters(texture);
        GLES20.glBindTexture(textureTarget, 0);
        texture.recycle();
    }

    /**
     * Reuses the id from uploadTexture. texSubImage2D writes at 0,0 into existing storage, so the
     * new image must fit within the size first uploaded.
     */
    public static void updateTexture(final Texture texture, int activeTextureId) {
        int textureTarget = getTarget(texture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + activeTextureId);
        GLES20.glBindTexture(textureTarget, texture.textureId);
        if (texture instanceof CubeTexture) {
            CubeTexture cubeTexture = (CubeTexture) texture;
            for (int i = 0, face = GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X; face <= GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z; face++, i++) {
                GLUtils.texSubImage2D(face, 0, 0, 0, cubeTexture.getImageAtIndex(i));
            }
        } else {
            GLUtils.texSubImage2D(textureTarget, 0, 0, 0, texture.getImage());
        }
        GLES20.glBindTexture(textureTarget, 0);
        texture.recycle();
    }

    /**
     * Acts on whatever texture is bound to the target, so call it only while that texture is
     * bound. Any mipmap filter on either side turns on mipmap generation.
     */
    public static void setTextureParameters(final Texture texture) {
        int textureTarget = getTarget(texture);
        int texMagFilter = 0;
        int texMinFilter = 0;
        int texWrapS = 0;
        int texWrapT = 0;
        boolean generateMipmap = false;
        switch (texture.getMinFilter()) {
            case NEAREST:
                texMinFilter = GLES20.GL_NEAREST;
                break;
            case LINEAR:
                texMinFilter = GLES20.GL_LINEAR;
                break;
            case NEAREST_MIPMAP_NEAREST:
                texMinFilter = GLES20.GL_NEAREST_MIPMAP_NEAREST;
                generateMipmap = true;
                break;
            case LINEAR_MIPMAP_NEAREST:
                texMinFilter = GLES20.GL_LINEAR_MIPMAP_NEAREST;
                generateMipmap = true;
                break;
            case NEAREST_MIPMAP_LINEAR:
                texMinFilter = GLES20.GL_NEAREST_MIPMAP_LINEAR;
                generateMipmap = true;
                break;
            case LINEAR_MIPMAP_LINEAR:
                texMinFilter = GLES20.GL_LINEAR_MIPMAP_LINEAR;
                generateMipmap = true;
                break;
        }
        switch (texture.getMagFilter()) {
            case NEAREST:
                texMagFilter = GLES20.GL_NEAREST;
                break;
            case LINEAR:
                texMagFilter = GLES20.GL_LINEAR;
                break;
            // GL accepts only NEAREST or LINEAR as a mag filter, so each mipmap choice keeps just
            // its first part; LINEAR_MIPMAP_NEAREST, for example, becomes GL_LINEAR and still asks
            // for mipmaps.
            case NEAREST_MIPMAP_NEAREST:
                texMagFilter = GLES20.GL_NEAREST;
                generateMipmap = true;
                break;
            case LINEAR_MIPMAP_NEAREST:
                texMagFilter = GLES20.GL_LINEAR;
                generateMipmap = true;
                break;
            case NEAREST_MIPMAP_LINEAR:
                texMagFilter = GLES20.GL_NEAREST;
                generateMipmap = true;
                break;
            case LINEAR_MIPMAP_LINEAR:
                texMagFilter = GLES20.GL_LINEAR;
                generateMipmap = true;
                break;
        }
        switch (texture.getWrapModeS()) {
            case REPEAT:
                texWrapS = GLES20.GL_REPEAT;
                break;
            case CLAMP_TO_EDGE:
                texWrapS = GLES20.GL_CLAMP_TO_EDGE;
                break;
            case MIRRORED_REPEAT:
                texWrapS = GLES20.GL_MIRRORED_REPEAT;
                break;
        }
        switch (texture.getWrapModeT()) {
            case REPEAT:
                texWrapT = GLES20.GL_REPEAT;
                break;
            case CLAMP_TO_EDGE:
                texWrapT = GLES20.GL_CLAMP_TO_EDGE;
                break;
            case MIRRORED_REPEAT:
                texWrapT = GLES20.GL_MIRRORED_REPEAT;
                break;
        }
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, texWrapS);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, texWrapT);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, texMagFilter);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, texMinFilter);
        // CompressedTexture instances skip glGenerateMipmap, since GL cannot build mipmaps from
        // compressed data.
        if (generateMipmap && !(texture instanceof CompressedTexture)) {
            GLES20.glGenerateMipmap(textureTarget);
        }
    }
}
