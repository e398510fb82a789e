package com.pelmerio.bricks3dengine.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

/**
 * A perfect maze of rows x columns cells: every cell can be reached from every other by exactly
 * one path. generate() carves it with a randomized depth-first search; makeMap() draws it as a grid
 * of walls.
 */
public class MazeGenerator {

    private final int rows;
    private final int columns;
    private final Random random = new Random();
    private int cellSize = 2;

    /**
     * openRight[r][c]: passage between cell (r, c) and (r, c + 1); openDown[r][c]: between (r, c)
     * and (r + 1, c).
     */
    private boolean[][] openRight;
    private boolean[][] openDown;

    public MazeGenerator(int rows, int columns) {
        if (rows < 1 || columns < 1) {
            throw new IllegalArgumentException("A maze needs at least one cell: " + rows + "x" + columns);
        }
        this.rows = rows;
        this.columns = columns;
        openRight = new boolean[rows][columns];
        openDown = new boolean[rows][columns];
    }

    /**
     * Map positions from one cell's wall line to the next, at least 2 (one wall, one free position).
     */
    public void setCellSize(int cellSize) {
        if (cellSize < 2) {
            throw new IllegalArgumentException("Cell size must be at least 2: " + cellSize);
        }
        this.cellSize = cellSize;
    }

    /**
     * Carves a new maze, replacing the previous one.
     */
    public MazeGenerator generate() {
        openRight = new boolean[rows][columns];
        openDown = new boolean[rows][columns];
        boolean[][] visited = new boolean[rows][columns];
        Deque<int[]> stack = new ArrayDeque<>();
        int startRow = random.nextInt(rows);
        int startColumn = random.nextInt(columns);
        visited[startRow][startColumn] = true;
        stack.push(new int[]{startRow, startColumn});
        int[][] neighbors = new int[4][];
        while (!stack.isEmpty()) {
            int[] cell = stack.peek();
            int r = cell[0], c = cell[1];
            int count = 0;
            if (r > 0 && !visited[r - 1][c]) neighbors[count++] = new int[]{r - 1, c};
            if (r < rows - 1 && !visited[r + 1][c]) neighbors[count++] = new int[]{r + 1, c};
            if (c > 0 && !visited[r][c - 1]) neighbors[count++] = new int[]{r, c - 1};
            if (c < columns - 1 && !visited[r][c + 1]) neighbors[count++] = new int[]{r, c + 1};
            if (count == 0) {
                stack.pop();
                continue;
            }
            int[] next = neighbors[random.nextInt(count)];
            if (next[0] != r) {
                openDown[Math.min(r, next[0])][c] = true;
            } else {
                openRight[r][Math.min(c, next[1])] = true;
            }
            visited[next[0]][next[1]] = true;
            stack.push(next);
        }
        return this;
    }

    /**
     * The maze as (rows * cellSize + 1) x (columns * cellSize + 1) positions, row by row; 1 is a
     * wall, 0 free. Wall lines run along every multiple of cellSize, the outer ones closed, and a
     * passage between two cells clears the line between them except at the corners.
     */
    public byte[][] makeMap() {
        byte[][] map = new byte[rows * cellSize + 1][columns * cellSize + 1];
        for (int r = 0; r <= rows; r++) {
            for (int c = 0; c < columns; c++) {
                boolean open = r > 0 && r < rows && openDown[r - 1][c];
                for (int k = 0; k <= cellSize; k++) {
                    boolean corner = k == 0 || k == cellSize;
                    if (corner || !open) {
                        map[r * cellSize][c * cellSize + k] = 1;
                    }
                }
            }
        }
        for (int c = 0; c <= columns; c++) {
            for (int r = 0; r < rows; r++) {
                boolean open = c > 0 && c < columns && openRight[r][c - 1];
                for (int k = 0; k <= cellSize; k++) {
                    boolean corner = k == 0 || k == cellSize;
                    if (corner || !open) {
                        map[r * cellSize + k][c * cellSize] = 1;
                    }
                }
            }
        }
        return map;
    }

    /**
     * The maze drawn with "+", "--" and "|", one text line per line of walls or cells.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                builder.append(r > 0 && openDown[r - 1][c] ? "+  " : "+--");
            }
            builder.append("+\n|");
            for (int c = 0; c < columns; c++) {
                builder.append(c < columns - 1 && openRight[r][c] ? "   " : "  |");
            }
            builder.append('\n');
        }
        for (int c = 0; c < columns; c++) {
            builder.append("+--");
        }
        return builder.append("+\n").toString();
    }

    /**
     * Writes toString() to standard output (the log on Android).
     */
    public void print() {
        System.out.print(this);
    }
}
