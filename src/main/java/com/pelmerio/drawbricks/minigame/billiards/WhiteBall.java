package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The cue ball. The cue hits it along the camera's heading (the way the cue stick points); when
 * it falls into a pocket it comes back to its start and the score multiplier drops to 1.
 */
public class WhiteBall extends Ball {
    /**
     * The speed a full-strength hit gives the ball, in world units per second.
     */
    public static final float MAX_SPEED = 640;

    public WhiteBall(BilliardsMinigame minigame, int color, Vector3 position) {
        super(minigame, color, position);
    }

    /**
     * The direction from the tip of the cue stick to the ball's centre, flat on the table.
     */
    public Vector3 getHitDirection(Vector3 target) {
        float azimuth = minigame.orbitControls.getAzimuthalAngle();
        return target.set(0, 0, -1).applyQuaternion(new Quaternion().setFromAxisAngle(Vector3.up, azimuth));
    }

    /**
     * @param strength 0 to 1, how far the stick was pulled back.
     */
    public void hit(float strength) {
        getHitDirection(body.linearVelocity).multiply(strength * MAX_SPEED);
        body.angularVelocity.setZero();
        body.setSleeping(false);
    }

    @Override
    protected void onFall() {
        minigame.hudsScore.setMultiplier(1);
        reset();
    }
}
