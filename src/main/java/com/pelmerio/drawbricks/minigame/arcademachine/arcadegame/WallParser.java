package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame;

import android.graphics.Point;
import android.util.SparseBooleanArray;

import com.pelmerio.bricks3dengine.math.Vector4;

import java.util.ArrayList;

/**
 * Parses a map into a list of wall paths. A path is a list of points, one per wall fragment.
 * The x and y values of a point hold the start of the fragment; when the path turned before the
 * fragment, z and w hold the corner that joins it to the previous fragment, otherwise they are NaN.
 * <p>
 * The wall parsing is done in two phases: The first phase marks which tiles can potentially have
 * some wall and the second, builds the paths that describe the wall based on these tiles
 */
public class WallParser {
    /**
     * The result paths.
     */
    public final ArrayList<ArrayList<Vector4>> paths = new ArrayList<>();

    private final Map map;
    /**
     * The padding applied to the wall path start points.
     */
    private float padding;

    public WallParser(Map map) {
        this.map = map;
    }

    /**
     * Gets the wall path start point for a tile and direction.
     *
     * @param tiles     The table of tiles with walls.
     * @param x         The tile X coordinate.
     * @param y         The tile Y coordinate.
     * @param direction The tile direction.
     * @return The start point.
     */
    private Vector4 getStartPoint(SparseBooleanArray tiles, int x, int y, byte direction) {
        Point dp = new Point();
        map.getDirectionPoint(dp, direction);
        // The two tiles beside the tile, relative to the direction, are checked. Padding stays set
        // for later points until makePath resets it.
        if (tiles.indexOfKey(toIndex(x + dp.y, y - dp.x)) < 0 || tiles.indexOfKey(toIndex(x - dp.y, y + dp.x)) < 0) {
            // One of the side tiles is not a wall tile
            padding = map.tileSize / 4F;
        }
        float base = -map.tileSize / 2F + padding;
        float height = map.tileSize / 2F;
        float rad = direction * 3.141592653589793F / 2F;
        float pc = (float) Math.cos(rad);
        float ps = (float) Math.sin(rad);
        // The offset (base, height) is rotated by a quarter turn per direction step and then moved
        // to the tile centre. With tileSize 8, padding 0 and direction 0, tile (0, 0) gives (0,
        // 8).
        return new Vector4((base * pc - height * ps) + ((float) x + 0.5F) * map.tileSize, (base * ps + height * pc) + ((float) y + 0.5F) * map.tileSize, Float.NaN, Float.NaN);
    }

    private void makePath(SparseBooleanArray tiles, final SparseBooleanArray marks, final int startX, final int startY) {
        ArrayList<Vector4> path = new ArrayList<>();

        Point dp = new Point();
        // Direction 1 is picked when the tile to the right is valid, and 2 when the tile below is.
        byte firstDirection = tiles.indexOfKey(toIndex(startX + 1, startY)) >= 0 ? (byte) 1 : tiles.indexOfKey(toIndex(startX, startY + 1)) >= 0 ? (byte) 2 : (byte) -1;
        map.getDirectionPoint(dp, firstDirection);

        byte direction = firstDirection;
        // The walk starts on the neighbour, since the start tile is already marked. It ends when
        // it comes back there facing the first direction.
        final int firstX = startX + dp.x;
        final int firstY = startY + dp.y;
        int x = firstX;
        int y = firstY;
        boolean aligned = false;
        padding = 0.0F;

        while (true) {
            // Mark the tile as already processed
            marks.put(toIndex(x, y), true);
            // Calculate the start point of the wall fragment for the current tile and direction
            Vector4 v = getStartPoint(tiles, x, y, direction);
            // If the path turned at the previous tile, store the corner that joins the previous
            // fragment to the current one.
            if (aligned) {
                Vector4 v2 = path.get(path.size() - 1);
                // The corner takes the coordinate along the new direction from the previous point
                // and the other coordinate from this one.
                if (dp.x == 0) {    // moving vertically
                    v.z = v.x;
                    v.w = v2.y;
                } else {    // moving horizontally
                    v.z = v2.x;
                    v.w = v.y;
                }
            }
            aligned = false;
            boolean turnedAround = false;

            // Checks if the tile on one side is filled, then the path turns towards it.
            if (tiles.indexOfKey(toIndex(x + dp.y, y - dp.x)) >= 0) {
                // Adding 3 instead of subtracting 1 keeps the direction non-negative before the
                // modulo.
                direction += 3;
                direction %= 4;
                aligned = true;
            }
            // Checks if the tile ahead is filled, meaning that it should connect to that.
            else if (tiles.indexOfKey(toIndex(x + dp.x, y + dp.y)) >= 0) {
                // The direction is kept at the same value, it will be used in the calculation of the next point.
            }
            // Checks if the tile on the other side is empty, then the path turns around.
            else if (tiles.indexOfKey(toIndex(x - dp.y, y + dp.x)) < 0) {
                direction += 2;
                direction %= 4;
                turnedAround = true;
            }
            // Otherwise the path turns towards the other side
            else {
                direction++;
                direction %= 4;
                aligned = true;
            }

            // dp must follow the new direction before the step below and the turn-around points.
            map.getDirectionPoint(dp, direction);

            path.add(v);
            // When turning around, add the edge fragments to connect
            if (turnedAround) {
                // Calculate the end point of the wall fragment for the previous tile and current direction
                v = getStartPoint(tiles, x - dp.x, y - dp.y, (byte) ((direction + 2) % 4));
                // This is the point the next tile in the old direction would start at, which
                // closes the current fragment.
                path.add(v);
                // Calculate the start point of the wall fragment for the current tile and next direction.
                // Uses the current direction, as the path is now advancing the next tile.
                v = getStartPoint(tiles, x, y, direction);
                path.add(v);
            }

            // Goes to the next tile
            x += dp.x;
            y += dp.y;

            // Check if it has reached the end of the path
            if (x == firstX && y == firstY && direction == firstDirection)
                break;
        }

        paths.add(path);
    }

    private int toIndex(int x, int y) {
        // Columns extend two tiles past each side of the map; tiles out of range map to -1.
        if (x < -2 || x >= map.width + 2 || y < 0 || y >= map.height)
            return -1;
        // Columns are offset by two and rows are width + 4 wide; with width 10, tile (0, 1) gives
        // 0 + 2 + 1 * 14 = 16. Out-of-range tiles give -1, which is never stored as a key.
        return x + 2 + y * (map.width + 4);
    }

    public void parse() {
        SparseBooleanArray voidTiles = new SparseBooleanArray();
        SparseBooleanArray tiles = new SparseBooleanArray();

        for (int y = 0; y < map.height; y++) {
            for (int x = 0; x < map.width; x++) {
                // Only empty tiles can have walls
                if (map.getTile(x, y) != 0)
                    continue;
                // Discards empty tiles that do not have any tiles around
                if (map.getTile(x - 1, y) == 0 && map.getTile(x + 1, y) == 0 && map.getTile(x, y - 1) == 0 && map.getTile(x, y + 1) == 0 && map.getTile(x - 1, y - 1) == 0 && map.getTile(x - 1, y + 1) == 0 && map.getTile(x + 1, y - 1) == 0 && map.getTile(x + 1, y + 1) == 0)
                    continue;
                // Marks the tile as a valid tile
                voidTiles.put(toIndex(x, y), true);
            }
        }

        // For each tile marked as valid and not yet visited, builds a path.
        for (int y = 0; y < map.height; y++) {
            for (int x = 0; x < map.width; x++) {
                int index = toIndex(x, y);
                // Is marked as valid and was not visited
                if (voidTiles.indexOfKey(index) >= 0 && tiles.indexOfKey(index) < 0) {
                    // Marks the beginning of a path, which is the first unvisited tile in the scanning order.
                    tiles.put(index, true);
                    // voidTiles is passed as the wall tiles and tiles as the visit marks, so no
                    // tile starts two paths.
                    makePath(voidTiles, tiles, x, y);
                }
            }
        }
    }
}
