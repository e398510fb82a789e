// Stand-in for the renderer's cache of GL state (the renderer is not rebuilt, see README): it
// remembers the viewport last set and sets no GL state.
package com.pelmerio.bricks3dengine.renderer;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.Viewport;

public class GLState {

    private Viewport viewport;

    /**
     * Would make viewport the GL viewport.
     */
    public void viewport(@NonNull Viewport viewport) {
        this.viewport = viewport;
    }
}
