package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

/**
 * Plays skeletal animations on a set of bones. Each update advances the active animations and
 * poses every bone that some animation of the set has keyframes for: the active animations with
 * keyframes for the bone are blended by weight, and a total weight below 1 leaves the rest to the
 * bind pose (the bones' pose when the set was made). Bones no animation touches are left alone.
 */
public class AnimationSet {

    private static final Animation[] NO_ANIMATIONS = new Animation[0];

    private final Bone[] bones;
    private final Vector3[] bindPositions;
    private final Quaternion[] bindQuaternions;
    private Animation[] animations = NO_ANIMATIONS;

    private final Quaternion blendedQuaternion = new Quaternion();
    private final Vector3 blendedPosition = new Vector3();
    private final Quaternion sampleQuaternion = new Quaternion();
    private final Vector3 samplePosition = new Vector3();

    public AnimationSet(Bone[] bones) {
        this.bones = bones != null ? bones : new Bone[0];
        bindPositions = new Vector3[this.bones.length];
        bindQuaternions = new Quaternion[this.bones.length];
        for (int i = 0; i < this.bones.length; i++) {
            bindPositions[i] = this.bones[i].position.clone();
            bindQuaternions[i] = this.bones[i].quaternion.clone();
        }
    }

    public Animation[] getAnimations() {
        return animations;
    }

    public void setAnimations(Animation[] animations) {
        this.animations = animations != null ? animations : NO_ANIMATIONS;
    }

    /**
     * The animation with the name, or null.
     */
    public Animation get(String name) {
        for (Animation animation : animations) {
            if (animation.getName() != null && animation.getName().equals(name)) {
                return animation;
            }
        }
        return null;
    }

    /**
     * Fades from out and to in over duration seconds. Meant to be called every frame: a running
     * fade keeps its pace, and to starts from its beginning at weight 0 only when it is not already
     * active. Once from reaches weight 0 it stops.
     */
    public void crossFade(Animation from, Animation to, float duration) {
        if (from == to) {
            return;
        }
        if (to != null) {
            if (!to.isActive()) {
                to.setWeight(0);
                to.play();
            }
            to.fadeTo(1, duration);
        }
        if (from != null) {
            fadeOut(from, duration);
        }
    }

    /**
     * Fades the weight to 0 over duration seconds, then stops the animation.
     */
    public void fadeOut(Animation animation, float duration) {
        if (animation != null && animation.isActive()) {
            animation.fadeTo(0, duration);
        }
    }

    public void update(float deltaTime) {
        for (Animation animation : animations) {
            animation.updateFade(deltaTime);
            animation.update(deltaTime);
        }

        for (int boneIndex = 0; boneIndex < bones.length; boneIndex++) {
            boolean animated = false;
            float totalWeight = 0;
            for (Animation animation : animations) {
                AnimationObject object = findObject(animation, boneIndex);
                if (object == null) {
                    continue;
                }
                animated = true;
                float weight = animation.getWeight();
                if (!animation.isActive() || weight <= 0) {
                    continue;
                }
                object.getQuaternionAt(animation.getElapsedTime(), sampleQuaternion);
                if (object.getPositionAt(animation.getElapsedTime(), samplePosition) == null) {
                    samplePosition.copy(bindPositions[boneIndex]);
                }
                // A running weighted average: each sample pulls the blend by its share of the
                // weight so far.
                totalWeight += weight;
                float share = weight / totalWeight;
                if (share >= 1) {
                    blendedQuaternion.copy(sampleQuaternion);
                    blendedPosition.copy(samplePosition);
                } else {
                    blendedQuaternion.slerp(sampleQuaternion, share);
                    blendedPosition.lerp(samplePosition, share);
                }
            }
            if (!animated) {
                continue;
            }
            Bone bone = bones[boneIndex];
            bone.quaternion.copy(bindQuaternions[boneIndex]);
            bone.position.copy(bindPositions[boneIndex]);
            if (totalWeight > 0) {
                float amount = Math.min(1, totalWeight);
                bone.quaternion.slerp(blendedQuaternion, amount);
                bone.position.lerp(blendedPosition, amount);
            }
        }
    }

    private static AnimationObject findObject(Animation animation, int boneIndex) {
        for (AnimationObject object : animation.getAnimationObjects()) {
            if (object.getIndex() == boneIndex) {
                return object;
            }
        }
        return null;
    }
}
