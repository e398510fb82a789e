/*
 * Finds candidate collision pairs by keeping every body as a leaf in a DynamicTree and keeping
 * dynamic and kinematic bodies in a separate list. A listener registered in setWorld inserts a
 * leaf when a body is added and removes it when the body is removed. Each updatePairs call refits
 * the movable leaves and queries the tree with each movable body's fat box. The onQuery callback
 * collects leaf id pairs into a reusable buffer, which is then sorted and deduplicated and handed
 * to addPair for the exact filter. queryNodeId is shared between updatePairs and onQuery, and the
 * monitor of movableBodies serializes the listener with updatePairs.
 */
package com.pelmerio.bricks3dengine.physics.collision;

import com.pelmerio.bricks3dphysics.collision.DynamicTree;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dengine.physics.EventListener;
import com.pelmerio.bricks3dphysics.World;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of a broadphase using a dynamic tree data structure.
 */
public class DynamicTreeBroadphase extends Broadphase implements DynamicTree.OnQueryListener {
    /**
     * Holds one leaf per added body, static ones included, with the Body as the leaf's userData.
     */
    private final DynamicTree tree = new DynamicTree();
    /**
     * Only these bodies start queries, and its monitor also guards every change to the tree.
     */
    private final List<Body> movableBodies = Collections.synchronizedList(new ArrayList<>());

    /**
     * Used to pass arguments to the query callback.
     */
    private int queryNodeId = 0;
    /**
     * Only the first pairCount slots hold this frame's pairs, and Pair objects are reused across
     * frames instead of being allocated.
     */
    private int pairCount = 0;
    private int pairCapacity = 16;
    private Pair[] pairBuffer = new Pair[pairCapacity];

    /**
     * Fills every slot up front so onQuery can write fields without checking for null.
     */
    public DynamicTreeBroadphase() {
        for (int i = 0; i < pairCapacity; i++) {
            pairBuffer[i] = new Pair();
        }
    }

    /**
     * Doubles the capacity and keeps the existing Pair objects; for example, 16 becomes 32, the
     * old 16 are copied and slots 16 to 31 get new Pair objects.
     */
    private void expandPairBuffer() {
        Pair[] oldBuffer = pairBuffer;
        pairCapacity *= 2;
        pairBuffer = new Pair[pairCapacity];
        System.arraycopy(oldBuffer, 0, pairBuffer, 0, oldBuffer.length);

        for (int i = oldBuffer.length; i < pairCapacity; i++) {
            pairBuffer[i] = new Pair();
        }
    }

    @Override
    public void setWorld(World world) {
        super.setWorld(world);

        world.addEventListener(new EventListener() {
            @Override
            public void onAddBody(Body body) {
                synchronized (movableBodies) {
                    // The tree copies and fattens the box at insertion, so it must be current
                    // first.
                    if (body.isAABBNeedsUpdate()) {
                        body.computeAABB();
                    }

                    // Static bodies are inserted into the tree but not listed here, so they are
                    // found only as query hits and two static bodies are never paired.
                    if (body.getType() == Body.Type.DYNAMIC || body.getType() == Body.Type.KINEMATIC) {
                        movableBodies.add(body);
                    }

                    // Storing the id on the body lets updatePairs and onRemoveBody reach the leaf
                    // later.
                    body.nodeId = tree.addObject(body.aabb, body);
                }
            }

            @Override
            public void onRemoveBody(Body body) {
                synchronized (movableBodies) {
                    // Skips bodies that never got a leaf or were already removed, so a leaf is
                    // never freed twice.
                    if (body.nodeId != DynamicTree.NULL_NODE) {
                        movableBodies.remove(body);
                        tree.removeObject(body.nodeId);
                        body.nodeId = DynamicTree.NULL_NODE;
                    }
                }
            }
        });
    }

    public DynamicTree getDynamicTree() {
        return tree;
    }

    @Override
    public void updatePairs() {
        synchronized (movableBodies) {
            reset();

            // Clear all movable pairs
            pairCount = 0;

            int size = movableBodies.size();

            // Update the tree nodes of all movable bodies
            for (int i = 0; i < size; i++) {
                Body body = movableBodies.get(i);
                if (body.isAABBNeedsUpdate()) {
                    body.computeAABB();
                }

                // The tree reinserts the leaf only when the new box leaves its fat box.
                tree.updateObject(body.nodeId, body.aabb);
            }

            // Perform tree queries for all movable bodies
            for (int i = 0; i < size; i++) {
                Body body = movableBodies.get(i);
                if (body.nodeId == DynamicTree.NULL_NODE) {
                    continue;
                }
                queryNodeId = body.nodeId;

                // Queries with the fat box, so hits may not truly overlap; addPair later checks
                // the exact boxes.
                Box3 aabb = tree.getFatAABB(queryNodeId);
                tree.query(aabb, this);
            }

            // Sort the pairs to expose duplicates
            Arrays.sort(pairBuffer, 0, pairCount);

            int i = 0;
            Pair pair;

            while (i < pairCount) {
                pair = pairBuffer[i];

                Body bodyA = (Body) tree.getUserData(pair.nodeId1);
                Body bodyB = (Body) tree.getUserData(pair.nodeId2);

                // Keeps the first pair of each run. For example, overlapping movable leaves 3 and
                // 7 each find the other and both record (3,7); the inner loop skips the second
                // copy.
                addPair(bodyA, bodyB);
                ++i;

                while (i < pairCount) {
                    Pair pair1 = pairBuffer[i];
                    if (pair1.nodeId1 != pair.nodeId1 || pair1.nodeId2 != pair.nodeId2) {
                        break;
                    }
                    ++i;
                }
            }
        }
    }

    @Override
    public void query(Box3 aabb, ArrayList<Body> result) {
        tree.query(aabb, result);
    }

    /**
     * Returns true when the callback stopped the traversal by returning false.
     */
    public boolean collisionTest(Box3 aabb, DynamicTree.OnQueryListener callback) {
        return tree.query(aabb, callback);
    }

    /**
     * This is called from DynamicTree::query when we are gathering pairs.
     */
    @Override
    public boolean onQuery(DynamicTreeNode node) {
        // A body's query always hits its own leaf, so that hit is skipped to avoid pairing a body
        // with itself.
        if (node.id == queryNodeId) {
            return true;
        }

        // Grow the pair buffer as needed
        if (pairCount == pairCapacity) {
            expandPairBuffer();
        }
        // Ordering the ids as min and max makes A-B and B-A identical, so sorting places them next
        // to each other.
        pairBuffer[pairCount].nodeId1 = Math.min(node.id, queryNodeId);
        pairBuffer[pairCount].nodeId2 = Math.max(node.id, queryNodeId);
        ++pairCount;

        // Returning true keeps the traversal going, so every overlapping leaf is recorded.
        return true;
    }
}
