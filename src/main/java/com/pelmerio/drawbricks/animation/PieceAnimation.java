package com.pelmerio.drawbricks.animation;

/**
 * Something that moves placed pieces while the game plays: it is updated every frame with the
 * seconds since the last one and destroyed when play ends.
 */
public abstract class PieceAnimation {

    public abstract void update(float delta);

    /**
     * Releases what the animation added to the scene. Does nothing unless overridden.
     */
    public void onDestroy() {
    }
}
