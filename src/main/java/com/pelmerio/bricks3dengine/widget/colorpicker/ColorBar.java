/*
 * Draws a vertical hue strip for a ColorPicker and sets the picker's hue from vertical touches,
 * with hue 0 at the bottom, 360 at the top and a dark band marking the current hue. Touches write
 * the hue straight into the picker's shared HSV array and call updateViews(true), so the ColorMap
 * is rebuilt for the new hue. setColorPicker must run before any touch arrives, and drawing is
 * skipped until a picker and a nonzero size exist.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class ColorBar extends View {
    public static final float SLIDER_SIZE = 8f;

    private ColorPicker colorPicker;

    private Bitmap image;

    private int width = 0;
    private int height = 0;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            colorFromPoint(event.getY());
        }
        // Returning true for every action keeps the view receiving the MOVE events of a gesture it
        // started.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size is cached here so that createImage, colorFromPoint and onDraw all use the same
        // values; both stay 0 until the first layout.
        width = getWidth();
        height = getHeight();
        invalidate();
    }

    private void createImage() {
        int[] pixels = new int[width * height];
        float[] hsvColor = new float[3];
        hsvColor[1] = 1;
        hsvColor[2] = 1;
        for (int h = 0; h < height; h++) {
            // Each row is one hue at full saturation and value, and integer division drops
            // fractions: with height 200, row 50 gets 360 - 90 = 270, and row 0 gets 360, the same
            // red as hue 0.
            hsvColor[0] = 360 - (360 * h / height);
            int color = Color.HSVToColor(hsvColor);
            int startIdx = width * h;
            Arrays.fill(pixels, startIdx, startIdx + width, color);
        }
        this.image = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
    }

    public ColorPicker getColorPicker() {
        return colorPicker;
    }

    public void setColorPicker(ColorPicker colorPicker) {
        this.colorPicker = colorPicker;
    }

    public void colorFromPoint(float y) {
        float[] hsvColor = colorPicker.getHSVColor();
        // This inverts the strip's mapping and clamps the result to 0..360: y 50 on a 200-pixel
        // strip gives 150 * 360 / 200 = 270.
        hsvColor[0] = Math.max(0, Math.min(360, (height - y) * 360 / height));
        colorPicker.updateViews(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (colorPicker == null || width == 0 || height == 0) {
            return;
        }
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            createImage();
        }
        canvas.drawBitmap(image, 0, 0, null);
        float[] hsvColor = colorPicker.getHSVColor();
        // The hue is mapped back to a row and clamped so the SLIDER_SIZE band stays inside the
        // view: hue 270 at height 200 puts its top at 50, while hue 0 would put it at 200, clamped
        // to 192.
        float top = Math.max(0, Math.min(height - SLIDER_SIZE, (360 - hsvColor[0]) / 360 * height));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawRect(0, top, width, top + SLIDER_SIZE, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF686868);
        paint.setStrokeWidth(2);
        canvas.drawRect(0, 0, width, height, paint);
    }
}
