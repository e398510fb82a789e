/*
 * Paints a FlexLayout box on a GLCanvas from the WidgetStyle that getCurrentStyle() picks. It
 * draws an optional shadow first, then one background (a sliced border image, a banded gradient or
 * a flat colour), then the border line unless a border image is set. Border images are cut per
 * axis by slice(), which maps source strips onto target strips so that fixed parts keep their
 * scaled size and stretchable ranges absorb the rest.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A FlexLayout box that draws itself from its style: shadow, background and border.
 */
public class BoxWidget extends FlexLayout {
    /**
     * Number of flat strips a gradient is drawn with.
     */
    private static final int GRADIENT_BANDS = 16;

    protected final Context context;
    /**
     * The default style; getCurrentStyle() returns it unless a subclass picks another, so changing
     * its fields changes what is drawn.
     */
    public final WidgetStyle style = new WidgetStyle();

    public BoxWidget(Context context, String width, String height) {
        super(width, height);
        this.context = context;
    }

    public BoxWidget(Context context, float width, float height) {
        super(width, height);
        this.context = context;
    }

    public BoxWidget(Context context, String width, float height) {
        super(width, height);
        this.context = context;
    }

    public BoxWidget(Context context, float width, String height) {
        super(width, height);
        this.context = context;
    }

    /**
     * The style drawn now; subclasses with states return another one.
     */
    protected WidgetStyle getCurrentStyle() {
        return style;
    }

    @Override
    protected void onDraw(GLCanvas canvas) {
        WidgetStyle s = getCurrentStyle();
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        if (s.boxShadow) {
            canvas.setColor(s.shadowColor, s.shadowOpacity);
            // The shadow grows by half the blur on every side and is shifted by the offset; x 10,
            // width 100, blur 8 and offset 2 give a shadow from x 8 with width 108 and a radius 4
            // larger.
            drawBox(canvas, x + s.shadowOffsetX - s.shadowBlur / 2, y + s.shadowOffsetY - s.shadowBlur / 2,
                    width + s.shadowBlur, height + s.shadowBlur, s.borderRadius + s.shadowBlur / 2);
        }
        // Only one background is drawn: a border image wins over a gradient, a gradient over a
        // plain colour, and a plain colour is skipped at zero opacity.
        if (s.borderImage != null) {
            drawBorderImage(canvas, s);
        } else if (s.gradient) {
            drawGradient(canvas, s);
        } else if (s.backgroundOpacity > 0) {
            canvas.setColor(s.backgroundColor, s.backgroundOpacity);
            drawBox(canvas, x, y, width, height, s.borderRadius);
        }
        // A border image takes the place of the border line.
        if (borderWidth > 0 && s.borderImage == null) {
            // A stroke is centred on its path, so the path is inset by half the width to keep the
            // line inside the box; width 2 and radius 4 give a path 1 px in with radius 3, and the
            // radius never drops below 0.
            float half = borderWidth / 2;
            canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
            canvas.setStrokeWidth(borderWidth);
            canvas.setColor(s.borderColor, 1f);
            drawBox(canvas, x + half, y + half, width - borderWidth, height - borderWidth, Math.max(0, s.borderRadius - half));
            // Back to FILL so that later draws on the shared canvas are not stroked.
            canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        }
    }

    private static void drawBox(GLCanvas canvas, float x, float y, float width, float height, float radius) {
        if (radius > 0) {
            canvas.drawRoundRect(x, y, width, height, radius);
        } else {
            canvas.drawRect(x, y, width, height);
        }
    }

    /**
     * Bands along the axis nearer to the gradient's direction.
     */
    private void drawGradient(GLCanvas canvas, WidgetStyle s) {
        double angle = Math.toRadians(s.gradientAngle);
        // At exactly 45 degrees the tie goes to vertical bands; 90 degrees runs from the start
        // colour in the band at y to the end colour at the bottom, and 180 degrees runs
        // horizontally from right to left.
        boolean vertical = Math.abs(Math.sin(angle)) >= Math.abs(Math.cos(angle));
        boolean reversed = vertical ? Math.sin(angle) < 0 : Math.cos(angle) < 0;
        for (int i = 0; i < GRADIENT_BANDS; i++) {
            // Each band takes the colour at its midpoint, so with 16 bands t runs from 1/32 to
            // 31/32 and the exact end colours are never painted.
            float t = (i + 0.5f) / GRADIENT_BANDS;
            canvas.setColor(ColorUtils.interpolate(s.gradientStartColor, s.gradientEndColor, reversed ? 1 - t : t), s.backgroundOpacity);
            if (vertical) {
                canvas.drawRect(x, y + height * i / GRADIENT_BANDS, width, height / GRADIENT_BANDS);
            } else {
                canvas.drawRect(x + width * i / GRADIENT_BANDS, y, width / GRADIENT_BANDS, height);
            }
        }
    }

    private void drawBorderImage(GLCanvas canvas, WidgetStyle s) {
        Texture image = s.borderImage;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // A texture with no size draws nothing.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        float[][] columns = slice(s.borderImageSlicesX, imageWidth, width, s.borderImageScale);
        float[][] rows = slice(s.borderImageSlicesY, imageHeight, height, s.borderImageScale);
        canvas.setColor(s.borderImageColor, 1f);
        for (float[] row : rows) {
            for (float[] column : columns) {
                // Cells with a zero-length source or target, such as stretch parts squeezed to
                // nothing, are skipped.
                if (column[1] > 0 && row[1] > 0 && column[3] > 0 && row[3] > 0) {
                    canvas.drawTexture(image, column[0], row[0], column[1], row[1],
                            x + column[2], y + row[2], column[3], row[3]);
                }
            }
        }
    }

    /**
     * Cuts one axis of a border image into parts {source start, source length, target start,
     * target length}. Fixed parts keep their length times scale (less when the box is too small
     * for them); the stretchable ranges share what is left in proportion to their length.
     */
    static float[][] slice(short[] stretchRanges, int sourceSize, float targetSize, float scale) {
        if (stretchRanges == null || stretchRanges.length < 2) {
            return new float[][]{{0, sourceSize, 0, targetSize}};
        }
        // Ranges are start/end pairs in source pixels, expected ascending and within sourceSize,
        // and an odd last value is dropped. Parts alternate fixed, stretch, fixed, so there are 2
        // * count + 1 of them and the stretch parts sit at odd indices.
        int count = stretchRanges.length / 2;
        float[][] parts = new float[count * 2 + 1][];
        float fixedTotal = 0;
        float stretchTotal = 0;
        int position = 0;
        for (int i = 0; i < count; i++) {
            int start = stretchRanges[i * 2];
            int end = stretchRanges[i * 2 + 1];
            parts[i * 2] = new float[]{position, start - position, 0, 0};
            parts[i * 2 + 1] = new float[]{start, end - start, 0, 0};
            fixedTotal += start - position;
            stretchTotal += end - start;
            position = end;
        }
        parts[count * 2] = new float[]{position, sourceSize - position, 0, 0};
        fixedTotal += sourceSize - position;

        float fixedScale = scale;
        // With source 30, ranges {10, 20}, target 100 and scale 2, the fixed parts total 20 and
        // take 40, which leaves 60 for the stretch part, so the targets are 0+20, 20+60 and 80+20.
        float stretchRoom = targetSize - fixedTotal * scale;
        // When even the scaled fixed parts do not fit, they shrink to share the target and the
        // stretch parts get nothing: a target of 30 in the example gives 15, 0, 15.
        if (stretchRoom < 0) {
            fixedScale = fixedTotal > 0 ? targetSize / fixedTotal : 0;
            stretchRoom = 0;
        }
        float target = 0;
        for (int i = 0; i < parts.length; i++) {
            float[] part = parts[i];
            boolean stretch = i % 2 == 1;
            part[2] = target;
            // Stretch parts split the room in proportion to their source length, and a zero
            // stretch total gives them 0 instead of dividing by zero.
            part[3] = stretch ? (stretchTotal > 0 ? part[1] / stretchTotal * stretchRoom : 0) : part[1] * fixedScale;
            target += part[3];
        }
        return parts;
    }
}
