/*
 * Turns a triangle mesh into a regular voxel grid and classifies every cell as outside, on or
 * inside its surface. voxelize sizes the grid from the mesh bounding box and marks cells touched
 * by triangles as on-surface. It then flood-fills empty cells reachable from the grid boundary as
 * outside, and marks the enclosed remainder inside. toVoxelSet copies the on-surface and inside
 * cells, with grid origin and cell size, into a VoxelSet, so voxelize must run first.
 */
package com.pelmerio.bricks3dengine.extras.vhacd;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayDeque;

public class Volume {

    /**
     * A new byte array is all zeros, so every cell of data starts as TYPE_UNDEFINED until voxelize
     * classifies it.
     */
    public final static byte TYPE_UNDEFINED = 0;
    public final static byte TYPE_OUTSIDE_SURFACE = 1;
    public final static byte TYPE_INSIDE_SURFACE = 2;
    public final static byte TYPE_ON_SURFACE = 3;
    private final short[] dim = new short[3];
    /**
     * World-space minimum corner of the mesh bounding box, the position of grid coordinate
     * (0,0,0).
     */
    private final float[] minBB = new float[3];
    protected int numVoxelsInsideSurface;
    protected int numVoxelsOnSurface;
    private byte[] data;
    /**
     * World length of one grid step: the largest bounding-box side divided by resolution minus
     * one.
     */
    private float scale;

    /**
     * Runs after the outside flood fills, so any cell still undefined is enclosed by surface
     * cells.
     */
    private void fillInsideSurface() {
        short i, j, k;

        for (i = 0; i < dim[0]; i++) {
            for (j = 0; j < dim[1]; j++) {
                for (k = 0; k < dim[2]; k++) {
                    if (getVoxel(i, j, k) == TYPE_UNDEFINED) {
                        setVoxel(i, j, k, TYPE_INSIDE_SURFACE);
                        numVoxelsInsideSurface++;
                    }
                }
            }
        }
    }

    /**
     * Flood-fills through the six face neighbours, starting from every undefined cell in the
     * half-open box [i0,i1)x[j0,j1)x[k0,k1). Each reachable undefined cell becomes outside. Cells
     * are marked when pushed, so none is pushed twice, and on-surface cells stop the spread.
     */
    private void fillOutsideSurface(int i0, int j0, int k0, int i1, int j1, int k1) {
        short[][] dirs = {
                {1, 0, 0},
                {0, 1, 0},
                {0, 0, 1},
                {-1, 0, 0},
                {0, -1, 0},
                {0, 0, -1}
        };
        ArrayDeque<Short[]> stack = new ArrayDeque<>();
        Short[] top = new Short[3];

        for (short i = (short) i0; i < i1; i++) {
            for (short j = (short) j0; j < j1; j++) {
                for (short k = (short) k0; k < k1; k++) {
                    if (getVoxel(i, j, k) == TYPE_UNDEFINED) {
                        top[0] = i;
                        top[1] = j;
                        top[2] = k;
                        stack.add(top);
                        setVoxel(top[0], top[1], top[2], TYPE_OUTSIDE_SURFACE);

                        while (!stack.isEmpty()) {
                            top = stack.pollLast();

                            for (short p = 0; p < 6; p++) {
                                short u = (short) (top[0] + dirs[p][0]);
                                short v = (short) (top[1] + dirs[p][1]);
                                short w = (short) (top[2] + dirs[p][2]);

                                // Neighbours off the grid, including -1 at the low edge, are
                                // skipped.
                                if (u >= 0 && u < dim[0] && v >= 0 && v < dim[1] && w >= 0 && w < dim[2]) {
                                    if (getVoxel(u, v, w) == TYPE_UNDEFINED) {
                                        setVoxel(u, v, w, TYPE_OUTSIDE_SURFACE);
                                        stack.add(new Short[]{u, v, w});
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The cell index grows fastest with i, then j, then k. Cell (1,2,3) in a 10x5x4 grid is at 1 +
     * 2*10 + 3*50 = 171.
     */
    private byte getVoxel(int i, int j, int k) {
        return data[i + j * dim[0] + k * dim[0] * dim[1]];
    }

    private void setVoxel(int i, int j, int k, byte value) {
        data[i + j * dim[0] + k * dim[0] * dim[1]] = value;
    }

    /**
     * Outside cells are dropped. The counts are recounted from the grid rather than taken from
     * this object's counters.
     */
    protected VoxelSet toVoxelSet() {
        VoxelSet voxelSet = new VoxelSet();

        System.arraycopy(minBB, 0, voxelSet.minBB, 0, 3);
        voxelSet.scale = scale;
        voxelSet.unitVolume = scale * scale * scale;

        int i, j, k;
        short sx = dim[0];
        short sy = dim[1];
        short sz = dim[2];

        voxelSet.numVoxelsOnSurface = 0;
        voxelSet.numVoxelsInsideSurface = 0;

        for (i = 0; i < sx; i++) {
            for (j = 0; j < sy; j++) {
                for (k = 0; k < sz; k++) {
                    byte voxelType = getVoxel(i, j, k);

                    if (voxelType == TYPE_INSIDE_SURFACE) {
                        Voxel voxel = new Voxel();
                        voxel.coord[0] = (short) i;
                        voxel.coord[1] = (short) j;
                        voxel.coord[2] = (short) k;
                        voxel.type = TYPE_INSIDE_SURFACE;
                        voxelSet.voxels.add(voxel);
                        voxelSet.numVoxelsInsideSurface++;
                    } else if (voxelType == TYPE_ON_SURFACE) {
                        Voxel voxel = new Voxel();
                        voxel.coord[0] = (short) i;
                        voxel.coord[1] = (short) j;
                        voxel.coord[2] = (short) k;
                        voxel.type = TYPE_ON_SURFACE;
                        voxelSet.voxels.add(voxel);
                        voxelSet.numVoxelsOnSurface++;
                    }
                }
            }
        }

        return voxelSet;
    }

    /**
     * Expects vertices as flat x,y,z triples and indices as triangle triples. The largest side
     * gets exactly resolution cells, and the others are scaled in proportion plus two cells of
     * margin. For a 10x5x2 box and resolution 20, dim becomes 20, 12 and 6.
     */
    protected void voxelize(float[] vertices, short[] indices, short resolution) {
        Box3 box = new Box3().setFromArray(vertices);
        Vector3 size = box.getSize();

        box.min.toArray(minBB, 0);

        float largestSideLength;
        float sideLengthScale;

        if (size.x > size.y && size.x > size.z) {
            largestSideLength = size.x;
            dim[0] = resolution;
            dim[1] = (short) ((size.y * resolution / size.x) + 2);
            dim[2] = (short) ((size.z * resolution / size.x) + 2);
        } else if (size.y > size.x && size.y > size.z) {
            largestSideLength = size.y;
            dim[1] = resolution;
            dim[0] = (short) ((size.x * resolution / size.y) + 2);
            dim[2] = (short) ((size.z * resolution / size.y) + 2);
        } else {
            largestSideLength = size.z;
            dim[2] = resolution;
            dim[0] = (short) ((size.x * resolution / size.z) + 2);
            dim[1] = (short) ((size.y * resolution / size.z) + 2);
        }

        // With resolution 20 and a largest side of 10, scale is 10/19 and sideLengthScale is 1.9.
        // The far end of that side then maps to coordinate 19, the last cell.
        scale = largestSideLength / (resolution - 1);

        sideLengthScale = (resolution - 1) / largestSideLength;
        data = new byte[dim[0] * dim[1] * dim[2]];

        numVoxelsOnSurface = 0;
        numVoxelsInsideSurface = 0;

        Triangle triangle = new Triangle();
        Vector3 voxel = new Vector3();
        Vector3 voxelSize = new Vector3(0.5f);

        for (int i = 0; i < indices.length; i += 3) {
            triangle.setFromArray(vertices, indices, i);

            int i0 = 0, j0 = 0, k0 = 0;
            int i1 = 0, j1 = 0, k1 = 0;

            for (int j = 0; j < 3; j++) {
                Vector3 point = triangle.get(j);

                // Moves the corner into grid units. For example, x 5 with origin 0 becomes 5 * 1.9
                // = 9.5.
                point.x = (point.x - minBB[0]) * sideLengthScale;
                point.y = (point.y - minBB[1]) * sideLengthScale;
                point.z = (point.z - minBB[2]) * sideLengthScale;

                // Adding 0.5 before the int cast rounds non-negative values to the nearest cell,
                // so 9.5 becomes 10.
                int x = (int) (point.x + 0.5f);
                int y = (int) (point.y + 0.5f);
                int z = (int) (point.z + 0.5f);

                if (j == 0) {
                    i0 = x;
                    i1 = i0;
                    j0 = y;
                    j1 = j0;
                    k0 = z;
                    k1 = k0;
                } else {
                    if (x < i0) {
                        i0 = x;
                    }

                    if (y < j0) {
                        j0 = y;
                    }

                    if (z < k0) {
                        k0 = z;
                    }

                    if (x > i1) {
                        i1 = x;
                    }

                    if (y > j1) {
                        j1 = y;
                    }

                    if (z > k1) {
                        k1 = z;
                    }
                }
            }

            // Widens the candidate range by one cell on each side, clamped to the grid, so grazed
            // cells are still tested. The upper bounds are exclusive in the loops below.
            if (i0 > 0) i0--;
            if (j0 > 0) j0--;
            if (k0 > 0) k0--;
            if (i1 < dim[0]) i1++;
            if (j1 < dim[1]) j1++;
            if (k1 < dim[2]) k1++;

            for (int x = i0; x < i1; x++) {
                voxel.x = x;

                for (int y = j0; y < j1; y++) {
                    voxel.y = y;

                    for (int z = k0; z < k1; z++) {
                        voxel.z = z;

                        // The undefined check counts each surface cell once, even when several
                        // triangles touch it.
                        if (getVoxel(x, y, z) == TYPE_UNDEFINED && Box3.intersects(voxel, voxelSize, triangle)) {
                            setVoxel(x, y, z, TYPE_ON_SURFACE);
                            numVoxelsOnSurface++;
                        }
                    }
                }
            }
        }

        // Seeds the fill from the six boundary slabs in turn: z first, z last, y first, y last, x
        // first, x last. fillInsideSurface must come after them, or space connected to the
        // boundary would be marked inside.
        fillOutsideSurface(0, 0, 0, dim[0], dim[1], 1);
        fillOutsideSurface(0, 0, dim[2] - 1, dim[0], dim[1], dim[2]);
        fillOutsideSurface(0, 0, 0, dim[0], 1, dim[2]);
        fillOutsideSurface(0, dim[1] - 1, 0, dim[0], dim[1], dim[2]);
        fillOutsideSurface(0, 0, 0, 1, dim[1], dim[2]);
        fillOutsideSurface(dim[0] - 1, 0, 0, dim[0], dim[1], dim[2]);
        fillInsideSurface();
    }
}
