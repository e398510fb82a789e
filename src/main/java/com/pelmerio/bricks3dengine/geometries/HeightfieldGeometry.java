/*
 * Turns a rows-by-columns height array into a grid mesh. Each sample becomes a vertex whose y is
 * the height, with x and z spaced elementSize apart around the origin and UVs spread over the
 * grid. The index list alternates between pairs of neighbouring rows and adds an extra entry where
 * row pairs join. Normals come from each vertex's four neighbours rather than from triangles. The
 * geometry also feeds its HeightfieldHelper, whose half extents and height range set the bounding
 * volumes, and it reports itself as not indexed.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.helpers.HeightfieldHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Vector3;

public class HeightfieldGeometry extends Geometry implements HeightfieldHelper.HeightfieldInterface {
    public final HeightfieldHelper helper;
    private final float elementSize;
    private final int width;
    private final int depth;

    /**
     * width comes from the first row, so every row is expected to have that length; depth is the
     * number of rows.
     */
    public HeightfieldGeometry(float[][] heightfield, float elementSize) {
        this.elementSize = elementSize;
        this.width = heightfield[0].length;
        this.depth = heightfield.length;

        this.vertices.put(new float[this.depth * this.width * 3]);
        this.uvs.put(new float[this.depth * this.width * 2]);

        final float halfWidth = (this.width * elementSize) / 2f;
        final float halfDepth = (this.depth * elementSize) / 2f;

        for (int i = 0, x, z; i < this.depth; i++) {
            z = i;
            for (int j = 0; j < this.width; j++) {
                x = j;
                int index = this.width * x + z;
                // With 4 columns of size 1, halfWidth is 2 and the formula gives -1.5, -0.5, 0.5
                // and 1.5 for columns 0 to 3.
                vertices.setX(index, (x + 1) * elementSize - halfWidth + elementSize * -.5f);
                vertices.setY(index, heightfield[i][j]);
                vertices.setZ(index, (z + 1) * elementSize - halfDepth + elementSize * -.5f);
                // U runs 0 to (width - 1) / width and V starts at 1 and falls with each row: with
                // 4 columns u is 0, 0.25, 0.5 and 0.75.
                uvs.setX(index, (float) x / this.width);
                uvs.setY(index, 1 - (float) z / this.depth);
            }
        }

        this.helper = new HeightfieldHelper(this);

        final int gridDepth = (this.depth - 1);
        // Each of the depth - 1 row pairs takes 2 entries per column, plus 2 joining entries
        // between consecutive pairs: depth 3 and width 4 give 2 + 16 = 18.
        final int pointCountWithDegenerateTriangles = ((gridDepth - 1) * 2) + (this.width * gridDepth * 2);

        this.indices.put(new short[pointCountWithDegenerateTriangles]);

        for (int i = 0, index = 0; i < this.depth - 1; i++) {
            // Between row pairs one extra entry is written before a pair (i > 0) and one after it
            // (i < depth - 2), matching the joining count above.
            if (i > 0) {
                indices.put(index, (short) (i * this.depth));
                index++;
            }

            for (int j = 0; j < this.width; j++, index++) {
                int x = j;
                int z = i;

                indices.put(index, (short) (z * this.depth + x));
                index++;
                indices.put(index, (short) ((z + 1) * this.depth + x));
            }

            if (i < this.depth - 2) {
                indices.put(index, (short) ((i + 1) * this.depth + (this.width - 1)));
                index++;
            }
        }

        // Dispatches to the override below, which reads the positions written above.
        this.computeVertexNormals();
        this.vertices.setNeedsUpdate(true);
        this.uvs.setNeedsUpdate(true);
        this.indices.setNeedsUpdate(true);
    }

    @Override
    public Geometry computeVertexNormals() {
        // For each vertex, the differences to its four neighbours are crossed in consecutive
        // pairs, summed, averaged, negated and normalized. At the grid edge a neighbour one step
        // outside is clamped back to the vertex itself, so that difference is zero and its crosses
        // drop out.
        this.normals.put(new float[vertices.length()]);
        Vector3 up = new Vector3();
        Vector3 right = new Vector3();
        Vector3 down = new Vector3();
        Vector3 left = new Vector3();
        Vector3 v1 = new Vector3();
        Vector3 v2 = new Vector3();
        Vector3 v3 = new Vector3();
        Vector3 v4 = new Vector3();
        Vector3 sumNormal = new Vector3();

        for (int x = 0; x < this.depth; x++) {
            for (int y = 0; y < this.width; y++) {
                Vector3 centerVertex = this.getVertexAt(x, y);
                up.subVectors(this.getVertexAt(x + 1, y), centerVertex);
                right.subVectors(this.getVertexAt(x, y + 1), centerVertex);
                down.subVectors(this.getVertexAt(x - 1, y), centerVertex);
                left.subVectors(this.getVertexAt(x, y - 1), centerVertex);
                sumNormal.setZero();

                v1.crossVectors(left, up);
                sumNormal.add(v1);

                v2.crossVectors(up, right);
                sumNormal.add(v2);

                v3.crossVectors(right, down);
                sumNormal.add(v3);

                v4.crossVectors(down, left);
                sumNormal.add(v4);

                sumNormal.divideScalar(4f).negate().normalize();
                sumNormal.toArray(this.normals.array(), (y * this.width + x) * 3);
            }
        }

        this.normals.setNeedsUpdate(true);
        return this;
    }

    /**
     * Pulls an index one step back inside 0..width-1: -1 becomes 0 and width becomes width - 1.
     * Only a single step is corrected, which is all the ±1 neighbour lookups produce.
     */
    private int clampIndex(int index) {
        if (index < 0) index += 1;
        else if (index >= this.width) index -= 1;
        return index;
    }

    private Vector3 getVertexAt(int x, int y) {
        x = this.clampIndex(x);
        y = this.clampIndex(y);
        return new Vector3().fromArray(vertices.array(), (x + y * this.width) * 3);
    }

    /**
     * Changes only the stored y; normals, bounding volumes and the upload flag are not updated
     * here.
     */
    public void setHeightAt(int x, int y, float height) {
        this.vertices.setY(x + y * this.width, height);
    }

    @Override
    public Box3 computeBoundingBox() {
        // The box spans the helper's half extents in x and z and its minimum and maximum heights
        // in y, rather than being measured from the positions.
        if (super.boundingBox == null) {
            super.boundingBox = new Box3();
        }
        super.boundingBox.max.set(this.helper.halfExtents.x, this.helper.getMaxHeight(), this.helper.halfExtents.z);
        super.boundingBox.min.set(-this.helper.halfExtents.x, this.helper.getMinHeight(), -this.helper.halfExtents.z);
        return super.boundingBox;
    }

    @Override
    public Sphere computeBoundingSphere() {
        if (super.boundingSphere == null) {
            super.boundingSphere = new Sphere();
        }
        // The radius is the length of the half-extent vector; the centre is not set here.
        super.boundingSphere.radius = this.helper.halfExtents.length();
        return super.boundingSphere;
    }

    /**
     * The mean height of the 3x3 cells around (x, y), clamped at the borders; smooths a spot when
     * written back with setHeightAt.
     */
    public float computeBoxBlur(int x, int y) {
        // Clamped cells are counted again, so count is always 9: at corner (0,0) the corner's own
        // height is counted four times.
        float sum = 0;
        int count = 0;
        for (int j = y - 1; j <= y + 1; j++) {
            for (int i = x - 1; i <= x + 1; i++) {
                int column = Math.max(0, Math.min(this.width - 1, i));
                int row = Math.max(0, Math.min(this.depth - 1, j));
                sum += this.getHeightAt(column, row);
                count++;
            }
        }
        return sum / count;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getDepth() {
        return this.depth;
    }

    @Override
    public float getElementSize() {
        return this.elementSize;
    }

    @Override
    public float getHeightAt(int x, int y) {
        // x is the column and y the row, stored at x + y * width.
        return this.vertices.getY(x + y * this.width);
    }

    @Override
    public boolean isIndexed() {
        return false;
    }
}
