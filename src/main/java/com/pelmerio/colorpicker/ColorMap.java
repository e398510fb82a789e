/*
 * Draws a saturation–value square for the picker's current hue and turns touches into saturation
 * and value in the picker's shared HSV array. Saturation grows from 0 at the left edge toward 1 at
 * the right, and value falls from 1 at the top toward 0 at the bottom. createImage renders the
 * square into a cached bitmap. ColorPicker.updateViews regenerates that bitmap when the hue
 * changes, and onDraw regenerates it when the size changes. pointFromColor maps the stored color
 * back to the marker's position.
 */
package com.pelmerio.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class ColorMap extends View {

    public static final float SLIDER_SIZE = 10;
    /**
     * Side length of the square blocks in createImage that share one computed color.
     */
    public static final int SKIP_PIXEL_COUNT = 8;

    private int width = 0;
    private int height = 0;

    private Bitmap image;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorPicker colorPicker;

    public ColorMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                colorFromPoint(event.getX(), event.getY());
                break;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        width = getWidth();
        height = getHeight();

        invalidate();
    }

    public ColorPicker getColorPicker() {
        return colorPicker;
    }

    public void setColorPicker(ColorPicker colorPicker) {
        this.colorPicker = colorPicker;
    }

    /**
     * Needs colorPicker set, since the hue is read from it; only saturation and value vary across
     * the square.
     */
    public void createImage() {
        if (this.width == 0 || this.height == 0)
            return;

        int[] colors = new int[width * height];
        float[] color = new float[3];
        color[0] = this.colorPicker.getHSVColor()[0];

        // Fill the map in blocks of SKIP_PIXEL_COUNT pixels to reduce color computations
        for (int y = 0; y < height; y = y + SKIP_PIXEL_COUNT) {
            // Value for this block row; with height 300, y 150 gives 1 - 0.5 = 0.5.
            color[2] = 1 - (((float) (y * 100) / (float) height)) / 100;

            for (int x = 0; x < width; x = x + SKIP_PIXEL_COUNT) {
                // Saturation for this block column; with width 400, x 200 gives 0.5.
                color[1] = ((float) (x * 100) / (float) width) / 100;
                final int c = Color.HSVToColor(color);
                // Copies the block's color into each of up to SKIP_PIXEL_COUNT rows of the block.
                for (int ny = 0; ny < SKIP_PIXEL_COUNT && y + ny <= height; ny++) {
                    int start = x + (y + ny) * width;
                    if (start > colors.length) start = colors.length - 1;
                    // When fewer than 16 pixels remain in the row, the block stretches to the
                    // row's end; with width 100, the block at x 88 fills 12 pixels. start and end
                    // are clamped to the array length so the last rows stay in bounds.
                    int end = width - x >= SKIP_PIXEL_COUNT * 2 ? start + SKIP_PIXEL_COUNT : (start + (width - x));
                    if (end > colors.length) end = colors.length;
                    Arrays.fill(colors, start, end, c);
                }
            }
        }
        // The bitmap is allocated on the first call or when the size changes; otherwise its pixels
        // are overwritten.
        if (this.image == null || this.image.getWidth() != this.width || this.image.getHeight() != this.height)
            this.image = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
        image.setPixels(colors, 0, width, 0, 0, width, height);
    }

    /**
     * Inverse of pointFromColor, without clamping: x 100 on width 400 gives saturation 0.25. A
     * partial update is enough because the hue is unchanged, so the bitmap stays valid.
     */
    public void colorFromPoint(float x, float y) {
        float sx = x, sy = y;
        float[] hsvColor = colorPicker.getHSVColor();

        hsvColor[1] = ((sx * 100) / width) / 100;
        hsvColor[2] = 1 - ((sy * 100) / height) / 100;

        colorPicker.updateViews(false);
    }

    public PointF pointFromColor() {
        PointF point = new PointF();
        float[] hsvColor = colorPicker.getHSVColor();

        // Clamped so the marker's centre stays SLIDER_SIZE/2 inside each edge; saturation 0.5 on
        // width 400 gives x 200.
        point.x = Math.max(SLIDER_SIZE / 2, Math.min(width - SLIDER_SIZE / 2, (hsvColor[1] / 1) * width));
        point.y = Math.max(SLIDER_SIZE / 2, Math.min(height - SLIDER_SIZE / 2, height - (hsvColor[2] / 1) * height));

        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (colorPicker == null) return;

        if (width == 0 || height == 0) {
            return;
        }

        if (image == null || image.getWidth() != width || image.getHeight() != height) createImage();
        
        canvas.drawBitmap(image, 0, 0, null);

        PointF point = pointFromColor();

        // A white ring under a thinner black ring keeps the marker visible over both light and
        // dark regions.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(3f);
        canvas.drawCircle(point.x, point.y, SLIDER_SIZE, paint);
        paint.setColor(0xFF000000);
        paint.setStrokeWidth(2f);
        canvas.drawCircle(point.x, point.y, SLIDER_SIZE - 2f, paint);

        paint.setColor(0xFF686868);
        paint.setStrokeWidth(2);
        canvas.drawRect(0, 0, width, height, paint);
    }

}
