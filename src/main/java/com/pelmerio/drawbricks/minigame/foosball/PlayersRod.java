package com.pelmerio.drawbricks.minigame.foosball;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * A rod of players. It slides across the table to offsetX (kept within the minigame's maxX) and
 * spins at angularVelocity (radians per second about the rod, slowed by the minigame's angular
 * damping). The kinematic body follows with the matching velocities, so the ball is pushed and
 * kicked, and the rod's bone in the table model shows the same pose. The player drags the rods
 * that are not auto; the AI drives the others.
 */
public class PlayersRod {
    private final FoosballMinigame minigame;

    public Body body;
    public Object3D animationObject;
    public float angularVelocity = 0;
    public boolean auto = false;
    public float offsetX = 0;
    /**
     * The offset when the current drag began.
     */
    public float startX = 0;
    public Prediction prediction;
    /**
     * Auto rods only: a box along the rod, whose centre and length give the rod's line to the AI.
     */
    public ShapeChild wallShape;

    private boolean initialized = false;
    private final Vector3 basePosition = new Vector3();
    private final Quaternion baseQuaternion = new Quaternion();
    /**
     * The rod's centre in the table's space, the point the bone turns about.
     */
    private final Vector3 localCenter = new Vector3();
    private final Vector3 axis = new Vector3();
    private final Quaternion rotation = new Quaternion();
    private float currentX = 0;
    private float angle = 0;

    public PlayersRod(FoosballMinigame minigame) {
        this.minigame = minigame;
    }

    public float getAngle() {
        return angle;
    }

    public float getCurrentX() {
        return currentX;
    }

    public void update(float deltaTime) {
        if (deltaTime <= 0) return;
        PieceView pieceView = minigame.getPieceView();
        if (!initialized) {
            // The body starts at the rod's centre with the table's rotation.
            basePosition.copy(body.position);
            baseQuaternion.copy(body.quaternion);
            axis.set(1, 0, 0).applyQuaternion(baseQuaternion);
            Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, basePosition, localCenter);
            initialized = true;
        }

        offsetX = Mathf.clamp(offsetX, -minigame.maxX, minigame.maxX);

        // The body is put at the pose the rod has now, with the velocities that take it to the
        // new pose over this step.
        body.position.copy(axis).multiply(currentX).add(basePosition);
        body.quaternion.copy(baseQuaternion).multiply(rotation.setFromAxisAngle(1, 0, 0, angle));
        body.linearVelocity.copy(axis).multiply((offsetX - currentX) / deltaTime);
        body.angularVelocity.copy(axis).multiply(angularVelocity);

        currentX = offsetX;
        angle += angularVelocity * deltaTime;
        angularVelocity *= (float) Math.pow(1 - minigame.angularDamping, deltaTime);

        if (animationObject != null) {
            // A turn about the rod's own centre: position = c - R·c, plus the slide along x.
            rotation.setFromAxisAngle(1, 0, 0, angle);
            animationObject.quaternion.copy(rotation);
            animationObject.position.copy(localCenter).applyQuaternion(rotation).negate().add(localCenter);
            animationObject.position.x += currentX;
        }
    }
}
