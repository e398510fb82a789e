package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.helpers.HeightfieldHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shape for height maps.
 * <p>
 * Heightfield uses a 2 dimensional matrix containing Y values at the points in a grid. For example, <code>data</code>
 * = [ <br>
 * [0, 0, 0, 0, 0], <br>
 * [0, 1, 1, 1, 0], <br>
 * [2, 1, 2, 1, 2], <br>
 * [0, 1, 1, 1, 0] <br>
 * ]
 */
public class HeightfieldShape extends Shape implements HeightfieldHelper.HeightfieldInterface {

    /**
     * The width of the height matrix.
     */
    private final int width;
    /**
     * The depth of the height matrix.
     */
    private final int depth;
    /**
     * One triangle face, shared by every triangle shape built from this field.
     */
    private final short[][] faces = new short[][]{{0, 1, 2}};
    private final PolyhedronShape[] lowerTriangles;
    private final PolyhedronShape[] upperTriangles;
    private boolean cacheEnabled = true;

    /**
     * The elevation data, which precision is the element size.
     */
    public final float[][] data;

    /**
     * The helper class for the heightfield.
     */
    public final HeightfieldHelper helper;

    /**
     * The elementSize is the distance between the data points in the x and z direction.
     */
    public final float elementSize;

    /**
     * Constructor
     *
     * @param data        The elevation data matrix which precision is the element size.
     * @param elementSize Defines the distance between the data points in the x and z direction.
     */
    public HeightfieldShape(float[][] data, float elementSize) {
        super(Shape.HEIGHTFIELD);

        this.depth = data.length;
        this.width = data[0].length;
        this.data = data;
        this.elementSize = elementSize;
        this.helper = new HeightfieldHelper(this);

        // The caches hold one upper and one lower triangle per grid point, indexed i * width + j.
        // data must have at least one row.
        this.lowerTriangles = new PolyhedronShape[this.depth * this.width];
        this.upperTriangles = new PolyhedronShape[this.depth * this.width];
    }

    /**
     * Returns a one-triangle polyhedron whose vertices are relative to the offset stored as its
     * tag. It is cached unless caching is switched off, in which case a fresh shape is built on
     * every call.
     */
    public PolyhedronShape getLowerTriangleAt(int i, int j) {
        int index = i * width + j;
        if (cacheEnabled && lowerTriangles[index] != null) {
            return lowerTriangles[index];
        } else {
            Vector3[] vert = new Vector3[]{new Vector3(), new Vector3(), new Vector3()};
            Vector3 offset = new Vector3();
            helper.getLowerTriangleAt(i, j, vert[0], vert[1], vert[2], offset);

            PolyhedronShape shape = new PolyhedronShape(vert, faces);
            shape.setTag(offset);

            if (cacheEnabled) {
                lowerTriangles[index] = shape;
            }
            return shape;
        }
    }

    /**
     * Same as getLowerTriangleAt, for the other triangle of the cell.
     */
    public PolyhedronShape getUpperTriangleAt(int i, int j) {
        int index = i * width + j;
        if (cacheEnabled && upperTriangles[index] != null) {
            return upperTriangles[index];
        } else {
            Vector3[] vert = new Vector3[]{new Vector3(), new Vector3(), new Vector3()};
            Vector3 offset = new Vector3();
            helper.getUpperTriangleAt(i, j, vert[0], vert[1], vert[2], offset);

            PolyhedronShape shape = new PolyhedronShape(vert, faces);
            shape.setTag(offset);

            if (cacheEnabled) {
                upperTriangles[index] = shape;
            }
            return shape;
        }
    }

    @Override
    public void computeAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        // The local box spans the half extents in x and z and the height range in y. It is then
        // moved into world space.
        box.max.set(helper.halfExtents.x, helper.getMaxHeight(), helper.halfExtents.z);
        box.min.set(-helper.halfExtents.x, helper.getMinHeight(), -helper.halfExtents.z);
        box.transform(position, quaternion);
    }

    @Override
    public void computeBoundingRadius() {
        this.boundingRadius = helper.halfExtents.length();
    }

    @Override
    public Geometry toGeometry() {
        Vector3 v0 = new Vector3();
        Vector3 v1 = new Vector3();
        Vector3 v2 = new Vector3();
        ArrayList<Vector3> vertices = new ArrayList<>();

        // Caching is off during the build, so the mesh pass does not fill both caches with every
        // triangle.
        cacheEnabled = false;

        // Two triangles per cell, three vertices each: a 4 x 5 field gives 3 * 4 * 2 = 24
        // triangles and 72 vertices.
        for (int i = 0; i < depth - 1; i++) {
            for (int j = 0; j < width - 1; j++) {
                for (int k = 0; k < 2; k++) {
                    PolyhedronShape triangle;
                    if (k == 0) {
                        triangle = getUpperTriangleAt(i, j);
                    } else {
                        triangle = getLowerTriangleAt(i, j);
                    }
                    Vector3 offset = (Vector3) triangle.getTag();
                    v0.copy(triangle.vertices[0]).add(offset);
                    v1.copy(triangle.vertices[1]).add(offset);
                    v2.copy(triangle.vertices[2]).add(offset);
                    // Cloned because v0, v1 and v2 are reused on every pass.
                    Collections.addAll(vertices, v0.clone(), v1.clone(), v2.clone());
                }
            }
        }

        cacheEnabled = true;

        Geometry geometry = new Geometry();
        geometry.vertices.fromArrayList(vertices);
        // Normals are derived from the positions, since none are supplied.
        geometry.computeVertexNormals();

        return geometry;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public float getElementSize() {
        return elementSize;
    }

    @Override
    public float getHeightAt(int column, int row) {
        return data[column][row];
    }

}
