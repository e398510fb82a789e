package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A box centered on its origin, built as a polyhedron.
 */
public class BoxShape extends PolyhedronShape {

    /**
     * Half of the width, height and depth.
     */
    public final Vector3 halfExtents = new Vector3();

    /**
     * @param width  The size along X.
     * @param height The size along Y.
     * @param depth  The size along Z.
     */
    public BoxShape(float width, float height, float depth) {
        super(getBuilder(width, height, depth));
        halfExtents.set(width / 2, height / 2, depth / 2);
    }

    /**
     * Writes the six face normals, each as long as the half extent on its axis, turned by
     * quaternion: +x, +y, +z, then -x, -y, -z.
     */
    public Vector3[] getSideNormals(Vector3[] result, Quaternion quaternion) {
        result[0].set(halfExtents.x, 0, 0);
        result[1].set(0, halfExtents.y, 0);
        result[2].set(0, 0, halfExtents.z);
        result[3].set(-halfExtents.x, 0, 0);
        result[4].set(0, -halfExtents.y, 0);
        result[5].set(0, 0, -halfExtents.z);
        for (Vector3 normal : result) {
            normal.applyQuaternion(quaternion);
        }
        return result;
    }

    /**
     * The vertices and faces of a box of the given size, to be moved before a PolyhedronShape is
     * built from them.
     */
    public static PolyhedronShape.Builder getBuilder(float width, float height, float depth) {
        float x = width / 2;
        float y = height / 2;
        float z = depth / 2;

        Vector3[] vertices = new Vector3[]{
                new Vector3(-x, -y, -z),
                new Vector3(x, -y, -z),
                new Vector3(x, y, -z),
                new Vector3(-x, y, -z),
                new Vector3(-x, -y, z),
                new Vector3(x, -y, z),
                new Vector3(x, y, z),
                new Vector3(-x, y, z)
        };

        short[][] faces = new short[][]{
                {3, 2, 1, 0}, // -z
                {4, 5, 6, 7}, // +z
                {5, 4, 0, 1}, // -y
                {2, 3, 7, 6}, // +y
                {0, 4, 7, 3}, // -x
                {1, 2, 6, 5}  // +x
        };

        return new PolyhedronShape.Builder(vertices, faces);
    }
}
