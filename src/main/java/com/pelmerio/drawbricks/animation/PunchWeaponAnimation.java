/*
 * Punch variant of the melee swing. It keeps the same three phases and the same attackState
 * handoff. After the inherited 0.15s wind-up it uses a shorter 0.1s jab and a 0.2s recovery, with
 * different arm angles and a twist of the hand bone.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.drawbricks.charactercontrol.weapon.MeleeWeaponManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.WeaponManager;

public class PunchWeaponAnimation extends MeleeWeaponAnimation {

    public PunchWeaponAnimation(MeleeWeaponManager manager, Bone upperArm, Bone arm, Bone hand) {
        super(manager, upperArm, arm, hand);
    }

    @Override
    public void update(float delta) {
        if (animation != null) {
            animation.update(delta);
        }

        // Takes the sign of the hand's local x, so hands on opposite sides of that axis twist in
        // opposite directions; a hand exactly at x = 0 gives 0 and no twist.
        byte side = (byte) Mathf.sign(hand.getLocalPosition(new Vector3()).x);
        switch (manager.state) {
            case PRE_ATTACK:
                WeaponManager.animateBone(upperArm, 0, 0, -20, animation);
                WeaponManager.animateBone(arm, 0, 0, 45, animation);
                if (!animation.isPlaying() && !manager.attacking) {
                    manager.playSound("melee_weapon_attack");
                    animation.setEasing(Easing.cubicEaseOut);
                    animation.setDuration(0.1f);
                    animation.play();
                    manager.state = MeleeWeaponManager.State.ATTACK;
                }
                break;
            case ATTACK:
                WeaponManager.animateBone(upperArm, 0, -20, 80, animation);
                WeaponManager.animateBone(arm, 0, 45, -45, animation);
                // Turns the hand from 0 to side * 90, e.g. to -90 for a hand at negative x; its
                // second argument is 1 where the arm bones use 0.
                WeaponManager.animateBone(hand, 1, 0, side * 90, animation);
                // The 35% mark of the 0.1s jab is 0.035s, when attackState moves from 1 to 2.
                checkAttackState();
                if (!animation.isPlaying()) {
                    animation.setEasing(Easing.cubicEaseInOut);
                    animation.setDuration(0.2f);
                    animation.play();
                    manager.state = MeleeWeaponManager.State.POST_ATTACK;
                }
                break;
            case POST_ATTACK:
                WeaponManager.animateBone(upperArm, 0, 80, 0, animation);
                WeaponManager.animateBone(arm, 0, -45, 0, animation);
                WeaponManager.animateBone(hand, 1, side * 90, 0, animation);
                if (!animation.isPlaying()) {
                    manager.animation = null;
                    manager.state = MeleeWeaponManager.State.IDLE;
                }
                break;
        }
    }
}
