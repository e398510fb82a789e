package com.pelmerio.bricks3dengine.widget;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Follows one gesture from its ACTION_DOWN and tells a tap from a drag: the gesture stays a tap
 * until a finger moves farther than TAP_SLOP_DP from where it went down, or a second finger
 * touches. Feed it every event of the gesture that matters (at least the down and the up).
 *
 * @param <T> the kind of widget a layout records as the gesture's target.
 */
public class TouchEvent<T> {
    public static final float TAP_SLOP_DP = 8f;

    private final float tapSlop;

    private int action = MotionEvent.ACTION_CANCEL;
    private float x;
    private float y;
    private float startX;
    private float startY;
    private long downTime;
    private long eventTime;
    private boolean tap = false;

    private T target;

    public TouchEvent() {
        this(TAP_SLOP_DP * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * tapSlop is the distance in pixels a finger may move and still make a tap.
     */
    public TouchEvent(float tapSlop) {
        this.tapSlop = tapSlop;
    }

    public void update(MotionEvent event) {
        action = event.getActionMasked();
        x = event.getX();
        y = event.getY();
        eventTime = event.getEventTime();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                downTime = event.getDownTime();
                tap = true;
                target = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                tap = false;
                break;
            default:
                // The up event is checked too, since callers may skip the moves. A pointer-up
                // always comes with a second finger.
                if (event.getPointerCount() > 1) {
                    tap = false;
                }
                float dx = x - startX;
                float dy = y - startY;
                if (dx * dx + dy * dy > tapSlop * tapSlop) {
                    tap = false;
                }
                break;
        }
    }

    /**
     * True while the gesture has neither moved beyond the slop nor used a second finger.
     */
    public boolean isTap() {
        return tap;
    }

    /**
     * Milliseconds from the down event to the last event given to update.
     */
    public long getTotalTime() {
        return eventTime - downTime;
    }

    /**
     * The masked action of the last event, e.g. MotionEvent.ACTION_MOVE.
     */
    public int getAction() {
        return action;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public T getTarget() {
        return target;
    }

    public void setTarget(T target) {
        this.target = target;
    }
}
