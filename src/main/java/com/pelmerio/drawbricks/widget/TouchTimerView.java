package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.drawbricks.R;

/**
 * Tells a touch-and-hold from a drag. The owner forwards the touches of the 3D view to
 * onTouchEvent; when a finger stays down, within a small slop, for HOLD_MILLIS, the onReady
 * callback runs (on the UI thread) and the ring drawn by the view is full. A move beyond the slop
 * before that, lifting the finger or disabling the view cancels the wait, so a drag stays free
 * to orbit the camera.
 */
public class TouchTimerView extends View {
    public static final long HOLD_MILLIS = 400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float slop = UnitUtils.dpToPx(12);
    private Runnable onReady;
    private float startX, startY;
    private long downTime;
    private boolean waiting = false;
    private boolean ready = false;

    private final Runnable fire = () -> {
        if (!waiting) return;
        waiting = false;
        ready = true;
        invalidate();
        if (onReady != null) onReady.run();
    };

    public TouchTimerView(Context context) {
        this(context, null);
    }

    public TouchTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(UnitUtils.dpToPx(6));
    }

    /**
     * Runs once per hold, when the hold time is reached.
     */
    public void setOnReady(Runnable onReady) {
        this.onReady = onReady;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            cancel();
            ready = false;
        }
    }

    private void cancel() {
        waiting = false;
        removeCallbacks(fire);
        invalidate();
    }

    /**
     * Always returns false, so a touch that lands on the view itself still reaches the 3D view
     * behind it, which forwards it here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancel();
                ready = false;
                startX = event.getX();
                startY = event.getY();
                downTime = SystemClock.uptimeMillis();
                waiting = true;
                postDelayed(fire, HOLD_MILLIS);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - startX;
                float dy = event.getY() - startY;
                if (waiting && dx * dx + dy * dy > slop * slop) {
                    cancel();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancel();
                ready = false;
                break;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(0x66FFFFFF);
        canvas.drawOval(rect, paint);
        float progress = ready ? 1 : waiting ? Math.min(1, (SystemClock.uptimeMillis() - downTime) / (float) HOLD_MILLIS) : 0;
        if (progress > 0) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.colorHighlight));
            canvas.drawArc(rect, -90, 360 * progress, false, paint);
        }
        if (waiting) {
            postInvalidateOnAnimation();
        }
    }
}
