package com.pelmerio.bricks3dengine.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on-screen directional pad: a round pad centred in the view with a knob that follows the
 * finger. The deflection is deltaX (right positive) and deltaY (up positive), each in -1..1 of
 * the pad's radius; a direction counts as pressed beyond deltaOffset. A gesture that starts
 * outside the pad is handed whole to the overlapped view's touch listener, so the view may cover
 * a larger area than the pad.
 */
public class DPadControls extends View {

    private float deltaX = 0;
    private float deltaY = 0;
    private float deltaOffset = 0.35f;
    private boolean keyDown = false;
    private long downTime = 0;
    private long upTime = 0;
    private boolean forwarding = false;
    private int padPointerId = -1;

    private OnKeyListener onKeyListener;
    private View.OnTouchListener overlappedViewTouchListener;

    private final Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DPadControls(Context context) {
        this(context, null);
    }

    public DPadControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DPadControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        padPaint.setColor(Color.argb(64, 255, 255, 255));
        knobPaint.setColor(Color.argb(140, 255, 255, 255));
    }

    public void setOnKeyListener(OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
    }

    public void setOverlappedViewTouchListener(View.OnTouchListener listener) {
        this.overlappedViewTouchListener = listener;
    }

    /**
     * The dead zone: how far (0..1) the knob must move before a direction counts as pressed.
     */
    public void setDeltaOffset(float deltaOffset) {
        this.deltaOffset = deltaOffset;
    }

    public float getDeltaX() {
        return deltaX;
    }

    public float getDeltaY() {
        return deltaY;
    }

    public boolean isActionUp() {
        return keyDown && deltaY > deltaOffset;
    }

    public boolean isActionDown() {
        return keyDown && deltaY < -deltaOffset;
    }

    public boolean isActionLeft() {
        return keyDown && deltaX < -deltaOffset;
    }

    public boolean isActionRight() {
        return keyDown && deltaX > deltaOffset;
    }

    public boolean isKeyDown() {
        return keyDown;
    }

    /**
     * Milliseconds the pad has been held, or, once released, how long the last press lasted.
     */
    public long getTotalTime() {
        return (keyDown ? SystemClock.uptimeMillis() : upTime) - downTime;
    }

    private float radius() {
        return Math.max(1f, Math.min(getWidth(), getHeight()) / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;
            forwarding = overlappedViewTouchListener != null && dx * dx + dy * dy > radius() * radius();
        }
        if (forwarding) {
            overlappedViewTouchListener.onTouch(this, event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) forwarding = false;
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                padPointerId = event.getPointerId(0);
                keyDown = true;
                downTime = SystemClock.uptimeMillis();
                updateDelta(event);
                if (onKeyListener != null) onKeyListener.onKeyDown(this);
                break;
            case MotionEvent.ACTION_MOVE:
                updateDelta(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) != padPointerId) break;
                release();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        invalidate();
        return true;
    }

    private void updateDelta(MotionEvent event) {
        int index = event.findPointerIndex(padPointerId);
        if (index < 0) return;
        float radius = radius();
        float x = (event.getX(index) - getWidth() / 2f) / radius;
        float y = (getHeight() / 2f - event.getY(index)) / radius;
        float length = (float) Math.sqrt(x * x + y * y);
        // The knob stays on the pad.
        if (length > 1) {
            x /= length;
            y /= length;
        }
        deltaX = x;
        deltaY = y;
    }

    private void release() {
        if (!keyDown) return;
        upTime = SystemClock.uptimeMillis();
        // The listener still sees the direction of the press.
        if (onKeyListener != null) onKeyListener.onKeyUp(this);
        keyDown = false;
        padPointerId = -1;
        deltaX = 0;
        deltaY = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = radius();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, padPaint);
        canvas.drawCircle(cx + deltaX * radius * 0.6f, cy - deltaY * radius * 0.6f, radius * 0.4f, knobPaint);
    }

    public interface OnKeyListener {
        void onKeyDown(DPadControls dPadControls);

        void onKeyUp(DPadControls dPadControls);
    }
}
