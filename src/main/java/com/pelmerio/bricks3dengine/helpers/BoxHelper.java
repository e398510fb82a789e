package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.objects.Line;

import java.util.ArrayList;

/**
 * The twelve edges of a box as line segments.
 */
public class BoxHelper {

    /**
     * The corners at the ends of each edge: bottom ring, top ring, then the four uprights. Corner
     * c has max x when c is 1, 2, 5 or 6, max y from 4 on, and max z when c is 2, 3, 6 or 7.
     */
    public final int[] indices = {0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7};

    public Line create(Box3 box, int color, float lineWidth) {
        float[] points = getPoints(box, new float[indices.length * 3], 0);

        ArrayList<Integer> colors = new ArrayList<>();
        for (int i = 0; i < indices.length; i++) {
            colors.add(color);
        }

        LineMaterial material = new LineMaterial(color, 1);
        material.setColors(colors);
        material.setLineWidth(lineWidth);
        return new Line(points, material);
    }

    /**
     * Writes the end points of the box's edges, three floats each in the order of indices, into
     * points from offset; returns points.
     */
    public float[] getPoints(Box3 box, float[] points, int offset) {
        for (int corner : indices) {
            points[offset++] = corner == 1 || corner == 2 || corner == 5 || corner == 6 ? box.max.x : box.min.x;
            points[offset++] = corner >= 4 ? box.max.y : box.min.y;
            points[offset++] = corner == 2 || corner == 3 || corner == 6 || corner == 7 ? box.max.z : box.min.z;
        }
        return points;
    }
}
