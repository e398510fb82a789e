package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

/**
 * A uniform grid over a box centred on the origin, holding bodies as spheres. Each entry sits in
 * every cell its sphere's box touches; positions outside the grid fall into the border cells.
 */
public class GridIndex {
    private final float[] size;
    private final int[] divisions;
    private final float[] cellSize;
    private final ArrayList<Integer>[] cells;

    private final ArrayList<Entry> entries = new ArrayList<>();
    private final ArrayList<Integer> freeIds = new ArrayList<>();
    private final int[] range = new int[6];
    private int queryStamp;

    private static class Entry {
        final Vector3 position = new Vector3();
        float radius;
        Body body;
        int stamp;
        /**
         * The cell range the entry is filed under: min and max index per axis.
         */
        final int[] range = new int[6];
    }

    /**
     * @param sizeX      Width of the grid.
     * @param sizeY      Height of the grid.
     * @param sizeZ      Depth of the grid.
     * @param divisionsX Number of cells along X.
     * @param divisionsY Number of cells along Y.
     * @param divisionsZ Number of cells along Z.
     */
    @SuppressWarnings("unchecked")
    public GridIndex(float sizeX, float sizeY, float sizeZ, int divisionsX, int divisionsY, int divisionsZ) {
        size = new float[]{sizeX, sizeY, sizeZ};
        divisions = new int[]{Math.max(1, divisionsX), Math.max(1, divisionsY), Math.max(1, divisionsZ)};
        cellSize = new float[]{sizeX / divisions[0], sizeY / divisions[1], sizeZ / divisions[2]};
        cells = new ArrayList[divisions[0] * divisions[1] * divisions[2]];
    }

    /**
     * Files a body as a sphere and returns the id to update or remove it with.
     */
    public synchronized int add(Vector3 position, float radius, Body body) {
        int id;
        Entry entry;
        if (!freeIds.isEmpty()) {
            id = freeIds.remove(freeIds.size() - 1);
            entry = entries.get(id);
        } else {
            id = entries.size();
            entry = new Entry();
            entries.add(entry);
        }
        entry.body = body;
        entry.position.copy(position);
        entry.radius = radius;
        computeRange(entry.position, radius, entry.range);
        file(id, entry.range, true);
        return id;
    }

    /**
     * Moves the sphere of an entry.
     */
    public synchronized void update(int id, Vector3 position, float radius) {
        Entry entry = entries.get(id);
        entry.position.copy(position);
        entry.radius = radius;
        computeRange(position, radius, range);
        if (!sameRange(range, entry.range)) {
            file(id, entry.range, false);
            System.arraycopy(range, 0, entry.range, 0, 6);
            file(id, entry.range, true);
        }
    }

    public synchronized void remove(int id) {
        Entry entry = entries.get(id);
        if (entry.body == null) {
            return;
        }
        file(id, entry.range, false);
        entry.body = null;
        freeIds.add(id);
    }

    /**
     * Adds to result, once each, the bodies whose sphere overlaps box.
     */
    public synchronized void query(Box3 box, ArrayList<Body> result) {
        queryStamp++;
        computeRange(box.min, 0, range);
        int minX = range[0], minY = range[1], minZ = range[2];
        computeRange(box.max, 0, range);
        for (int x = minX; x <= range[3]; x++) {
            for (int y = minY; y <= range[4]; y++) {
                for (int z = minZ; z <= range[5]; z++) {
                    ArrayList<Integer> cell = cells[cellIndex(x, y, z)];
                    if (cell == null) {
                        continue;
                    }
                    for (int i = 0, n = cell.size(); i < n; i++) {
                        Entry entry = entries.get(cell.get(i));
                        if (entry.stamp != queryStamp && intersects(box, entry)) {
                            entry.stamp = queryStamp;
                            result.add(entry.body);
                        }
                    }
                }
            }
        }
    }

    private static boolean intersects(Box3 box, Entry entry) {
        // Distance from the sphere centre to the nearest point of the box.
        Vector3 p = entry.position;
        float dx = Math.max(box.min.x - p.x, Math.max(0, p.x - box.max.x));
        float dy = Math.max(box.min.y - p.y, Math.max(0, p.y - box.max.y));
        float dz = Math.max(box.min.z - p.z, Math.max(0, p.z - box.max.z));
        return dx * dx + dy * dy + dz * dz <= entry.radius * entry.radius;
    }

    private void file(int id, int[] range, boolean add) {
        for (int x = range[0]; x <= range[3]; x++) {
            for (int y = range[1]; y <= range[4]; y++) {
                for (int z = range[2]; z <= range[5]; z++) {
                    int index = cellIndex(x, y, z);
                    if (add) {
                        if (cells[index] == null) {
                            cells[index] = new ArrayList<>();
                        }
                        cells[index].add(id);
                    } else if (cells[index] != null) {
                        cells[index].remove(Integer.valueOf(id));
                    }
                }
            }
        }
    }

    /**
     * The cell indices of the box around a sphere: minimums in 0..2, maximums in 3..5.
     */
    private void computeRange(Vector3 center, float radius, int[] result) {
        result[0] = cellOf(center.x - radius, 0);
        result[1] = cellOf(center.y - radius, 1);
        result[2] = cellOf(center.z - radius, 2);
        result[3] = cellOf(center.x + radius, 0);
        result[4] = cellOf(center.y + radius, 1);
        result[5] = cellOf(center.z + radius, 2);
    }

    private int cellOf(float value, int axis) {
        int cell = (int) Math.floor((value + size[axis] / 2) / cellSize[axis]);
        return Math.max(0, Math.min(divisions[axis] - 1, cell));
    }

    private int cellIndex(int x, int y, int z) {
        return (x * divisions[1] + y) * divisions[2] + z;
    }

    private static boolean sameRange(int[] a, int[] b) {
        for (int i = 0; i < 6; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
