package com.pelmerio.bricks3dengine.postprocessing;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * The pass chain of one renderer, or of one GLCanvas. Passes run in the order they were added,
 * disabled ones are skipped (see PostProcessing.process). The chain has no targets, and so runs
 * nothing, until setSize gives it its size: the renderer calls it when its surface changes, a
 * canvas with its own size.
 */
public class PostProcessManager extends PostProcessing {

    private final GLRenderer renderer;

    public PostProcessManager(@NonNull GLRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Replaces both targets when the size changes. The same size again keeps them.
     */
    public void setSize(int width, int height) {
        if (isInitialized() && resolution.x == width && resolution.y == height) {
            return;
        }
        init(renderer, width, height);
    }

    @NonNull
    @Override
    public GLRenderer getRenderer() {
        return renderer;
    }
}
