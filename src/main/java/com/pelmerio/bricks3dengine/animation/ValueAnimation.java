package com.pelmerio.bricks3dengine.animation;

/**
 * Animates a number from a start value to an end value over a duration, shaped by an easing
 * (linear when none). Only Number values are interpolated; the current value is a Float.
 * Unlike a skeletal Animation, its elapsed time is in seconds.
 */
public class ValueAnimation<T> extends Animation {

    private T startValue;
    private T endValue;
    private Easing easing;
    private Object tag;

    public ValueAnimation() {
        super(null, 1, false, null);
    }

    public void setStartValue(T startValue) {
        this.startValue = startValue;
    }

    public void setEndValue(T endValue) {
        this.endValue = endValue;
    }

    public void setEasing(Easing easing) {
        this.easing = easing;
    }

    /**
     * In seconds.
     */
    public void setDuration(float duration) {
        this.duration = duration;
    }

    /**
     * In milliseconds.
     */
    public void setDuration(long duration) {
        this.duration = duration / 1000f;
    }

    /**
     * In seconds.
     */
    @Override
    public float getElapsedTime() {
        return time * duration;
    }

    /**
     * True once the end was reached, unless play() started it again (also from onAnimationEnd).
     */
    public boolean hasEnded() {
        return ended && !isPlaying();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The start value before playing, the end value once ended; null without both values.
     */
    @SuppressWarnings("unchecked")
    public T getCurrentValue() {
        if (!(startValue instanceof Number) || !(endValue instanceof Number)) {
            return null;
        }
        float start = ((Number) startValue).floatValue();
        float change = ((Number) endValue).floatValue() - start;
        float value = easing != null ? easing.calculate(time, start, change, 1) : start + change * time;
        return (T) Float.valueOf(value);
    }
}
