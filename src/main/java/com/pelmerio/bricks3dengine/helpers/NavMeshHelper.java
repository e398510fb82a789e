/*
 * Draws the outline of each navigation region as a list of separate line segments in one Line.
 * Each contour edge adds its two end points, raised by LIFT on y, plus two matching colours. This
 * keeps the colour list exactly as long as the vertex list.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.ai.navmesh.NavMesh;
import com.pelmerio.bricks3dengine.ai.navmesh.Region;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;

/**
 * The outline of every region of a navigation mesh, raised slightly so it shows over the floor.
 */
public class NavMeshHelper {

    private static final float LIFT = 1f;

    public static Object3D create(NavMesh navMesh) {
        ArrayList<Vector3> vertices = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        // One contour list is reused for every region and cleared before each getContour call.
        ArrayList<Vector3> contour = new ArrayList<>();
        for (Region region : navMesh.regions) {
            contour.clear();
            region.getContour(contour);
            for (int i = 0, n = contour.size(); i < n; i++) {
                Vector3 a = contour.get(i);
                // The modulo joins the last contour point back to the first, closing the outline.
                // A one-point contour gives a zero-length segment, and an empty contour adds
                // nothing.
                Vector3 b = contour.get((i + 1) % n);
                vertices.add(new Vector3(a.x, a.y + LIFT, a.z));
                vertices.add(new Vector3(b.x, b.y + LIFT, b.z));
                colors.add(0x00FFFF);
                colors.add(0x00FFFF);
            }
        }

        LineMaterial material = new LineMaterial(0x00FFFF, 1);
        material.setColors(colors);
        material.setLineWidth(2f);
        return new Line(vertices, material);
    }
}
