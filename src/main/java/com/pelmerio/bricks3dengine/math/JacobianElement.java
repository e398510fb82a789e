/*
 * One spatial and one rotational vector; multiplyVectors sums their dot products with the given
 * pair.
 */
package com.pelmerio.bricks3dengine.math;

public class JacobianElement {
    public final Vector3 spatial = new Vector3();
    public final Vector3 rotational = new Vector3();

    public float multiplyVectors(Vector3 spatial, Vector3 rotational) {
        return spatial.dot(this.spatial) + rotational.dot(this.rotational);
    }
}
