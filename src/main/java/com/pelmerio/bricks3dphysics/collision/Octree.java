package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Sphere;

import java.util.ArrayList;
import java.util.List;

/**
 * Region tree of boxes for static data such as the triangles of a mesh. A node keeps the elements
 * that fit in none of its eight children; a leaf splits once it holds more than maxElements.
 */
public class Octree {
    private static final int MAX_ELEMENTS = 16;
    private static final int MAX_DEPTH = 8;

    private final Box3 aabb = new Box3();
    private final ArrayList<OctreeElement> elements = new ArrayList<>();
    private final int depth;
    private Octree[] children;

    public Octree(Box3 aabb) {
        this(aabb, 0);
    }

    private Octree(Box3 aabb, int depth) {
        this.aabb.copy(aabb);
        this.depth = depth;
    }

    /**
     * Stores userData under the box. Returns false, storing nothing, unless the box lies inside
     * this node.
     */
    public boolean insert(Box3 aabb, Object userData) {
        if (!this.aabb.contains(aabb)) {
            return false;
        }

        if (children != null) {
            for (Octree child : children) {
                if (child.insert(aabb, userData)) {
                    return true;
                }
            }
            elements.add(new OctreeElement(aabb, userData));
            return true;
        }

        elements.add(new OctreeElement(aabb, userData));

        if (elements.size() > MAX_ELEMENTS && depth < MAX_DEPTH) {
            subdivide();
            // Walks backwards so removing index i does not skip elements still to visit.
            for (int i = elements.size() - 1; i >= 0; i--) {
                OctreeElement element = elements.get(i);
                for (Octree child : children) {
                    if (child.insert(element.aabb, element.userData)) {
                        elements.remove(i);
                        break;
                    }
                }
            }
        }
        return true;
    }

    private void subdivide() {
        Box3 box = new Box3();
        float cx = (aabb.min.x + aabb.max.x) / 2;
        float cy = (aabb.min.y + aabb.max.y) / 2;
        float cz = (aabb.min.z + aabb.max.z) / 2;

        children = new Octree[8];
        for (int i = 0; i < 8; i++) {
            box.min.set((i & 1) == 0 ? aabb.min.x : cx, (i & 2) == 0 ? aabb.min.y : cy, (i & 4) == 0 ? aabb.min.z : cz);
            box.max.set((i & 1) == 0 ? cx : aabb.max.x, (i & 2) == 0 ? cy : aabb.max.y, (i & 4) == 0 ? cz : aabb.max.z);
            children[i] = new Octree(box, depth + 1);
        }
    }

    /**
     * Appends to results, without clearing it, the data of every element whose box meets range.
     */
    @SuppressWarnings("unchecked")
    public List query(Sphere range, List results) {
        for (int i = 0, l = elements.size(); i < l; i++) {
            OctreeElement element = elements.get(i);
            if (element.aabb.intersects(range)) {
                results.add(element.userData);
            }
        }

        if (children != null) {
            for (Octree child : children) {
                if (child.aabb.intersects(range)) {
                    child.query(range, results);
                }
            }
        }
        return results;
    }

    /**
     * Same as the sphere query, with a box range.
     */
    @SuppressWarnings("unchecked")
    public List query(Box3 range, List results) {
        for (int i = 0, l = elements.size(); i < l; i++) {
            OctreeElement element = elements.get(i);
            if (element.aabb.intersects(range)) {
                results.add(element.userData);
            }
        }

        if (children != null) {
            for (Octree child : children) {
                if (child.aabb.intersects(range)) {
                    child.query(range, results);
                }
            }
        }
        return results;
    }
}
