package com.pelmerio.bricks3dengine.animation;

/**
 * A timed animation. As a skeletal animation it holds keyframes per bone (animation objects) and
 * is played by an AnimationSet, which blends the poses of its animations by weight. Time runs as
 * a fraction 0..1 of the duration: getElapsedTime(), play(float) and the keyframe times all use
 * that fraction. A looping animation wraps around, also backwards with a negative time scale; a
 * non-looping one stops at its end, still holding its last pose in the set until stop().
 */
public class Animation {

    private static final AnimationObject[] NO_OBJECTS = new AnimationObject[0];

    private String name;
    protected float duration;
    private final boolean loop;
    private final AnimationObject[] animationObjects;

    /**
     * Fraction 0..1 of the duration.
     */
    protected float time;
    private boolean playing;
    private boolean active;
    /**
     * Set when a non-looping animation reaches its end; cleared by play().
     */
    protected boolean ended;
    private float timeScale = 1;
    private float weight = 1;
    private float fadeTarget = -1;
    private float fadeSpeed;
    private OnAnimationListener onAnimationListener;

    /**
     * duration is in seconds.
     */
    public Animation(String name, float duration, boolean loop, AnimationObject[] animationObjects) {
        this.name = name;
        this.duration = duration;
        this.loop = loop;
        this.animationObjects = animationObjects != null ? animationObjects : NO_OBJECTS;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AnimationObject[] getAnimationObjects() {
        return animationObjects;
    }

    /**
     * In seconds.
     */
    public float getDuration() {
        return duration;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Playing, or ended without stop(): the animation still poses its bones.
     */
    boolean isActive() {
        return active;
    }

    /**
     * The fraction 0..1 of the duration played so far.
     */
    public float getElapsedTime() {
        return time;
    }

    public float getTimeScale() {
        return timeScale;
    }

    /**
     * Playback speed; negative plays backwards.
     */
    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public float getWeight() {
        return weight;
    }

    /**
     * The share of this animation in the blended pose, normally 0..1. Cancels a running fade.
     */
    public void setWeight(float weight) {
        this.weight = weight;
        this.fadeTarget = -1;
    }

    public OnAnimationListener getOnAnimationListener() {
        return onAnimationListener;
    }

    public void setOnAnimationListener(OnAnimationListener onAnimationListener) {
        this.onAnimationListener = onAnimationListener;
    }

    /**
     * Starts from the beginning (the end when the time scale is negative).
     */
    public void play() {
        play(timeScale < 0 ? 1 : 0);
    }

    /**
     * Starts from the given fraction 0..1 of the duration.
     */
    public void play(float time) {
        this.time = Math.max(0, Math.min(1, time));
        this.playing = true;
        this.active = true;
        this.ended = false;
        if (onAnimationListener != null) {
            onAnimationListener.onAnimationStart();
        }
    }

    public void stop() {
        playing = false;
        active = false;
        fadeTarget = -1;
    }

    /**
     * Advances the time by deltaTime seconds times the time scale. Does nothing unless playing.
     */
    public void update(float deltaTime) {
        if (!playing) {
            return;
        }
        boolean reachedEnd = false;
        time += duration > 0 ? deltaTime * timeScale / duration : Math.signum(timeScale);
        if (loop) {
            time -= (float) Math.floor(time);
        } else if (time >= 1 || time <= 0 && timeScale < 0) {
            time = time >= 1 ? 1 : 0;
            playing = false;
            ended = true;
            reachedEnd = true;
        }
        if (onAnimationListener != null) {
            onAnimationListener.onAnimationUpdate(deltaTime);
            if (reachedEnd) {
                onAnimationListener.onAnimationEnd();
            }
        }
    }

    /**
     * Moves the weight towards target over duration seconds (as a rate of 1 / duration per
     * second); applied by updateFade.
     */
    void fadeTo(float target, float duration) {
        if (duration <= 0) {
            weight = target;
            fadeTarget = -1;
            if (weight <= 0) {
                stop();
            }
            return;
        }
        fadeTarget = target;
        fadeSpeed = 1 / duration;
    }

    /**
     * Steps a running fade. An animation faded out to weight 0 is stopped.
     */
    void updateFade(float deltaTime) {
        if (fadeTarget < 0) {
            return;
        }
        float step = fadeSpeed * deltaTime;
        if (Math.abs(fadeTarget - weight) <= step) {
            weight = fadeTarget;
            fadeTarget = -1;
            if (weight <= 0) {
                stop();
            }
        } else {
            weight += weight < fadeTarget ? step : -step;
        }
    }

    boolean isFading() {
        return fadeTarget >= 0;
    }
}
