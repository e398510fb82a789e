package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Base class for shapes.
 */
public class Shape {

    /**
     * Each type is a distinct bit, so types can be OR-ed into masks without collision.
     */
    public static final int SPHERE = 1;
    public static final int PLANE = 2;
    public static final int POLYHEDRON = 4;
    public static final int CAPSULE = 8;
    public static final int HEIGHTFIELD = 16;
    public static final int TRIMESH = 32;
    public static final int GEAR = 64;

    /**
     * Free slot for caller data. HeightfieldShape stores each triangle's offset here.
     */
    private Object tag;

    public final int type;

    /**
     * The local bounding sphere radius of this shape.
     */
    public float boundingRadius = 0;

    /**
     * Constructor
     *
     * @param type The type of this shape.
     */
    public Shape(int type) {
        this.type = type;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void computeBoundingRadius() {
    }

    public void computeAABB(Vector3 position, Quaternion quaternion, Box3 output) {
    }

    /**
     * The box around the shape placed at position with quaternion, written to output.
     */
    public Box3 computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 output) {
        computeAABB(position, quaternion, output);
        return output;
    }

    /**
     * The default preview is a sphere of the bounding radius.
     */
    public Geometry toGeometry() {
        return new SphereGeometry(boundingRadius);
    }

}
