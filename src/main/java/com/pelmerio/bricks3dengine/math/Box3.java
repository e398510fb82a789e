package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.List;

/**
 * An axis-aligned box from min to max. A new box is empty (min at +infinity, max at -infinity):
 * it contains nothing, and the first expand or union gives the point or box added.
 */
public class Box3 implements Cloneable<Box3> {

    public final Vector3 min = new Vector3(Float.POSITIVE_INFINITY);
    public final Vector3 max = new Vector3(Float.NEGATIVE_INFINITY);

    public Box3() {
    }

    public Box3(Vector3 min, Vector3 max) {
        this.min.copy(min);
        this.max.copy(max);
    }

    public Box3(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.min.set(minX, minY, minZ);
        this.max.set(maxX, maxY, maxZ);
    }

    public Box3 makeEmpty() {
        min.set(Float.POSITIVE_INFINITY);
        max.set(Float.NEGATIVE_INFINITY);
        return this;
    }

    boolean isEmpty() {
        return max.x < min.x || max.y < min.y || max.z < min.z;
    }

    /**
     * The box around the points.
     */
    public Box3 setFromPoints(Vector3... points) {
        makeEmpty();
        for (Vector3 point : points) {
            expandByPoint(point);
        }
        return this;
    }

    /**
     * The box around the x, y, z triples of vertices.
     */
    public Box3 setFromArray(float[] vertices) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        for (int i = 0; i + 2 < vertices.length; i += 3) {
            float x = vertices[i], y = vertices[i + 1], z = vertices[i + 2];
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }
        min.set(minX, minY, minZ);
        max.set(maxX, maxY, maxZ);
        return this;
    }

    /**
     * A box of the given size centred on the origin.
     */
    public Box3 setFromSize(Vector3 size) {
        return setFromSize(size.x, size.y, size.z);
    }

    public Box3 setFromSize(float width, float height, float depth) {
        min.set(-width / 2, -height / 2, -depth / 2);
        max.set(width / 2, height / 2, depth / 2);
        return this;
    }

    /**
     * A box of the given size centred on point.
     */
    public Box3 setFromPointAndSize(Vector3 point, float width, float height, float depth) {
        min.set(point.x - width / 2, point.y - height / 2, point.z - depth / 2);
        max.set(point.x + width / 2, point.y + height / 2, point.z + depth / 2);
        return this;
    }

    /**
     * The world-space box around the geometry of object and of all its descendants. World
     * matrices are brought up to date first.
     */
    public Box3 setFromObject(Object3D object) {
        makeEmpty();
        object.updateMatrixWorld();
        expandByObject(object, new Vector3());
        return this;
    }

    private void expandByObject(Object3D object, Vector3 point) {
        Geometry geometry = object.getGeometry();
        if (geometry != null) {
            for (int i = 0, count = geometry.vertices.count(); i < count; i++) {
                point.set(geometry.vertices.getX(i), geometry.vertices.getY(i), geometry.vertices.getZ(i));
                expandByPoint(point.applyMatrix4(object.matrixWorld));
            }
        }
        for (int i = 0, count = object.getChildCount(); i < count; i++) {
            expandByObject(object.getChildAt(i), point);
        }
    }

    public Box3 expandByPoint(Vector3 point) {
        min.set(Math.min(min.x, point.x), Math.min(min.y, point.y), Math.min(min.z, point.z));
        max.set(Math.max(max.x, point.x), Math.max(max.y, point.y), Math.max(max.z, point.z));
        return this;
    }

    /**
     * Grows the box to hold point (same as expandByPoint).
     */
    public Box3 expand(Vector3 point) {
        return expandByPoint(point);
    }

    /**
     * Grows the box to hold box (same as union).
     */
    public Box3 expand(Box3 box) {
        return union(box);
    }

    /**
     * Moves every side out by amount (in by a negative amount).
     */
    public Box3 expandByScalar(float amount) {
        min.add(-amount);
        max.add(amount);
        return this;
    }

    /**
     * Moves every side out by amount (same as expandByScalar).
     */
    public Box3 expand(float amount) {
        return expandByScalar(amount);
    }

    /**
     * this = this united with box.
     */
    public Box3 union(Box3 box) {
        return union(this, box);
    }

    /**
     * this = a united with b; this may be a or b.
     */
    public Box3 union(Box3 a, Box3 b) {
        min.set(Math.min(a.min.x, b.min.x), Math.min(a.min.y, b.min.y), Math.min(a.min.z, b.min.z));
        max.set(Math.max(a.max.x, b.max.x), Math.max(a.max.y, b.max.y), Math.max(a.max.z, b.max.z));
        return this;
    }

    /**
     * The box around this box turned by quaternion and then moved by position.
     */
    public Box3 transform(Vector3 position, Quaternion quaternion) {
        if (isEmpty()) {
            return this;
        }
        Vector3 corner = new Vector3();
        float minX = min.x, minY = min.y, minZ = min.z;
        float maxX = max.x, maxY = max.y, maxZ = max.z;
        makeEmpty();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ);
            expandByPoint(corner.transform(position, quaternion));
        }
        return this;
    }

    /**
     * Zero for an empty box.
     */
    public Vector3 getSize(Vector3 out) {
        if (isEmpty()) {
            return out.setZero();
        }
        return out.subVectors(max, min);
    }

    public Vector3 getSize() {
        return getSize(new Vector3());
    }

    public Vector3 getCenter(Vector3 out) {
        if (isEmpty()) {
            return out.setZero();
        }
        return out.addVectors(min, max).multiplyScalar(0.5f);
    }

    public Vector3 getCenter() {
        return getCenter(new Vector3());
    }

    /**
     * The centre of the box around all the objects, moved along direction (unit length) into the
     * plane through point that faces direction: the point on a surface, such as the face hit at
     * point, that is central to the objects.
     */
    public static Vector3 getCenter(Vector3 point, Vector3 direction, List<? extends Object3D> objects) {
        Box3 bounds = new Box3();
        Box3 box = new Box3();
        for (Object3D object : objects) {
            bounds.union(box.setFromObject(object));
        }
        if (bounds.isEmpty()) {
            return point.clone();
        }
        Vector3 center = bounds.getCenter();
        float distance = center.dot(direction) - point.dot(direction);
        return center.addScaledVector(-distance, direction);
    }

    /**
     * Radius of the sphere around the box from its centre: half the diagonal.
     */
    public float getRadius() {
        if (isEmpty()) {
            return 0;
        }
        return max.distanceTo(min) / 2;
    }

    /**
     * Total length of the twelve edges; a measure of size for comparing boxes.
     */
    public float getPerimeter() {
        if (isEmpty()) {
            return 0;
        }
        return 4 * ((max.x - min.x) + (max.y - min.y) + (max.z - min.z));
    }

    /**
     * True when point lies inside the box or on its sides.
     */
    public boolean contains(Vector3 point) {
        return min.x <= point.x && point.x <= max.x
                && min.y <= point.y && point.y <= max.y
                && min.z <= point.z && point.z <= max.z;
    }

    /**
     * True when box lies wholly inside this one (touching sides count as inside).
     */
    public boolean contains(Box3 box) {
        return min.x <= box.min.x && box.max.x <= max.x
                && min.y <= box.min.y && box.max.y <= max.y
                && min.z <= box.min.z && box.max.z <= max.z;
    }

    /**
     * True when the boxes overlap or touch.
     */
    public boolean intersects(Box3 box) {
        return !(box.max.x < min.x || box.min.x > max.x
                || box.max.y < min.y || box.min.y > max.y
                || box.max.z < min.z || box.min.z > max.z);
    }

    /**
     * True when the sphere overlaps or touches the box.
     */
    public boolean intersects(Sphere sphere) {
        Vector3 c = sphere.center;
        float dx = Math.max(min.x - c.x, Math.max(0, c.x - max.x));
        float dy = Math.max(min.y - c.y, Math.max(0, c.y - max.y));
        float dz = Math.max(min.z - c.z, Math.max(0, c.z - max.z));
        return dx * dx + dy * dy + dz * dz <= sphere.radius * sphere.radius;
    }

    /**
     * True when the triangle overlaps or touches the box given by its center and half size
     * (separating axis test, Akenine-Moller).
     */
    public static boolean intersects(Vector3 center, Vector3 halfSize, Triangle triangle) {
        Vector3 v0 = new Vector3().subVectors(triangle.vA, center);
        Vector3 v1 = new Vector3().subVectors(triangle.vB, center);
        Vector3 v2 = new Vector3().subVectors(triangle.vC, center);
        Vector3[] edges = {new Vector3().subVectors(v1, v0), new Vector3().subVectors(v2, v1), new Vector3().subVectors(v0, v2)};
        Vector3[] boxAxes = {Vector3.right, Vector3.up, Vector3.forward};

        Vector3 axis = new Vector3();
        for (Vector3 boxAxis : boxAxes) {
            for (Vector3 edge : edges) {
                axis.crossVectors(boxAxis, edge);
                if (!axis.isZero() && separates(axis, v0, v1, v2, halfSize)) return false;
            }
        }
        for (Vector3 boxAxis : boxAxes) {
            if (separates(boxAxis, v0, v1, v2, halfSize)) return false;
        }
        axis.crossVectors(edges[0], edges[1]);
        return axis.isZero() || !separates(axis, v0, v1, v2, halfSize);
    }

    private static boolean separates(Vector3 axis, Vector3 v0, Vector3 v1, Vector3 v2, Vector3 halfSize) {
        float p0 = axis.dot(v0), p1 = axis.dot(v1), p2 = axis.dot(v2);
        float r = halfSize.x * Math.abs(axis.x) + halfSize.y * Math.abs(axis.y) + halfSize.z * Math.abs(axis.z);
        return Math.min(p0, Math.min(p1, p2)) > r || Math.max(p0, Math.max(p1, p2)) < -r;
    }

    @Override
    public Box3 copy(Box3 box) {
        min.copy(box.min);
        max.copy(box.max);
        return this;
    }

    @Override
    public Box3 clone() {
        return new Box3().copy(this);
    }

    @Override
    public String toString() {
        return "[" + min + "] - [" + max + "]";
    }
}
