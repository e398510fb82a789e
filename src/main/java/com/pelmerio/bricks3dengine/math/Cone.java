package com.pelmerio.bricks3dengine.math;

/**
 * A solid cone from its apex (origin) along direction (unit length), up to distance from the
 * apex, such as a field of view.
 */
public class Cone {

    public final Vector3 origin = new Vector3();
    public final Vector3 direction = new Vector3(0, 0, 1);

    private float distance;
    private float cosHalfAngle = 1;
    private float sinHalfAngle;

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * The full opening angle in degrees: 70 sees 35 degrees to each side of direction.
     */
    public void setAngle(float degrees) {
        float halfAngle = Mathf.toRadians(degrees) / 2;
        cosHalfAngle = (float) Math.cos(halfAngle);
        sinHalfAngle = (float) Math.sin(halfAngle);
    }

    /**
     * True when point lies inside the cone: within distance of the apex and within the half
     * angle of direction.
     */
    public boolean contains(Vector3 point) {
        float dx = point.x - origin.x, dy = point.y - origin.y, dz = point.z - origin.z;
        float lengthSq = dx * dx + dy * dy + dz * dz;
        if (lengthSq > distance * distance) {
            return false;
        }
        if (lengthSq == 0) {
            return true;
        }
        float along = dx * direction.x + dy * direction.y + dz * direction.z;
        return along >= cosHalfAngle * (float) Math.sqrt(lengthSq);
    }

    /**
     * out = a box around the cone: the apex and the spherical cap at distance. For half angles
     * over 90 degrees, the whole sphere of radius distance.
     */
    public Box3 getAABB(Box3 out) {
        out.makeEmpty();
        out.expandByPoint(origin);
        if (cosHalfAngle <= 0) {
            return out.setFromPointAndSize(origin, distance * 2, distance * 2, distance * 2);
        }
        // The spherical cap at distance reaches furthest either at its rim, a circle of radius
        // r around c that spans r * sqrt(1 - d_axis^2) on each side of c along an axis, or, when
        // the cone takes in an axis direction, at the sphere's own extreme along that axis.
        Vector3 axisPoint = new Vector3();
        for (int i = 0; i < 6; i++) {
            axisPoint.setZero().setValueAt(i % 3, i < 3 ? 1 : -1);
            if (axisPoint.dot(direction) >= cosHalfAngle) {
                out.expandByPoint(axisPoint.multiplyScalar(distance).add(origin));
            }
        }
        float rimDistance = distance * cosHalfAngle;
        float rimRadius = distance * sinHalfAngle;
        Vector3 rimCenter = new Vector3().copy(direction).multiplyScalar(rimDistance).add(origin);
        float ex = rimRadius * (float) Math.sqrt(Math.max(0, 1 - direction.x * direction.x));
        float ey = rimRadius * (float) Math.sqrt(Math.max(0, 1 - direction.y * direction.y));
        float ez = rimRadius * (float) Math.sqrt(Math.max(0, 1 - direction.z * direction.z));
        out.expandByPoint(new Vector3(rimCenter.x - ex, rimCenter.y - ey, rimCenter.z - ez));
        out.expandByPoint(new Vector3(rimCenter.x + ex, rimCenter.y + ey, rimCenter.z + ez));
        return out;
    }
}
