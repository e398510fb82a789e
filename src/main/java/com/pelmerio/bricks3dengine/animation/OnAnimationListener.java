package com.pelmerio.bricks3dengine.animation;

/**
 * Callbacks of an Animation; implement only the ones needed.
 */
public interface OnAnimationListener {

    /**
     * When play() starts the animation.
     */
    default void onAnimationStart() {
    }

    /**
     * After each update that advanced the animation, with that update's delta time in seconds.
     */
    default void onAnimationUpdate(float deltaTime) {
    }

    /**
     * When a non-looping animation reaches its end. Not called by stop().
     */
    default void onAnimationEnd() {
    }
}
