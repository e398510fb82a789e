package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The keyframes of one bone (by its index in the skeleton) within an animation, sorted by time.
 */
public class AnimationObject {

    private final int index;
    private final AnimationKeyframe[] keyframes;

    public AnimationObject(int index, AnimationKeyframe[] keyframes) {
        this.index = index;
        this.keyframes = keyframes;
    }

    public int getIndex() {
        return index;
    }

    public AnimationKeyframe[] getKeyframes() {
        return keyframes;
    }

    /**
     * The index of the last keyframe at or before the time; 0 before the first one.
     */
    private int findKeyframe(float time) {
        int i = 0;
        while (i < keyframes.length - 1 && keyframes[i + 1].getTime() <= time) {
            i++;
        }
        return i;
    }

    /**
     * How far the time is from keyframe i towards the next one, 0..1; 0 past the last keyframe
     * and before the first, where that keyframe holds.
     */
    private float blendFactor(int i, float time) {
        if (i >= keyframes.length - 1 || time <= keyframes[i].getTime()) {
            return 0;
        }
        float span = keyframes[i + 1].getTime() - keyframes[i].getTime();
        return span > 0 ? Math.min(1, (time - keyframes[i].getTime()) / span) : 0;
    }

    /**
     * The rotation at the time (a fraction 0..1 of the animation), interpolated between keyframes.
     */
    public Quaternion getQuaternionAt(float time, Quaternion out) {
        int i = findKeyframe(time);
        float alpha = blendFactor(i, time);
        out.copy(keyframes[i].quaternion);
        if (alpha > 0) {
            out.slerp(keyframes[i + 1].quaternion, alpha);
        }
        return out;
    }

    /**
     * The position at the time, or null when the keyframe before it carries none.
     */
    public Vector3 getPositionAt(float time, Vector3 out) {
        int i = findKeyframe(time);
        Vector3 a = keyframes[i].position;
        if (a == null) {
            return null;
        }
        out.copy(a);
        float alpha = blendFactor(i, time);
        if (alpha > 0 && keyframes[i + 1].position != null) {
            out.lerp(keyframes[i + 1].position, alpha);
        }
        return out;
    }
}
