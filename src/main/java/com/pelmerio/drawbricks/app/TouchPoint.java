package com.pelmerio.drawbricks.app;

import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Track a touch point to tell if it is being clicked or if the user is interacting.
 */
public class TouchPoint {
    private float startX;
    private float startY;
    public float x;
    public float y;
    private long startTime;

    public void start(MotionEvent event) {
        startX = event.getX();
        startY = event.getY();
        // Offsets reset so isChanged stays false until the first update.
        x = 0;
        y = 0;
        startTime = SystemClock.elapsedRealtime();
    }

    public void update(MotionEvent event) {
        x = event.getX() - startX;
        y = event.getY() - startY;
    }

    public boolean isChanged() {
        // Any move under 10 event units from the start counts as a click. An offset of (6, 8) is
        // exactly 10 and still counts as a click.
        return Math.sqrt(x * x + y * y) > 10;
    }

    public long getTotalTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }
}
