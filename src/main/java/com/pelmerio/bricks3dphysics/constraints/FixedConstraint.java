package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Locks body B to body A in the pose they have when the constraint is made.
 */
public class FixedConstraint extends PointToPointConstraint {
    private static final Vector3[] AXES = new Vector3[]{new Vector3(1, 0, 0), new Vector3(0, 1, 0), new Vector3(0, 0, 1)};

    private final ConstraintRow[] angularRows = new ConstraintRow[]{new ConstraintRow(), new ConstraintRow(), new ConstraintRow()};
    /**
     * Orientation of B in the frame of A at creation.
     */
    private final Quaternion relativeQuaternion = new Quaternion();
    private final Quaternion target = new Quaternion();
    private final Quaternion temp = new Quaternion();
    private final Vector3 error = new Vector3();

    public FixedConstraint(Body bodyA, Body bodyB) {
        // The pivot is the origin of B, seen from A.
        super(bodyA, toLocal(bodyA, bodyB.position, new Vector3()), bodyB, new Vector3());
        relativeQuaternion.copy(bodyA.quaternion).inverse().multiply(bodyB.quaternion);
    }

    @Override
    public void update(float timeStep) {
        super.update(timeStep);

        bodyA.quaternion.multiply(relativeQuaternion, target);
        rotationError(target, bodyB.quaternion, temp, error);
        for (int i = 0; i < 3; i++) {
            ConstraintRow row = angularRows[i].setAngular(AXES[i]);
            row.bias = -erp * error.dot(AXES[i]) / timeStep;
            rows.add(row);
        }
    }

    static Vector3 toLocal(Body body, Vector3 worldPoint, Vector3 result) {
        Quaternion inverse = new Quaternion().copy(body.quaternion).inverse();
        return result.copy(worldPoint).sub(body.position).applyQuaternion(inverse);
    }
}
