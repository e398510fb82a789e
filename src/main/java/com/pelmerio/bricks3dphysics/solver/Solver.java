package com.pelmerio.bricks3dphysics.solver;

import com.pelmerio.bricks3dphysics.constraints.Constraint;

import java.util.ArrayList;

/**
 * Base class representing a constraint solver.
 */
public abstract class Solver {

    /**
     * Filled for each step through addAllConstraints and emptied by postSolve.
     */
    protected final ArrayList<Constraint> constraints = new ArrayList<>();

    /**
     * Add constraints to the solver.
     *
     * @param constraints The constraints array.
     */
    public void addAllConstraints(ArrayList<? extends Constraint> constraints) {
        // Constraints are appended without any duplicate check, so adding the same one twice
        // solves it twice.
        this.constraints.addAll(constraints);
    }

    /**
     * Called before solving.
     *
     * @param timeStep The time between the current frame and the next frame.
     */
    public void preSolve(float timeStep) {
    }

    /**
     * Solves all constraints in the group.
     *
     * @param timeStep The time between the current frame and the next frame.
     */
    public abstract void solve(float timeStep);

    /**
     * Called after solving the impulses. Removes all constraints from the solver.
     *
     * @param timeStep The time between the current frame and the next frame.
     */
    public void postSolve(float timeStep) {
        // Because the list is cleared here, the solver has to be refilled before every solve.
        constraints.clear();
    }
}
