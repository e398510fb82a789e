package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Joins a point of body A to a point of body B, leaving the rotation free.
 */
public class PointToPointConstraint extends Constraint {
    private static final Vector3[] AXES = new Vector3[]{new Vector3(1, 0, 0), new Vector3(0, 1, 0), new Vector3(0, 0, 1)};

    protected final ConstraintRow[] pointRows = new ConstraintRow[]{new ConstraintRow(), new ConstraintRow(), new ConstraintRow()};
    /**
     * World vector from the pivot of A to the pivot of B, refreshed by updatePointRows.
     */
    protected final Vector3 separation = new Vector3();

    /**
     * @param bodyA  The first body.
     * @param pivotA The pivot in the local frame of body A.
     * @param bodyB  The second body.
     * @param pivotB The pivot in the local frame of body B.
     */
    public PointToPointConstraint(Body bodyA, Vector3 pivotA, Body bodyB, Vector3 pivotB) {
        super(bodyA, bodyB);
        localPointA.copy(pivotA);
        localPointB.copy(pivotB);
    }

    @Override
    public void update(float timeStep) {
        rows.clear();
        updatePointRows(timeStep);
    }

    /**
     * Adds the three rows that pull the pivots together.
     */
    protected void updatePointRows(float timeStep) {
        updatePivots();
        separation.copy(bodyB.position).add(rB).sub(bodyA.position).sub(rA);

        for (int i = 0; i < 3; i++) {
            ConstraintRow row = pointRows[i].setLinear(rA, rB, AXES[i]);
            row.bias = -erp * separation.dot(AXES[i]) / timeStep;
            rows.add(row);
        }
    }
}
