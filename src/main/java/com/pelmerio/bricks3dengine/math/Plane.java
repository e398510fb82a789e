package com.pelmerio.bricks3dengine.math;

/**
 * The plane of the points p with normal . p + constant = 0; normal is unit length. Distances are
 * positive on the side the normal points to.
 */
public class Plane {

    public final Vector3 normal = new Vector3(0, 1, 0);
    public float constant;

    public Plane() {
    }

    /**
     * The plane through point with the given normal (unit length).
     */
    public Plane(Vector3 normal, Vector3 point) {
        setFromNormalAndCoplanarPoint(normal, point);
    }

    /**
     * The plane through point that contains the direction axis (unit length, not vertical). At
     * angle 0 it stands upright with the normal axis x up (for Vector3.right: +Z); angle (radians)
     * turns the normal about axis, as setFromAxisAngle does.
     */
    public Plane(Vector3 axis, float angle, Vector3 point) {
        Vector3 direction = new Vector3().crossVectors(axis, Vector3.up).normalize();
        direction.applyQuaternion(new Quaternion().setFromAxisAngle(axis, angle));
        setFromNormalAndCoplanarPoint(direction, point);
    }

    public Plane setFromNormalAndCoplanarPoint(Vector3 normal, Vector3 point) {
        this.normal.copy(normal);
        this.constant = -point.dot(this.normal);
        return this;
    }

    /**
     * The normal follows the right-hand rule: counter-clockwise a, b, c seen from the front.
     */
    public Plane setFromCoplanarPoints(Vector3 a, Vector3 b, Vector3 c) {
        float abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
        float acx = c.x - a.x, acy = c.y - a.y, acz = c.z - a.z;
        normal.set(aby * acz - abz * acy, abz * acx - abx * acz, abx * acy - aby * acx).normalize();
        constant = -a.dot(normal);
        return this;
    }

    /**
     * Signed distance: positive in front (the side the normal points to).
     */
    public float distanceToPoint(Vector3 point) {
        return normal.dot(point) + constant;
    }

    /**
     * Moves the plane by the column-major 4x4 m.
     */
    public Plane applyMatrix4(float[] m) {
        Vector3 point = new Vector3().copy(normal).multiplyScalar(-constant).applyMatrix4(m);
        float[] normalMatrix = Matrix3.getNormalMatrix(new float[9], m);
        Matrix3.transform(normalMatrix, normal, normal).normalize();
        constant = -point.dot(normal);
        return this;
    }
}
