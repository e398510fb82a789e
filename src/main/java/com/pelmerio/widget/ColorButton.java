/*
 * Image button that shows the color-picker icon with a filled dot of the chosen color at its
 * center, ringed first in white and then in dark gray. Changing the color invalidates the view so
 * the dot is redrawn at once.
 */
package com.pelmerio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.pelmerio.drawbricks.R;

public class ColorButton extends ImageButton {
    /**
     * Sizes are in icon units: a dot radius of 10 on a 64-unit image, scaled to the view's width.
     */
    private static final int INNER_CIRCLE_OUT_SIZE = 10;
    private static final int IMAGE_OUT_SIZE = 64;

    private Paint paint;
    private int innerColor;

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        innerColor = 0xFF000000;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG) {
            {
                setStyle(Style.FILL);
            }
        };

        setImageResource(R.drawable.icon_color_picker);
    }

    public int getInnerColor() {
        return innerColor;
    }

    public void setInnerColor(int innerColor) {
        this.innerColor = innerColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int imageSize = getWidth();
        // Before layout the width is 0, and the overlay is skipped.
        if (imageSize == 0) return;
        // Example: a 128-pixel-wide button gives factor 2, a dot radius of 20, and rings reaching
        // 21 and 22 pixels.
        float factor = (float) ((float) imageSize / (float) IMAGE_OUT_SIZE);
        float circleSize = INNER_CIRCLE_OUT_SIZE * factor;
        // The width sets both coordinates of the center, so the dot is centered only on a square
        // button.
        float centerPosition = (float) imageSize / 2.0f;

        // Circles are drawn largest first, so each smaller one covers the middle of the previous
        // one and leaves a 1-pixel ring.
        paint.setColor(0xFF353535);
        canvas.drawCircle(centerPosition, centerPosition, circleSize + 2, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(centerPosition, centerPosition, circleSize + 1, paint);
        paint.setColor(this.innerColor);
        canvas.drawCircle(centerPosition, centerPosition, circleSize, paint);
    }
}
