package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;

import java.util.ArrayList;

/**
 * Three axes as line segments of the given length, red, green and blue, from the origin (or
 * through it, both ways, when centered).
 */
public class AxisHelper {

    public Line create(float size, Vector3 xAxis, Vector3 yAxis, Vector3 zAxis, boolean centered) {
        Vector3[] axes = {xAxis, yAxis, zAxis};
        int[] axisColors = {0xFF0000, 0x00FF00, 0x0000FF};

        ArrayList<Vector3> vertices = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Vector3 end = axes[i].clone().normalize().multiplyScalar(size);
            vertices.add(centered ? end.clone().negate() : new Vector3());
            vertices.add(end);
            colors.add(axisColors[i]);
            colors.add(axisColors[i]);
        }

        LineMaterial material = new LineMaterial(0xFFFFFF, 1);
        material.setColors(colors);
        // Drawn over the object it belongs to.
        material.setDepthTest(false);
        return new Line(vertices, material);
    }
}
