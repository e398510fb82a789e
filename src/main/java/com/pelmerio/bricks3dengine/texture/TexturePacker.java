package com.pelmerio.bricks3dengine.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Packs rectangular tiles into one texture atlas. Tiles are added by id, fitTiles places them in
 * rows (tallest first) inside the maximum size, and createTextureAtlas draws them. Each tile's
 * index selects its offset and scale in getTileOffsetScale, so a shader can repeat a tile inside
 * the atlas.
 */
public class TexturePacker {

    private final LinkedHashMap<String, Tile> tiles = new LinkedHashMap<>();
    private int maxTextureWidth = 2048;
    private int maxTextureHeight = 2048;
    private int width = 0;
    private int height = 0;

    public void setMaxTextureWidth(int maxTextureWidth) {
        this.maxTextureWidth = maxTextureWidth;
    }

    public void setMaxTextureHeight(int maxTextureHeight) {
        this.maxTextureHeight = maxTextureHeight;
    }

    /**
     * Adding an id again keeps the first tile.
     */
    public Tile addTile(String id, int width, int height) {
        Tile tile = tiles.get(id);
        if (tile == null) {
            tile = new Tile(id, tiles.size(), width, height);
            tiles.put(id, tile);
        }
        return tile;
    }

    public Tile getTileById(String id) {
        return tiles.get(id);
    }

    public ArrayList<Tile> getTiles() {
        return new ArrayList<>(tiles.values());
    }

    /**
     * The atlas size after fitTiles: the used area rounded up to powers of two.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Places the tiles in shelves: sorted by height, left to right, a new row when the next one
     * would pass the maximum width. Returns false when they do not all fit in the maximum height;
     * the tiles that do not fit are left out of the atlas (fits false).
     */
    public boolean fitTiles() {
        ArrayList<Tile> sorted = new ArrayList<>(tiles.values());
        sorted.sort((a, b) -> a.height != b.height ? b.height - a.height : b.width - a.width);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        int usedHeight = 0;
        boolean all = true;
        for (Tile tile : sorted) {
            if (x + tile.width > maxTextureWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            if (tile.width > maxTextureWidth || y + tile.height > maxTextureHeight) {
                tile.fits = false;
                all = false;
                continue;
            }
            tile.x = x;
            tile.y = y;
            tile.fits = true;
            x += tile.width;
            rowHeight = Math.max(rowHeight, tile.height);
            usedWidth = Math.max(usedWidth, x);
            usedHeight = Math.max(usedHeight, y + tile.height);
        }
        width = Math.min(maxTextureWidth, powerOfTwo(usedWidth));
        height = Math.min(maxTextureHeight, powerOfTwo(usedHeight));
        for (Tile tile : tiles.values()) {
            tile.scaleX = width > 0 ? (float) tile.width / width : 0;
            tile.scaleY = height > 0 ? (float) tile.height / height : 0;
        }
        return all;
    }

    private static int powerOfTwo(int value) {
        int result = 1;
        while (result < value) result <<= 1;
        return result;
    }

    /**
     * Per tile index: offset x, offset y, scale x and scale y, in atlas UV units (y from the top).
     */
    public float[] getTileOffsetScale() {
        float[] values = new float[tiles.size() * 4];
        for (Tile tile : tiles.values()) {
            if (!tile.fits) continue;
            values[tile.index * 4] = width > 0 ? (float) tile.x / width : 0;
            values[tile.index * 4 + 1] = height > 0 ? (float) tile.y / height : 0;
            values[tile.index * 4 + 2] = tile.scaleX;
            values[tile.index * 4 + 3] = tile.scaleY;
        }
        return values;
    }

    /**
     * Draws the atlas: for each placed tile the drawer either paints on the canvas itself and
     * returns null, or returns a bitmap, which is drawn into the tile's place at the tile's size.
     */
    public Texture createTextureAtlas(TileDrawer drawer) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Tile tile : tiles.values()) {
            if (!tile.fits) continue;
            Bitmap image = drawer.draw(tile, canvas);
            if (image != null) {
                canvas.drawBitmap(image, null, new Rect(tile.x, tile.y, tile.x + tile.width, tile.y + tile.height), null);
            }
        }
        Texture texture = new Texture(bitmap);
        texture.setFilter(Filter.NEAREST);
        return texture;
    }

    public interface TileDrawer {
        Bitmap draw(Tile tile, Canvas canvas);
    }

    public static class Tile {
        public final String id;
        /**
         * The order the tile was added in.
         */
        public final int index;
        public final int width;
        public final int height;
        public int x;
        public int y;
        /**
         * Tile size over atlas size.
         */
        public float scaleX;
        public float scaleY;
        public boolean fits;

        Tile(String id, int index, int width, int height) {
            this.id = id;
            this.index = index;
            this.width = width;
            this.height = height;
        }
    }
}
