package com.pelmerio.drawbricks.minigame.foosball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PredictionTest {

    @Test
    public void predictsTheCrossingWithWallBounces() {
        Prediction prediction = new Prediction();
        // Straight on: from z 0 at 10 units/s to the line z 50, 5 s later, 25 further in x.
        assertTrue(prediction.compute(0, 0, 5, 10, 50, -40, 40));
        assertEquals(5, prediction.time, 1e-5);
        assertEquals(25, prediction.x, 1e-5);

        // 60 to the right bounces off the wall at 40 back to 20, and past the far wall too.
        assertTrue(prediction.compute(0, 0, 12, 10, 50, -40, 40));
        assertEquals(20, prediction.x, 1e-4);
        assertTrue(prediction.compute(0, 0, -34, 10, 50, -40, 40));
        assertEquals(-10, prediction.x, 1e-4);

        // Moving away from the line, or along it, never crosses it.
        assertFalse(prediction.compute(0, 0, 5, -10, 50, -40, 40));
        assertFalse(prediction.compute(0, 0, 5, 0, 50, -40, 40));
    }
}
