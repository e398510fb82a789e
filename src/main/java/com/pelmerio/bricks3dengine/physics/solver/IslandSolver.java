/*
 * Splits the equations into islands of bodies linked through equations, and solves each island
 * with its own GSSolver. preSolve builds one pooled node per body, in body order, and links two
 * nodes for each equation. solve then takes each unvisited enabled node, gathers its island's
 * equations by breadth-first search, sorts them, and has the subsolver solve them. solve empties
 * the equations list as it works, so preSolve has to run again once equations are added.
 */
package com.pelmerio.bricks3dengine.physics.solver;

import com.pelmerio.bricks3dengine.core.ObjectPool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dengine.physics.equations.Equation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class IslandSolver extends Solver {
    private final ObjectPool<IslandNode> nodePool;
    private final ArrayList<IslandNode> nodes;
    private final Queue<IslandNode> queue;
    private final GSSolver subsolver;

    public IslandSolver() {
        nodePool = new ObjectPool<>(IslandNode.class);
        nodes = new ArrayList<>();
        queue = new LinkedList<>();
        subsolver = new GSSolver();
    }

    /**
     * Returns the first node that is both unvisited and enabled, or null. Nodes of static bodies
     * are never returned, so a search never crosses one.
     */
    private IslandNode getUnvisitedNode(List<IslandNode> nodes) {
        int n = nodes.size();
        for (int i = 0; i < n; i++) {
            IslandNode node = nodes.get(i);
            if (!node.visited && node.enabled) {
                return node;
            }
        }
        return null;
    }

    /**
     * The indexOf scan keeps each equation only once, since every equation is stored on both of
     * its nodes. The scan costs more as the island grows.
     */
    private void visit(IslandNode node, ArrayList<Equation> bds) {
        int n = node.equations.size();
        for (int i = 0; i < n; i++) {
            Equation eq = node.equations.get(i);
            if (bds.indexOf(eq) == -1) bds.add(eq);
        }
    }

    private void bfs(IslandNode root, ArrayList<Equation> bds) {
        queue.clear();
        queue.add(root);
        root.visited = true;
        visit(root, bds);

        while (!queue.isEmpty()) {
            IslandNode node = queue.poll();

            IslandNode child;
            // Each call rescans the neighbour list from its start until none qualify. Equations
            // linking to a static body still arrive through the dynamic node's own list.
            while ((child = getUnvisitedNode(node.neighbors)) != null) {
                child.visited = true;
                visit(child, bds);

                if (child.enabled) queue.add(child);
            }
        }
    }

    @Override
    public void setIterations(float iterations) {
        super.setIterations(iterations);
        subsolver.setIterations(iterations);
    }

    @Override
    public void setTolerance(float tolerance) {
        super.setTolerance(tolerance);
        subsolver.setTolerance(tolerance);
    }

    @Override
    public void preSolve(List<Body> bodies) {
        subsolver.preSolve(bodies);

        // Returns the previous step's nodes to the pool before the graph is rebuilt.
        nodePool.release(nodes);

        int n = bodies.size();
        for (int i = 0; i < n; i++) {
            Body b = bodies.get(i);
            // The node list follows body order, so eq.b1.index and eq.b2.index below pick each
            // equation's nodes. Both bodies must be in this list.
            b.index = i;

            IslandNode node = nodePool.get();
            node.reset();
            node.enabled = b.getType() != Body.Type.STATIC;
            nodes.add(node);
        }
        n = equations.size();
        for (int i = 0; i < n; i++) {
            Equation eq = equations.get(i);
            eq.index = i;

            IslandNode node1 = nodes.get(eq.b1.index);
            IslandNode node2 = nodes.get(eq.b2.index);

            node1.neighbors.add(node2);
            node2.neighbors.add(node1);
            node1.equations.add(eq);
            node2.equations.add(eq);
        }
    }

    @Override
    public void solve(float dt) {
        IslandNode node;
        // Each pass solves one island. The loop ends once every enabled node has been visited.
        while ((node = getUnvisitedNode(nodes)) != null) {
            equations.clear();
            bfs(node, equations);
            // The order comes from Equation's own comparison.
            Collections.sort(equations);

            subsolver.addEquations(equations);
            subsolver.solve(dt);
            // Empties the subsolver so the next island starts with no equations.
            subsolver.removeAllEquations();
        }
    }
}
