package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the pairs of bodies whose boxes overlap, so the narrowphase tests only those.
 */
public abstract class Broadphase {
    /**
     * pairs1 and pairs2 are parallel lists: entry i of each forms one candidate pair.
     */
    private final ArrayList<Body> pairs1 = new ArrayList<>();
    private final ArrayList<Body> pairs2 = new ArrayList<>();
    private final Box3 queryBox = new Box3();

    public abstract void onAddBody(Body body);

    public abstract void onRemoveBody(Body body);

    /**
     * Refills the pair lists for the bodies' current boxes.
     */
    public abstract void updatePairs();

    /**
     * Adds to result the bodies whose boxes overlap aabb.
     */
    public abstract void query(Box3 aabb, List<Body> result);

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

    protected void reset() {
        pairs1.clear();
        pairs2.clear();
    }

    /**
     * Keeps a pair only if the two bodies can collide and their boxes overlap.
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

    public ArrayList<Body> getPairs1() {
        return pairs1;
    }

    public ArrayList<Body> getPairs2() {
        return pairs2;
    }
}
