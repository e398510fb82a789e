/*
 * Feeds TouchEvent sequences of MotionEvents and checks how it tells a tap from a drag and how it
 * measures elapsed time. event keeps the down time of the current gesture and stamps it on the
 * later events of that gesture; twoFingers builds a two-pointer event at almost the same point.
 * The tests expect a gesture to stay a tap only while it has one pointer and every point seen
 * stays within 10 px of the down point. Once a gesture stops being a tap, it never becomes one
 * again.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchEventTest {
    /**
     * Set by each ACTION_DOWN that event builds, and reused for the events that follow.
     */
    private long downTime;

    private MotionEvent event(int action, long time, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = time;
        }
        return MotionEvent.obtain(downTime, time, action, x, y, 0);
    }

    private static MotionEvent twoFingers(int action, long time) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i;
            coords[i].y = 100;
        }
        // Two pointers at (100, 100) and (101, 100), with unit precision and every flag zero.
        return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void tapIsToldApartFromDrag() {
        TouchEvent<Object> touch = new TouchEvent<>(10f);
        touch.update(event(MotionEvent.ACTION_DOWN, 0, 100, 100));
        // A move of (6, 4) is about 7.2 px, inside the 10 px tolerance. The total time is 200 - 0.
        touch.update(event(MotionEvent.ACTION_MOVE, 80, 106, 104));
        touch.update(event(MotionEvent.ACTION_UP, 200, 106, 104));
        assertTrue(touch.isTap());
        assertEquals(200, touch.getTotalTime());

        // A drag stays a drag when it comes back to where it started.
        touch.update(event(MotionEvent.ACTION_DOWN, 1000, 100, 100));
        // 40 px from the down point, beyond the tolerance.
        touch.update(event(MotionEvent.ACTION_MOVE, 1050, 140, 100));
        assertFalse(touch.isTap());
        touch.update(event(MotionEvent.ACTION_MOVE, 1100, 100, 100));
        touch.update(event(MotionEvent.ACTION_UP, 1150, 100, 100));
        assertFalse(touch.isTap());
        // 1150 - 1000 = 150 ms.
        assertEquals(150, touch.getTotalTime());

        // Callers that skip the moves still see a drag from the up event alone.
        touch.update(event(MotionEvent.ACTION_DOWN, 2000, 100, 100));
        assertTrue(touch.isTap());
        // The up point alone is 60 px from the down point.
        touch.update(event(MotionEvent.ACTION_UP, 2100, 100, 160));
        assertFalse(touch.isTap());
    }

    @Test
    public void secondFingerEndsTheTap() {
        TouchEvent<Object> touch = new TouchEvent<>(10f);
        touch.update(event(MotionEvent.ACTION_DOWN, 0, 100, 100));
        // The second finger alone ends the tap, even though the points barely move.
        touch.update(twoFingers(MotionEvent.ACTION_MOVE, 50));
        touch.update(event(MotionEvent.ACTION_UP, 100, 100, 100));
        assertFalse(touch.isTap());
    }
}
