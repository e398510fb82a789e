/*
 * Builds a height map with fixed multiplier, step, easing and interpolator settings, at two
 * roughness values. It checks that the map is square at the requested size and that every value
 * lies in 0..12000 on a multiple of 32. It also checks that both ends of that range are reached.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.animation.CubicBezierInterpolator;
import com.pelmerio.bricks3dengine.animation.Easing;

import org.junit.Test;

public class MapGeneratorTest {

    @Test
    public void heightMapHasTheSizeAndSpansZeroToTheMaximumInSteps() {
        // The terrain's settings: 129 samples, heights up to 12000 in steps of 32.
        MapGenerator generator = new MapGenerator();
        generator.setHeightMultiplier(12000);
        generator.setHeightMod(32);
        generator.setEasing(Easing.quadEaseIn);
        generator.setInterpolator(new CubicBezierInterpolator(0.66f, 0.28f, 0.69f, 0.16f));

        // The other settings persist on the generator, so only roughness changes between the two
        // passes. Both passes must meet the same checks.
        for (float roughness : new float[]{2, 32}) {
            generator.setRoughness(roughness);
            float[][] map = generator.generateHeightMap(129);
            assertEquals(129, map.length);
            // Seeding min with the largest float and max with its negative lets the first sample
            // replace both.
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (float[] row : map) {
                assertEquals(129, row.length);
                for (float h : row) {
                    assertTrue("height " + h + " out of range", h >= 0 && h <= 12000);
                    // A delta of 0 demands an exact multiple. Whole numbers of this size are exact
                    // in float, so the remainder is exactly 0 when the snapping is right.
                    assertEquals("height " + h + " not a multiple of 32", 0, h % 32, 0f);
                    min = Math.min(min, h);
                    max = Math.max(max, h);
                }
            }
            // The noise is stretched over the whole range before it is shaped.
            assertEquals(0f, min, 0f);
            // 12000 = 375 * 32, so 12000 % 32 is 0 and the top sample must be exactly 12000.
            assertEquals(12000f - 12000 % 32, max, 0f);
        }

        // A second size, 17, shows the size comes from the argument; the last row (index 16) must
        // also have 17 samples.
        assertEquals(17, generator.generateHeightMap(17)[16].length);
    }
}
