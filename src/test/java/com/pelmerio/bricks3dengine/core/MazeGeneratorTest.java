/*
 * Generates mazes of several shapes and cell sizes, five times each, and inspects the byte grid
 * from makeMap. It checks the grid's size, walls on the border and at cell-line crossings, and
 * free cell interiors. It then counts the openings between neighboring cells and floods the free
 * positions from the first cell. Exactly rows*columns-1 openings plus every cell reached means the
 * passages form a spanning tree: connected, with no loops.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayDeque;

public class MazeGeneratorTest {

    @Test
    public void mapIsAPerfectMazeWithWallsOnTheCellLines() {
        // Each entry is {rows, columns, cellSize}. The single-row and 1x1 cases cover a corridor
        // and a maze with zero openings.
        int[][] shapes = {{16, 16, 8}, {5, 9, 2}, {1, 7, 3}, {1, 1, 4}};
        for (int[] shape : shapes) {
            int rows = shape[0], columns = shape[1], cellSize = shape[2];
            for (int run = 0; run < 5; run++) {
                MazeGenerator maze = new MazeGenerator(rows, columns);
                maze.setCellSize(cellSize);
                maze.generate();
                byte[][] map = maze.makeMap();
                // The maze's own string form goes into every failure message, so a failing layout
                // can be seen.
                String name = rows + "x" + columns + "/" + cellSize + ":\n" + maze;

                // One grid line per cell plus a closing line: 16 rows of size 8 give 129.
                assertEquals(name, rows * cellSize + 1, map.length);
                assertEquals(name, columns * cellSize + 1, map[0].length);
                for (int i = 0; i < map.length; i++) {
                    for (int j = 0; j < map[i].length; j++) {
                        boolean border = i == 0 || j == 0 || i == map.length - 1 || j == map[i].length - 1;
                        // Positions with exactly one coordinate on a cell line are the wall
                        // segments between cells, which may be open or closed, so neither flag
                        // covers them.
                        boolean corner = i % cellSize == 0 && j % cellSize == 0;
                        boolean inside = i % cellSize != 0 && j % cellSize != 0;
                        if (border || corner) assertEquals(name + " wall at " + i + "," + j, 1, map[i][j]);
                        if (inside) assertEquals(name + " free at " + i + "," + j, 0, map[i][j]);
                    }
                }

                // Openings between neighboring cells: a tree has exactly cells - 1 of them.
                int openings = 0;
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < columns; c++) {
                        // For cell (r, c), the wall to its right lies on column (c+1)*cellSize,
                        // and row r*cellSize+1 is the cell's first interior row. A 0 there counts
                        // that wall as open.
                        if (c < columns - 1 && map[r * cellSize + 1][(c + 1) * cellSize] == 0) openings++;
                        // Likewise, the wall below cell (r, c) lies on row (r+1)*cellSize, sampled
                        // at the cell's first interior column.
                        if (r < rows - 1 && map[(r + 1) * cellSize][c * cellSize + 1] == 0) openings++;
                    }
                }
                assertEquals(name, rows * columns - 1, openings);

                // Flood the free positions from the first cell: every cell must be reached.
                boolean[][] seen = new boolean[map.length][map[0].length];
                ArrayDeque<int[]> queue = new ArrayDeque<>();
                queue.add(new int[]{1, 1});
                seen[1][1] = true;
                while (!queue.isEmpty()) {
                    int[] p = queue.poll();
                    int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                    for (int[] s : steps) {
                        // No bounds check is needed: the border was asserted to be all walls, so
                        // the flood never steps past index 0 or the last index.
                        int i = p[0] + s[0], j = p[1] + s[1];
                        if (map[i][j] == 0 && !seen[i][j]) {
                            seen[i][j] = true;
                            queue.add(new int[]{i, j});
                        }
                    }
                }
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < columns; c++) {
                        // Each cell is tested at its first interior position, the same point the
                        // flood started from for cell 0,0.
                        assertEquals(name + " cell " + r + "," + c + " unreachable", true,
                                seen[r * cellSize + 1][c * cellSize + 1]);
                    }
                }
            }
        }
    }
}
