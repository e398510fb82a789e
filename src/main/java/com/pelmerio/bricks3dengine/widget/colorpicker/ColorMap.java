/*
 * Draws the saturation/value square for the picker's current hue and sets saturation and value
 * from touches, with saturation growing from left to right and value falling from top to bottom.
 * createImage builds the bitmap from the hue held in the picker's shared HSV array, so the bitmap
 * has to be rebuilt whenever the hue changes. ColorPicker.updateViews(true) does that, while
 * onDraw builds it only when it is missing or resized. Touches write into the same array and call
 * updateViews(false), because the hue is unchanged. A circle marks the point that pointFromColor
 * derives from the current saturation and value.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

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
    /**
     * This is the side in pixels of the square blocks the image is painted in; each block gets one
     * colour, so there is one HSV conversion per 64 pixels.
     */
    public static final int SKIP_PIXEL_COUNT = 8;
    public static final float SLIDER_SIZE = 10f;

    private ColorPicker colorPicker;

    private Bitmap image;

    private int width = 0;
    private int height = 0;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            colorFromPoint(event.getX(), event.getY());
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
     * It is public because the picker rebuilds the image after a hue change; with no size yet it
     * returns and leaves the image untouched.
     */
    public void createImage() {
        if (width == 0 || height == 0) {
            return;
        }
        int[] pixels = new int[width * height];
        float[] hsvColor = new float[3];
        // Only the hue comes from the picker; saturation and value are set per block below.
        hsvColor[0] = colorPicker.getHSVColor()[0];
        int v = 0;
        int h = 0;
        while (v < height) {
            // Value for a row of blocks, taken at its top pixel: v 0 gives 1.0, and with height
            // 400, v 200 gives 0.5.
            hsvColor[2] = 1.0f - ((float) (100 * v) / height) / 100;
            while (h < width) {
                // Saturation for a column of blocks, taken at its left pixel: h 150 of width 300
                // gives 0.5.
                hsvColor[1] = ((float) (100 * h) / width) / 100;
                int color = Color.HSVToColor(hsvColor);
                for (int y = 0; y < SKIP_PIXEL_COUNT; y++) {
                    if (v + y > height) {
                        break;
                    }
                    int startIdx = (v + y) * width + h;
                    if (startIdx > pixels.length) {
                        startIdx = pixels.length - 1;
                    }
                    int endIdx;
                    // When fewer than two blocks remain in the row, the fill runs to the row's
                    // end, so a final partial block is still covered; any later block in the same
                    // row then repaints its own part.
                    if (width - h >= SKIP_PIXEL_COUNT * 2) {
                        endIdx = startIdx + SKIP_PIXEL_COUNT;
                    } else {
                        endIdx = startIdx + (width - h);
                    }
                    if (endIdx > pixels.length) {
                        endIdx = pixels.length;
                    }
                    Arrays.fill(pixels, startIdx, endIdx, color);
                }
                h += SKIP_PIXEL_COUNT;
            }
            v += SKIP_PIXEL_COUNT;
            h = 0;
        }
        // The bitmap is allocated on the first build and again whenever the size changes; otherwise
        // it is refilled.
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        image.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void colorFromPoint(float x, float y) {
        float[] hsvColor = colorPicker.getHSVColor();
        // The factors of 100 cancel, leaving x / width: x 150 of width 300 sets saturation 0.5,
        // and y 0 sets value 1.
        hsvColor[1] = (100 * x / width) / 100;
        hsvColor[2] = 1.0f - ((100 * y / height) / 100);
        // The argument is false because the hue is unchanged, so the existing image still fits.
        colorPicker.updateViews(false);
    }

    public PointF pointFromColor() {
        PointF point = new PointF();
        float[] hsvColor = colorPicker.getHSVColor();
        // This inverts colorFromPoint and clamps to SLIDER_SIZE / 2 from each edge: saturation 1
        // at width 300 gives 300, clamped to 295.
        point.x = Math.max(SLIDER_SIZE / 2, Math.min(width - SLIDER_SIZE / 2, (hsvColor[1] / 1) * width));
        point.y = Math.max(SLIDER_SIZE / 2, Math.min(height - SLIDER_SIZE / 2, height - (hsvColor[2] / 1) * height));
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (colorPicker == null || width == 0 || height == 0) {
            return;
        }
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            // This covers the first draw and size changes; hue changes rebuild the image through
            // updateViews instead.
            createImage();
        }
        canvas.drawBitmap(image, 0, 0, null);
        PointF point = pointFromColor();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(3);
        canvas.drawCircle(point.x, point.y, SLIDER_SIZE, paint);
        paint.setColor(0xFF000000);
        paint.setStrokeWidth(2);
        canvas.drawCircle(point.x, point.y, SLIDER_SIZE - 2, paint);
        paint.setColor(0xFF686868);
        paint.setStrokeWidth(2);
        canvas.drawRect(0, 0, width, height, paint);
    }
}
