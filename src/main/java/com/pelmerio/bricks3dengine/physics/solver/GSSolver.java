/*
 * Solves the equations in the inherited list by projected Gauss-Seidel. Each equation's lambda is
 * reset, and its B and invC are computed once per call. Sweeps then update each lambda in turn,
 * clamped to its force range, and push the change into the bodies through addToWlambda, so later
 * equations in the same sweep see it. The sweeps stop after iterations passes, or sooner once one
 * sweep's summed absolute change is small enough.
 */
package com.pelmerio.bricks3dengine.physics.solver;

import com.pelmerio.bricks3dengine.physics.equations.Equation;

public class GSSolver extends Solver {
    @Override
    public void solve(float dt) {
        int n = equations.size();
        if (n > 0) {
            // deltalambdaTot is a sum of absolute values and is never negative, so comparing
            // squares acts as comparing the values themselves when tolerance is not negative.
            float tolSquared = tolerance * tolerance;
            for (int j = 0; j < n; j++) {
                Equation c = equations.get(j);
                c.lambda = 0.0f;
                c.B = c.computeB(dt);
                c.invC = c.computeInvC();
            }

            // iterations is a float, so 7.5 runs eight sweeps (i = 0 through 7).
            for (int i = 0; i < iterations; i++) {
                float deltalambdaTot = 0.0f;

                for (int j = 0; j < n; j++) {
                    Equation c = equations.get(j);
                    float GWlambda = c.computeGWlambda();
                    float deltalambda = c.invC * (c.B - GWlambda - c.spookParams[2] * c.lambda);

                    // Keeps the accumulated lambda in [minForce, maxForce]: lambda 2, deltalambda
                    // -5 and minForce 0 give deltalambda -2, so lambda ends at 0.
                    if (c.lambda + deltalambda < c.minForce) {
                        deltalambda = c.minForce - c.lambda;
                    } else if (c.lambda + deltalambda > c.maxForce) {
                        deltalambda = c.maxForce - c.lambda;
                    }

                    c.lambda += deltalambda;
                    deltalambdaTot += Math.abs(deltalambda);
                    // The clamped change is what reaches the bodies, so their accumulated
                    // velocities agree with lambda.
                    c.addToWlambda(deltalambda);
                }

                if (deltalambdaTot * deltalambdaTot < tolSquared) {
                    break;
                }
            }
        }
    }
}
