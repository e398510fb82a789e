package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.graphics.Paint;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;

/**
 * A BoxWidget holding one line of text in its style's colour. The text is placed in the content
 * box like a child would be (justifyContent along the main axis, alignContent across it), and an
 * auto size fits it. With an overflow other than VISIBLE, text wider than the box is cut short.
 */
public class TextWidget extends BoxWidget {
    public static final float DEFAULT_TEXT_SIZE = 16f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public TextWidget(Context context, String width, String height) {
        super(context, width, height);
        paint.setTextSize(DEFAULT_TEXT_SIZE);
    }

    public TextWidget(Context context, float width, String height) {
        super(context, width, height);
        paint.setTextSize(DEFAULT_TEXT_SIZE);
    }

    /**
     * Any value is shown through String.valueOf, so an Integer shows as a number.
     */
    public void setText(Object text) {
        this.text = String.valueOf(text);
        requestLayoutUpdate();
    }

    public String getText() {
        return text;
    }

    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
        requestLayoutUpdate();
    }

    private float lineHeight() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float height = metrics.descent - metrics.ascent;
        return height > 0 ? height : paint.getTextSize();
    }

    @Override
    protected float[] measureContent(float innerWidth, float innerHeight) {
        float[] size = super.measureContent(innerWidth, innerHeight);
        if (!text.isEmpty()) {
            size[0] = Math.max(size[0], paint.measureText(text));
            size[1] = Math.max(size[1], lineHeight());
        }
        return size;
    }

    /**
     * The longest start of the text that fits the width.
     */
    String fitText(float maxWidth) {
        int length = text.length();
        while (length > 0 && paint.measureText(text, 0, length) > maxWidth) {
            length--;
        }
        return text.substring(0, length);
    }

    @Override
    protected void onDraw(GLCanvas canvas) {
        super.onDraw(canvas);
        if (text.isEmpty()) {
            return;
        }
        float innerX = x + borderWidth + paddingLeft;
        float innerY = y + borderWidth + paddingTop;
        float innerWidth = width - paddingLeft - paddingRight - 2 * borderWidth;
        float innerHeight = height - paddingTop - paddingBottom - 2 * borderWidth;
        String shown = overflow == Overflow.VISIBLE ? text : fitText(innerWidth);
        float textWidth = paint.measureText(shown);
        float textHeight = lineHeight();
        boolean row = contentDirection == ContentDirection.ROW;
        float left = innerX + alignOffset(row ? justifyContent : alignContent, innerWidth - textWidth);
        float top = innerY + alignOffset(row ? alignContent : justifyContent, innerHeight - textHeight);
        canvas.setTextSize(paint.getTextSize());
        canvas.setColor(getCurrentStyle().color, 1f);
        canvas.drawText(shown, left + textWidth / 2, top + textHeight / 2,
                GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);
    }
}
