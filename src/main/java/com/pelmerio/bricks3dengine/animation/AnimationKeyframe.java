package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A bone's pose at one moment of an animation. The time is a fraction 0..1 of the animation's
 * duration. position is null when the keyframe only rotates the bone.
 */
public class AnimationKeyframe {

    public final Quaternion quaternion = new Quaternion();
    public Vector3 position;
    private final float time;

    public AnimationKeyframe(float time) {
        this.time = time;
    }

    public float getTime() {
        return time;
    }
}
