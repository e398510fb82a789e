package com.pelmerio.bricks3dengine.physics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.World;

import java.util.ArrayList;
import java.util.List;

/**
 * Phase in which the body's AABB exchanges are performed with each other
 * for the purpose of reducing the amount of expensive distance measurements between them.
 */
public class Broadphase {
    protected World world;
    /**
     * pairs1 and pairs2 are parallel lists: entry i of each forms one candidate pair, so they must
     * always be added to and cleared together.
     */
    private final ArrayList<Body> pairs1 = new ArrayList<>();
    private final ArrayList<Body> pairs2 = new ArrayList<>();

    protected void reset() {
        pairs1.clear();
        pairs2.clear();
    }

    /**
     * Keeps a pair only when the two bodies' current AABBs overlap.
     */
    protected void addPair(Body bodyA, Body bodyB) {
        if (bodyA.aabb.intersects(bodyB.aabb)) {
            pairs1.add(bodyA);
            pairs2.add(bodyB);
        }
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public void query(Box3 aabb, ArrayList<Body> result) {
        List<Body> bodies = world.getBodies();

        // Holds the list's monitor while iterating, and recomputes stale AABBs before testing
        // them.
        synchronized (bodies) {
            for (int i = 0, n = bodies.size(); i < n; i++) {
                Body body = bodies.get(i);

                if (body.isAABBNeedsUpdate()) {
                    body.computeAABB();
                }

                if (body.aabb.intersects(aabb)) {
                    result.add(body);
                }
            }
        }
    }

    public void updatePairs() {

    }

    public ArrayList<Body> getPairs1() {
        return pairs1;
    }

    public ArrayList<Body> getPairs2() {
        return pairs2;
    }
}
