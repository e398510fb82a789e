package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.R;

/**
 * Vertical throttle of sea and aerial vehicles. As a lever (the default) the value stays where the
 * finger leaves it, from MIN_LEVER_VALUE (a short reverse band at the bottom) to 1 at the top. In
 * d-pad mode, used for the collective of helicopters, the value follows the finger from -1 at the
 * bottom to 1 at the top and springs back to 0 on release.
 */
public class ThrottleControls extends View {
    public static final float MIN_LEVER_VALUE = -0.25f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private volatile float value = 0;
    private boolean dPadMode = false;

    public ThrottleControls(Context context) {
        this(context, null);
    }

    public ThrottleControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = Mathf.clamp(value, getMinValue(), 1);
        postInvalidate();
    }

    public boolean isDPadMode() {
        return dPadMode;
    }

    public void setDPadMode(boolean dPadMode) {
        this.dPadMode = dPadMode;
        setValue(0);
    }

    private float getMinValue() {
        return dPadMode ? -1 : MIN_LEVER_VALUE;
    }

    private float knobSize() {
        return Math.min(getWidth(), UnitUtils.dpToPx(40));
    }

    /**
     * The value at a view y, the knob centre moving between half a knob from each end.
     */
    private float valueAt(float y) {
        float half = knobSize() / 2;
        float t = 1 - Mathf.clamp01((y - half) / Math.max(1, getHeight() - 2 * half));
        return Mathf.lerp(getMinValue(), 1, t);
    }

    private float yOf(float value) {
        float half = knobSize() / 2;
        float t = Mathf.inverseLerp(getMinValue(), 1, value);
        return half + (1 - t) * (getHeight() - 2 * half);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setValue(valueAt(event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dPadMode) {
                    setValue(0);
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float knob = knobSize();
        float cx = width / 2;
        float trackWidth = knob / 3;

        paint.setColor(0x66FFFFFF);
        rect.set(cx - trackWidth / 2, knob / 2, cx + trackWidth / 2, getHeight() - knob / 2);
        canvas.drawRoundRect(rect, trackWidth / 2, trackWidth / 2, paint);

        // The zero line; below it the throttle reverses.
        float zeroY = yOf(0);
        paint.setColor(0xAAFFFFFF);
        canvas.drawRect(cx - knob / 2, zeroY - 1, cx + knob / 2, zeroY + 1, paint);

        float y = yOf(value);
        paint.setColor(ContextCompat.getColor(getContext(), value < 0 ? R.color.colorWarning : R.color.colorHighlight));
        rect.set(cx - knob / 2, y - knob / 4, cx + knob / 2, y + knob / 4);
        canvas.drawRoundRect(rect, knob / 8, knob / 8, paint);
    }
}
