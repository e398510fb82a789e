/*
 * Draws a colour swatch over a colour-picker icon button: a dark ring, a thin white ring and then
 * a disc in innerColor, all centred on the icon. The swatch radius scales the icon's design size,
 * where the inner circle is 32 of 96 units, to the view's current width. setInnerColor invalidates
 * the view, so the new colour is drawn straight away.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.drawbricks.R;

public class ColorButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int innerColor = 0xFF000000;

    public ColorButton(Context context) {
        this(context, null);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.icon_color_picker);
    }

    public int getInnerColor() {
        return innerColor;
    }

    public void setInnerColor(int value) {
        innerColor = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();

        // Before layout the width is 0, and nothing extra is drawn.
        if (width == 0) return;

        // The radius is width / 96 * 32 / 2, so a 192 px wide button gives a 32 px radius.
        float innerCircleSize = (width / (float) IMAGE_OUT_SIZE) * INNER_CIRCLE_OUT_SIZE / 2;
        paint.setStyle(Paint.Style.FILL);

        float cx = width / 2f;
        // Both centre coordinates come from the width, which centres the swatch only when the view
        // is square.
        float cy = cx;
        // Each circle is drawn over the previous one. The dark circle extends the full border
        // beyond the swatch and the white one half of it, leaving a 1 dp dark ring outside a 1 dp
        // white ring.
        float borderSize = UnitUtils.dpToPx(2f);

        paint.setColor(0xFF303030);
        canvas.drawCircle(cx, cy, borderSize + innerCircleSize, paint);

        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, innerCircleSize + (borderSize / 2), paint);

        paint.setColor(innerColor);
        canvas.drawCircle(cx, cy, innerCircleSize, paint);
    }

    /**
     * These are the icon's design sizes, used only as the ratio in onDraw.
     */
    private static final byte IMAGE_OUT_SIZE = 96;
    private static final byte INNER_CIRCLE_OUT_SIZE = 32;
}
