package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * One scalar equation of a constraint: J·V = bias after the step, with the multiplier (a force
 * along the row) clamped to [minForce, maxForce]. The jacobian holds the linear and angular parts
 * for body A, then for body B.
 */
public class ConstraintRow {
    public final Vector3[] jacobian = new Vector3[]{new Vector3(), new Vector3(), new Vector3(), new Vector3()};
    /**
     * The jacobian scaled by the inverse masses and inertias: the velocity change per unit of
     * multiplier and time.
     */
    public final Vector3[] B = new Vector3[]{new Vector3(), new Vector3(), new Vector3(), new Vector3()};
    public float invD;
    public float eta;
    public float multiplier;
    public float lastMultiplier;
    public float minForce = -Float.MAX_VALUE;
    public float maxForce = Float.MAX_VALUE;
    /**
     * The velocity J·V the row asks for at the end of the step.
     */
    public float bias;

    /**
     * Makes a row that asks for the velocity of the point rB of body B, relative to the point rA of
     * body A, along direction. rA and rB are world offsets from the body positions.
     */
    public ConstraintRow setLinear(Vector3 rA, Vector3 rB, Vector3 direction) {
        jacobian[0].copy(direction).negate();
        rA.cross(direction, jacobian[1]);
        jacobian[1].negate();
        jacobian[2].copy(direction);
        rB.cross(direction, jacobian[3]);
        return this;
    }

    /**
     * Makes a row on the angular velocity of body B relative to body A about axis.
     */
    public ConstraintRow setAngular(Vector3 axis) {
        jacobian[0].setZero();
        jacobian[1].copy(axis).negate();
        jacobian[2].setZero();
        jacobian[3].copy(axis);
        return this;
    }

    public ConstraintRow setBounds(float minForce, float maxForce) {
        this.minForce = minForce;
        this.maxForce = maxForce;
        return this;
    }

    /**
     * The current J·V of the two bodies.
     */
    public float computeVelocity(Body bodyA, Body bodyB) {
        return jacobian[0].dot(bodyA.linearVelocity) + jacobian[1].dot(bodyA.angularVelocity)
                + jacobian[2].dot(bodyB.linearVelocity) + jacobian[3].dot(bodyB.angularVelocity);
    }

    public void computeB(Body bodyA, Body bodyB) {
        jacobian[0].multiply(bodyA.solveProperties.invMass, B[0]);
        Matrix3.transform(bodyA.solveProperties.invInertiaWorld, jacobian[1], B[1]);
        jacobian[2].multiply(bodyB.solveProperties.invMass, B[2]);
        Matrix3.transform(bodyB.solveProperties.invInertiaWorld, jacobian[3], B[3]);
    }

    /**
     * invD is the inverse of J·M⁻¹·Jᵀ; a row that no body can move gets 0 and is left alone.
     */
    public void computeInvD() {
        float d = jacobian[0].dot(B[0]) + jacobian[1].dot(B[1]) + jacobian[2].dot(B[2]) + jacobian[3].dot(B[3]);
        invD = d > 0 ? 1 / d : 0;
    }

    /**
     * The right hand side: the acceleration along the row that reaches bias at the end of the step,
     * less what the external forces and torques already give.
     */
    public void computeEta(Body bodyA, Body bodyB, float timeStep, float invTimeStep) {
        float velocity = computeVelocity(bodyA, bodyB);
        float forces = B[0].dot(bodyA.force) + B[1].dot(bodyA.torque) + B[2].dot(bodyB.force) + B[3].dot(bodyB.torque);
        eta = (bias - velocity) * invTimeStep - forces;
    }

    /**
     * Starts the row from a share of the previous step's multiplier and applies it to the bodies'
     * accumulated impulses.
     */
    public void warmStart(Body bodyA, Body bodyB, float factor) {
        multiplier = Math.max(minForce, Math.min(maxForce, lastMultiplier * factor));
        if (multiplier == 0) {
            return;
        }
        bodyA.solveProperties.impulse[0].multiplyAdd(multiplier, B[0]);
        bodyA.solveProperties.impulse[1].multiplyAdd(multiplier, B[1]);
        bodyB.solveProperties.impulse[0].multiplyAdd(multiplier, B[2]);
        bodyB.solveProperties.impulse[1].multiplyAdd(multiplier, B[3]);
    }
}
