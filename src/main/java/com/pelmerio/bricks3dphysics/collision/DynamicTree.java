/*
 * Keeps a bounding volume hierarchy of boxes in which leaves carry caller data and fattened boxes,
 * and each inner node holds the union of its two children. Nodes live in an array indexed by id,
 * and unused nodes are chained into a free list through their parent field; allocateNode and
 * freeNode move nodes between that list and the tree, and the array doubles when the list runs
 * out. Insertion walks down by a perimeter cost, adds a new parent, then walks back up rotating
 * and refitting, and removal splices out the leaf's parent the same way. updateObject reinserts a
 * leaf only when its box escapes the fat box. The scratch combinedAABB and nodeStack are shared,
 * so calls on one instance must not overlap.
 */
package com.pelmerio.bricks3dphysics.collision;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.helpers.BoxHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.List;

public class DynamicTree {
    /**
     * Marks an empty free list or a body with no leaf.
     */
    public static final int NULL_NODE = -1;

    /**
     * Returning false stops the traversal and makes query return true.
     */
    public interface OnQueryListener {
        boolean onQuery(DynamicTreeNode node);
    }

    /**
     * Counts live nodes, both leaves and inner nodes.
     */
    private int nodeCount = 0;
    private int nodeCapacity = 16;
    /**
     * Explicit traversal stack for query; it grows as needed instead of recursing.
     */
    private DynamicTreeNode[] nodeStack = new DynamicTreeNode[64];
    /**
     * Margin passed to expandByScalar whenever a leaf box is stored; a larger margin means fewer
     * reinsertions but looser query hits.
     */
    private float fattenFactor = 0.1f;
    /**
     * Scratch box reused by insertLeaf for every cost calculation.
     */
    private final Box3 combinedAABB = new Box3();
    private DynamicTreeNode[] nodes = new DynamicTreeNode[nodeCapacity];
    private DynamicTreeNode root; // The current root node of the tree
    private int freeList; // Free nodes list

    /**
     * Builds from the top down so each node's parent points to the next higher id; node 15 ends
     * the chain, and freeList 0 hands out ids in ascending order.
     */
    public DynamicTree() {
        // Build a linked list for the free list.
        for (int i = nodeCapacity - 1; i >= 0; i--) {
            nodes[i] = new DynamicTreeNode(i);
            nodes[i].parent = (i == (nodeCapacity - 1)) ? null : nodes[i + 1];
            nodes[i].height = -1;
        }
        freeList = 0;
    }

    /**
     * Affects only boxes stored after the call; existing leaves keep their margin.
     */
    public void setFattenFactor(float fattenFactor) {
        this.fattenFactor = fattenFactor;
    }

    public int addObject(Box3 aabb, Object userData) {
        // Only the leaf is allocated here; insertLeaf allocates the inner parent it needs.
        DynamicTreeNode node = allocateNode();

        // Fatten the aabb.
        node.aabb.copy(aabb).expandByScalar(this.fattenFactor);
        node.userData = userData;
        insertLeaf(node.id);

        // The id stays valid until removeObject, since updateObject keeps the same node.
        return node.id;
    }

    /**
     * nodeId must be a live leaf, and after this call the id may be handed out again by the next
     * allocation.
     */
    public void removeObject(int nodeId) {
        DynamicTreeNode node = nodes[nodeId];
        removeLeaf(node);
        freeNode(node);
    }

    public boolean updateObject(int nodeId, Box3 aabb) {
        DynamicTreeNode node = nodes[nodeId];

        Box3 nodeAABB = node.aabb;
        // The fat box still encloses the new box, so the tree is left unchanged and false is
        // returned.
        if (nodeAABB.contains(aabb)) {
            return false;
        }

        // AABB has exceeded node's bounds.
        removeLeaf(node);
        // Reuses the same node and id, so ids stored by callers stay valid.
        nodeAABB.copy(aabb).expandByScalar(this.fattenFactor);
        insertLeaf(nodeId);
        return true;
    }

    public DynamicTreeNode getRoot() {
        return root;
    }

    private void insertLeaf(int nodeId) {
        DynamicTreeNode leaf = nodes[nodeId];

        // An empty tree takes the leaf as its root with no inner node.
        if (root == null) {
            root = leaf;
            root.parent = null;
            return;
        }

        Box3 leafAABB = leaf.aabb;
        DynamicTreeNode index = root;

        while (index.child1 != null) {
            DynamicTreeNode child1 = index.child1;
            DynamicTreeNode child2 = index.child2;

            // Perimeter serves as the cost measure for all of the following comparisons.
            float area = index.aabb.getPerimeter();

            combinedAABB.union(index.aabb, leafAABB);
            float combinedArea = combinedAABB.getPerimeter();

            // Cost of creating a new parent for this node and the new leaf
            float cost = 2 * combinedArea;

            // Minimum cost of pushing the leaf further down the tree
            float inheritanceCost = 2 * (combinedArea - area);

            // Cost of descending into child1
            float cost1;
            // A leaf child would need a new parent around both boxes, so the whole combined
            // perimeter counts; an inner child only grows, so only its growth counts.
            if (child1.isLeaf()) {
                combinedAABB.union(leafAABB, child1.aabb);
                cost1 = combinedAABB.getPerimeter() + inheritanceCost;
            } else {
                combinedAABB.union(leafAABB, child1.aabb);

                float oldArea = child1.aabb.getPerimeter();
                float newArea = combinedAABB.getPerimeter();
                cost1 = newArea - oldArea + inheritanceCost;
            }

            // Cost of descending into child2
            float cost2;
            if (child2.isLeaf()) {
                combinedAABB.union(leafAABB, child2.aabb);
                cost2 = combinedAABB.getPerimeter() + inheritanceCost;
            } else {
                combinedAABB.union(leafAABB, child2.aabb);

                float oldArea = child2.aabb.getPerimeter();
                float newArea = combinedAABB.getPerimeter();
                cost2 = newArea - oldArea + inheritanceCost;
            }

            // Descend according to the minimum cost.
            if (cost < cost1 && cost < cost2) {
                // Stops only when a new parent here is strictly cheaper than both children; for
                // example, cost 10, cost1 10, cost2 12 descends into child1.
                break;
            }

            // Descend.
            if (cost1 < cost2) {
                index = child1;
            } else {
                // Ties between the two children go to child2.
                index = child2;
            }
        }

        // index is now the node, leaf or inner, that the new leaf will be paired with under a new
        // parent.
        DynamicTreeNode sibling = index;

        // Create a parent for the siblings.
        DynamicTreeNode oldParent = nodes[sibling.id].parent;
        // allocateNode may grow the array, but the copy keeps the same node objects, so the
        // references held here stay valid.
        DynamicTreeNode newParent = allocateNode();
        newParent.parent = oldParent;
        newParent.userData = null;
        newParent.aabb.union(leafAABB, sibling.aabb);
        // Only a first value; the walk back up recomputes the height from the children.
        newParent.height = sibling.height + 1;

        // The sibling was not the root.
        if (oldParent != null) {
            // The new parent takes the sibling's slot on the same side of the old parent.
            if (oldParent.child1 == sibling) {
                oldParent.child1 = newParent;
            } else {
                oldParent.child2 = newParent;
            }

            newParent.child1 = sibling;
            newParent.child2 = leaf;
            sibling.parent = newParent;
            leaf.parent = newParent;
        }
        // The sibling was the root.
        else {
            newParent.child1 = sibling;
            newParent.child2 = leaf;
            sibling.parent = newParent;
            leaf.parent = newParent;
            // The sibling was the root, so the new parent replaces it as the root.
            root = newParent;
        }

        // Walk back up the tree fixing heights and AABBs
        index = leaf.parent;
        while (index != null) {
            // balance may rotate and return the node that now holds this position, so the refit
            // and the climb continue from the returned node.
            index = balance(index);

            DynamicTreeNode child1 = index.child1;
            DynamicTreeNode child2 = index.child2;
            index.height = Math.max(child1.height, child2.height) + 1;
            index.aabb.union(child1.aabb, child2.aabb);
            index = index.parent;
        }
    }

    private void removeLeaf(DynamicTreeNode leaf) {
        // The leaf was the only node, so the tree becomes empty.
        if (leaf == root) {
            root = null;
            return;
        }

        DynamicTreeNode parent = leaf.parent;
        DynamicTreeNode sibling;
        DynamicTreeNode grandParent = parent.parent;
        if (parent.child1 == leaf) {
            sibling = parent.child2;
        } else {
            sibling = parent.child1;
        }

        // Destroy parent and connect sibling to grandParent.
        if (grandParent != null) {
            if (grandParent.child1 == parent) {
                grandParent.child1 = sibling;
            } else {
                grandParent.child2 = sibling;
            }
            sibling.parent = grandParent;

            // The parent is no longer needed because the sibling now sits in its place.
            freeNode(parent);

            // Adjust ancestor bounds.
            DynamicTreeNode index = grandParent;
            // Refits and rebalances from the grandparent up to the root, as insertLeaf does.
            while (index != null) {
                index = balance(index);

                DynamicTreeNode child1 = index.child1;
                DynamicTreeNode child2 = index.child2;

                index.aabb.union(child1.aabb, child2.aabb);
                index.height = Math.max(child1.height, child2.height) + 1;

                index = index.parent;
            }
        } else {
            // The parent was the root, so the sibling becomes the new root.
            root = sibling;
            sibling.parent = null;
            freeNode(parent);
        }
    }

    private void freeNode(DynamicTreeNode node) {
        // Pushes the node onto the head of the free list, with its parent field reused as the next
        // link.
        node.parent = (freeList != NULL_NODE) ? nodes[freeList] : null;
        node.height = -1;
        freeList = node.id;
        nodeCount--;
    }

    private DynamicTreeNode balance(DynamicTreeNode index) {
        // Leaves and nodes of height 1 cannot differ by more than 1, so they are never rotated.
        if (index.isLeaf() || (index.height < 2)) {
            return index;
        }

        DynamicTreeNode a = index;
        DynamicTreeNode b = index.child1;
        DynamicTreeNode c = index.child2;

        // Rotates only when the difference exceeds 1; for example, c at height 3 and b at height 1
        // give 2, so c moves up.
        int balance = c.height - b.height;

        // Rotate c up
        if (balance > 1) {
            DynamicTreeNode f = c.child1;
            DynamicTreeNode g = c.child2;

            // c takes a's place under a's old parent, and a becomes c's first child.
            c.child1 = a;
            c.parent = a.parent;
            a.parent = c;

            if (c.parent != null) {
                if (c.parent.child1 == a) {
                    c.parent.child1 = c;
                } else {
                    c.parent.child2 = c;
                }
            } else {
                root = c;
            }

            // c keeps the taller grandchild and hands the shorter one to a, which lowers the
            // subtree.
            if (f.height > g.height) {
                c.child2 = f;
                a.child2 = g;
                g.parent = a;

                a.aabb.union(b.aabb, g.aabb);
                c.aabb.union(a.aabb, f.aabb);

                a.height = Math.max(b.height, g.height) + 1;
                c.height = Math.max(a.height, f.height) + 1;
            } else {
                c.child2 = g;
                a.child2 = f;
                f.parent = a;

                a.aabb.union(b.aabb, f.aabb);
                c.aabb.union(a.aabb, g.aabb);

                a.height = Math.max(b.height, f.height) + 1;
                c.height = Math.max(a.height, g.height) + 1;
            }

            return c;
        }

        // Rotate b up
        if (balance < -1) {
            // Mirror of the case above: b moves up, and a's first slot, which held b, receives the
            // shorter of d and e.
            DynamicTreeNode d = b.child1;
            DynamicTreeNode e = b.child2;

            b.child1 = a;
            b.parent = a.parent;
            a.parent = b;

            if (b.parent != null) {
                if (b.parent.child1 == a) {
                    b.parent.child1 = b;
                } else {
                    b.parent.child2 = b;
                }
            } else {
                root = b;
            }

            if (d.height > e.height) {
                b.child2 = d;
                a.child1 = e;
                e.parent = a;

                a.aabb.union(c.aabb, e.aabb);
                b.aabb.union(a.aabb, d.aabb);

                a.height = Math.max(c.height, e.height) + 1;
                b.height = Math.max(a.height, d.height) + 1;
            } else {
                b.child2 = e;
                a.child1 = d;
                d.parent = a;

                a.aabb.union(c.aabb, d.aabb);
                b.aabb.union(a.aabb, e.aabb);

                a.height = Math.max(c.height, d.height) + 1;
                b.height = Math.max(a.height, e.height) + 1;
            }

            return b;
        }

        return a;
    }

    private DynamicTreeNode allocateNode() {
        // When the free list is empty every slot is in use, so nodeCount equals the old capacity
        // and the loop creates only the new slots; for example, 16 grows to 32, ids 16 to 31 are
        // chained in ascending order, and freeList becomes 16.
        if (freeList == NULL_NODE) {
            DynamicTreeNode[] oldNodes = nodes;
            nodeCapacity *= 2;
            nodes = new DynamicTreeNode[nodeCapacity];
            System.arraycopy(oldNodes, 0, nodes, 0, oldNodes.length);

            for (int i = nodeCapacity - 1; i >= nodeCount; i--) {
                nodes[i] = new DynamicTreeNode(i);
                nodes[i].parent = (i == nodeCapacity - 1) ? null : nodes[i + 1];
                nodes[i].height = -1;
            }

            freeList = nodeCount;
        }

        int nodeId = freeList;
        DynamicTreeNode treeNode = nodes[nodeId];
        // Pops the head, so the next allocation takes the following id in the chain.
        freeList = (treeNode.parent != null) ? treeNode.parent.id : NULL_NODE;
        treeNode.parent = null;
        treeNode.child1 = null;
        treeNode.child2 = null;
        // Height 0 marks a live leaf, in place of the -1 that marked a free node.
        treeNode.height = 0;
        treeNode.userData = null;
        ++nodeCount;
        return treeNode;
    }

    private int computeHeight() {
        return computeHeight(root);
    }

    /**
     * Called only with a non-null node, because draw returns early on an empty tree.
     */
    private int computeHeight(DynamicTreeNode node) {
        if (node.isLeaf()) {
            return 0;
        }
        return Math.max(computeHeight(node.child1), computeHeight(node.child2)) + 1;
    }

    /**
     * Query an AABB for overlapping proxies. The callback
     * class is called for each proxy that overlaps the supplied AABB.
     */
    public boolean query(Box3 aabb, List result, boolean stopFirstQuery, OnQueryListener callback) {
        int stackCount = 0;
        // An empty tree pushes null, which the null check skips, so query returns false.
        nodeStack[stackCount++] = root;

        while (stackCount > 0) {
            DynamicTreeNode node = nodeStack[--stackCount];
            // Any subtree whose box misses aabb is pruned along with all of its leaves.
            if (node != null && node.aabb.intersects(aabb)) {
                if (node.isLeaf()) {
                    if (result != null) {
                        result.add(node.userData);
                    }

                    // With stopFirstQuery set, query returns true on the first hit, which makes
                    // query(aabb, true) a test for any overlap.
                    if ((callback != null && !callback.onQuery(node)) || stopFirstQuery) {
                        return true;
                    }
                } else {
                    // No more space? Increase it
                    if (nodeStack.length - stackCount - 2 <= 0) {
                        DynamicTreeNode[] _nodeStack = new DynamicTreeNode[nodeStack.length * 2];
                        System.arraycopy(nodeStack, 0, _nodeStack, 0, nodeStack.length);
                        nodeStack = _nodeStack;
                    }
                    nodeStack[stackCount++] = node.child1;
                    nodeStack[stackCount++] = node.child2;
                }
            }
        }

        // False means the traversal ran to the end without being stopped.
        return false;
    }

    public boolean query(Box3 aabb, OnQueryListener callback) {
        return query(aabb, null, false, callback);
    }

    public boolean query(Box3 aabb, List result) {
        return query(aabb, result, false, null);
    }

    public boolean query(Box3 aabb, boolean stopFirstQuery) {
        return query(aabb, null, stopFirstQuery, null);
    }

    public Object getUserData(int nodeId) {
        return nodes[nodeId].userData;
    }

    /**
     * Get the fat AABB for a proxy.
     */
    public final Box3 getFatAABB(int nodeId) {
        // Returns the stored box itself, so changing it changes the tree.
        return nodes[nodeId].aabb;
    }

    public void draw(Object3D container) {
        if (root == null) {
            return;
        }

        draw(container, root, 0, computeHeight());
    }

    private void draw(Object3D container, DynamicTreeNode node, int level, int maxLevel) {
        // Shades by depth: the root gets 255 and the deepest level gets 0; for example, level 2 of
        // 4 gives 127.
        int alpha = (int) (((maxLevel - level) * 1f / maxLevel) * 255);
        container.addChild(new BoxHelper().create(node.aabb, Color.rgb(255, alpha, alpha), 2));
        if (node.child1 != null) {
            draw(container, node.child1, level + 1, maxLevel);
        }
        if (node.child2 != null) {
            draw(container, node.child2, level + 1, maxLevel);
        }
    }
}
