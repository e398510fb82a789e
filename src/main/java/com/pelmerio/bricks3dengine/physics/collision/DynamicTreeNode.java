package com.pelmerio.bricks3dengine.physics.collision;

import com.pelmerio.bricks3dengine.math.Box3;

public class DynamicTreeNode {
    public final Box3 aabb = new Box3(); // Enlarged AABB
    public Object userData;

    /**
     * Fixed index into the tree's nodes array, kept while the node is freed and reused.
     */
    protected final int id; // Node index

    // On the free list, parent points to the next free node.
    protected DynamicTreeNode parent; // Parent node
    protected DynamicTreeNode child1; // First child node
    protected DynamicTreeNode child2; // Second child node
    protected int height; // Leaf = 0, free node = -1

    protected DynamicTreeNode(int id) {
        this.id = id;
    }

    /**
     * Internal nodes always have both children, so checking child1 alone is enough.
     */
    public boolean isLeaf() {
        return child1 == null;
    }
}
