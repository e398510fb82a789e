// Stand-in for the engine's GL 2D canvas (the renderer is not rebuilt, see README): a canvas that
// draws into a texture, its render target. It keeps its size and paint state and draws nothing,
// so the target stays blank.
package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Bitmap;
import android.graphics.Paint;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.texture.Texture;

public class GLCanvas {

    public enum PaintStyle {
        FILL,
        STROKE
    }

    public enum HorizontalAlign {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum VerticalAlign {
        TOP,
        MIDDLE,
        BOTTOM
    }

    private final int width;
    private final int height;
    private final RenderTarget renderTarget;
    /**
     * Holds the text state, and measures text for getTextSizeForBox.
     */
    private final Paint paint = new Paint();
    private PaintStyle paintStyle = PaintStyle.FILL;
    private PostProcessManager postProcessManager;
    @ColorInt
    private int color = 0xffffffff;
    @ColorInt
    private int clearColor = 0;

    public GLCanvas(int width, int height) {
        this(width, height, true);
    }

    public GLCanvas(int width, int height, boolean antialias) {
        this.width = width;
        this.height = height;
        this.renderTarget = new RenderTarget(width, height);
        this.paint.setAntiAlias(antialias);
        this.paint.setTextSize(16);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The texture the canvas draws into.
     */
    @NonNull
    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    @Nullable
    public PostProcessManager getPostProcessManager() {
        return postProcessManager;
    }

    /**
     * Passes of postProcessManager run over what the canvas draws; the chain is sized to the
     * canvas.
     */
    public void setPostProcessManager(@Nullable PostProcessManager postProcessManager) {
        this.postProcessManager = postProcessManager;
        if (postProcessManager != null) {
            postProcessManager.setSize(width, height);
        }
    }

    public void setAntialias(boolean antialias) {
        paint.setAntiAlias(antialias);
    }

    /**
     * An ARGB colour.
     */
    public void clear(@ColorInt int color) {
        this.clearColor = color;
    }

    /**
     * An RGB colour, drawn opaque.
     */
    public void setColor(@ColorInt int color) {
        setColor(color, 1f);
    }

    public void setColor(@ColorInt int color, float alpha) {
        this.color = (Math.round(alpha * 255) << 24) | (color & 0xffffff);
        paint.setColor(this.color);
    }

    public void setPaintStyle(@NonNull PaintStyle paintStyle) {
        this.paintStyle = paintStyle;
    }

    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
    }

    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
    }

    public void setFont(@Nullable Font font) {
        paint.setTypeface(font != null ? font.getTypeface() : null);
    }

    /**
     * Following shapes are filled with a radial gradient from the centre colour, at centreAlpha,
     * to the edge colour, at edgeAlpha, instead of the paint colour.
     */
    public void setRadialGradient(float centerX, float centerY, float radius, @ColorInt int centerColor,
                                  @ColorInt int edgeColor, float centerStop, float centerAlpha, float edgeAlpha) {

    }

    /**
     * The largest text size at which text fits into a box of the given size.
     */
    public float getTextSizeForBox(@NonNull String text, float boxWidth, float boxHeight) {
        final Paint measure = new Paint(paint);
        measure.setTextSize(boxHeight);
        final float textWidth = measure.measureText(text);
        return textWidth > boxWidth ? boxHeight * boxWidth / textWidth : boxHeight;
    }

    public void drawRect(float x, float y, float width, float height) {

    }

    public void drawRoundRect(float x, float y, float width, float height, float radius) {

    }

    public void drawCircle(float centerX, float centerY, float radius) {

    }

    /**
     * points holds x, y pairs.
     */
    public void drawPolygon(float... points) {

    }

    /**
     * Draws the source rectangle of texture, in its pixels, into the destination rectangle.
     */
    public void drawTexture(@NonNull Texture texture, float srcX, float srcY, float srcWidth, float srcHeight,
                            float dstX, float dstY, float dstWidth, float dstHeight) {

    }

    public void beginPath() {

    }

    public void moveTo(float x, float y) {

    }

    public void lineTo(float x, float y) {

    }

    public void closePath() {

    }

    public void drawPath() {

    }

    public void drawText(@NonNull String text) {
        drawText(text, 0);
    }

    /**
     * Centred in the canvas, at the current text size, with padding kept free on each side.
     */
    public void drawText(@NonNull String text, float padding) {

    }

    public void drawText(int number, float padding) {
        drawText(String.valueOf(number), padding);
    }

    public void drawText(@NonNull String text, float x, float y, @NonNull HorizontalAlign horizontalAlign,
                         @NonNull VerticalAlign verticalAlign) {

    }

    /**
     * Would draw the canvas over the renderer's current target.
     */
    public void render(@NonNull GLRenderer renderer) {

    }

    /**
     * A texture holding a copy of what was drawn, which outlives the canvas: here a blank image of
     * the canvas's size.
     */
    @NonNull
    public Texture generateTexture(@NonNull GLRenderer renderer) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(clearColor);
        return new Texture(bitmap);
    }

    public void onDestroy() {
        postProcessManager = null;
    }
}
