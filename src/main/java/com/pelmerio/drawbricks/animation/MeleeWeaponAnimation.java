/*
 * Drives a three-phase melee swing of the upper arm and arm bones from the weapon manager's state,
 * reusing one ValueAnimation that runs from 0 to 1 in each phase. PRE_ATTACK winds up, and ATTACK
 * swings and moves the manager's attackState from 1 to 2 partway through. POST_ATTACK returns the
 * bones, then clears manager.animation and sets IDLE. Before changing state, each phase sets a new
 * easing and duration and replays the animation.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.drawbricks.charactercontrol.weapon.MeleeWeaponManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.WeaponManager;

public class MeleeWeaponAnimation {
    protected final Bone upperArm;
    protected final Bone arm;
    protected final Bone hand;

    protected final MeleeWeaponManager manager;
    protected final ValueAnimation<Float> animation;

    public MeleeWeaponAnimation(MeleeWeaponManager manager, Bone upperArm, Bone arm, Bone hand) {
        this.manager = manager;
        this.upperArm = upperArm;
        this.arm = arm;
        this.hand = hand;
        this.animation = createAnimation();
    }

    /**
     * Starts playing at once with a 0.15s ease-out, so the wind-up begins as soon as this object
     * is constructed; subclasses can override it.
     */
    protected ValueAnimation<Float> createAnimation() {
        ValueAnimation<Float> animation = new ValueAnimation<>();
        animation.setStartValue(0f);
        animation.setEndValue(1f);
        animation.setDuration(0.15f);
        animation.setEasing(Easing.cubicEaseOut);
        animation.play();
        return animation;
    }

    protected void checkAttackState() {
        // With the 0.3s attack swing, attackState switches to 2 once elapsed time passes 0.105s.
        float midAnimationTime = animation.getDuration() * 0.35f;
        if (animation.getElapsedTime() > midAnimationTime && manager.attackState == 1) {
            manager.attackState = 2;
        }
    }

    public void update(float delta) {
        animation.update(delta);
        switch (manager.state) {
            case PRE_ATTACK:
                WeaponManager.animateBone(upperArm, 0, 0, 110, animation);
                WeaponManager.animateBone(arm, 0, 0, -20, animation);
                // The swing waits both for the wind-up to finish and for manager.attacking to be
                // false, so the phase does not change until both hold.
                if (!animation.isPlaying() && !manager.attacking) {
                    manager.playSound("melee_weapon_attack");
                    animation.setEasing(Easing.cubicEaseInOut);
                    animation.setDuration(0.3f);
                    animation.play();
                    manager.state = MeleeWeaponManager.State.ATTACK;
                }
                break;
            case ATTACK:
                WeaponManager.animateBone(upperArm, 0, 110, -20, animation);
                WeaponManager.animateBone(arm, 0, -20, -45, animation);
                checkAttackState();
                if (!animation.isPlaying()) {
                    animation.setEasing(Easing.cubicEaseOut);
                    animation.setDuration(0.35f);
                    animation.play();
                    manager.state = MeleeWeaponManager.State.POST_ATTACK;
                }
                break;
            case POST_ATTACK:
                WeaponManager.animateBone(upperArm, 0, -20, 0, animation);
                WeaponManager.animateBone(arm, 0, -45, 0, animation);
                if (!animation.isPlaying()) {
                    manager.animation = null;
                    manager.state = MeleeWeaponManager.State.IDLE;
                }
                break;
        }
    }
}
