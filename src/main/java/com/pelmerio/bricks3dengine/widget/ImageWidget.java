/*
 * Sizes a box widget's content from its texture and draws that texture over the content box.
 * measureContent answers the layout pass, and onDraw paints after the box itself; both fall back
 * to the plain box while there is no texture with a positive size.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A BoxWidget showing a texture stretched over its content box. An auto size keeps the texture's
 * aspect ratio against the other size, or takes the texture's size when both are auto.
 */
public class ImageWidget extends BoxWidget {
    private Texture texture;

    public ImageWidget(Context context, String width, String height) {
        super(context, width, height);
    }

    public ImageWidget(Context context, float width, float height) {
        super(context, width, height);
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
        // A new texture can change the auto size, so layout has to run again.
        requestLayoutUpdate();
    }

    @Override
    protected float[] measureContent(float innerWidth, float innerHeight) {
        int textureWidth = texture != null ? texture.getWidth() : 0;
        int textureHeight = texture != null ? texture.getHeight() : 0;
        if (textureWidth <= 0 || textureHeight <= 0) {
            return super.measureContent(innerWidth, innerHeight);
        }
        if (Float.isNaN(innerWidth) && Float.isNaN(innerHeight)) {
            return new float[]{textureWidth, textureHeight};
        } else if (Float.isNaN(innerWidth)) {
            // Only the height is known: a 200x100 texture at height 50 gets width 50 * 200 / 100 =
            // 100.
            return new float[]{innerHeight * textureWidth / textureHeight, innerHeight};
        }
        // A known width wins even when the height is also known, so the height here always follows
        // the texture's aspect ratio.
        return new float[]{innerWidth, innerWidth * textureHeight / textureWidth};
    }

    @Override
    protected void onDraw(GLCanvas canvas) {
        super.onDraw(canvas);
        if (texture == null || texture.getWidth() <= 0 || texture.getHeight() <= 0) {
            return;
        }
        canvas.setColor(0xffffff, 1f);
        // The whole texture is stretched into the widget's box, less border and padding on each
        // side.
        canvas.drawTexture(texture, 0, 0, texture.getWidth(), texture.getHeight(),
                x + borderWidth + paddingLeft, y + borderWidth + paddingTop,
                width - paddingLeft - paddingRight - 2 * borderWidth,
                height - paddingTop - paddingBottom - 2 * borderWidth);
    }
}
