package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Queries on a grid of height samples, elementSize apart and centred on the origin. Sample (i, j)
 * of getHeightAt(i, j) lies at x = (j + 0.5) * e - width * e / 2 and z = (i + 0.5) * e - depth *
 * e / 2 (the layout of HeightfieldGeometry). Each cell is split into the triangles (i, j),
 * (i + 1, j), (i, j + 1) and (i + 1, j), (i + 1, j + 1), (i, j + 1), which getHeightAt(x, z)
 * interpolates.
 */
public class HeightfieldHelper {

    /**
     * Half the grid's extent in x and z (from the outer samples), and half its height range in y
     * when the helper was made.
     */
    public final Vector3 halfExtents = new Vector3();

    private final HeightfieldInterface heightfield;

    public HeightfieldHelper(HeightfieldInterface heightfield) {
        this.heightfield = heightfield;
        float e = heightfield.getElementSize();
        halfExtents.set((heightfield.getWidth() - 1) * e / 2f,
                (getMaxHeight() - getMinHeight()) / 2f,
                (heightfield.getDepth() - 1) * e / 2f);
    }

    public float getMinHeight() {
        float min = Float.POSITIVE_INFINITY;
        for (int i = 0; i < heightfield.getDepth(); i++) {
            for (int j = 0; j < heightfield.getWidth(); j++) {
                min = Math.min(min, heightfield.getHeightAt(i, j));
            }
        }
        return min;
    }

    public float getMaxHeight() {
        float max = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < heightfield.getDepth(); i++) {
            for (int j = 0; j < heightfield.getWidth(); j++) {
                max = Math.max(max, heightfield.getHeightAt(i, j));
            }
        }
        return max;
    }

    private float sampleX(int j) {
        float e = heightfield.getElementSize();
        return (j + 0.5f) * e - heightfield.getWidth() * e / 2f;
    }

    private float sampleZ(int i) {
        float e = heightfield.getElementSize();
        return (i + 0.5f) * e - heightfield.getDepth() * e / 2f;
    }

    /**
     * The surface height above local x, z; outside the grid the edge is extended.
     */
    public float getHeightAt(float x, float z) {
        float e = heightfield.getElementSize();
        int width = heightfield.getWidth();
        int depth = heightfield.getDepth();
        float j = (x + width * e / 2f) / e - 0.5f;
        float i = (z + depth * e / 2f) / e - 0.5f;
        j = Math.max(0, Math.min(width - 1, j));
        i = Math.max(0, Math.min(depth - 1, i));
        int i0 = Math.min((int) i, depth - 2);
        int j0 = Math.min((int) j, width - 2);
        if (i0 < 0 || j0 < 0) return heightfield.getHeightAt(Math.max(0, i0), Math.max(0, j0));
        float fi = i - i0;
        float fj = j - j0;
        float h10 = heightfield.getHeightAt(i0 + 1, j0);
        float h01 = heightfield.getHeightAt(i0, j0 + 1);
        if (fi + fj <= 1) {
            float h00 = heightfield.getHeightAt(i0, j0);
            return h00 + fi * (h10 - h00) + fj * (h01 - h00);
        }
        float h11 = heightfield.getHeightAt(i0 + 1, j0 + 1);
        return h11 + (1 - fi) * (h01 - h11) + (1 - fj) * (h10 - h11);
    }

    /**
     * Box around the samples of cell (i, j): i..i + 1 and j..j + 1.
     */
    public Box3 getAABB(int i, int j, Box3 target) {
        return getAABB(i, i + 1, j, j + 1, target);
    }

    /**
     * Box around the samples minI..maxI by minJ..maxJ (inclusive, clamped to the grid).
     */
    public Box3 getAABB(int minI, int maxI, int minJ, int maxJ, Box3 target) {
        minI = Math.max(0, minI);
        minJ = Math.max(0, minJ);
        maxI = Math.min(heightfield.getDepth() - 1, maxI);
        maxJ = Math.min(heightfield.getWidth() - 1, maxJ);
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (int i = minI; i <= maxI; i++) {
            for (int j = minJ; j <= maxJ; j++) {
                float height = heightfield.getHeightAt(i, j);
                minY = Math.min(minY, height);
                maxY = Math.max(maxY, height);
            }
        }
        target.min.set(sampleX(minJ), minY, sampleZ(minI));
        target.max.set(sampleX(maxJ), maxY, sampleZ(maxI));
        return target;
    }

    /**
     * The cells near a sphere around the local point: result gets the first cell index i (min,
     * max exclusive) then j (min, max exclusive). False when the sphere lies beside the grid.
     */
    public boolean getIndexOfPosition(Vector3 point, float radius, int[] result) {
        float e = heightfield.getElementSize();
        float j = (point.x + heightfield.getWidth() * e / 2f) / e - 0.5f;
        float i = (point.z + heightfield.getDepth() * e / 2f) / e - 0.5f;
        float r = radius / e;
        int minI = Math.max(0, (int) Math.floor(i - r));
        int maxI = Math.min(heightfield.getDepth() - 1, (int) Math.floor(i + r) + 1);
        int minJ = Math.max(0, (int) Math.floor(j - r));
        int maxJ = Math.min(heightfield.getWidth() - 1, (int) Math.floor(j + r) + 1);
        if (minI >= maxI || minJ >= maxJ) return false;
        result[0] = minI;
        result[1] = maxI;
        result[2] = minJ;
        result[3] = maxJ;
        return true;
    }

    /**
     * The cells under the local area minX..maxX by minZ..maxZ: region gets the first cell index i
     * (start, end exclusive), which runs along z, then j, along x; both clamped to the grid.
     */
    public short[] getRegionAt(float minX, float minZ, float maxX, float maxZ, short[] region) {
        float e = heightfield.getElementSize();
        float halfWidth = heightfield.getWidth() * e / 2f;
        float halfDepth = heightfield.getDepth() * e / 2f;
        region[0] = (short) Math.max(0, (int) Math.floor((minZ + halfDepth) / e - 0.5f));
        region[1] = (short) Math.min(heightfield.getDepth() - 1, (int) Math.floor((maxZ + halfDepth) / e - 0.5f) + 1);
        region[2] = (short) Math.max(0, (int) Math.floor((minX + halfWidth) / e - 0.5f));
        region[3] = (short) Math.min(heightfield.getWidth() - 1, (int) Math.floor((maxX + halfWidth) / e - 0.5f) + 1);
        return region;
    }

    /**
     * The cell's triangle (i, j), (i + 1, j), (i, j + 1), facing up: offset gets its centroid and
     * a, b, c its corners relative to it.
     */
    public void getLowerTriangleAt(int i, int j, Vector3 a, Vector3 b, Vector3 c, Vector3 offset) {
        setSample(i, j, a);
        setSample(i + 1, j, b);
        setSample(i, j + 1, c);
        toCentroid(a, b, c, offset);
    }

    /**
     * The cell's triangle (i + 1, j), (i + 1, j + 1), (i, j + 1), facing up, like
     * getLowerTriangleAt.
     */
    public void getUpperTriangleAt(int i, int j, Vector3 a, Vector3 b, Vector3 c, Vector3 offset) {
        setSample(i + 1, j, a);
        setSample(i + 1, j + 1, b);
        setSample(i, j + 1, c);
        toCentroid(a, b, c, offset);
    }

    private void setSample(int i, int j, Vector3 target) {
        target.set(sampleX(j), heightfield.getHeightAt(i, j), sampleZ(i));
    }

    private static void toCentroid(Vector3 a, Vector3 b, Vector3 c, Vector3 offset) {
        offset.set((a.x + b.x + c.x) / 3f, (a.y + b.y + c.y) / 3f, (a.z + b.z + c.z) / 3f);
        a.sub(offset);
        b.sub(offset);
        c.sub(offset);
    }

    public interface HeightfieldInterface {
        int getWidth();

        int getDepth();

        float getElementSize();

        float getHeightAt(int i, int j);
    }
}
