/*
 * Exercises the 2D shape tools in two tests. The first turns a path with an outer square and an
 * inner square into one shape with one hole, bridges the hole into the outline with removeHoles
 * and triangulates the result. It then checks total triangle area, triangle centroids against the
 * hole, and point-in-polygon tests. The second parses SVG path data and checks the exact points,
 * the split into sub-paths, and sampled cubic and arc segments.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.extras.SVGPathParser;
import com.pelmerio.bricks3dengine.math.Vector2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class ShapeUtilsTest {

    /**
     * A 10 x 10 square with a 4 x 4 hole: the triangles cover 84 and none lies in the hole.
     */
    @Test
    public void triangulatesAShapeWithAHole() {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(10, 0);
        path.lineTo(10, 10);
        path.lineTo(0, 10);
        path.closePath();
        path.moveTo(3, 3);
        path.lineTo(7, 3);
        path.lineTo(7, 7);
        path.lineTo(3, 7);
        path.closePath();

        // The second closed sub-path lies inside the first, so it must become a hole of the single
        // shape rather than a second shape.
        ArrayList<Shape> shapes = path.toShapes();
        assertEquals(1, shapes.size());
        Shape shape = shapes.get(0);
        assertEquals(1, shape.getHoles().size());

        ArrayList<Vector2> outline = shape.getPoints();
        // The outline is trimmed before it is used both for triangulation and for the
        // point-in-polygon checks below.
        ShapeUtils.removeDuplicateEndPoints(outline);
        ArrayList<Vector2[]> triangles = ShapeUtils.triangulate(ShapeUtils.removeHoles(outline, shape.getHolesPoints()));
        float area = 0;
        for (Vector2[] t : triangles) {
            // Half the 2D cross product of the two edges from t[0]. Taking the absolute value
            // makes the sum independent of each triangle's winding.
            float a = ((t[1].x - t[0].x) * (t[2].y - t[0].y) - (t[1].y - t[0].y) * (t[2].x - t[0].x)) / 2;
            area += Math.abs(a);
            Vector2 centre = new Vector2((t[0].x + t[1].x + t[2].x) / 3, (t[0].y + t[1].y + t[2].y) / 3);
            // Strict bounds let triangles whose centroid lies on the hole's edges pass. Only a
            // centroid strictly inside the 3..7 square fails.
            assertFalse("triangle in the hole", centre.x > 3 && centre.x < 7 && centre.y > 3 && centre.y < 7);
        }
        // 10 * 10 - 4 * 4 = 84, so any overlap or gap between triangles shows up here.
        assertEquals(84, area, 1e-3);

        assertTrue(ShapeUtils.isPointInPolygon(new Vector2(1, 1), outline));
        assertFalse(ShapeUtils.isPointInPolygon(new Vector2(11, 1), outline));
    }

    /**
     * Absolute and relative lines, H/V, Z back to the start, and a second sub-path read from an
     * SVG document.
     */
    @Test
    public void parsesSvgPathData() {
        // Tracing the first path: l 8,24 is relative to (20, 0) and gives (28, 24); H 0 keeps y =
        // 64 and gives (0, 64); Z adds the start (0, 0) again. In the second path, h10, v10 and
        // h-10 step from (40, 40), and z returns to it. Both double- and single-quoted d
        // attributes are read.
        Shape shape = new SVGPathParser().parse("<svg viewBox=\"0 0 64 64\"><path id=\"a\" d=\"M 0 0 L 20 0 l 8,24 L20 64 H 0 Z\"/>"
                + "<path d='M40 40h10v10h-10z'/></svg>");
        ArrayList<Vector2> points = shape.getPoints();
        assertEquals(Arrays.asList(
                new Vector2(0, 0), new Vector2(20, 0), new Vector2(28, 24), new Vector2(20, 64), new Vector2(0, 64),
                new Vector2(0, 0), new Vector2(40, 40), new Vector2(50, 40), new Vector2(50, 50), new Vector2(40, 50),
                new Vector2(40, 40)), points);
        // The two sub-paths do not overlap, so toShapes yields two separate shapes.
        assertEquals(2, shape.toShapes().size());

        // A cubic ends at its end point and peaks at 7.5 halfway.
        ArrayList<Vector2> cubic = new SVGPathParser().parse("M0 0 C 0 10 10 10 10 0").getPoints(8);
        assertEquals(new Vector2(10, 0), cubic.get(cubic.size() - 1));
        assertTrue(cubic.contains(new Vector2(5, 7.5f)));
        // An arc with the sweep flag set turns towards growing y (clockwise on screen).
        ArrayList<Vector2> arc = new SVGPathParser().parse("M10 0 A 5 5 0 0 1 0 0").getPoints(8);
        // Both bounds start at 0, the y of both endpoints. A lowest of 0 therefore also shows that
        // no sample dipped below the chord.
        float lowest = 0, highest = 0;
        for (Vector2 p : arc) {
            lowest = Math.min(lowest, p.y);
            highest = Math.max(highest, p.y);
        }
        assertEquals(0, lowest, 1e-3f);
        assertEquals(5, highest, 1e-3f);
        assertEquals(0, arc.get(arc.size() - 1).x, 1e-3f);
    }
}
