/*
 * Draws a rounded badge with a whole-number value over a short label, with both text sizes taken
 * from the view's height. setValue stores the number in a volatile field and calls postInvalidate,
 * so a thread other than the UI thread can update it and onDraw then reads the latest value on the
 * UI thread.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;

/**
 * Shows the altitude of an aerial vehicle in feet. setValue may be called from the game thread.
 */
public class AltitudeIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private volatile int value = 0;
    private String label = "FT";

    public AltitudeIndicator(Context context) {
        this(context, null);
    }

    public AltitudeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(FontUtils.getTypeface(context, "BebasNeue"));
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public int getValue() {
        return value;
    }

    /**
     * Rounded to whole feet; negative altitudes show as 0.
     */
    public void setValue(float value) {
        // Math.round runs first and then the clamp, so 12.5 shows as 13 and -3.4 rounds to -3 and
        // shows as 0.
        this.value = Math.max(0, Math.round(value));
        postInvalidate();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn until layout has given the view a size.
        if (width == 0 || height == 0) return;
        float radius = UnitUtils.dpToPx(8);
        rect.set(0, 0, width, height);
        paint.setColor(0xCCCFE6EF);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(0xFF263238);
        // Example: a 40 px tall view gets an 18 px number with its baseline at 22 px and a 10 px
        // label with its baseline at 35.2 px.
        paint.setTextSize(height * 0.45f);
        canvas.drawText(String.valueOf(value), width / 2f, height * 0.55f, paint);
        paint.setTextSize(height * 0.25f);
        canvas.drawText(label, width / 2f, height * 0.88f, paint);
    }
}
