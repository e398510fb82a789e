package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A named place in a model, read from an OBJ object called
 * {@code Marker-<Name>[-<Tag>][@<g1>,<g2>...][^<parentGroup>]}, e.g. "Marker-Connector-Hinge" or
 * "Marker-UpperBody@2^1".
 * <p>
 * A marker of one triangle is a point: its centre is the triangle's centroid, its direction the
 * triangle's normal (counter-clockwise winding) and its radius the distance from the centre to a
 * corner; {@link #vertices} is null. A marker of more triangles is a volume: it keeps its
 * vertices (three floats per corner), its centre is the centre of their bounding box and its size
 * their largest extent. The groups name the material groups of the model that move with the
 * marker (it becomes a bone), and parentIndex the group whose marker is the parent bone.
 */
public class Marker implements Comparable<Marker> {
    public final String name;
    /**
     * The part after the name, e.g. "Hinge" or "BLADE"; empty when there is none.
     */
    public final String tag;
    public final float[] vertices;
    public final Vector3 center = new Vector3();
    public byte[] groups;
    public byte parentIndex = -1;
    public byte boneIndex = -1;
    /**
     * The index of the collider shape built from this marker (see ColliderShape).
     */
    public byte shapeIndex = -1;

    private final Vector3 direction = Vector3.up.clone();
    private final float radius;
    private final float size;

    public Marker(String objectName, FloatList vertices) {
        String fullName = objectName.startsWith("Marker") ? objectName.substring(6) : objectName;
        if (fullName.startsWith("-")) {
            fullName = fullName.substring(1);
        }

        int parentStart = fullName.indexOf('^');
        if (parentStart != -1) {
            parentIndex = Byte.parseByte(fullName.substring(parentStart + 1).trim());
            fullName = fullName.substring(0, parentStart);
        }

        int groupsStart = fullName.indexOf('@');
        if (groupsStart != -1) {
            String[] items = fullName.substring(groupsStart + 1).split(",");
            groups = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                groups[i] = Byte.parseByte(items[i].trim());
            }
            fullName = fullName.substring(0, groupsStart);
        }

        int tagStart = fullName.indexOf('-');
        if (tagStart != -1) {
            name = fullName.substring(0, tagStart);
            tag = fullName.substring(tagStart + 1);
        } else {
            name = fullName;
            tag = "";
        }

        float[] array = vertices.toArray();
        if (array.length == 9) {
            Vector3 a = new Vector3(array[0], array[1], array[2]);
            Vector3 b = new Vector3(array[3], array[4], array[5]);
            Vector3 c = new Vector3(array[6], array[7], array[8]);
            center.copy(a).add(b).add(c).multiply(1f / 3f);
            Vector3 normal = b.clone().sub(a).cross(c.clone().sub(a));
            if (normal.length() > 0) {
                direction.copy(normal.normalize());
            }
            radius = center.distanceTo(a);
            size = radius * 2;
            this.vertices = null;
        } else {
            Box3 box = new Box3().setFromArray(array);
            box.getCenter(center);
            Vector3 extent = box.getSize();
            size = Math.max(extent.x, Math.max(extent.y, extent.z));
            radius = size / 2;
            this.vertices = array;
        }
    }

    public Vector3 getCenter() {
        return center.clone();
    }

    public Vector3 getCenter(Vector3 target) {
        return target.copy(center);
    }

    public Vector3 getDirection() {
        return direction.clone();
    }

    public Vector3 getDirection(Vector3 target) {
        return target.copy(direction);
    }

    public float getRadius() {
        return radius;
    }

    /**
     * The largest extent of a volume, or the diameter of a point.
     */
    public float getSize() {
        return size;
    }

    /**
     * Markers that move with groups come first, ordered by their first group, so bones are
     * numbered in group order; the others follow by name.
     */
    @Override
    public int compareTo(Marker other) {
        if (groups != null && other.groups != null) {
            int r = Integer.compare(groups[0], other.groups[0]);
            return r != 0 ? r : name.compareTo(other.name);
        }
        if (groups != null) return -1;
        if (other.groups != null) return 1;
        return name.compareTo(other.name);
    }
}
