package com.pelmerio.bricks3dphysics.solver;

import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.core.UnionFind;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Island solver.
 * Improves performance by dividing the bodies and constraints in disjoint subsets called "Constraint islands".
 */
public class IslandSolver extends Solver implements Comparator<Constraint> {

    /**
     * Merges body islandIds so that connected dynamic bodies share one root.
     */
    private final UnionFind unionFind = new UnionFind();
    private final World world;
    private final Solver subSolver;

    /**
     * Constructor.
     *
     * @param world A world of physics.
     */
    public IslandSolver(World world) {
        this.world = world;
        subSolver = new IterativeSolver();
    }

    @Override
    public void solve(float timeStep) {
        int i, valsCount;
        Constraint key;
        Constraint temp;

        ArrayList<Body> bodies = world.getBodies();
        // The union-find is resized when the body count differs, otherwise it is reset. Either
        // way, no unions from the previous step remain.
        if (bodies.size() + 1 != unionFind.size()) {
            unionFind.resize(bodies.size() + 1);
        } else {
            unionFind.reset();
        }

        // Generate classes of equation
        valsCount = constraints.size();

        for (i = 0; i < valsCount; i++) {
            key = constraints.get(i);
            // The position is recorded so that compare can keep the original order within an
            // island.
            key.index = i;

            // Only dynamic-to-dynamic constraints join islands. A shared static or kinematic body,
            // such as the ground, therefore does not fuse everything into one island.
            if (key.bodyA.getType() == Body.Type.DYNAMIC && key.bodyB.getType() == Body.Type.DYNAMIC) {
                unionFind.union(key.bodyA.islandId, key.bodyB.islandId);
            }
        }

        for (Body body : bodies) {
            // Non-dynamic bodies get -1. Dynamic bodies get the root of their set.
            body.islandId = body.getType() != Body.Type.DYNAMIC ? -1 : unionFind.find(body.islandId);
        }

        // After sorting, the constraints of each island are contiguous, which the loop below
        // relies on.
        Collections.sort(constraints, this);

        // Solve islands
        i = 0;
        while (i < valsCount) {
            key = constraints.get(i++);
            subSolver.constraints.add(key);

            // bodyA's island is used when its id is above 0, otherwise bodyB's. This skips the -1
            // given to non-dynamic bodies.
            int islandId = (key.bodyA.islandId > 0 ? key.bodyA : key.bodyB).islandId;
            int nextIslandId = -1;
            if (i < valsCount) {
                temp = constraints.get(i);
                nextIslandId = (temp.bodyA.islandId > 0 ? temp.bodyA : temp.bodyB).islandId;
            }

            // The island ends when the next constraint belongs to another island or no constraints are left.
            if (nextIslandId != islandId || i == valsCount) {
                // The sub-solver's postSolve clears its constraint list, so the next island starts
                // empty.
                subSolver.preSolve(timeStep);
                subSolver.solve(timeStep);
                subSolver.postSolve(timeStep);
            }
        }
    }

    /**
     * Sort two constraints by their islandId and index.
     *
     * @param k1 Constraint 1
     * @param k2 Constraint 2
     * @return Which of the two constraints preceded the other.
     */
    @Override
    public int compare(Constraint k1, Constraint k2) {
        int a = (k1.bodyA.islandId > 0 ? k1.bodyA : k1.bodyB).islandId,
                b = (k2.bodyA.islandId > 0 ? k2.bodyA : k2.bodyB).islandId;
        // Constraints are ordered by island first, with ties broken by their original index.
        return a != b ? a - b : k1.index - k2.index;
    }
}
