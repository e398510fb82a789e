package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Joins two bodies at a pivot and lets them turn only about one axis, optionally within angle
 * limits and driven by a motor. The angle counts whole turns, so it can pass ±180 degrees.
 */
public class HingeConstraint extends PointToPointConstraint {
    private static final float TWO_PI = (float) (2 * Math.PI);

    private final Vector3 axisA = new Vector3();
    private final Vector3 axisB = new Vector3();
    private final Vector3 referenceA = new Vector3();
    private final Vector3 referenceB = new Vector3();

    private final Vector3 worldAxisA = new Vector3();
    private final Vector3 worldAxisB = new Vector3();
    private final Vector3 worldReferenceA = new Vector3();
    private final Vector3 worldReferenceB = new Vector3();
    private final Vector3 perpendicular1 = new Vector3();
    private final Vector3 perpendicular2 = new Vector3();
    private final Vector3 cross = new Vector3();

    private final ConstraintRow alignRow1 = new ConstraintRow();
    private final ConstraintRow alignRow2 = new ConstraintRow();
    private final ConstraintRow limitRow = new ConstraintRow();
    private final ConstraintRow motorRow = new ConstraintRow();
    private boolean limitActive;
    private boolean motorActive;

    private boolean motorEnabled;
    private float motorTargetVelocity;
    private float motorMaxForce = 1e6f;
    /**
     * Limits in radians; the hinge is free while lower > upper.
     */
    private float lowerLimit = 1;
    private float upperLimit = -1;

    private float currentAngle;
    private float previousRawAngle;

    /**
     * @param bodyA  The first body.
     * @param pivotA The pivot in the local frame of body A.
     * @param axisA  The hinge axis in the local frame of body A.
     * @param bodyB  The second body.
     * @param pivotB The pivot in the local frame of body B.
     */
    public HingeConstraint(Body bodyA, Vector3 pivotA, Vector3 axisA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, bodyB, pivotB);

        this.axisA.copy(axisA).normalize();
        tangents(this.axisA, referenceA, perpendicular2);

        // B's axis and reference are the same world directions at creation, so the angle starts
        // at 0.
        Quaternion inverseB = new Quaternion().copy(bodyB.quaternion).inverse();
        axisB.copy(this.axisA).applyQuaternion(bodyA.quaternion).applyQuaternion(inverseB);
        referenceB.copy(referenceA).applyQuaternion(bodyA.quaternion).applyQuaternion(inverseB);
    }

    @Override
    public synchronized void update(float timeStep) {
        rows.clear();
        updatePointRows(timeStep);

        worldAxisA.copy(axisA).applyQuaternion(bodyA.quaternion);
        worldAxisB.copy(axisB).applyQuaternion(bodyB.quaternion);
        tangents(worldAxisA, perpendicular1, perpendicular2);

        // For a small tilt of B about p, axisA × axisB is the tilt angle along p.
        cross.crossVectors(worldAxisA, worldAxisB);
        alignRow1.setAngular(perpendicular1).bias = -erp * cross.dot(perpendicular1) / timeStep;
        alignRow2.setAngular(perpendicular2).bias = -erp * cross.dot(perpendicular2) / timeStep;
        rows.add(alignRow1);
        rows.add(alignRow2);

        updateAngle();

        boolean limitWasActive = limitActive;
        limitActive = false;
        if (lowerLimit <= upperLimit) {
            if (lowerLimit == upperLimit) {
                limitRow.setBounds(-Float.MAX_VALUE, Float.MAX_VALUE).bias = -erp * (currentAngle - lowerLimit) / timeStep;
                limitActive = true;
            } else if (currentAngle < lowerLimit) {
                limitRow.setBounds(0, Float.MAX_VALUE).bias = -erp * (currentAngle - lowerLimit) / timeStep;
                limitActive = true;
            } else if (currentAngle > upperLimit) {
                limitRow.setBounds(-Float.MAX_VALUE, 0).bias = -erp * (currentAngle - upperLimit) / timeStep;
                limitActive = true;
            }
        }
        if (limitActive) {
            if (!limitWasActive) {
                limitRow.lastMultiplier = 0;
            }
            limitRow.setAngular(worldAxisA);
            rows.add(limitRow);
        }

        // At a limit the motor may only drive back inside it.
        boolean motorWasActive = motorActive;
        motorActive = motorEnabled && !(limitActive && (lowerLimit == upperLimit
                || (currentAngle > upperLimit && motorTargetVelocity > 0)
                || (currentAngle < lowerLimit && motorTargetVelocity < 0)));
        if (motorActive) {
            if (!motorWasActive) {
                motorRow.lastMultiplier = 0;
            }
            motorRow.setAngular(worldAxisA).setBounds(-motorMaxForce, motorMaxForce).bias = motorTargetVelocity;
            rows.add(motorRow);
        }
    }

    /**
     * Adds the change of the angle since the last update, taken the short way round.
     */
    private void updateAngle() {
        worldReferenceA.copy(referenceA).applyQuaternion(bodyA.quaternion);
        worldReferenceB.copy(referenceB).applyQuaternion(bodyB.quaternion);
        cross.crossVectors(worldReferenceA, worldReferenceB);
        float rawAngle = (float) Math.atan2(cross.dot(worldAxisA), worldReferenceA.dot(worldReferenceB));

        float delta = rawAngle - previousRawAngle;
        if (delta > Math.PI) {
            delta -= TWO_PI;
        } else if (delta < -Math.PI) {
            delta += TWO_PI;
        }
        currentAngle += delta;
        previousRawAngle = rawAngle;
    }

    /**
     * The angle of B about the axis relative to A, in radians, 0 at creation.
     */
    public float getCurrentAngle() {
        return currentAngle;
    }

    /**
     * The angular velocity of B about the axis relative to A, in radians per second.
     */
    public float getCurrentAngleRate() {
        Vector3 axis = new Vector3().copy(axisA).applyQuaternion(bodyA.quaternion);
        return bodyB.angularVelocity.dot(axis) - bodyA.angularVelocity.dot(axis);
    }

    /**
     * Limits the angle, in degrees. A lower limit above the upper one frees the hinge.
     */
    public void setLimits(float lowerDegrees, float upperDegrees) {
        lowerLimit = Mathf.toRadians(lowerDegrees);
        upperLimit = Mathf.toRadians(upperDegrees);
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

    /**
     * @param motorTargetVelocity The angular velocity the motor drives, in radians per second.
     */
    public void setMotorTargetVelocity(float motorTargetVelocity) {
        this.motorTargetVelocity = motorTargetVelocity;
    }

    public float getMotorMaxForce() {
        return motorMaxForce;
    }

    public void setMotorMaxForce(float motorMaxForce) {
        this.motorMaxForce = motorMaxForce;
    }

    /**
     * Sets the motor velocity that reaches targetAngle (radians) in one step of deltaTime, no
     * faster than maxVelocity.
     */
    public void setMotorTargetAngle(float targetAngle, float deltaTime, float maxVelocity) {
        float velocity = (targetAngle - currentAngle) / deltaTime;
        float limit = Math.abs(maxVelocity);
        setMotorTargetVelocity(Math.max(-limit, Math.min(limit, velocity)));
    }
}
