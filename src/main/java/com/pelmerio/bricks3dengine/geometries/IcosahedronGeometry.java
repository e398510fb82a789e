package com.pelmerio.bricks3dengine.geometries;

/**
 * Icosahedron of the given radius; each detail level splits every edge in two, so detail 2 is
 * already close to a sphere. Flat: every triangle has its own vertices.
 */
public class IcosahedronGeometry extends PolyhedronGeometry {

    static final float[] VERTICES = {
            -1, t, 0, 1, t, 0, -1, -t, 0, 1, -t, 0,
            0, -1, t, 0, 1, t, 0, -1, -t, 0, 1, -t,
            t, 0, -1, t, 0, 1, -t, 0, -1, -t, 0, 1
    };

    static final short[] INDICES = {
            0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11,
            1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1, 8,
            3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9,
            4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1
    };

    public IcosahedronGeometry(float radius, int detail) {
        super(VERTICES.clone(), INDICES.clone(), radius, detail);
    }
}
