package com.pelmerio.bricks3dengine.extras.csg;

import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;

import org.junit.Test;

public class CSGTest {

    /**
     * Two 2-unit cubes overlapping by half: union 12, difference 4, intersection 4.
     */
    @Test
    public void booleanOperationsOnCubes() {
        CSG a = new CSG(new BoxGeometry(2f, 2f, 2f));
        CSG b = new CSG(new BoxGeometry(2f, 2f, 2f).translate(1, 0, 0));
        assertEquals(12, a.union(b).toGeometry().getVolume(), 1e-3);
        assertEquals(4, a.subtract(b).toGeometry().getVolume(), 1e-3);
        assertEquals(4, a.intersect(b).toGeometry().getVolume(), 1e-3);
        // The inputs are left as they were.
        assertEquals(8, a.toGeometry().getVolume(), 1e-3);
        // Subtracting a box inside leaves a closed shell.
        CSG hollow = a.subtract(new CSG(new BoxGeometry(1f, 1f, 1f)));
        assertEquals(7, hollow.toGeometry().getVolume(), 1e-3);
    }

    /**
     * The hull of a cube's corners plus points inside and on its faces: 8 corners, 6 square faces.
     */
    @Test
    public void convexHullOfACube() {
        float[] points = {
                -1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1,
                -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1,
                0, 0, 0, 0.5f, 0.2f, -0.3f, 0, 0, 1, 1, 0, 0, 0, -1, 0.5f};
        QuickHull hull = new QuickHull().compute(points);
        assertEquals(8, hull.getVertices().length);
        short[][] faces = hull.getFaces(false);
        assertEquals(6, faces.length);
        for (short[] face : faces) {
            assertEquals(4, face.length);
        }
        assertEquals(12, hull.getFaces(true).length);
        Geometry geometry = hull.getGeometry();
        assertEquals(8, geometry.getVolume(), 1e-4);
        // Faces wind counter-clockwise seen from outside: the signed volume is positive.
        float signed = 0;
        for (short[] t : hull.getFaces(true)) {
            signed += com.pelmerio.bricks3dengine.math.Triangle.signedVolume(
                    hull.getVertices()[t[0]], hull.getVertices()[t[1]], hull.getVertices()[t[2]]);
        }
        assertEquals(8, signed, 1e-4);
    }
}
