package com.pelmerio.bricks3dengine.core;

/**
 * Frame clock of a renderer, in seconds. The renderer calls update() once per frame; listeners
 * read the time of that frame.
 */
public class Clock {

    private long lastTime = -1;
    private float deltaTime = 0;
    private float elapsedTime = 0;

    /**
     * Measures the time since the previous call. The first call after creation or reset() gives a
     * delta of 0.
     */
    public Clock update() {
        long now = System.nanoTime();
        float delta = lastTime < 0 ? 0 : (now - lastTime) / 1e9f;
        lastTime = now;
        return update(delta);
    }

    /**
     * Advances the clock by a given delta, for hosts that drive the frames themselves.
     */
    public Clock update(float deltaTime) {
        this.deltaTime = deltaTime;
        this.elapsedTime += deltaTime;
        return this;
    }

    public Clock reset() {
        lastTime = -1;
        deltaTime = 0;
        elapsedTime = 0;
        return this;
    }

    /**
     * Seconds between the last two frames.
     */
    public float getDeltaTime() {
        return deltaTime;
    }

    /**
     * Seconds summed over all frames since creation or reset().
     */
    public float getElapsedTime() {
        return elapsedTime;
    }
}
