package com.pelmerio.bricks3dengine.widget;

import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * How a BoxWidget looks: text colour, background (a colour, a two-colour linear gradient or a
 * stretchable border image), border and shadow. Colours are 0xRRGGBB, with the opacity apart.
 */
public class WidgetStyle implements Cloneable {
    int color = 0x000000;

    int backgroundColor = 0x000000;
    float backgroundOpacity = 0f;
    boolean gradient = false;
    float gradientAngle;
    int gradientStartColor;
    int gradientEndColor;

    int borderColor = 0x000000;
    float borderRadius = 0f;

    Texture borderImage;
    short[] borderImageSlicesX;
    short[] borderImageSlicesY;
    float borderImageScale = 1f;
    int borderImageColor = 0xffffff;

    boolean boxShadow = false;
    float shadowOffsetX;
    float shadowOffsetY;
    float shadowBlur;
    int shadowColor;
    float shadowOpacity;

    /**
     * The text colour.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setBackgroundColor(int color) {
        setBackgroundColor(color, 1f);
    }

    /**
     * Replaces a gradient or border image; an opacity of 0 leaves no background.
     */
    public void setBackgroundColor(int color, float opacity) {
        backgroundColor = color;
        backgroundOpacity = opacity;
        gradient = false;
        borderImage = null;
    }

    /**
     * The angle is in degrees on the screen: 0 runs from the left edge (startColor) to the right,
     * 90 from the top to the bottom.
     */
    public void setBackgroundLinearGradient(float angle, int startColor, int endColor) {
        gradient = true;
        gradientAngle = angle;
        gradientStartColor = startColor;
        gradientEndColor = endColor;
        backgroundOpacity = 1f;
        borderImage = null;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderRadius(float borderRadius) {
        this.borderRadius = borderRadius;
    }

    public void setBorderImage(Texture image, short[] slicesX, short[] slicesY, float scale) {
        setBorderImage(image, slicesX, slicesY, scale, 0xffffff);
    }

    /**
     * A background image stretched like a nine-patch: slicesX and slicesY hold pairs of texture
     * pixel positions, each pair a stretchable range ({15, 23, 40, 46}: 15..23 and 40..46). The
     * parts between keep their size times scale. The image is tinted with color.
     */
    public void setBorderImage(Texture image, short[] slicesX, short[] slicesY, float scale, int color) {
        borderImage = image;
        borderImageSlicesX = slicesX;
        borderImageSlicesY = slicesY;
        borderImageScale = scale;
        borderImageColor = color;
        gradient = false;
        backgroundOpacity = 0f;
    }

    public void setBoxShadow(float offsetX, float offsetY, float blur, int color, float opacity) {
        boxShadow = true;
        shadowOffsetX = offsetX;
        shadowOffsetY = offsetY;
        shadowBlur = blur;
        shadowColor = color;
        shadowOpacity = opacity;
    }

    @Override
    public WidgetStyle clone() {
        try {
            return (WidgetStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
