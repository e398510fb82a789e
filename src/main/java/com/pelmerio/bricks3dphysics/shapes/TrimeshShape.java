/*
 * Builds a collision shape from independent triangles. Each constructor path turns vertex data
 * into triangles, stores each as a three-vertex PolyhedronShape sharing one face table, and
 * inserts its bounds into an octree. The octree spans the bounds of the whole vertex array.
 * computeAABB and computeBoundingRadius walk every triangle's vertices. toGeometry writes them
 * back out as a flat, unindexed vertex array.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Octree;

import java.util.ArrayList;
import java.util.Iterator;

public class TrimeshShape extends Shape {
    /**
     * Scratch vector shared by all instances. computeAABB locks on it so concurrent calls do not
     * overwrite each other's values.
     */
    private static final Vector3 worldVertex = new Vector3();

    private final ArrayList<PolyhedronShape> triangles;

    public final Octree tree;

    /**
     * A mesh of the geometry's triangles, indexed or not.
     */
    public TrimeshShape(Geometry geometry) {
        // An empty index list selects the unindexed path, where every nine floats form one
        // triangle.
        this(geometry.vertices.toArray(), geometry.indices.isEmpty() ? null : geometry.indices.array());
    }

    /**
     * A mesh of triangles given as nine floats each.
     */
    public TrimeshShape(float[] vertices) {
        this(vertices, null);
    }

    public TrimeshShape(float[] vertices, short[] indices) {
        super(TRIMESH);

        triangles = new ArrayList<>();

        final Vector3 a = new Vector3();
        final Vector3 b = new Vector3();
        final Vector3 c = new Vector3();

        // One face with vertices 0, 1, 2 in order. The same array is shared by every triangle.
        short[][] triangleIndices = {{0, 1, 2}};

        // The octree spans every vertex in the array, including any that no index refers to.
        Box3 aabb = new Box3().setFromArray(vertices);
        tree = new Octree(aabb);

        if (indices != null) {
            // An index count that is not a multiple of three reads past the array and throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < indices.length; i += 3) {
                // The mask reads each short as unsigned, so indices 32768 to 65535 work: (short)
                // -1 becomes 65535. The times-three turns a vertex index into a float offset.
                a.fromArray(vertices, (indices[i] & 0xFFFF) * 3);
                b.fromArray(vertices, (indices[i + 1] & 0xFFFF) * 3);
                c.fromArray(vertices, (indices[i + 2] & 0xFFFF) * 3);

                // a, b and c are reused on every pass, so each triangle gets its own copies.
                // Without them, every stored triangle would hold the same three vectors.
                addTriangle(a.clone(), b.clone(), c.clone(), triangleIndices);
            }
        } else {
            for (int i = 0; i < vertices.length; i += 9) {
                a.fromArray(vertices, i);
                b.fromArray(vertices, i + 3);
                c.fromArray(vertices, i + 6);

                addTriangle(a.clone(), b.clone(), c.clone(), triangleIndices);
            }
        }
    }

    private void addTriangle(Vector3 a, Vector3 b, Vector3 c, short[][] indices) {
        PolyhedronShape triangle = new PolyhedronShape(new Vector3[]{a, b, c}, indices);
        triangles.add(triangle);

        // Each triangle's own bounds go into the tree, with the triangle as its payload.
        Box3 aabb = new Box3().setFromPoints(a, b, c);
        tree.insert(aabb, triangle);
    }

    public ArrayList<PolyhedronShape> getTriangles() {
        return triangles;
    }

    @Override
    public void computeAABB(Vector3 position, Quaternion quaternion, Box3 aabb) {
        // Every vertex is rotated and then translated, so the box fits the moved vertices exactly,
        // not a rotated local box. An empty mesh leaves min at +∞ and max at -∞.
        synchronized (worldVertex) {
            Iterator<PolyhedronShape> iterator = triangles.iterator();
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;

            while (iterator.hasNext()) {
                Vector3[] vertices = iterator.next().vertices;
                for (Vector3 vertex : vertices) {
                    worldVertex.copy(vertex).applyQuaternion(quaternion).add(position);

                    if (worldVertex.x < minX) minX = worldVertex.x;
                    if (worldVertex.x > maxX) maxX = worldVertex.x;
                    if (worldVertex.y < minY) minY = worldVertex.y;
                    if (worldVertex.y > maxY) maxY = worldVertex.y;
                    if (worldVertex.z < minZ) minZ = worldVertex.z;
                    if (worldVertex.z > maxZ) maxZ = worldVertex.z;
                }
            }

            aabb.min.set(minX, minY, minZ);
            aabb.max.set(maxX, maxY, maxZ);
        }
    }

    @Override
    public void computeBoundingRadius() {
        // The radius is measured from the local origin, not the centroid: a farthest vertex at (3,
        // 4, 0) gives 5. An empty mesh gives 0.
        float max2 = 0.0f;
        for (PolyhedronShape triangle : triangles) {
            Vector3[] vertices = triangle.vertices;

            for (Vector3 vertex : vertices) {
                float norm2 = vertex.lengthSq();
                if (norm2 > max2) max2 = norm2;
            }
        }

        boundingRadius = (float) Math.sqrt(max2);
    }

    @Override
    public Geometry toGeometry() {
        Geometry geometry = new Geometry();
        // Nine floats per triangle; vertices shared between triangles are written once for each
        // triangle.
        geometry.vertices.put(new float[triangles.size() * 9]);

        for (int i = 0, j = 0; i < triangles.size(); i++, j += 9) {
            PolyhedronShape triangle = triangles.get(i);
            triangle.vertices[0].toArray(geometry.vertices.array(), j);
            triangle.vertices[1].toArray(geometry.vertices.array(), j + 3);
            triangle.vertices[2].toArray(geometry.vertices.array(), j + 6);
        }

        // Marks the buffer as changed, then derives normals from these unindexed triangles.
        geometry.vertices.setNeedsUpdate(true);
        geometry.computeVertexNormals();

        return geometry;
    }
}
