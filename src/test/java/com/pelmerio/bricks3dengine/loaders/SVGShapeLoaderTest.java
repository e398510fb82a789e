/*
 * Checks that SVGShapeLoader.parse reads rect, path, polygon and circle elements, including
 * elements nested inside a g, into an ArrayAssoc of Shape, in document order. Each shape is keyed
 * by its id, and an element without one gets "shape" plus its position. Bounding boxes check the
 * parsed coordinates.
 */
package com.pelmerio.bricks3dengine.loaders;

import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.math.Box2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shape pieces and the timer display's segments come from SVG files, by element id.
 */
@RunWith(RobolectricTestRunner.class)
public class SVGShapeLoaderTest {

    /**
     * Compares a shape's computed bounding box with the expected corners, within 1e-3.
     */
    private static void assertBox(float minX, float minY, float maxX, float maxY, Shape shape) {
        Box2 box = shape.computeBoundingBox();
        assertEquals(minX, box.min.x, 1e-3f);
        assertEquals(minY, box.min.y, 1e-3f);
        assertEquals(maxX, box.max.x, 1e-3f);
        assertEquals(maxY, box.max.y, 1e-3f);
    }

    @Test
    public void readsTheOutlinesOfAFileByIdInOrder() {
        // The rect's height carries a "px" suffix; its expected maximum y of 34 = 4 + 30 shows
        // that the unit is dropped.
        String svg = "<?xml version=\"1.0\"?>\n"
                + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"64\">\n"
                + "  <rect id=\"Background\" x=\"2\" y=\"4\" width=\"60\" height=\"30px\"/>\n"
                + "  <g>\n"
                + "    <path id=\"A0\" d=\"M 10 10 L 20 10 L 20 30 Z\"/>\n"
                + "    <polygon id=\"A0-2\" points=\"0,0 8,0 8,6\"/>\n"
                + "  </g>\n"
                + "  <circle cx=\"32\" cy=\"40\" r=\"5\"/>\n"
                + "</svg>";
        ArrayAssoc<Shape> shapes = SVGShapeLoader.parse(svg);

        assertEquals(4, shapes.size());
        assertEquals("Background", shapes.keyAt(0));
        assertEquals("A0", shapes.keyAt(1));
        assertEquals("A0-2", shapes.keyAt(2));
        // The circle has no id, so its key comes from its position, 3.
        assertEquals("shape3", shapes.keyAt(3));
        assertBox(2, 4, 62, 34, shapes.get("Background"));
        assertBox(10, 10, 20, 30, shapes.get("A0"));
        assertBox(0, 0, 8, 6, shapes.get("A0-2"));
        // Center (32, 40) with radius 5 spans x 27 to 37 and y 35 to 45.
        assertBox(27, 35, 37, 45, shapes.valueAt(3));
    }
}
