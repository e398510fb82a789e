package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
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
    private final Box3 queryBox = new Box3();

    protected void reset() {
        pairs1.clear();
        pairs2.clear();
    }

    /**
     * Keeps a pair only when the two bodies can collide and their current AABBs overlap.
     */
    protected void addPair(Body bodyA, Body bodyB) {
        if (canCollide(bodyA, bodyB) && bodyA.aabb.intersects(bodyB.aabb)) {
            pairs1.add(bodyA);
            pairs2.add(bodyB);
        }
    }

    /**
     * Two bodies collide when at least one is dynamic, at least one is moving (awake dynamic or
     * kinematic) and they share a layer.
     */
    public static boolean canCollide(Body bodyA, Body bodyB) {
        Body.Type typeA = bodyA.getType();
        Body.Type typeB = bodyB.getType();
        if (typeA != Body.Type.DYNAMIC && typeB != Body.Type.DYNAMIC) {
            return false;
        }
        boolean activeA = typeA == Body.Type.KINEMATIC || (typeA == Body.Type.DYNAMIC && !bodyA.isSleeping());
        boolean activeB = typeB == Body.Type.KINEMATIC || (typeB == Body.Type.DYNAMIC && !bodyB.isSleeping());
        if (!activeA && !activeB) {
            return false;
        }
        return bodyA.layers.test(bodyB.layers);
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public void onAddBody(Body body) {

    }

    public void onRemoveBody(Body body) {

    }

    public void query(Box3 aabb, List<Body> result) {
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

    /**
     * Adds to result the bodies whose boxes overlap the box around a sphere.
     */
    public void query(Vector3 center, float radius, List<Body> result) {
        synchronized (queryBox) {
            queryBox.min.copy(center).subScalar(radius);
            queryBox.max.copy(center).addScalar(radius);
            query(queryBox, result);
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
