/*
 * Draws a quarter-circle gauge: a grey arc from 180 to 270 degrees, with a lighter, narrower arc
 * over it whose sweep is currentValue times 90 degrees. The value is clamped to 0..1 and a redraw
 * is requested from any thread, e.g. 0.5 fills 45 degrees.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.R;

public class ReloadView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Style.STROKE);
        setStrokeCap(Cap.SQUARE);
    }};
    private float currentValue = 1;
    private RectF rect;
    private int backgroundArcColor = 0xFF8B8B8B;
    private int progressArcColor = 0xFFC2C2C2;
    private int strokeSize;
    private int padding;

    public ReloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(float currentValue) {
        this.currentValue = Mathf.clamp(currentValue, 0, 1);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn before the view has a size; the dimensions are also loaded only on the
        // first draw with a real size.
        if (width == 0 || height == 0) {
            return;
        }

        // Computes the stroke sizes once; the arc bounds follow the current size.
        if (rect == null) {
            strokeSize = getResources().getDimensionPixelSize(R.dimen.reload_view_stroke_size);
            padding = getResources().getDimensionPixelSize(R.dimen.reload_view_padding);
            rect = new RectF();
        }
        float rectSize = strokeSize / 2f;
        // Inset by half the stroke so the thick arc stays inside the view bounds.
        rect.set(rectSize, rectSize, width - rectSize, height - rectSize);

        paint.setStrokeWidth(strokeSize);
        paint.setColor(backgroundArcColor);
        canvas.drawArc(rect, 180, 90, false, paint);// Draws the background arc.
        // The progress arc is thinner by padding so a rim of the background arc shows around it.
        paint.setStrokeWidth(strokeSize - padding);
        paint.setColor(progressArcColor);
        float progressWidth = currentValue / 1 * 90;
        canvas.drawArc(rect, 180, progressWidth, false, paint);// Draws the progress arc.
    }
}
