/*
 * Moves the links of a continuous track around the piece's closed path in step with the wheels it
 * is driven by. Each frame the averaged wheel rotation delta advances the phase kept in
 * elapsedTime, and the piece's n links are placed at evenly spaced path parameters from that
 * phase, either as instances of one InstancedMesh or as separate children of the track object. At
 * least one wheel must be added before animate runs, since the average divides by the wheel count.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.physics.vehicle.Wheel;
import com.pelmerio.drawbricks.piece.ContinuousTrackPiece;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class ContinuousTrackAnimation extends PieceAnimation {
    private final ArrayList<Wheel> wheels = new ArrayList<>();
    private final Vector3 position = new Vector3();
    private final Quaternion orientation = new Quaternion();

    public ContinuousTrackAnimation(PieceView pieceView) {
        super(pieceView);
    }

    public void addWheel(Wheel wheel) {
        wheels.add(wheel);
    }

    /**
     * Averages each wheel's rotation delta, negated when reverse is set: deltas 0.2 and 0.4 give
     * 0.3.
     */
    private float getAvgDeltaRotation() {
        float avgDeltaRotation = 0;
        for (int i = 0; i < wheels.size(); i++)
            avgDeltaRotation += wheels.get(i).getDeltaRotation();

        if (reverse) avgDeltaRotation *= -1;

        return avgDeltaRotation / wheels.size();
    }

    @Override
    public void animate(float timeStep) {
        ContinuousTrackPiece piece = (ContinuousTrackPiece) pieceView.piece;
        Object3D track = pieceView.viewMesh.getChildByName("ContinuousTrack");
        // Scaling by timeStep makes the track run forward or backward with the wheels.
        elapsedTime += getAvgDeltaRotation() * timeStep;

        // A local copy is stepped per link so the stored phase only moves by the frame's advance.
        float elapsedTime = this.elapsedTime;
        int n = piece.getCount();
        // Links are spaced one n-th of the path apart: with n = 4 and phase 0.9 they sit at 0.9,
        // 0.15, 0.4 and 0.65.
        float threshold = 1f / n;
        Path path = piece.getPath();

        if (track instanceof InstancedMesh) {
            for (int i = 0; i < n; i++) {
                // Java's % keeps the sign, so -0.25 % 1 is -0.25; adding 1 and taking % 1 again
                // gives 0.75.
                float time = (elapsedTime % 1 + 1) % 1; // fixes negative numbers
                Vector2 point = path.getPoint(time);
                float angle = path.getAngle(time);
                // The path's 2D x maps to z and y stays y, so every link lies in the plane x = 0.
                position.set(0, point.y, point.x);
                orientation.setFromAxisAngle(-1, 0, 0, angle + (float) Math.PI);
                ((InstancedMesh) track).updateMesh(i, position, orientation);
                elapsedTime = time + threshold;
            }
        } else {
            for (int i = 0; i < n; i++) {
                float time = (elapsedTime % 1 + 1) % 1; // fixes negative numbers
                Vector2 point = path.getPoint(time);
                float angle = path.getAngle(time);
                // The non-instanced branch needs the track to have at least n children, one per
                // link.
                Object3D mesh = track.getChildAt(i);
                mesh.position.set(0, point.y, point.x);
                mesh.quaternion.setFromAxisAngle(-1, 0, 0, angle + (float) Math.PI);
                elapsedTime = time + threshold;
            }
        }
    }
}
