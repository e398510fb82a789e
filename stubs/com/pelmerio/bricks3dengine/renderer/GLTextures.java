// Stand-in for the renderer's texture uploads (the renderer is not rebuilt, see README): a
// texture gets a texture name the first time it is uploaded, and no GL call is made.
package com.pelmerio.bricks3dengine.renderer;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.concurrent.atomic.AtomicInteger;

public final class GLTextures {

    private static final AtomicInteger lastTextureId = new AtomicInteger();

    private GLTextures() {
    }

    /**
     * Would upload the texture's image through textureUnit. Keeps the texture's image.
     */
    public static void uploadTexture(@NonNull Texture texture, int textureUnit) {
        if (texture.textureId == 0) {
            texture.textureId = lastTextureId.incrementAndGet();
        }
    }
}
