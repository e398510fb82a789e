/*
 * Represents a polyhedral collision shape as vertex positions plus faces given as index lists into
 * them. Each constructor with arguments ends in init(), which reduces the face edges to distinct
 * directions, computes one normal per face and sets the bounding radius. Subclasses using the
 * no-argument constructor must fill vertices and faces and then call init() themselves.
 * computeAABB moves the vertices into world space through one static scratch vector, and
 * toGeometry turns the faces into a flat triangle list with per-vertex normals.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Polyhedral shape.
 * <p>
 * Built from an array of vertices and an array of faces.
 * <p>
 * The faces array holds indices that refer to vertices by index.
 */
public class PolyhedronShape extends Shape {

    /**
     * Scratch vector shared by every instance; computeAABB locks on it for the whole vertex loop
     * so concurrent calls do not overwrite each other's transformed vertex.
     */
    private static final Vector3 worldVertex = new Vector3();

    public Vector3[] vertices;
    public short[][] faces;
    /**
     * One normal per face, in the same order as faces, filled by init().
     */
    public Vector3[] faceNormals;

    /**
     * The unique edge directions of this body.
     */
    public Vector3[] uniqueEdges;

    /**
     * Constructor
     */
    public PolyhedronShape() {
        super(Shape.POLYHEDRON);
    }

    /**
     * Constructor
     *
     * @param pointList Vertices used in the polyhedron.
     * @param faces     The faces, declared as indices into the vertices.
     */
    public PolyhedronShape(Vector3[] pointList, short[][] faces) {
        super(Shape.POLYHEDRON);

        // Both arrays are kept as passed, so later changes by the caller alter this shape without
        // refreshing its normals, edges or radius.
        this.vertices = pointList;
        this.faces = faces;

        this.init();
    }

    /**
     * Constructor. The shape is the convex hull of the geometry's vertices.
     *
     * @param geometry The geometry to wrap.
     */
    public PolyhedronShape(Geometry geometry) {
        super(Shape.POLYHEDRON);

        // Points that lie inside the convex hull do not become vertices; only the hull's vertices
        // and faces are kept.
        QuickHull quickHull = new QuickHull().compute(geometry.vertices.toArray());
        this.vertices = quickHull.getVertices();
        this.faces = quickHull.getFaces(false);

        this.init();
    }

    /**
     * Constructor. The builder's vertices are copied, so it can be reused.
     *
     * @param builder The vertices and faces of the polyhedron.
     */
    public PolyhedronShape(Builder builder) {
        super(Shape.POLYHEDRON);

        // Only the vertices are cloned; the faces array stays shared with the builder.
        this.vertices = new Vector3[builder.vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = builder.vertices[i].clone();
        }
        this.faces = builder.faces;

        this.init();
    }

    /**
     * Vertices and faces of a polyhedron that callers may still move before the shape is built.
     * Faces list vertex indices counter-clockwise as seen from outside.
     */
    public static class Builder {
        private final Vector3[] vertices;
        private final short[][] faces;

        public Builder(Vector3[] vertices, short[][] faces) {
            this.vertices = vertices;
            this.faces = faces;
        }

        public Vector3[] getVertices() {
            return vertices;
        }

        public short[][] getFaces() {
            return faces;
        }
    }

    /**
     * Must run after vertices and faces are set. An edge and its reverse count as one direction,
     * so a cube's twelve edges reduce to three entries.
     */
    protected void init() {
        ArrayList<Vector3> uniqueEdges = new ArrayList<>();

        Vector3 cacheEdgeDirection = new Vector3();
        for (int i = 0; i < faces.length; i++) {
            for (int j = 0; j < faces[i].length; j++) {
                // Get edge direction
                int k2 = (j + 1) % faces[i].length;
                Vector3 edge = new Vector3();
                // Edge between consecutive face vertices; the modulo wraps the last vertex back to
                // the first.
                vertices[faces[i][j]].sub(vertices[faces[i][k2]], edge);
                edge.normalize();

                boolean found = false;
                for (int u = 0; u < uniqueEdges.size(); u++) {
                    // A new direction counts as a duplicate when it is almost equal or almost
                    // opposite to a stored one, so each line direction is kept once.
                    if (cacheEdgeDirection.subVectors(uniqueEdges.get(u), edge).isAlmostZero() ||
                            cacheEdgeDirection.addVectors(uniqueEdges.get(u), edge).isAlmostZero()) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    uniqueEdges.add(edge);
                }
            }
        }

        this.uniqueEdges = uniqueEdges.toArray(new Vector3[uniqueEdges.size()]);

        // Compute face normals
        this.faceNormals = new Vector3[faces.length];
        for (int i = 0; i < faces.length; i++) {
            short[] f = faces[i];
            Vector3 va = vertices[f[0]];
            Vector3 vb = vertices[f[1]];
            Vector3 vc = vertices[f[2]];
            // Every face needs at least three indices, and its normal comes from its first three
            // vertices alone.
            faceNormals[i] = Triangle.computeNormal(va, vb, vc);
        }

        this.computeBoundingRadius();
    }

    /**
     * Returns d in the face plane equation n·x + d = 0, using the face's first vertex as a point
     * on the plane. For normal (0, 1, 0) through (0, 2, 0) it gives -2.
     */
    public float getPlaneConstantOfFace(int face) {
        short[] f = faces[face];
        return -faceNormals[face].dot(vertices[f[0]]);
    }

    @Override
    public void computeBoundingRadius() {
        Vector3[] vertices = this.vertices;

        // Finds the distance of the farthest vertex from the local origin, comparing squared
        // lengths so only one square root is taken. Vertices (3, 4, 0) and (1, 0, 0) give 5, and
        // no vertices give 0.
        float radiusSq = 0;
        for (Vector3 v : vertices) {
            float vRadiusSq = v.lengthSq();
            if (vRadiusSq > radiusSq) {
                radiusSq = vRadiusSq;
            }
        }

        this.boundingRadius = (float) Math.sqrt(radiusSq);
    }

    @Override
    public void computeAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        synchronized (worldVertex) {
            Vector3[] vertices = this.vertices;

            // The bounds start inverted so the first vertex sets every bound; with no vertices the
            // box keeps min at +infinity and max at -infinity.
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY;

            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;

            for (Vector3 vertex : vertices) {
                // Each vertex is rotated and then translated, so the box fits the rotated shape
                // per axis rather than a rotated local box.
                worldVertex.copy(vertex)
                        .applyQuaternion(quaternion)
                        .add(position);

                if (worldVertex.x < minX) {
                    minX = worldVertex.x;
                }

                if (worldVertex.x > maxX) {
                    maxX = worldVertex.x;
                }

                if (worldVertex.y < minY) {
                    minY = worldVertex.y;
                }

                if (worldVertex.y > maxY) {
                    maxY = worldVertex.y;
                }

                if (worldVertex.z < minZ) {
                    minZ = worldVertex.z;
                }

                if (worldVertex.z > maxZ) {
                    maxZ = worldVertex.z;
                }
            }

            box.min.set(minX, minY, minZ);
            box.max.set(maxX, maxY, maxZ);
        }
    }

    @Override
    public Geometry toGeometry() {
        Geometry geometry = new Geometry();

        ArrayList<Vector3> positions = new ArrayList<>();
        ArrayList<Vector3> normals = new ArrayList<>();

        for (int i = 0; i < faces.length; i++) {
            short[] indices = faces[i];
            Vector3 normal = faceNormals[i];

            // Triangles pass straight through, and every emitted vertex gets the face normal,
            // which gives flat shading.
            if (indices.length == 3) {
                Collections.addAll(positions,
                        vertices[indices[0]],
                        vertices[indices[1]],
                        vertices[indices[2]]);

                Collections.addAll(normals, normal, normal, normal);
            } else if (indices.length == 4) {
                short indices0 = indices[0];
                short indices1 = indices[1];
                short indices2 = indices[2];
                short indices3 = indices[3];

                float lengthA = vertices[indices0].distanceTo(vertices[indices2]);
                float lengthB = vertices[indices1].distanceTo(vertices[indices3]);

                // Quads are split along the shorter diagonal. If 0-2 is longer than 1-3, the
                // triangles are (0,1,3) and (1,2,3); otherwise they are (0,1,2) and (0,2,3).
                if (lengthA > lengthB) {
                    Collections.addAll(positions,
                            vertices[indices0],
                            vertices[indices1],
                            vertices[indices3],

                            vertices[indices1],
                            vertices[indices2],
                            vertices[indices3]);
                } else {
                    Collections.addAll(positions,
                            vertices[indices0],
                            vertices[indices1],
                            vertices[indices2],

                            vertices[indices0],
                            vertices[indices2],
                            vertices[indices3]);
                }

                Collections.addAll(normals, normal, normal, normal, normal, normal, normal);
            } else if (indices.length > 4) {
                // Faces with more than four corners are projected into their own plane,
                // triangulated in 2D and mapped back; faces with fewer than three indices emit
                // nothing.
                Vector3 centroid = new Vector3();

                for (int j = 0; j < indices.length; j++) {
                    centroid.add(vertices[indices[j]]);
                }

                centroid.multiplyScalar(1f / indices.length);

                Vector3 forward = Vector3.right.clone();
                Vector3 up = Vector3.up.clone();
                Vector3 target = normal.clone();

                Quaternion quaternion = new Quaternion();
                // The rotation that takes Vector3.forward onto the face normal is applied to a
                // copy of Vector3.right to get an in-plane axis. up is then the normalized cross
                // product of that axis and the normal.
                quaternion.setFromUnitVectors(Vector3.forward, target);

                forward.applyQuaternion(quaternion);
                up.crossVectors(forward, target).normalize();

                float[] basis = Matrix4.getInstance();
                // Columns forward, up and normal, with the centroid as translation, so a 2D point
                // (x, y, 0) maps back to centroid + x·forward + y·up.
                Matrix4.makeBasis(basis, forward, up, target);
                Matrix4.setPosition(basis, centroid);

                ArrayList<Vector2> projectedVertices = new ArrayList<>();
                Vector3 vector = new Vector3();

                for (int j = 0; j < indices.length; j++) {
                    vector.subVectors(vertices[indices[j]], centroid);
                    // 2D coordinates of each corner relative to the centroid along the two
                    // in-plane axes.
                    projectedVertices.add(new Vector2(vector.dot(forward), vector.dot(up)));
                }

                // The triangulator gets the outline in clockwise order; an anticlockwise outline
                // is reversed first.
                if (!ShapeUtils.isClockWise(projectedVertices)) {
                    Collections.reverse(projectedVertices);
                }

                List<Vector2[]> triangles = ShapeUtils.triangulate(projectedVertices);
                for (Vector2[] triangle : triangles) {
                    for (Vector2 vertex : triangle) {
                        // Positions are rebuilt from the projected points, so a non-planar face is
                        // flattened onto the plane through its centroid.
                        positions.add(new Vector3(vertex.x, vertex.y, 0).applyMatrix4(basis));
                        normals.add(normal);
                    }
                }
            }
        }

        geometry.vertices.fromArrayList(positions);
        geometry.normals.fromArrayList(normals);

        return geometry;
    }

}
