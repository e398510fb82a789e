/*
 * Stores user data under axis-aligned boxes in a tree whose nodes split into eight equal octants
 * once they hold too many entries. insert pushes each box into the first child that fully contains
 * it and keeps boxes that straddle children in the node itself. The two query methods collect the
 * user data of stored boxes meeting a sphere or box, descending only into children whose bounds
 * meet the range.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.helpers.BoxHelper;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;
import java.util.List;

public class Octree {

    private Octree[] children;
    private int maxElements = 100;
    private final ArrayList<OctreeElement> elements = new ArrayList<>();
    private final Box3 aabb = new Box3();

    private BoxHelper boxHelper;

    public Octree(Box3 aabb) {
        this.aabb.copy(aabb);
    }

    /**
     * Returns false only when the box is not fully inside this node; otherwise it is stored here
     * or in a descendant and true is returned.
     */
    public boolean insert(Box3 aabb, Object userData) {
        if (this.aabb.contains(aabb) == false) return false;

        if (hasSubdivided() == false) {
            // With the limit at 100, the first 101 boxes are stored directly and the 102nd
            // triggers the split.
            if (elements.size() > maxElements) {
                subdivide();

                // Re-inserting through this now-subdivided node appends any box no child accepts
                // as a new element and returns true, so its old index is removed. Walking
                // backwards from the original last index avoids shifting unvisited entries and
                // never reaches the appended copies.
                for (int i = elements.size() - 1; i >= 0; i--) {
                    OctreeElement element = elements.get(i);

                    if (insert(element.aabb, element.userData)) {
                        elements.remove(i);
                    }
                }

                insert(aabb, userData);
            } else {
                elements.add(new OctreeElement(aabb, userData));
            }
        } else {
            boolean isInserted = false;
            // The loop stops at the first child that accepts, so a box contained by several
            // children is stored only once.
            for (Octree child : children) {
                if (child.insert(aabb, userData)) {
                    isInserted = true;
                    break;
                }
            }

            if (isInserted == false) elements.add(new OctreeElement(aabb, userData));
        }

        return true;
    }

    public boolean hasSubdivided() {
        return children != null;
    }

    private void subdivide() {
        if (hasSubdivided()) return;

        // A node from (0,0,0) to (4,4,4) gets center (2,2,2), and each child spans min-to-center
        // or center-to-max on each axis, so the octants tile the node.
        Vector3 size = aabb.getSize().divideScalar(2);
        Vector3 center = aabb.min.clone().add(size);

        children = new Octree[8];

        // Lower half along y
        children[0] = new Octree(new Box3(aabb.min, center));
        children[1] = new Octree(new Box3(center.x, aabb.min.y, aabb.min.z, aabb.max.x, center.y, center.z));
        children[2] = new Octree(new Box3(center.x, aabb.min.y, center.z, aabb.max.x, center.y, aabb.max.z));
        children[3] = new Octree(new Box3(aabb.min.x, aabb.min.y, center.z, center.x, center.y, aabb.max.z));

        // Upper half along y
        children[4] = new Octree(new Box3(aabb.min.x, center.y, aabb.min.z, center.x, aabb.max.y, center.z));
        children[5] = new Octree(new Box3(center.x, center.y, aabb.min.z, aabb.max.x, aabb.max.y, center.z));
        children[6] = new Octree(new Box3(center, aabb.max));
        children[7] = new Octree(new Box3(aabb.min.x, center.y, center.z, center.x, aabb.max.y, aabb.max.z));
    }

    /**
     * Appends to results without clearing it and returns the same list; each element is reported
     * once, since insert stores it in one node only.
     */
    public List query(Sphere range, List results) {
        for (int i = 0, l = elements.size(); i < l; i++) {
            OctreeElement element = elements.get(i);

            if (element.aabb.intersects(range)) {
                results.add(element.userData);
            }
        }

        if (hasSubdivided()) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].aabb.intersects(range)) {
                    children[i].query(range, results);
                }
            }
        }

        return results;
    }

    public List query(Box3 range, List results) {
        for (int i = 0, l = elements.size(); i < l; i++) {

            OctreeElement element = elements.get(i);

            if (element.aabb.intersects(range)) {

                results.add(element.userData);
            }
        }

        if (hasSubdivided()) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].aabb.intersects(range)) {
                    children[i].query(range, results);
                }
            }
        }

        return results;
    }

    /**
     * Adds an outline for this node and each descendant and gathers all their elements into
     * drawElements.
     */
    public void draw(Object3D parent, ArrayList<OctreeElement> drawElements) {
        if (boxHelper == null) boxHelper = new BoxHelper();

        parent.addChild(boxHelper.create(aabb, 0xFF00FF00, 2));
        drawElements.addAll(elements);

        if (hasSubdivided()) {
            for (Octree child : children) {
                child.draw(parent, drawElements);
            }
        }
    }

    public void draw(Object3D parent) {
        ArrayList<OctreeElement> drawElements = new ArrayList<>();
        draw(parent, drawElements);
        int boxesCount = drawElements.size();
        // Each element box takes indices.length × 3 floats, written back to back at multiples of
        // pointsPerBox into one line object.
        int pointsPerBox = boxHelper.indices.length * 3;
        float[] points = new float[boxesCount * pointsPerBox];
        int i = 0;
        int offset = 0;
        while (i < boxesCount) {
            OctreeElement element = drawElements.get(i);
            boxHelper.getPoints(element.aabb, points, offset);
            i++;
            offset += pointsPerBox;
        }
        LineMaterial material = new LineMaterial(0xFF0000FF, 2);
        material.setOpacity(0.6f);
        parent.addChild(new Line(points, material));
    }

    public int getMaxElements() {
        return maxElements;
    }

    /**
     * Applies to this node; children made by subdivide start at the initial value of 100.
     */
    public void setMaxElements(int value) {
        maxElements = value;
    }
}
