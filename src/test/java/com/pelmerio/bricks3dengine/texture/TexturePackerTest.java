/*
 * Checks that TexturePacker places tiles of mixed sizes in an atlas no larger than the set
 * maximum, without overlaps. getTileOffsetScale holds four floats per tile index, and the first
 * three are x, y and width divided by the final atlas size. fitTiles returns false when a tile
 * cannot be placed; that tile's fits flag stays false while earlier tiles remain placed.
 */
package com.pelmerio.bricks3dengine.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

public class TexturePackerTest {

    @Test
    public void fitTilesPlacesEveryTileInsideTheAtlasWithoutOverlap() {
        TexturePacker packer = new TexturePacker();
        packer.setMaxTextureWidth(512);
        packer.setMaxTextureHeight(512);
        TexturePacker.Tile first = packer.addTile("floor-a", 256, 256);
        for (int i = 0; i < 9; i++) packer.addTile("tilemap-" + i, 16, 16);
        for (int i = 0; i < 5; i++) packer.addTile("#" + i, 2, 2);
        packer.addTile("floor-b", 256, 256);
        packer.addTile("floor-c", 100, 60);
        // A repeated id returns the first tile, and the new 8 by 8 size is ignored.
        assertSame("an id is added once", first, packer.addTile("floor-a", 8, 8));

        assertTrue(packer.fitTiles());
        ArrayList<TexturePacker.Tile> tiles = packer.getTiles();
        // 1 + 9 + 5 + 1 + 1 = 17 tiles, since the repeated floor-a was not added.
        assertEquals(17, tiles.size());
        float[] offsetScale = packer.getTileOffsetScale();
        for (TexturePacker.Tile tile : tiles) {
            assertTrue(tile.id + " fits", tile.fits);
            assertTrue(tile.x >= 0 && tile.y >= 0);
            assertTrue(tile.x + tile.width <= packer.getWidth() && packer.getWidth() <= 512);
            assertTrue(tile.y + tile.height <= packer.getHeight() && packer.getHeight() <= 512);
            // Offsets are divided by the atlas's actual width and height, which may be below the
            // 512 maximum.
            assertEquals((float) tile.x / packer.getWidth(), offsetScale[tile.index * 4], 1e-6f);
            assertEquals((float) tile.y / packer.getHeight(), offsetScale[tile.index * 4 + 1], 1e-6f);
            assertEquals((float) tile.width / packer.getWidth(), offsetScale[tile.index * 4 + 2], 1e-6f);
            for (TexturePacker.Tile other : tiles) {
                if (other == tile) continue;
                // Two rectangles are apart when one ends at or before the other starts on either
                // axis, so shared edges are allowed.
                boolean apart = tile.x + tile.width <= other.x || other.x + other.width <= tile.x
                        || tile.y + tile.height <= other.y || other.y + other.height <= tile.y;
                assertTrue(tile.id + " and " + other.id + " do not overlap", apart);
            }
        }
        assertSame(first, packer.getTileById("floor-a"));
    }

    @Test
    public void tilesBeyondTheMaximumAreReported() {
        TexturePacker packer = new TexturePacker();
        packer.setMaxTextureWidth(256);
        packer.setMaxTextureHeight(256);
        // This tile takes the full 256 width and leaves 56 rows below, too few for the 100-high
        // tile b, and there is no room beside it.
        packer.addTile("a", 256, 200);
        TexturePacker.Tile late = packer.addTile("b", 200, 100);
        assertFalse(packer.fitTiles());
        assertFalse(late.fits);
        assertTrue(packer.getTileById("a").fits);
    }
}
