/*
 * Makes a cone as a cylinder with top radius 0, so no top cap is built even when both are
 * requested; the last form requests only the bottom cap.
 */
package com.pelmerio.bricks3dengine.geometries;

public class ConeGeometry extends CylinderGeometry {

    public ConeGeometry(float radius, float height) {
        super(0, radius, height);
    }

    public ConeGeometry(float radius, float height, int radialSegments) {
        super(0, radius, height, radialSegments);
    }

    public ConeGeometry(float radius, float height, int radialSegments, int heightSegments) {
        super(0, radius, height, radialSegments, heightSegments, CapFill.BOTTOM);
    }
}
