/*
 * Holds the equations, iteration count and tolerance shared by the solvers. A step runs preSolve,
 * solve and postSolve in that order. preSolve refreshes each body's solve mass properties and
 * zeroes vlambda and wlambda. solve, which does nothing here, accumulates into those vectors.
 * postSolve scales them by the body's linear and angular factors and adds them to its velocities.
 */
package com.pelmerio.bricks3dengine.physics.solver;

import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dengine.physics.equations.Equation;

import java.util.ArrayList;
import java.util.List;

public class Solver {
    protected float iterations;
    protected float tolerance;
    protected final ArrayList<Equation> equations;

    public Solver() {
        // Defaults are seven sweeps and a tolerance of 0.1 on the summed lambda change.
        iterations = 7;
        tolerance = 1E-1f;
        equations = new ArrayList<>();
    }

    public void solve(float dt) {
    }

    public void preSolve(List<Body> bodies) {
        int n = bodies.size();
        for (int i = 0; i < n; i++) {
            Body b = bodies.get(i);
            b.updateSolveMassProperties();
            b.vlambda.setZero();
            b.wlambda.setZero();
        }
    }

    public void postSolve(List<Body> bodies) {
        int n = bodies.size();
        for (int i = 0; i < n; i++) {
            Body b = bodies.get(i);
            // The accumulated change is scaled by linearFactor before it reaches the velocity. The
            // same is done with angularFactor for the angular part.
            b.vlambda.multiply(b.linearFactor);
            b.velocity.add(b.vlambda);

            b.wlambda.multiply(b.angularFactor);
            b.angularVelocity.add(b.wlambda);
        }
    }

    public void addEquation(Equation e) {
        // Disabled equations are dropped here, but addEquations adds every equation without
        // checking.
        if (e.enabled) equations.add(e);
    }

    public void addEquations(ArrayList<? extends Equation> eqs) {
        equations.addAll(eqs);
    }

    /**
     * Returns the live list, so edits to it change what the solver solves.
     */
    public ArrayList<Equation> getEquations() {
        return equations;
    }

    public void removeAllEquations() {
        equations.clear();
    }

    public float getIterations() {
        return iterations;
    }

    public void setIterations(float iterations) {
        this.iterations = iterations;
    }

    public float getTolerance() {
        return tolerance;
    }

    public void setTolerance(float tolerance) {
        this.tolerance = tolerance;
    }
}
