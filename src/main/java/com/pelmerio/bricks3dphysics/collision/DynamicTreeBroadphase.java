/*
 * Finds candidate collision pairs by keeping each body's bounding box in a dynamic tree. Bodies
 * enter and leave through onAddBody and onRemoveBody, which store and clear the tree node id on
 * the body. updatePairs refreshes the boxes of dynamic and kinematic bodies and queries the tree
 * with each one's fat box. Every hit comes back through onQuery, which packs the two node ids into
 * one long in a growing buffer. The buffer is then sorted, and each distinct pair is passed once
 * to addPair.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A broadphase algorithm using a dynamic AABB tree.
 */
public class DynamicTreeBroadphase extends Broadphase implements DynamicTree.OnQueryListener {
    public final DynamicTree tree = new DynamicTree();
    private final ArrayList<Body> movableBodies = new ArrayList<>();

    private int currentNodeId;
    private int pairCount;
    private int pairCapacity;
    private long[] pairBuffer;

    public DynamicTreeBroadphase() {
        currentNodeId = 0;
        pairCount = 0;
        pairCapacity = 16;
        pairBuffer = new long[pairCapacity];
        for (int i = 0; i < pairCapacity; ++i) {
            pairBuffer[i] = 0;
        }
    }

    private void expandPairBuffer() {
        long[] oldPairBuffer = pairBuffer;
        pairCapacity *= 2;
        pairBuffer = new long[pairCapacity];
        System.arraycopy(oldPairBuffer, 0, pairBuffer, 0, oldPairBuffer.length);
        for (int i = oldPairBuffer.length; i < pairCapacity; ++i) {
            pairBuffer[i] = 0;
        }
    }

    @Override
    public synchronized void onAddBody(Body body) {
        if (body.isAABBNeedsUpdate()) {
            body.computeAABB();
        }

        // Only dynamic and kinematic bodies are refreshed and used to query, so a pair of two
        // bodies of other types is never reported.
        if (body.getType() == Body.Type.DYNAMIC || body.getType() == Body.Type.KINEMATIC) {
            movableBodies.add(body);
        }

        // Later updates, removal and pair decoding all reach this tree entry through the node id
        // kept on the body.
        body.nodeId = tree.addObject(body.aabb, body);
    }

    @Override
    public synchronized void onRemoveBody(Body body) {
        // A nodeId of NULL_NODE marks a body that is not in the tree, so removing it twice does
        // nothing.
        if (body.nodeId != DynamicTree.NULL_NODE) {
            movableBodies.remove(body);
            tree.removeObject(body.nodeId);
            body.nodeId = DynamicTree.NULL_NODE;
        }
    }

    public DynamicTree getDynamicTree() {
        return tree;
    }

    private synchronized void updateMovableBodies() {
        for (final Body body : movableBodies) {
            if (body.isAABBNeedsUpdate()) {
                body.computeAABB();
            }

            tree.updateObject(body.nodeId, body.aabb);
        }
    }

    @Override
    public synchronized void updatePairs() {
        reset();

        pairCount = 0;

        updateMovableBodies();

        for (final Body body : movableBodies) {
            if (body.nodeId == DynamicTree.NULL_NODE) {
                continue;
            }

            // onQuery reads this field to know which body the hits belong to, so it must be set
            // before each query.
            currentNodeId = body.nodeId;

            // Query tree with the fat AABB
            tree.query(tree.getFatAABB(currentNodeId), this);
        }

        // A pair seen from both bodies gives the same key, because the smaller id always goes in
        // the high half. For nodes 3 and 7, both queries store (3L << 32) | 7, and sorting puts
        // the copies side by side for the skip loop below.
        Arrays.sort(pairBuffer, 0, pairCount);
        for (int i = 0; i < pairCount; ) {
            final long pair = pairBuffer[i];

            // The high 32 bits hold the smaller node id and the low 32 bits the larger one.
            Body bi = (Body)tree.getUserData((int)(pair >> 32));
            Body bj = (Body)tree.getUserData((int)(pair));

            addPair(bi, bj);

            // Skip duplicates of this pair
            while (++i < pairCount && pair == pairBuffer[i]);
        }
    }

    @Override
    public void query(Box3 aabb, List<Body> result) {
        // Boxes of movable bodies are refreshed first, so the query sees their current positions.
        updateMovableBodies();
        tree.query(aabb, result);
    }

    public boolean collisionTest(Box3 aabb, DynamicTree.OnQueryListener onQueryListener) {
        updateMovableBodies();
        return tree.query(aabb, onQueryListener);
    }

    /**
     * Calls onQueryListener for each body whose fat box overlaps aabb, until it returns false.
     * Returns true when the listener stopped the query.
     */
    public boolean query(Box3 aabb, DynamicTree.OnQueryListener onQueryListener) {
        return collisionTest(aabb, onQueryListener);
    }

    @Override
    public boolean onQuery(DynamicTreeNode node) {
        // The query box is this node's own fat box, so the querying body is found as well and must
        // be skipped here.
        if (node.id == currentNodeId) {
            return true;
        }

        if (pairCount == pairCapacity) {
            expandPairBuffer();
        }

        if (node.id < currentNodeId) {
            pairBuffer[pairCount] = (long)node.id << 32 | currentNodeId;
        } else {
            pairBuffer[pairCount] = (long)currentNodeId << 32 | node.id;
        }

        pairCount++;

        // Returning true lets the tree go on to the next overlap.
        return true;
    }
}
