package com.pelmerio.drawbricks.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.json.JSONObject;

/**
 * Text of the text pieces: cleans what the user typed and draws it in one of the styles of
 * R.raw.text_styles. A style is a JSON object with an "id" and optional fields: "fontFamily" (a
 * system font family such as "serif" or "monospace"), "bold", "italic", "allCaps", "color",
 * "strokeColor" and "shadowColor" ("#RRGGBB" or "#AARRGGBB"), "strokeWidth", "shadowRadius",
 * "shadowDx" and "shadowDy" (pixels). Without "strokeWidth" the text gets a thin outline.
 */
public abstract class TextStyler {
    /**
     * Shown by a text piece whose text is still empty.
     */
    public static final String DEFAULT_TEXT = "Text";
    public static final String DEFAULT_FONT_FAMILY = "sans-serif-condensed";
    /**
     * Lines drawn one below the other are this many text sizes apart.
     */
    private static final float LINE_SPACING = 1.15f;

    public static String parseText(String text) {
        return parseText(text, DEFAULT_TEXT);
    }

    /**
     * Unifies line breaks, turns tabs into spaces, drops spaces at the end of lines and blank
     * lines around the text. Text that ends up empty gives defaultText.
     */
    public static String parseText(String text, String defaultText) {
        if (text == null) {
            return defaultText;
        }
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ').split("\n", -1);
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line.replaceAll("\\s+$", ""));
        }
        String result = builder.toString().replaceAll("^\\s*\n", "").replaceAll("\\s+$", "");
        return result.isEmpty() ? defaultText : result;
    }

    /**
     * Draws the text, centred and as large as fits inside the padding, on a transparent bitmap.
     * A null style draws plain white text with a dark outline.
     */
    public static Bitmap createBitmap(String text, JSONObject style, int width, int height, int padding) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (style == null) {
            style = new JSONObject();
        }
        if (style.optBoolean("allCaps", false)) {
            text = text.toUpperCase();
        }
        String[] lines = text.split("\n");

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        int typefaceStyle = (style.optBoolean("bold", true) ? Typeface.BOLD : 0)
                | (style.optBoolean("italic", false) ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(style.optString("fontFamily", DEFAULT_FONT_FAMILY), typefaceStyle));

        // The size is first measured at 100 px and then scaled to fit both ways.
        final float availableWidth = Math.max(1, width - padding * 2);
        final float availableHeight = Math.max(1, height - padding * 2);
        paint.setTextSize(100);
        float widest = 1;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        float textSize = Math.min(100 * availableWidth / widest, availableHeight / (lines.length * LINE_SPACING));
        paint.setTextSize(Math.max(1, textSize));

        Canvas canvas = new Canvas(bitmap);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = textSize * LINE_SPACING;
        // The block of lines is centred vertically; each baseline sits below the middle of its line.
        float top = (height - lineHeight * lines.length) / 2f;
        float x = width / 2f;
        float shadowRadius = (float) style.optDouble("shadowRadius", 0);
        float strokeWidth = (float) style.optDouble("strokeWidth", Math.max(1, textSize / 16));
        for (int i = 0; i < lines.length; i++) {
            float baseline = top + lineHeight * i + (lineHeight - (metrics.ascent + metrics.descent)) / 2f;
            if (strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(parseColor(style.optString("strokeColor"), 0xFF202020));
                if (shadowRadius > 0) {
                    paint.setShadowLayer(shadowRadius, (float) style.optDouble("shadowDx", 0),
                            (float) style.optDouble("shadowDy", 0), parseColor(style.optString("shadowColor"), 0x80000000));
                }
                canvas.drawText(lines[i], x, baseline, paint);
                paint.clearShadowLayer();
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(parseColor(style.optString("color"), 0xFFFFFFFF));
            if (shadowRadius > 0 && strokeWidth <= 0) {
                paint.setShadowLayer(shadowRadius, (float) style.optDouble("shadowDx", 0),
                        (float) style.optDouble("shadowDy", 0), parseColor(style.optString("shadowColor"), 0x80000000));
            }
            canvas.drawText(lines[i], x, baseline, paint);
            paint.clearShadowLayer();
        }
        return bitmap;
    }

    private static int parseColor(String value, int defaultColor) {
        if (value == null || value.isEmpty()) {
            return defaultColor;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
