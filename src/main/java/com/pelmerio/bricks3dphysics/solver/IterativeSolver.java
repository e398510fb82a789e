package com.pelmerio.bricks3dphysics.solver;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.constraints.ConstraintRow;

/**
 * Iterative solver. Solves all constraints over multiple iterations.
 */
public class IterativeSolver extends Solver {

    /**
     * Scratch vector reused by postSolve.
     */
    private final Vector3 tmpVector = new Vector3();
    private int iterations = 10;
    private float sorWeight = 0.85f;
    private float warmStartingFactor = 0.65f;

    /**
     * Get the number of iterations calculated between physics updates.
     *
     * @return The number of iterations calculated between physics updates.
     */
    public int getIterations() {
        return iterations;
    }

    /**
     * Set the number of iterations to be calculated between physics updates.
     *
     * @param iterations The number of iterations calculated between physics updates.
     */
    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    /**
     * Get the weight of successive over relaxation (SOR). A value of 1 will skip SOR.
     *
     * @return The weight of successive over relaxation (SOR).
     */
    public float getSorWeight() {
        return sorWeight;
    }

    /**
     * Set the weight of successive over relaxation (SOR). A value of 1 will skip SOR.
     *
     * @param sorWeight The weight of successive over relaxation (SOR)
     */
    public void setSorWeight(float sorWeight) {
        this.sorWeight = sorWeight;
    }

    /**
     * Get the warm starting factor.
     *
     * @return The warm starting factor.
     */
    public float getWarmStartingFactor() {
        return warmStartingFactor;
    }

    /**
     * Set the warm starting factor.
     *
     * @param warmStartingFactor The warm starting factor.
     */
    public void setWarmStartingFactor(float warmStartingFactor) {
        this.warmStartingFactor = warmStartingFactor;
    }

    /**
     * Called before solving.
     *
     * @param timeStep The time between the current frame and the next frame.
     */
    @Override
    public void preSolve(float timeStep) {
        // timeStep must be non-zero.
        float invTimeStep = 1 / timeStep;

        for (Constraint constraint : constraints) {
            if (!constraint.isEnabled()) continue;

            float totalMass;
            totalMass = constraint.bodyA.getMass() + constraint.bodyB.getMass();
            // When the total mass is zero, invTotalMass is 0, and that constraint adds nothing to
            // the error used for early exit.
            constraint.invTotalMass = totalMass > 0 ? 1 / totalMass : 0;

            constraint.update(timeStep);

            for (ConstraintRow row : constraint.rows) {
                // Reset the multiplier before accumulation.
                row.multiplier = 0;

                // Compute initial right hand side b.
                row.computeB(constraint.bodyA, constraint.bodyB);

                // Compute invD.
                row.computeInvD();

                // Calculate eta.
                row.computeEta(constraint.bodyA, constraint.bodyB, timeStep, invTimeStep);
            }
        }
    }

    @Override
    public void solve(float timeStep) {
        // Iterate over constraints.
        for (Constraint constraint : constraints) {
            // Warm starting runs once, before any iteration.
            if (!constraint.isEnabled()) continue;
            // Apply force before iterating.
            constraint.warmStart(warmStartingFactor);
        }

        // Iteration stops early once no row changed by more than 0.1, scaled by invTotalMass.
        float tolerance = 0.1f;

        // Iterate until the error is small enough or the iterations run out.
        for (int it = 0; it < iterations; it++) {
            // Accumulate the total error.
            float errorSum = 0;

            for (Constraint constraint : constraints) {
                if (!constraint.isEnabled()) continue;

                // Iterate over equation rows.
                for (ConstraintRow row : constraint.rows) {
                    // Compute the jacobian impulse G * Wlambda.
                    float jv = row.jacobian[0].dot(constraint.bodyA.solveProperties.impulse[0]) + row.jacobian[1].dot(constraint.bodyA.solveProperties.impulse[1])
                            + row.jacobian[2].dot(constraint.bodyB.solveProperties.impulse[0]) + row.jacobian[3].dot(constraint.bodyB.solveProperties.impulse[1]);

                    // Compute the delta for the next multiplier.
                    float deltaMultiplier = (row.eta - jv) * row.invD;

                    // Clamp the accumulated force
                    float previousMultiplier = row.multiplier;
                    // Successive over-relaxation reduces to prev + sorWeight·delta. With weight
                    // 0.85, prev 2 and delta 1, this gives 2.85 before clamping to [minForce,
                    // maxForce].
                    row.multiplier = Mathf.clamp((deltaMultiplier + previousMultiplier) * sorWeight + ((1 - sorWeight) * previousMultiplier), row.minForce, row.maxForce);

                    // Compute the multiplier differential.
                    deltaMultiplier = row.multiplier - previousMultiplier;

                    // Set the delta error.
                    errorSum = Math.max(errorSum, Math.abs(deltaMultiplier) * constraint.invTotalMass);

                    // The impulses are advanced by the clamped change, not the raw delta, so they
                    // stay consistent with the stored multiplier.
                    constraint.bodyA.solveProperties.impulse[0].multiplyAdd(deltaMultiplier, row.B[0]);
                    constraint.bodyA.solveProperties.impulse[1].multiplyAdd(deltaMultiplier, row.B[1]);
                    constraint.bodyB.solveProperties.impulse[0].multiplyAdd(deltaMultiplier, row.B[2]);
                    constraint.bodyB.solveProperties.impulse[1].multiplyAdd(deltaMultiplier, row.B[3]);
                }
            }

            // At most `iterations` passes run. With zero or fewer iterations, only the warm start
            // is applied.
            if (errorSum <= tolerance) {
                break;
            }
        }
    }

    @Override
    public void postSolve(float timeStep) {
        float breakThreshold;
        for (Constraint constraint : constraints) {
            if (!constraint.isEnabled()) continue;
            // lastImpulse sums the linear and angular velocity changes of both bodies over all
            // rows.
            constraint.lastImpulse.setZero();
            for (ConstraintRow row : constraint.rows) {
                // The final multiplier is kept, because preSolve resets multiplier at the next
                // step.
                row.lastMultiplier = row.multiplier;
                // The multiplier acts as a force, so multiplying by timeStep turns it into an
                // impulse.
                float impulse = row.multiplier * timeStep;

                row.jacobian[0].multiply(constraint.bodyA.solveProperties.invMass * impulse, tmpVector);
                constraint.bodyA.linearVelocity.add(tmpVector);
                constraint.lastImpulse.add(tmpVector);

                // The angular change is the world inverse inertia applied to the jacobian scaled
                // by the impulse.
                Matrix3.transform(constraint.bodyA.solveProperties.invInertiaWorld, row.jacobian[1].multiply(impulse, tmpVector), tmpVector);
                constraint.bodyA.angularVelocity.add(tmpVector);
                constraint.lastImpulse.add(tmpVector);

                row.jacobian[2].multiply(constraint.bodyB.solveProperties.invMass * impulse, tmpVector);
                constraint.bodyB.linearVelocity.add(tmpVector);
                constraint.lastImpulse.add(tmpVector);

                Matrix3.transform(constraint.bodyB.solveProperties.invInertiaWorld, row.jacobian[3].multiply(impulse, tmpVector), tmpVector);
                constraint.bodyB.angularVelocity.add(tmpVector);
                constraint.lastImpulse.add(tmpVector);
            }

            breakThreshold = constraint.getBreakThreshold();
            // Squared lengths are compared, which avoids a square root. A threshold of 5 breaks at
            // lengthSq ≥ 25. A threshold of 0 or less never breaks.
            if (breakThreshold > 0 && constraint.lastImpulse.lengthSq() >= breakThreshold * breakThreshold) {
                constraint.setEnabled(false);
            }
        }
        // This must come last, because it clears the constraint list that the loop above iterates.
        super.postSolve(timeStep);
    }

}
