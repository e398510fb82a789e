/*
 * Steers the second hitter of an air-hockey table by setting its linear velocity on each update.
 * It converts the disc and hitter positions into the table piece's local frame and chases the disc
 * while it is on the positive local X side, or heads back toward restPosition otherwise. It then
 * rotates the velocity back into world space. Nothing happens until setEnabled(true), and
 * restPosition must be set in world coordinates.
 */
package com.pelmerio.drawbricks.minigame.airhockey;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.CylinderShape;
import com.pelmerio.drawbricks.piece.PieceView;

public class AI {
    private final Vector3 localPoint = new Vector3();
    public final Vector3 restPosition = new Vector3();
    public final AirHockeyMinigame minigame;

    private boolean enabled = false;

    public AI(AirHockeyMinigame minigame) {
        this.minigame = minigame;
    }

    public void update() {
        if (!enabled) return;

        // The radii are read from each body's first child shape on every call.
        final float DISC_RADIUS = ((CylinderShape) minigame.discBody.children.get(0).shape).radius;
        final float HITTER_RADIUS = ((CylinderShape) minigame.hitterBody2.children.get(0).shape).radius;

        PieceView pieceView = minigame.getPieceView();

        // Calculates the local X and Z positions of the disc body.
        Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, minigame.discBody.position, localPoint);
        // Clamping keeps each target inside the wall box, inset by the radius, so the hitter is
        // never sent into a wall.
        float discX = Mathf.clamp(localPoint.x, minigame.wallBox.min.x + DISC_RADIUS, minigame.wallBox.max.x - DISC_RADIUS);
        float discZ = Mathf.clamp(localPoint.z, minigame.wallBox.min.z + DISC_RADIUS, minigame.wallBox.max.z - DISC_RADIUS);

        //Calculates the local X and Z positions of the hitter body.
        Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, minigame.hitterBody2.position, localPoint);
        float hitterX = Mathf.clamp(localPoint.x, minigame.wallBox.min.x + HITTER_RADIUS, minigame.wallBox.max.x - HITTER_RADIUS);
        float hitterZ = Mathf.clamp(localPoint.z, minigame.wallBox.min.z + HITTER_RADIUS, minigame.wallBox.max.z - HITTER_RADIUS);

        float u;
        // Positive local X is the half where the AI chases the disc; at or below the small
        // threshold it returns to rest.
        if (discX > 1e-5f) {
            // When the disc lies beyond the hitter along X, the hitter aims one disc radius past
            // the disc's centre so it moves behind it. For example, discX 0.5, hitterX 0.3 and
            // radius 0.05 give u = 0.25.
            float discPushX = discX > hitterX ? discX + DISC_RADIUS : discX;
            u = discPushX - hitterX; // Go to disc.
        } else {
            // Rest position.
            Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, restPosition, localPoint);
            float restX = localPoint.x;
            u = restX - hitterX;
        }

        // The gain of 3 scales the distance into a speed, so the hitter slows as it nears its
        // target.
        u *= 3;

        // The target is 2.125 disc radii to the disc's side that the hitter is on. For example,
        // discZ 0, hitterZ 0.1 and radius 0.05 give a target of 0.10625 and velZ of 0.00625.
        float velZ = discZ + DISC_RADIUS * 2.125f * (hitterZ < discZ ? -1 : 1) - hitterZ; // Go around the disc.
        // If the disc is further out than the hitter, the side-stepping Z is used; otherwise the
        // hitter heads straight at the disc's Z with a larger gain of 6.
        float v = discX > hitterX ? velZ * 3 : (discZ - hitterZ) * 6; // Bypass the obstacles.

        // Y stays 0 so the hitter moves only in the table plane, and the table quaternion turns
        // the local velocity into world space.
        minigame.hitterBody2.linearVelocity.set(u, 0, v).applyQuaternion(pieceView.viewMesh.quaternion);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
