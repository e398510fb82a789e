/*
 * Draws a circular gauge in five layers: a translucent filled oval, a highlight-colored arc, a
 * bitmap overlay, the current speed as centered text, and a label near the bottom. The arc sweeps
 * up to 270 degrees in proportion to the current speed against maxSpeed. Size-dependent values
 * (scale, stroke width, both rectangles and the scaled bitmap) are built lazily on the first draw
 * after a size change. That draw is the one that finds backgroundBitmap null, and the values are
 * reused until onSizeChanged clears it again. setCurrentSpeed requests a redraw itself.
 * setMaxSpeed and setLabel only store values, which appear on the next draw.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.R;

public class Speedometer extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcRect;
    private RectF ovalRect;
    private Bitmap backgroundBitmap;
    private int maxSpeed = 120;
    private int currentSpeed = 0;
    private float strokeWidth;
    private float scale;
    private String label = "KM/H";
    /**
     * Cached reciprocal of maxSpeed, used as a multiplier in onDraw. setMaxSpeed recomputes it, so
     * the two must only change together.
     */
    private float invMaxSpeed = 1f / maxSpeed;

    public Speedometer(Context context) {
        this(context, null);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Replaces the bold default set just above with the BebasNeue typeface from FontUtils.
        paint.setTypeface(FontUtils.getTypeface(context, "BebasNeue"));
    }

    public int getMaxSpeed() {
        return this.maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        this.invMaxSpeed = 1f / maxSpeed;
    }

    public float getInvMaxSpeed() {
        return this.invMaxSpeed;
    }

    public int getCurrentSpeed() {
        return this.currentSpeed;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCurrentSpeed(int value) {
        // Negative speeds are stored and displayed as positive, so -30 shows as 30. postInvalidate
        // makes this callable from a non-UI thread.
        this.currentSpeed = Math.abs(value);
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The metrics below are computed again on the next draw.
        backgroundBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Skips drawing until the view has a size; otherwise scale would be 0 and all metrics
        // degenerate.
        if (width == 0 || height == 0) return;
        if (backgroundBitmap == null) {
            // Metrics are computed on the first sized draw after a size change, against a 192-unit
            // design; a 384px view gives scale 2 and a 52px stroke.
            scale = Math.max(width, height) / 192f;
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedometer);
            int size = (int) (192 * scale);
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, size, size, true);
            strokeWidth = 26 * scale;
            float strokeOffset = strokeWidth * 0.5f;
            // The arc rectangle is inset by half the stroke, so the thick stroke stays inside the
            // view bounds. The oval below fills the whole view.
            arcRect = new RectF(strokeOffset, strokeOffset, width - strokeOffset, height - strokeOffset);
            ovalRect = new RectF(0, 0, width, height);
        }
        paint.setColor(0xCCCFE6EF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(ovalRect, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorHighlight));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // Speed is clamped to 0..maxSpeed before scaling. With max 120, speed 60 gives 60 ×
        // (1/120) × 270 = 135 degrees, and any speed above 120 gives the full 270.
        float arcAngle = Mathf.clamp(currentSpeed, 0, maxSpeed) * invMaxSpeed * 270;
        // Android angles run clockwise from 3 o'clock, so the arc starts at 135° (lower left) and
        // sweeps over the top toward 45° (lower right).
        canvas.drawArc(arcRect, 135, arcAngle, false, paint);
        // Drawn after the arc so the overlay bitmap sits on top of it.
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(UnitUtils.dpToPx(24));
        float cX = width * 0.5f;
        // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the glyphs are vertically centered on the view's middle.
        float cY = height * 0.5f - (paint.descent() + paint.ascent()) * 0.5f;
        // Shows the stored speed, not the clamped value, so readings above maxSpeed still print
        // their real number.
        canvas.drawText(String.valueOf(currentSpeed), cX, cY, paint);
        paint.setTextSize(UnitUtils.dpToPx(14));
        // The label baseline sits 38 design units above the bottom, scaled like the rest: 76px up
        // at scale 2.
        float mY = height - 38 * scale;
        canvas.drawText(label, cX, mY, paint);
    }
}
