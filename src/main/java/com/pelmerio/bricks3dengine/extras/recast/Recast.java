package com.pelmerio.bricks3dengine.extras.recast;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds where an agent can walk in a triangle soup, the Recast way: the triangles are voxelized
 * into columns of solid spans; the tops of spans made by gentle enough slopes, with the agent's
 * headroom above them, are walkable cells; cells join their neighbours within a climbable step;
 * the walkable area is shrunk by the agent's radius away from walls and drops; and what is left is
 * cut into convex polygons. Heights are those of the span tops, rounded up to the cell height (a
 * floor exactly on a cell boundary one cell higher), plus one cell height as Recast's detail mesh
 * adds: a floor at y = 0 with 16-unit cells comes out at 32.
 */
public class Recast {

    /**
     * How the walkable cells are cut into polygons. MONOTONE sweeps the grid row by row and grows
     * rectangles of cells at one height.
     */
    public enum PartitionType {
        MONOTONE
    }

    private static final int[] DX = {-1, 0, 1, 0};
    private static final int[] DZ = {0, 1, 0, -1};
    private static final int PLUS_X = 2, PLUS_Z = 1;

    private static final class Span {
        int min, max;
        boolean walkable;
        Span next;
    }

    /**
     * The walkable surface of triangles (x, y, z per corner, three corners per triangle, facing
     * up when counter-clockwise seen from above) as convex polygons, counter-clockwise seen from
     * above.
     */
    public static List<List<Vector3>> buildPolygons(float[] vertices, RecastConfig config) {
        ArrayList<List<Vector3>> polygons = new ArrayList<>();
        int triangles = vertices.length / 9;
        if (triangles == 0) {
            return polygons;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < triangles * 9; i += 3) {
            minX = Math.min(minX, vertices[i]);
            minY = Math.min(minY, vertices[i + 1]);
            minZ = Math.min(minZ, vertices[i + 2]);
            maxX = Math.max(maxX, vertices[i]);
            maxZ = Math.max(maxZ, vertices[i + 2]);
        }
        float cs = config.cellSize, ch = config.cellHeight;
        int width = Math.max(1, (int) Math.ceil((maxX - minX) / cs));
        int depth = Math.max(1, (int) Math.ceil((maxZ - minZ) / cs));

        Span[] columns = new Span[width * depth];
        rasterize(vertices, triangles, config, columns, width, depth, minX, minY, minZ);

        // Walkable cells: tops of walkable spans with the agent's headroom above.
        int walkableHeight = config.walkableHeight();
        int[] columnStart = new int[width * depth + 1];
        ArrayList<int[]> cells = new ArrayList<>(); // {x, z, floor, ceiling}
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                int index = x + z * width;
                columnStart[index] = cells.size();
                for (Span s = columns[index]; s != null; s = s.next) {
                    int ceiling = s.next != null ? s.next.min : Integer.MAX_VALUE;
                    if (s.walkable && (long) ceiling - s.max >= walkableHeight) {
                        cells.add(new int[]{x, z, s.max, ceiling});
                    }
                }
            }
        }
        columnStart[width * depth] = cells.size();
        int count = cells.size();

        // Neighbours within a climbable step, with headroom across the step.
        int climb = config.walkableClimb();
        int[][] links = new int[count][4];
        for (int c = 0; c < count; c++) {
            int[] cell = cells.get(c);
            for (int dir = 0; dir < 4; dir++) {
                links[c][dir] = -1;
                int nx = cell[0] + DX[dir], nz = cell[1] + DZ[dir];
                if (nx < 0 || nz < 0 || nx >= width || nz >= depth) continue;
                int column = nx + nz * width;
                for (int n = columnStart[column]; n < columnStart[column + 1]; n++) {
                    int[] other = cells.get(n);
                    long gap = (long) Math.min(cell[3], other[3]) - Math.max(cell[2], other[2]);
                    if (Math.abs(other[2] - cell[2]) <= climb && gap >= walkableHeight) {
                        links[c][dir] = n;
                        break;
                    }
                }
            }
        }

        // Keep the agent's radius from every border: drop cells fewer steps than the radius away
        // from a cell that misses a neighbour.
        int[] distance = new int[count];
        Arrays.fill(distance, Integer.MAX_VALUE);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int c = 0; c < count; c++) {
            for (int dir = 0; dir < 4; dir++) {
                if (links[c][dir] < 0) {
                    distance[c] = 0;
                    queue.add(c);
                    break;
                }
            }
        }
        while (!queue.isEmpty()) {
            int c = queue.poll();
            for (int dir = 0; dir < 4; dir++) {
                int n = links[c][dir];
                if (n >= 0 && distance[n] > distance[c] + 1) {
                    distance[n] = distance[c] + 1;
                    queue.add(n);
                }
            }
        }
        int radius = config.walkableRadius();
        boolean[] open = new boolean[count];
        for (int c = 0; c < count; c++) {
            open[c] = distance[c] >= radius;
        }

        // Rectangles of open cells at one height, grown along x and then along z.
        boolean[] used = new boolean[count];
        for (int c = 0; c < count; c++) {
            if (!open[c] || used[c]) continue;
            int floor = cells.get(c)[2];
            ArrayList<Integer> row = new ArrayList<>();
            row.add(c);
            for (int n = step(links, c, PLUS_X, open, used, cells, floor); n >= 0; n = step(links, n, PLUS_X, open, used, cells, floor)) {
                row.add(n);
            }
            ArrayList<Integer> rectangle = new ArrayList<>(row);
            // Cells are marked used as their row joins, so step() never offers them again.
            for (int r : row) {
                used[r] = true;
            }
            while (true) {
                ArrayList<Integer> next = new ArrayList<>();
                for (int r : row) {
                    int n = step(links, r, PLUS_Z, open, used, cells, floor);
                    if (n < 0 || (!next.isEmpty() && links[next.get(next.size() - 1)][PLUS_X] != n)) {
                        next = null;
                        break;
                    }
                    next.add(n);
                }
                if (next == null) break;
                rectangle.addAll(next);
                for (int r : next) {
                    used[r] = true;
                }
                row = next;
            }

            int[] first = cells.get(c);
            int[] last = cells.get(rectangle.get(rectangle.size() - 1));
            float x0 = minX + first[0] * cs, x1 = minX + (last[0] + 1) * cs;
            float z0 = minZ + first[1] * cs, z1 = minZ + (last[1] + 1) * cs;
            float y = minY + (floor + 1) * ch;
            ArrayList<Vector3> polygon = new ArrayList<>(4);
            polygon.add(new Vector3(x0, y, z0));
            polygon.add(new Vector3(x0, y, z1));
            polygon.add(new Vector3(x1, y, z1));
            polygon.add(new Vector3(x1, y, z0));
            polygons.add(polygon);
        }
        return polygons;
    }

    /**
     * The open, unused neighbour of cell c in direction dir at the same height, or -1.
     */
    private static int step(int[][] links, int c, int dir, boolean[] open, boolean[] used, ArrayList<int[]> cells, int floor) {
        int n = links[c][dir];
        return n >= 0 && open[n] && !used[n] && cells.get(n)[2] == floor ? n : -1;
    }

    /**
     * Adds the spans of every triangle, clipped cell by cell.
     */
    private static void rasterize(float[] vertices, int triangles, RecastConfig config, Span[] columns, int width, int depth,
                                  float minX, float minY, float minZ) {
        float cs = config.cellSize, ch = config.cellHeight;
        float walkableY = (float) Math.cos(Math.toRadians(config.agentMaxSlope));
        int mergeThreshold = config.walkableClimb();
        for (int t = 0; t < triangles; t++) {
            int o = t * 9;
            float ax = vertices[o + 3] - vertices[o], ay = vertices[o + 4] - vertices[o + 1], az = vertices[o + 5] - vertices[o + 2];
            float bx = vertices[o + 6] - vertices[o], by = vertices[o + 7] - vertices[o + 1], bz = vertices[o + 8] - vertices[o + 2];
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            boolean walkable = length > 0 && ny / length >= walkableY;

            float[] polygon = Arrays.copyOfRange(vertices, o, o + 9);
            float tz0 = Math.min(polygon[2], Math.min(polygon[5], polygon[8]));
            float tz1 = Math.max(polygon[2], Math.max(polygon[5], polygon[8]));
            int z0 = Math.max(0, (int) Math.floor((tz0 - minZ) / cs));
            int z1 = Math.min(depth - 1, (int) Math.floor((tz1 - minZ) / cs));
            for (int z = z0; z <= z1; z++) {
                float[] rowPolygon = clip(clip(polygon, 2, minZ + z * cs, true), 2, minZ + (z + 1) * cs, false);
                if (rowPolygon.length < 9) continue;
                float rx0 = Float.MAX_VALUE, rx1 = -Float.MAX_VALUE;
                for (int i = 0; i < rowPolygon.length; i += 3) {
                    rx0 = Math.min(rx0, rowPolygon[i]);
                    rx1 = Math.max(rx1, rowPolygon[i]);
                }
                int x0 = Math.max(0, (int) Math.floor((rx0 - minX) / cs));
                int x1 = Math.min(width - 1, (int) Math.floor((rx1 - minX) / cs));
                for (int x = x0; x <= x1; x++) {
                    float[] cell = clip(clip(rowPolygon, 0, minX + x * cs, true), 0, minX + (x + 1) * cs, false);
                    if (cell.length < 9) continue;
                    float y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
                    for (int i = 1; i < cell.length; i += 3) {
                        y0 = Math.min(y0, cell[i]);
                        y1 = Math.max(y1, cell[i]);
                    }
                    int smin = Math.max(0, (int) Math.floor((y0 - minY) / ch));
                    int smax = Math.max(smin + 1, (int) Math.ceil((y1 - minY) / ch));
                    addSpan(columns, x + z * width, smin, smax, walkable, mergeThreshold);
                }
            }
        }
    }

    /**
     * Merges the span into the column's list, which stays sorted and free of overlaps. Where
     * spans merge, the top that is highest decides whether it is walkable; tops within the merge
     * threshold of each other are walkable if either is.
     */
    private static void addSpan(Span[] columns, int index, int min, int max, boolean walkable, int mergeThreshold) {
        Span span = new Span();
        span.min = min;
        span.max = max;
        span.walkable = walkable;
        Span previous = null;
        Span current = columns[index];
        while (current != null) {
            if (current.min > span.max) {
                break;
            } else if (current.max < span.min) {
                previous = current;
                current = current.next;
            } else {
                span.min = Math.min(span.min, current.min);
                int top = Math.max(span.max, current.max);
                if (Math.abs(top - current.max) <= mergeThreshold && Math.abs(top - span.max) <= mergeThreshold) {
                    span.walkable |= current.walkable;
                } else if (current.max > span.max) {
                    span.walkable = current.walkable;
                }
                span.max = top;
                Span next = current.next;
                if (previous != null) {
                    previous.next = next;
                } else {
                    columns[index] = next;
                }
                current = next;
            }
        }
        if (previous != null) {
            span.next = previous.next;
            previous.next = span;
        } else {
            span.next = columns[index];
            columns[index] = span;
        }
    }

    /**
     * The part of a convex polygon (x, y, z triples) on one side of the plane where coordinate
     * axis equals value: the greater side when greater is true.
     */
    private static float[] clip(float[] polygon, int axis, float value, boolean greater) {
        int n = polygon.length / 3;
        float[] out = new float[(n + 1) * 3 * 2];
        int count = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float di = (polygon[i * 3 + axis] - value) * (greater ? 1 : -1);
            float dj = (polygon[j * 3 + axis] - value) * (greater ? 1 : -1);
            if (di >= 0) {
                System.arraycopy(polygon, i * 3, out, count, 3);
                count += 3;
            }
            if ((di >= 0) != (dj >= 0)) {
                float t = di / (di - dj);
                for (int k = 0; k < 3; k++) {
                    out[count + k] = polygon[i * 3 + k] + (polygon[j * 3 + k] - polygon[i * 3 + k]) * t;
                }
                out[count + axis] = value;
                count += 3;
            }
        }
        return Arrays.copyOf(out, count);
    }
}
