/*
 * Holds one body's place in the island graph: the nodes it shares an equation with, those
 * equations, and the flags the search reads.
 */
package com.pelmerio.bricks3dengine.physics.solver;

import com.pelmerio.bricks3dengine.physics.equations.Equation;

import java.util.ArrayList;

public class IslandNode {
    protected final ArrayList<IslandNode> neighbors;
    protected final ArrayList<Equation> equations;

    protected boolean visited;
    protected boolean enabled;

    public IslandNode() {
        neighbors = new ArrayList<>();
        equations = new ArrayList<>();
        visited = false;
        enabled = false;
    }

    /**
     * Empties everything, so a pooled node can be reused for a different body.
     */
    public void reset() {
        equations.clear();
        neighbors.clear();
        visited = false;
        enabled = false;
    }
}
