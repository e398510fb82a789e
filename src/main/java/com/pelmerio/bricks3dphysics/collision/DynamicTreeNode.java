/*
 * One box of a binary bounding-box tree, with its user data, parent and child links and height. It
 * counts as a leaf when it has no first child.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;

public class DynamicTreeNode {
    public final Box3 aabb = new Box3();
    public Object userData;

    protected DynamicTreeNode parent;
    protected DynamicTreeNode child1;
    protected DynamicTreeNode child2;
    protected final int id;
    protected int height;

    protected DynamicTreeNode(int id) {
        this.id = id;
    }

    public boolean isLeaf() {
        return child1 == null;
    }
}
