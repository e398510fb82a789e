package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;

/**
 * Element with a bounding box and attached user data.
 */
public class OctreeElement {
    protected final Box3 aabb = new Box3();
    protected Object userData;

    public OctreeElement(Box3 aabb, Object userData) {
        // The box is copied, so later changes to the caller's box do not change the element.
        this.aabb.copy(aabb);
        this.userData = userData;
    }
}
