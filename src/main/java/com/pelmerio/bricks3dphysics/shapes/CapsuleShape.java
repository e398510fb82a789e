package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The capsule shape class.
 *
 */
public class CapsuleShape extends Shape {

    public final float radius;
    public final float halfHeight;

    public final Shape supportingSphereShape;
    public final Shape supportingPolyhedronShape;

    /**
     * Placement of the capsule inside its shape child: the capsule axis is local Y turned by
     * localQuaternion, and its center sits at localOffset.
     */
    public final Vector3 localOffset = new Vector3();
    public final Quaternion localQuaternion = new Quaternion();
    private final Vector3 worldPosition = new Vector3();
    private final Quaternion worldQuaternion = new Quaternion();
    private int direction = 1;

    /**
     * The capsule shape constructor.
     *
     * @param radius  The shape radius.
     * @param height  The shape height.
     */
    public CapsuleShape(float radius, float height) {
        super(Shape.CAPSULE);

        this.radius = radius;
        // The height includes both caps. With radius 0.5 and height 2, halfHeight is 1, sphere
        // centers sit at ±0.5 and the cylinder is 1 tall.
        this.halfHeight = height / 2f;
        this.supportingSphereShape = new SphereShape(radius);
        this.supportingPolyhedronShape = new CylinderShape(radius, radius, height - 2 * radius, 12);

        computeBoundingRadius();
    }

    /**
     * The capsule shape constructor.
     *
     * @param radius    The shape radius.
     * @param height    The shape height.
     * @param direction The axis of the capsule: 0 for X, 1 for Y and 2 for Z.
     */
    public CapsuleShape(float radius, float height, int direction) {
        this(radius, height);

        this.direction = direction;
        if (direction == 0) {
            localQuaternion.setFromAxisAngle(new Vector3(0, 0, 1), -1.5707964f);
        } else if (direction == 2) {
            localQuaternion.setFromAxisAngle(new Vector3(1, 0, 0), 1.5707964f);
        }
    }

    /**
     * Moves the capsule center away from the shape child's origin.
     */
    public void setLocalOffset(Vector3 offset) {
        localOffset.copy(offset);
        computeBoundingRadius();
    }

    /**
     * The pose of the capsule itself for a shape child at position and quaternion.
     */
    public void getCapsuleTransform(Vector3 position, Quaternion quaternion, Vector3 outPosition, Quaternion outQuaternion) {
        outPosition.copy(localOffset).applyQuaternion(quaternion).add(position);
        quaternion.multiply(localQuaternion, outQuaternion);
    }

    public float getCenterSphereTop() {
        // Clamped at 0, so if height is under 2 * radius both centers meet at the origin.
        return Math.max(0, halfHeight - radius);
    }

    public float getCenterSphereBottom() {
        return Math.min(0, -halfHeight + radius);
    }

    /**
     * Computes the shape AABB on the specified position and quaternion.
     *
     * @param position    The shape position.
     * @param quaternion  The shape quaternion.
     * @param result      The result of the operation.
     */
    @Override
    public void computeAABB(Vector3 position, Quaternion quaternion, Box3 result) {
        // The box is built in local space around the full height and then moved to the given pose.
        result.max.set(radius, halfHeight, radius);
        result.min.set(-radius, -halfHeight, -radius);
        synchronized (worldPosition) {
            getCapsuleTransform(position, quaternion, worldPosition, worldQuaternion);
            result.transform(worldPosition, worldQuaternion);
        }
    }

    /**
     * Computes the shape bounding radius.
     */
    @Override
    public void computeBoundingRadius() {
        // The distance to the corner of the local box, never less than halfHeight, so the tips are
        // covered. With radius 0.5 and halfHeight 1 it is sqrt(1.25) ≈ 1.118.
        boundingRadius = (float) Math.sqrt(radius * radius + halfHeight * halfHeight);
        // Shape centers are taken at the child origin, so an offset capsule reaches further.
        boundingRadius += localOffset.length();
    }

    /**
     * Returns the capsule shape as a geometry.
     *
     * @return  The geometry.
     */
    @Override
    public Geometry toGeometry() {
        int radialSegments = 12; // The number of horizontal segments
        int heightSegments = 12; // The number of vertical segments
        float cylinderHeight = halfHeight * 2 - radius * 2;

        Geometry geometry = new Geometry();
        // Full turn of 2π around the axis with polar range 0 to π/2 gives the top hemisphere; the
        // next one spans π/2 to π for the bottom.
        geometry.merge(new SphereGeometry(radius, radialSegments, heightSegments, 0, 6.2831855f, 0, 1.5707964f)
                .translateY(getCenterSphereTop()));
        geometry.merge(new SphereGeometry(radius, radialSegments, heightSegments, 0, 6.2831855f, 1.5707964f, 1.5707964f)
                .translateY(getCenterSphereBottom()));
        // Cylinder without caps, centered at the origin, joining the two hemispheres.
        geometry.merge(new CylinderGeometry(radius, radius, cylinderHeight, radialSegments, CylinderGeometry.CapFill.NOTHING));

        if (direction == 0) {
            geometry.rotateZ(-1.5707964f);
        } else if (direction == 2) {
            geometry.rotateX(1.5707964f);
        }
        geometry.translate(localOffset.x, localOffset.y, localOffset.z);

        return geometry;
    }

}
