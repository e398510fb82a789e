/*
 * Draws a quarter-circle gauge: a thick background arc, with a thinner progress arc inside it
 * whose sweep grows with currentValue between 0 and 1. The arc's bounds and trim angle are
 * computed on the first non-empty draw after a size change, using stroke and padding dimensions
 * from the resources. The colour setters only store their value, so a new colour shows on the next
 * draw.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.drawbricks.R;

public class AmmoView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect;
    private float startAngle;
    private float currentValue = 1;
    private int backgroundColor = 0xFF878787;
    private int progressColor = 0xFFC7C7C7;
    private int strokeSize;
    private int padding;

    public AmmoView(Context context) {
        this(context, null);
    }

    public AmmoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AmmoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
    }

    public float getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(float value) {
        // Out-of-range values are clamped, so 1.4 becomes 1. postInvalidate allows this to be
        // called from a non-UI thread.
        currentValue = Mathf.clamp(value, 0, 1);
        postInvalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overriding without calling super keeps the view's own background unchanged and uses the
        // colour for the background arc instead.
        backgroundColor = color;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (width == 0 || height == 0) return;

        // Sizes are computed on the first non-empty draw after a size change and then reused.
        if (rect == null) {
            Resources resources = getResources();

            strokeSize = resources.getDimensionPixelSize(R.dimen.ammo_view_stroke_size);
            padding = resources.getDimensionPixelSize(R.dimen.ammo_view_padding);

            float halfStrokeSize = strokeSize * 0.5f;
            // The oval is twice the view's size, so its centre is the view's bottom-right corner
            // and the arc from 180 to 270 degrees fills the view. Insetting by half the stroke
            // keeps the stroke inside the view: with width 100 and stroke 10, the rect runs from 5
            // to 195.
            rect = new RectF(halfStrokeSize, halfStrokeSize, width * 2 - halfStrokeSize, height * 2 - halfStrokeSize);
            Vector2 v1 = new Vector2(width, padding * 0.5f);
            Vector2 v2 = new Vector2(padding * 0.5f, height);
            // Each vector tilts slightly off its axis by atan((padding / 2) / side). The angle
            // between them is therefore 90 minus both tilts, and half of that sum trims each end
            // of the progress arc. With a 100 x 100 view and padding 10, each tilt is about 2.86
            // degrees, so startAngle is about 2.86 and a full sweep is about 84.3 degrees.
            startAngle = (90 - Mathf.toDegrees(v1.angleTo(v2))) * 0.5f;
        }

        paint.setStrokeWidth(strokeSize);
        paint.setColor(backgroundColor);
        // In Android's angles, 180 is the left point, and a 90-degree sweep runs clockwise to the
        // top.
        canvas.drawArc(rect, 180, 90, false, paint);

        // The progress stroke lies on the same path but is narrower by padding, which leaves a
        // padding / 2 band of the background arc on each side.
        paint.setStrokeWidth(strokeSize - padding);
        paint.setColor(progressColor);
        canvas.drawArc(rect, 180 + startAngle, currentValue * (90 - startAngle * 2), false,
                paint);
    }
}
