/*
 * Holds a triangulated convex hull as a vertex array plus triangle index triples. It can split its
 * vertices by a plane, compute its enclosed volume, or turn itself into an indexed engine
 * geometry. Both faces and vertices must be set before computeVolume or toGeometry runs; clip just
 * returns when vertices is unset.
 */
package com.pelmerio.bricks3dengine.extras.vhacd;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;

public class ConvexHull {

    protected short[][] faces;
    protected Vector3[] vertices;

    /**
     * Each vertex goes to the side of the plane it lies on, and vertices exactly on the plane go
     * into both lists. The hull itself is not changed.
     */
    protected void clip(Plane plane, ArrayList<Vector3> positiveVertices, ArrayList<Vector3> negativeVertices) {
        if (vertices == null) return;

        for (Vector3 vertex : vertices) {
            float distanceToPoint = plane.distanceToPoint(vertex);

            if (distanceToPoint > 0) {
                positiveVertices.add(vertex);
            } else if (distanceToPoint < 0) {
                negativeVertices.add(vertex);
            } else {
                positiveVertices.add(vertex);
                negativeVertices.add(vertex);
            }
        }
    }

    /**
     * Taking the absolute value of the summed per-face signed volumes keeps the result positive
     * whichever way the faces are wound.
     */
    protected float computeVolume() {
        float volume = 0;

        for (short[] face : faces) {
            volume += Triangle.signedVolume(vertices[face[0]], vertices[face[1]], vertices[face[2]]);
        }

        return Math.abs(volume);
    }

    public Geometry toGeometry(boolean smooth) {
        short[] indices = new short[faces.length * 3];

        // Face i fills indices 3i to 3i+2, so two faces give six indices; only the first three
        // entries of each face are copied.
        for (int i = 0, j = 0; i < faces.length; i++, j += 3) {
            System.arraycopy(faces[i], 0, indices, j, 3);
        }

        IndexedGeometry geometry = new IndexedGeometry();
        geometry.vertices.fromList(Arrays.asList(vertices));
        geometry.setIndices(indices);

        if (smooth) {
            geometry.computeVertexNormals();
        }

        return geometry;
    }
}
