package com.pelmerio.drawbricks.minigame.foosball;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Plays the auto rods (team B, which scores at the max-z end). Each rod slides, at a limited
 * speed, so that its nearest player stands where its Prediction says the ball will cross the rod,
 * or under the ball while it moves away; when the ball comes within reach of the rod it kicks it
 * toward +z. Positions are worked out in the table's space.
 */
public class AI {
    /**
     * The players' places on a rod, across the table from its centre.
     */
    public static final float[] PLAYER_OFFSETS = {-16, 0, 16};
    /**
     * How fast a rod slides, in table units per second.
     */
    public static final float SLIDE_SPEED = 60;
    public static final float KICK_DISTANCE = 8;
    /**
     * The spin of a kick; negative turns the players' feet toward +z.
     */
    public static final float KICK_SPIN = -30;

    private final FoosballMinigame minigame;
    private final Vector3 ballPosition = new Vector3();
    private final Vector3 ballVelocity = new Vector3();
    private final Vector3 rodCenter = new Vector3();
    private boolean enabled = false;

    public AI(FoosballMinigame minigame) {
        this.minigame = minigame;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The rod offset that brings the player nearest to x (relative to the rod's centre) onto it,
     * as far as maxX allows.
     */
    public static float chooseOffset(float x, float maxX) {
        float best = 0;
        float bestMiss = Float.MAX_VALUE;
        for (float playerOffset : PLAYER_OFFSETS) {
            float offset = Mathf.clamp(x - playerOffset, -maxX, maxX);
            float miss = Math.abs(x - playerOffset - offset);
            if (miss < bestMiss) {
                bestMiss = miss;
                best = offset;
            }
        }
        return best;
    }

    public void update(float deltaTime) {
        if (!enabled || minigame.ballBody == null) return;

        PieceView pieceView = minigame.getPieceView();
        Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, minigame.ballBody.position, ballPosition);
        Transform.worldDirectionToLocal(pieceView.viewMesh.quaternion, minigame.ballBody.linearVelocity, ballVelocity);

        for (Object3D object : minigame.objects) {
            PlayersRod rod = (PlayersRod) object.getTag();
            if (!rod.auto || rod.wallShape == null) continue;

            Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, rod.wallShape.position, rodCenter);
            float halfLength = ((BoxShape) rod.wallShape.shape).halfExtents.x;

            float targetX;
            if (rod.prediction.compute(ballPosition.x - rodCenter.x, ballPosition.z, ballVelocity.x, ballVelocity.z,
                    rodCenter.z, -halfLength, halfLength)) {
                targetX = rod.prediction.x;
            } else {
                targetX = Mathf.clamp(ballPosition.x - rodCenter.x, -halfLength, halfLength);
            }

            float desired = chooseOffset(targetX, minigame.maxX);
            float step = SLIDE_SPEED * deltaTime;
            rod.offsetX += Mathf.clamp(desired - rod.offsetX, -step, step);

            float distance = ballPosition.z - rodCenter.z;
            if (distance > -KICK_DISTANCE && distance < KICK_DISTANCE && rod.angularVelocity > KICK_SPIN * 0.5f) {
                rod.angularVelocity = KICK_SPIN;
            }
        }
    }
}
