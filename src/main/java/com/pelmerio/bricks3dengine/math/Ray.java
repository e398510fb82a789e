package com.pelmerio.bricks3dengine.math;

/**
 * Ray casts: a ray starts at origin and runs along direction (any length; unit length makes
 * nothing different here), forwards only. Each test writes the first hit point to out and returns
 * it, or returns null (leaving out unchanged) when the ray misses.
 */
public final class Ray {

    private Ray() {
    }

    /**
     * A ray lying in the plane hits at its origin; one parallel to it and off it misses.
     */
    public static Vector3 intersectPlane(Vector3 origin, Vector3 direction, Plane plane, Vector3 out) {
        float distance = plane.distanceToPoint(origin);
        if (distance == 0) {
            return out.copy(origin);
        }
        float denominator = plane.normal.dot(direction);
        if (denominator == 0) {
            return null;
        }
        float t = -distance / denominator;
        if (t < 0) {
            return null;
        }
        return out.set(origin.x + direction.x * t, origin.y + direction.y * t, origin.z + direction.z * t);
    }

    /**
     * With backfaceCulling, a triangle seen from its back (a, b, c clockwise as seen from the
     * origin) is missed. A ray in the triangle's plane misses.
     */
    public static Vector3 intersectTriangle(Vector3 origin, Vector3 direction, Vector3 a, Vector3 b, Vector3 c,
                                            boolean backfaceCulling, Vector3 out) {
        float e1x = b.x - a.x, e1y = b.y - a.y, e1z = b.z - a.z;
        float e2x = c.x - a.x, e2y = c.y - a.y, e2z = c.z - a.z;
        // Normal of the front face (counter-clockwise a, b, c).
        float nx = e1y * e2z - e1z * e2y;
        float ny = e1z * e2x - e1x * e2z;
        float nz = e1x * e2y - e1y * e2x;

        float dDotN = direction.x * nx + direction.y * ny + direction.z * nz;
        float sign;
        if (dDotN > 0) {
            if (backfaceCulling) return null;
            sign = 1;
        } else if (dDotN < 0) {
            sign = -1;
            dDotN = -dDotN;
        } else {
            return null;
        }

        float dx = origin.x - a.x, dy = origin.y - a.y, dz = origin.z - a.z;
        // Barycentric coordinates of the hit, scaled by dDotN (Moller-Trumbore).
        float qx = dy * e2z - dz * e2y, qy = dz * e2x - dx * e2z, qz = dx * e2y - dy * e2x;
        float dDotQxE2 = sign * (direction.x * qx + direction.y * qy + direction.z * qz);
        if (dDotQxE2 < 0) return null;

        float rx = e1y * dz - e1z * dy, ry = e1z * dx - e1x * dz, rz = e1x * dy - e1y * dx;
        float dDotE1xQ = sign * (direction.x * rx + direction.y * ry + direction.z * rz);
        if (dDotE1xQ < 0) return null;
        if (dDotQxE2 + dDotE1xQ > dDotN) return null;

        float qDotN = -sign * (dx * nx + dy * ny + dz * nz);
        if (qDotN < 0) return null;

        float t = qDotN / dDotN;
        return out.set(origin.x + direction.x * t, origin.y + direction.y * t, origin.z + direction.z * t);
    }

    /**
     * From inside the box the hit is where the ray leaves it.
     */
    public static Vector3 intersectBox(Vector3 origin, Vector3 direction, Box3 box, Vector3 out) {
        float tMin = Float.NEGATIVE_INFINITY, tMax = Float.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            float o = origin.getValueAt(axis), d = direction.getValueAt(axis);
            float min = box.min.getValueAt(axis), max = box.max.getValueAt(axis);
            if (d == 0) {
                if (o < min || o > max) return null;
                continue;
            }
            float t1 = (min - o) / d, t2 = (max - o) / d;
            if (t1 > t2) {
                float swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > tMin) tMin = t1;
            if (t2 < tMax) tMax = t2;
            if (tMin > tMax) return null;
        }
        if (tMax < 0) return null;
        float t = tMin >= 0 ? tMin : tMax;
        return out.set(origin.x + direction.x * t, origin.y + direction.y * t, origin.z + direction.z * t);
    }
}
