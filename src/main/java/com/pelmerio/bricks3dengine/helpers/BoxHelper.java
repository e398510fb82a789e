package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;

import java.util.ArrayList;

/**
 * The twelve edges of a box as line segments.
 */
public class BoxHelper {

    public Line create(Box3 box, int color, float lineWidth) {
        Vector3 min = box.min;
        Vector3 max = box.max;
        Vector3[] corners = {
                new Vector3(min.x, min.y, min.z), new Vector3(max.x, min.y, min.z),
                new Vector3(max.x, min.y, max.z), new Vector3(min.x, min.y, max.z),
                new Vector3(min.x, max.y, min.z), new Vector3(max.x, max.y, min.z),
                new Vector3(max.x, max.y, max.z), new Vector3(min.x, max.y, max.z)};
        // Bottom ring, top ring, then the four uprights.
        int[] edges = {0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7};

        ArrayList<Vector3> vertices = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        for (int corner : edges) {
            vertices.add(corners[corner].clone());
            colors.add(color);
        }

        LineMaterial material = new LineMaterial(color, 1);
        material.setColors(colors);
        material.setLineWidth(lineWidth);
        return new Line(vertices, material);
    }
}
