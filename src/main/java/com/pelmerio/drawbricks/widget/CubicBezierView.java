/*
 * Keeps the two inner control points of a cubic Bézier curve as four 0..1 values, while its ends
 * stay fixed at (0, 0) and (1, 1). toViewX and toViewY map unit coordinates into the view, inset
 * by the handle radius on every side and with y flipped so that 1 is at the top. onTouchEvent maps
 * the finger back the same way and writes it into points. onDraw reads points to draw the guide
 * lines, the curve and the handles.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.R;

/**
 * Edits the two control points of a cubic Bézier easing curve that runs from (0, 0) to (1, 1), as
 * CSS cubic-bezier() does. The unit square fills the view with y pointing up; dragging moves the
 * control point nearest to the finger, kept inside the square.
 */
public class CubicBezierView extends View {
    /**
     * x1, y1, x2, y2 in 0..1.
     */
    private final float[] points = {0.25f, 0.25f, 0.75f, 0.75f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float handleRadius = UnitUtils.dpToPx(6);
    /**
     * This is the index in points of the dragged point's x, which is 0 for the first point and 2
     * for the second, with its y at dragged + 1; it is -1 when no drag is under way.
     */
    private int dragged = -1;

    public CubicBezierView(Context context) {
        this(context, null);
    }

    public CubicBezierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPoints(float x1, float y1, float x2, float y2) {
        points[0] = Mathf.clamp01(x1);
        points[1] = Mathf.clamp01(y1);
        points[2] = Mathf.clamp01(x2);
        points[3] = Mathf.clamp01(y2);
        invalidate();
    }

    /**
     * A copy of x1, y1, x2, y2.
     */
    public float[] getPoints() {
        return points.clone();
    }

    /**
     * The inset equals the handle radius, so a handle drawn on an edge of the square stays fully
     * inside the view.
     */
    private float padding() {
        return handleRadius;
    }

    private float toViewX(float x) {
        return padding() + x * (getWidth() - 2 * padding());
    }

    private float toViewY(float y) {
        // Example: if the view is 112 px tall and the inset is 6 px, y = 0 maps to 106 and y = 1
        // maps to 6.
        return getHeight() - padding() - y * (getHeight() - 2 * padding());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If the view is no wider or no taller than twice the inset, there is no square to map
        // into and the divisors below would be zero or negative, so the touch is refused.
        if (!isEnabled() || getWidth() <= 2 * padding() || getHeight() <= 2 * padding()) return false;
        float x = Mathf.clamp01((event.getX() - padding()) / (getWidth() - 2 * padding()));
        float y = Mathf.clamp01((getHeight() - padding() - event.getY()) / (getHeight() - 2 * padding()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Squared distances are enough to compare which point is nearer, and a tie picks
                // the first point.
                float d1 = (x - points[0]) * (x - points[0]) + (y - points[1]) * (y - points[1]);
                float d2 = (x - points[2]) * (x - points[2]) + (y - points[3]) * (y - points[3]);
                dragged = d1 <= d2 ? 0 : 2;
                // This stops a scrolling parent from taking the gesture away once a drag has
                // started.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the point jumps to the finger at once.
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) {
                    points[dragged] = x;
                    points[dragged + 1] = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = -1;
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;
        float x0 = toViewX(0), y0 = toViewY(0);
        float x3 = toViewX(1), y3 = toViewY(1);
        float x1 = toViewX(points[0]), y1 = toViewY(points[1]);
        float x2 = toViewX(points[2]), y2 = toViewY(points[3]);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UnitUtils.dpToPx(1));
        paint.setColor(0xFFB0BEC5);
        canvas.drawLine(x0, y0, x1, y1, paint);
        canvas.drawLine(x3, y3, x2, y2, paint);

        paint.setStrokeWidth(UnitUtils.dpToPx(2));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        path.reset();
        path.moveTo(x0, y0);
        path.cubicTo(x1, y1, x2, y2, x3, y3);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorHighlight));
        canvas.drawCircle(x1, y1, handleRadius, paint);
        canvas.drawCircle(x2, y2, handleRadius, paint);
    }
}
