/*
 * A clickable dial that shows a rotation angle clamped to −180..180, and tapping it opens a popup
 * to edit the angle, a delay and an invert flag. onDraw paints, in order: a delay arc, a grey ring
 * with tick marks every 45°, an arc coloured by the sign of the angle ending in an arrowhead, and
 * the rounded angle as centred text. The ring geometry is computed lazily on the first draw after
 * a size change. The setters redraw through postInvalidate, which may be called from any thread.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.R;

public class RotationFrameView extends View implements View.OnClickListener {
    private final Paint paint;
    /**
     * Arrowhead half-size in pixels, fixed at 6dp. It also sets the ring's inset through margin in
     * onDraw.
     */
    private final int arrowSize;
    private float angle = 0f;
    private float delay = 0f;
    private boolean invert = false;
    /**
     * rect, strokeSize and margin are computed on the first non-empty draw after a size change.
     */
    private RectF rect;
    private int strokeSize;
    private int margin;
    private int backgroundColor = 0xFFB7B7B7;
    private int positiveProgressColor;
    private int negativeProgressColor;
    private int neutralProgressColor;

    public RotationFrameView(Context context) {
        this(context, null);
    }

    public RotationFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotationFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        setFocusable(true);
        setOnClickListener(this);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);

        arrowSize = (int) UnitUtils.dpToPx(6);

        paint.setTypeface(FontUtils.getTypeface(context, "BebasNeue"));

        positiveProgressColor = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        negativeProgressColor = ContextCompat.getColor(context, R.color.colorError);
        neutralProgressColor = ContextCompat.getColor(context, R.color.colorHighlight);
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        // Values outside the range are clamped, e.g. 250 becomes 180 and −190 becomes −180.
        this.angle = Mathf.clamp(angle, -180f, 180f);
        postInvalidate();
    }

    public float getDelay() {
        return delay;
    }

    public void setDelay(float delay) {
        this.delay = delay;
        postInvalidate();
    }

    public boolean isInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
        postInvalidate();
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Replaces View's version: it only stores the ring colour and leaves the view's own
        // background alone. It does not redraw, so the change shows on the next draw.
        this.backgroundColor = backgroundColor;
    }

    public void setPositiveProgressColor(int positiveProgressColor) {
        this.positiveProgressColor = positiveProgressColor;
    }

    public void setNegativeProgressColor(int negativeProgressColor) {
        this.negativeProgressColor = negativeProgressColor;
    }

    public void setNeutralProgressColor(int neutralProgressColor) {
        this.neutralProgressColor = neutralProgressColor;
    }

    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private void drawArrow(Canvas canvas) {
        // The centre is (hh, hh), where hh is half the smaller side of the view, so the arrow is
        // placed on a circle fitted to that square.
        int w = getWidth(), h = Math.min(w, getHeight());
        float hh = h * 0.5F;
        float r = hh - strokeSize * 0.5F - margin;
        // Adding 270° moves 0 to the top of the dial. Canvas angles grow clockwise from 3 o'clock
        // because screen y points down.
        float angle = Mathf.toRadians(this.angle + 270);

        float x2 = (float) (hh + (r - arrowSize) * Math.cos(angle));
        float y2 = (float) (hh + (r - arrowSize) * Math.sin(angle));
        // The arrow's base spans the ring radially from r − arrowSize to r + arrowSize at the
        // arc's end.
        float x3 = (float) (hh + (r + arrowSize) * Math.cos(angle));
        float y3 = (float) (hh + (r + arrowSize) * Math.sin(angle));
        float cx = (float) (hh + (r * Math.cos(angle)));
        float cy = (float) (hh + r * Math.sin(angle));
        // The tip is pushed arrowSize along the tangent, toward the direction given by the sign of
        // the angle, so the arrow points the way the arc was swept.
        float x4 = (float) (cx - arrowSize * Math.sin(angle) * Mathf.sign(this.angle));
        float y4 = (float) (cy + arrowSize * Math.cos(angle) * Mathf.sign(this.angle));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.angle >= 0f ? positiveProgressColor : neutralProgressColor);

        Path path = new Path();
        path.moveTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.lineTo(x2, y2);

        canvas.drawPath(path, paint);
    }

    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private void drawLines(Canvas canvas) {
        int w = getWidth(), h = Math.min(w, getHeight());
        float hh = h * 0.5F;

        paint.setColor(0x26000000);
        paint.setStrokeWidth(UnitUtils.dpToPx(1));
        paint.setStrokeCap(Paint.Cap.BUTT);

        // Eight ticks at 0°, 45°, … 315°. Each is a radial segment across the ring's width, from
        // hh − strokeSize − margin out to hh − margin.
        for (int i = 0; i < 360; i += 45) {
            float angle = Mathf.toRadians(i);
            float x0 = (float) (hh + ((hh - strokeSize - margin) * Math.cos(angle)));
            float y0 = (float) (hh + (hh - strokeSize - margin) * Math.sin(angle));
            float x1 = (float) (hh + ((hh - margin) * Math.cos(angle)));
            float y1 = (float) (hh + (hh - margin) * Math.sin(angle));

            canvas.drawLine(x0, y0, x1, y1, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect = null;
    }

    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth(), h = getHeight();

        if (w == 0 || h == 0) return;
        if (rect == null) {
            // Worked example for a 200×200 view with arrowSize 18px: strokeSize = 30, margin = 18
            // − 15 = 3, offset = 18, so rect spans 18..182. In a larger view, strokeSize/2 can
            // exceed arrowSize and margin becomes negative.
            strokeSize = (int) (Math.min(w, h) * 0.15f);
            margin = (int) (arrowSize - strokeSize * 0.5F);

            float offset = margin + strokeSize * 0.5F;
            rect = new RectF(offset, offset, w - offset, h - offset);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeSize);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(negativeProgressColor);

        // The sweep is delay/4 of a full turn starting at the top: delay 1 sweeps 90° and delay 4
        // sweeps the whole circle. The background ring is drawn over this arc next, so only the
        // part it leaves uncovered stays visible.
        canvas.drawArc(rect.left + margin, rect.top + margin, rect.right - margin, rect.bottom - margin,
                270, delay / 4 * 360, false, paint);

        paint.setStrokeWidth(strokeSize);
        paint.setColor(backgroundColor);

        canvas.drawArc(rect, 0, 360, false, paint);
        drawLines(canvas);

        paint.setStrokeWidth(strokeSize);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(this.angle >= 0f ? positiveProgressColor : neutralProgressColor);

        // A negative angle gives a negative sweep, so the arc runs counter-clockwise from the top.
        canvas.drawArc(rect, 270, angle, false, paint);
        drawArrow(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(h * 0.325F);

        // The ascent is negative, so subtracting half of ascent + descent centres the glyphs
        // vertically. Example: ascent −30 and descent 8 put the baseline 11px below the middle.
        float y = h * 0.5F - (paint.descent() + paint.ascent()) * 0.5F;
        canvas.drawText(String.valueOf(Math.round(angle)), w * 0.5F, y, paint);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View view) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View popupView = inflater.inflate(R.layout.rotation_frame_popup_window, null);

        SeekBar seekBarAngle = popupView.findViewById(R.id.SBAngle);
        seekBarAngle.setValue(angle);
        // The angle is truncated to a whole number before it is stored, so 12.7 becomes 12.
        seekBarAngle.setOnValueChangeListener((seekBar, value) -> setAngle((int) value));

        SeekBar seekBarDelay = popupView.findViewById(R.id.SBDelay);
        seekBarDelay.setValue(delay);
        seekBarDelay.setOnValueChangeListener((seekBar, value) -> setDelay(value));

        View invertView = popupView.findViewById(R.id.BTInvert);
        invertView.setOnClickListener(button -> {
            button.setSelected(!button.isSelected());
            setInvert(button.isSelected());
        });
        invertView.setSelected(invert);

        View resetView = popupView.findViewById(R.id.BTReset);
        // Resets both the popup controls and the view's own state, keeping the seek bars and the
        // invert button in step with what the dial shows.
        resetView.setOnClickListener(button -> {
            seekBarAngle.setValue(0f);
            seekBarDelay.setValue(0f);
            setAngle(0f);
            setDelay(0f);
            setInvert(false);
            invertView.setSelected(false);
        });

        AppUtils.showPopupWindow(view, popupView, 0, 64);
    }

    public boolean isChanged() {
        // The last clause can only be true when delay is already non-zero, so the invert flag on
        // its own never marks the view as changed.
        return !Mathf.isAlmostZero(angle) || !Mathf.isAlmostZero(delay) || invert && !Mathf.isAlmostZero(delay);
    }
}
