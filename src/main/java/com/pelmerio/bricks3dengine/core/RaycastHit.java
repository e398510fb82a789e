package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * The nearest hit of a ray cast. object is what was hit (an Object3D for the engine's Raycaster,
 * a Body for the physics world, which also sets body). faceIndex is the triangle's index as
 * Geometry reads it (position in the index array, or float offset into the positions when not
 * indexed; the cell's first vertex on a heightfield), and objectIndex the instance of an
 * InstancedMesh, -1 otherwise.
 */
public class RaycastHit<T> {
    public boolean hasHit;
    public T object;
    public Body body;
    public final Vector3 point = new Vector3();
    public final Vector3 normal = new Vector3();
    public float distance = Float.POSITIVE_INFINITY;
    public int faceIndex = -1;
    public int objectIndex = -1;
    /**
     * Set to end a physics world cast before its other bodies and shapes are tested.
     */
    public boolean shouldStop;

    public void reset() {
        hasHit = false;
        object = null;
        body = null;
        point.set(0, 0, 0);
        normal.set(0, 0, 0);
        distance = Float.POSITIVE_INFINITY;
        faceIndex = -1;
        objectIndex = -1;
    }
}
