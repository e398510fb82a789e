package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame;

import android.graphics.Point;

/**
 * The tiles of a maze, read from rows of characters: '#' is a wall (tile 0, and so is everything
 * outside the map), '.' a dot, 'o' a power dot, and ' ', 'P' (the player's start) and 'G' (a
 * ghost's start) empty floor. Tile (x, y) covers pixels x * tileSize to (x + 1) * tileSize, y
 * growing downward.
 */
public class Map {
    public static final int WALL = 0;
    public static final int DOT = 1;
    public static final int POWER_DOT = 2;
    public static final int FLOOR = 3;

    public final int width;
    public final int height;
    public final float tileSize;
    public final Point playerStart = new Point();
    public final Point[] ghostStarts;

    private final String[] rows;
    private final byte[] tiles;

    public Map(String[] rows, float tileSize) {
        this.rows = rows;
        this.tileSize = tileSize;
        height = rows.length;
        int w = 0;
        for (String row : rows) {
            w = Math.max(w, row.length());
        }
        width = w;
        tiles = new byte[width * height];
        int ghostCount = 0;
        for (String row : rows) {
            for (int i = 0; i < row.length(); i++) {
                if (row.charAt(i) == 'G') ghostCount++;
            }
        }
        ghostStarts = new Point[ghostCount];
        reset();
    }

    /**
     * Lays the dots out again.
     */
    public void reset() {
        int ghost = 0;
        for (int y = 0; y < height; y++) {
            String row = rows[y];
            for (int x = 0; x < width; x++) {
                char c = x < row.length() ? row.charAt(x) : '#';
                byte tile;
                switch (c) {
                    case '.':
                        tile = DOT;
                        break;
                    case 'o':
                        tile = POWER_DOT;
                        break;
                    case '#':
                        tile = WALL;
                        break;
                    default:
                        tile = FLOOR;
                        break;
                }
                if (c == 'P') {
                    playerStart.set(x, y);
                } else if (c == 'G') {
                    if (ghostStarts[ghost] == null) ghostStarts[ghost] = new Point();
                    ghostStarts[ghost++].set(x, y);
                }
                tiles[x + y * width] = tile;
            }
        }
    }

    public int getTile(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) return WALL;
        return tiles[x + y * width];
    }

    public void setTile(int x, int y, int tile) {
        if (x < 0 || x >= width || y < 0 || y >= height) return;
        tiles[x + y * width] = (byte) tile;
    }

    public boolean isWalkable(int x, int y) {
        return getTile(x, y) != WALL;
    }

    public int countDots() {
        int count = 0;
        for (byte tile : tiles) {
            if (tile == DOT || tile == POWER_DOT) count++;
        }
        return count;
    }

    /**
     * The step of a direction: 0 up, 1 right, 2 down, 3 left; any other gives no step.
     */
    public void getDirectionPoint(Point dp, byte direction) {
        switch (direction) {
            case 0:
                dp.set(0, -1);
                break;
            case 1:
                dp.set(1, 0);
                break;
            case 2:
                dp.set(0, 1);
                break;
            case 3:
                dp.set(-1, 0);
                break;
            default:
                dp.set(0, 0);
                break;
        }
    }
}
