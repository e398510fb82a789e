package com.pelmerio.bricks3dengine.geometries;

/**
 * Capsule standing along y and centered on the origin: a cylinder with a half sphere on each end.
 * height is the whole length, caps included, so the cylinder part is height - 2 * radius long.
 */
public class CapsuleGeometry extends Geometry {

    public CapsuleGeometry(float radius, float height, int radialSegments) {
        int capSegments = Math.max(2, radialSegments / 2);
        float cylinderHeight = Math.max(0, height - radius * 2);
        float halfCylinder = cylinderHeight / 2f;

        merge(new SphereGeometry(radius, radialSegments, capSegments, 0, (float) Math.PI * 2, 0, (float) Math.PI / 2)
                .translateY(halfCylinder));
        merge(new SphereGeometry(radius, radialSegments, capSegments, 0, (float) Math.PI * 2, (float) Math.PI / 2, (float) Math.PI / 2)
                .translateY(-halfCylinder));
        if (cylinderHeight > 0) {
            merge(new CylinderGeometry(radius, radius, cylinderHeight, radialSegments, CylinderGeometry.CapFill.NOTHING));
        }
    }
}
