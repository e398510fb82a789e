/*
 * Holds a copy of a bounding box together with the user data stored for it.
 */
package com.pelmerio.bricks3dengine.physics.collision;

import com.pelmerio.bricks3dengine.math.Box3;

public class OctreeElement {

    protected final Box3 aabb = new Box3();
    protected Object userData;

    public OctreeElement(Box3 aabb, Object userData) {
        this.aabb.copy(aabb);
        this.userData = userData;
    }
}
