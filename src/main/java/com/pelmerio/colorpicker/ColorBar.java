/*
 * Draws a vertical hue strip and lets touch set the hue in a ColorPicker's shared HSV array. Hue
 * runs from 360 at the top to 0 at the bottom. Touch turns a y position into a hue, and onDraw
 * turns the stored hue back into the slider's y, so the two mappings must stay inverse. onLayout
 * records the size, and onDraw rebuilds the cached strip bitmap whenever it no longer matches that
 * size.
 */
package com.pelmerio.colorpicker;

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

    public static final float SLIDER_SIZE = 8;

    private int width = 0;
    private int height = 0;

    private Bitmap image;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorPicker colorPicker;

    public ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true keeps the rest of the down-and-move gesture coming to this view, so dragging
     * keeps updating the hue.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                colorFromPoint(event.getY());
                break;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        this.width = getWidth();
        this.height = getHeight();

        this.invalidate();
    }

    /**
     * Each row gets one fully saturated, full-value color. Integer division gives hue = 360 -
     * 360*y/height, so with height 180, row 90 gets hue 180.
     */
    private void createImage() {
        int[] colors = new int[this.width * this.height];
        float[] color = new float[3];
        color[1] = color[2] = 1;
        for (int y = 0; y < height; y += 1) {
            color[0] = 360 - (360 * y) / (height);
            Arrays.fill(colors, y * width, width + y * width, Color.HSVToColor(color));
        }

        this.image = Bitmap.createBitmap(colors, this.width, this.height, Bitmap.Config.RGB_565);
    }

    public ColorPicker getColorPicker() {
        return colorPicker;
    }

    public void setColorPicker(ColorPicker colorPicker) {
        this.colorPicker = colorPicker;
    }

    /**
     * Writes the hue into the picker's array in place; for example, height 200 and y 50 give
     * (150*360)/200 = 270. A full update follows because the map's bitmap depends on hue.
     */
    public void colorFromPoint(float y) {
        float[] hsvColor = this.colorPicker.getHSVColor();

        hsvColor[0] = Math.max(0, Math.min(360, ((height - y) * 360) / height));

        this.colorPicker.updateViews(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.colorPicker == null) {
            return;
        }

        if (this.width == 0 || this.height == 0) {
            return;
        }

        if (this.image == null || this.image.getWidth() != this.width || this.image.getHeight() != this.height)
            this.createImage();

        canvas.drawBitmap(this.image, 0, 0, null);

        float[] hsvColor = this.colorPicker.getHSVColor();
        // Inverts colorFromPoint: hue 270 with height 200 gives hy = 90*200/360 = 50, clamped so
        // the 8-pixel bar stays inside the view.
        float hue = 360 - hsvColor[0];
        float hy = Math.max(0, Math.min(height - SLIDER_SIZE, (hue * height) / 360));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawRect(0, hy, width, hy + SLIDER_SIZE, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF686868);
        paint.setStrokeWidth(2);
        canvas.drawRect(0, 0, width, height, paint);
    }

}
