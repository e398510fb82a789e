package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Lets body B slide along an axis of body A without turning, optionally within limits and driven
 * by a motor. The position is the travel of B's pivot along the axis since creation; the pivots
 * keep the sideways offset they had then.
 */
public class SliderConstraint extends Constraint {
    private static final Vector3[] AXES = new Vector3[]{new Vector3(1, 0, 0), new Vector3(0, 1, 0), new Vector3(0, 0, 1)};

    private final Vector3 axisA = new Vector3();
    private final Quaternion relativeQuaternion = new Quaternion();
    /**
     * The separation of the pivots at creation, in the local frame of A.
     */
    private final Vector3 initialSeparation = new Vector3();
    private final float initialDistance;

    protected final Vector3 worldAxis = new Vector3();
    /**
     * World vector from A's position to B's pivot, the lever arm of A.
     */
    protected final Vector3 arm = new Vector3();
    private final Vector3 separation = new Vector3();
    private final Vector3 offset = new Vector3();
    private final Vector3 perpendicular1 = new Vector3();
    private final Vector3 perpendicular2 = new Vector3();
    private final Vector3 error = new Vector3();
    private final Quaternion target = new Quaternion();
    private final Quaternion temp = new Quaternion();

    private final ConstraintRow[] perpendicularRows = new ConstraintRow[]{new ConstraintRow(), new ConstraintRow()};
    private final ConstraintRow[] angularRows = new ConstraintRow[]{new ConstraintRow(), new ConstraintRow(), new ConstraintRow()};
    private final ConstraintRow limitRow = new ConstraintRow();
    private final ConstraintRow motorRow = new ConstraintRow();
    private final ConstraintRow axisRow = new ConstraintRow();
    private boolean limitActive;
    private boolean motorActive;

    private boolean motorEnabled;
    private float motorTargetVelocity;
    private float motorMaxForce = 1e6f;
    /**
     * The slider is free while lower > upper.
     */
    private float lowerLimit = 1;
    private float upperLimit = -1;
    protected float currentPosition;

    /**
     * @param bodyA  The first body.
     * @param pivotA The pivot in the local frame of body A.
     * @param axisA  The sliding axis in the local frame of body A.
     * @param bodyB  The second body.
     * @param pivotB The pivot in the local frame of body B.
     */
    public SliderConstraint(Body bodyA, Vector3 pivotA, Vector3 axisA, Body bodyB, Vector3 pivotB) {
        super(bodyA, bodyB);
        localPointA.copy(pivotA);
        localPointB.copy(pivotB);
        this.axisA.copy(axisA).normalize();
        relativeQuaternion.copy(bodyA.quaternion).inverse().multiply(bodyB.quaternion);

        updateGeometry();
        initialSeparation.copy(separation).applyQuaternion(new Quaternion().copy(bodyA.quaternion).inverse());
        initialDistance = separation.length();
    }

    /**
     * Refreshes the world pivots, axis, separation and position.
     */
    private void updateGeometry() {
        updatePivots();
        worldAxis.copy(axisA).applyQuaternion(bodyA.quaternion);
        separation.copy(bodyB.position).add(rB).sub(bodyA.position).sub(rA);
        arm.copy(rA).add(separation);
    }

    @Override
    public synchronized void update(float timeStep) {
        rows.clear();
        updateGeometry();
        // How far the pivots moved apart since creation, seen in the current frame of A.
        offset.copy(initialSeparation).applyQuaternion(bodyA.quaternion).negate().add(separation);
        currentPosition = offset.dot(worldAxis);

        tangents(worldAxis, perpendicular1, perpendicular2);
        perpendicularRows[0].setLinear(arm, rB, perpendicular1).bias = -erp * offset.dot(perpendicular1) / timeStep;
        perpendicularRows[1].setLinear(arm, rB, perpendicular2).bias = -erp * offset.dot(perpendicular2) / timeStep;
        rows.add(perpendicularRows[0]);
        rows.add(perpendicularRows[1]);

        bodyA.quaternion.multiply(relativeQuaternion, target);
        rotationError(target, bodyB.quaternion, temp, error);
        for (int i = 0; i < 3; i++) {
            angularRows[i].setAngular(AXES[i]).bias = -erp * error.dot(AXES[i]) / timeStep;
            rows.add(angularRows[i]);
        }

        boolean limitWasActive = limitActive;
        limitActive = false;
        if (lowerLimit <= upperLimit) {
            if (lowerLimit == upperLimit) {
                limitRow.setBounds(-Float.MAX_VALUE, Float.MAX_VALUE).bias = -erp * (currentPosition - lowerLimit) / timeStep;
                limitActive = true;
            } else if (currentPosition < lowerLimit) {
                limitRow.setBounds(0, Float.MAX_VALUE).bias = -erp * (currentPosition - lowerLimit) / timeStep;
                limitActive = true;
            } else if (currentPosition > upperLimit) {
                limitRow.setBounds(-Float.MAX_VALUE, 0).bias = -erp * (currentPosition - upperLimit) / timeStep;
                limitActive = true;
            }
        }
        if (limitActive) {
            if (!limitWasActive) {
                limitRow.lastMultiplier = 0;
            }
            limitRow.setLinear(arm, rB, worldAxis);
            rows.add(limitRow);
        }

        // At a limit the motor may only drive back inside it.
        boolean motorWasActive = motorActive;
        motorActive = motorEnabled && !(limitActive && (lowerLimit == upperLimit
                || (currentPosition > upperLimit && motorTargetVelocity > 0)
                || (currentPosition < lowerLimit && motorTargetVelocity < 0)));
        if (motorActive) {
            if (!motorWasActive) {
                motorRow.lastMultiplier = 0;
            }
            motorRow.setLinear(arm, rB, worldAxis).setBounds(-motorMaxForce, motorMaxForce).bias = motorTargetVelocity;
            rows.add(motorRow);
        }
    }

    /**
     * The travel of B's pivot along the axis since creation, as of the last update.
     */
    public float getCurrentPosition() {
        return currentPosition;
    }

    /**
     * The velocity of B's pivot along the axis relative to A.
     */
    public synchronized float getCurrentPositionRate() {
        updateGeometry();
        return axisRow.setLinear(arm, rB, worldAxis).computeVelocity(bodyA, bodyB);
    }

    /**
     * The distance between the two pivots when the constraint was made.
     */
    public float getInitialDistance() {
        return initialDistance;
    }

    /**
     * Limits the position. A lower limit above the upper one frees the slider.
     */
    public void setLimits(float lower, float upper) {
        lowerLimit = lower;
        upperLimit = upper;
    }

    public boolean isMotorEnabled() {
        return motorEnabled;
    }

    public void setMotorEnabled(boolean motorEnabled) {
        this.motorEnabled = motorEnabled;
    }

    public float getMotorTargetVelocity() {
        return motorTargetVelocity;
    }

    public void setMotorTargetVelocity(float motorTargetVelocity) {
        this.motorTargetVelocity = motorTargetVelocity;
    }

    public float getMotorMaxForce() {
        return motorMaxForce;
    }

    public void setMotorMaxForce(float motorMaxForce) {
        this.motorMaxForce = motorMaxForce;
    }
}
