/*
 * Makes a TextWidget look and act as a key: it centres the content, gives the base style a text
 * colour, rounded corners and a 90-degree gradient, and keeps pressed and selected flags that pick
 * the drawn style. Pressed wins over selected, and each falls back while its style-list entry is
 * null.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ColorUtils;

/**
 * A TextWidget drawn as a key: centred content on a light gradient, a lighter one while pressed,
 * and the style list's selected style while selected.
 */
public class ButtonWidget extends TextWidget {
    private static final int GRADIENT_START_COLOR = 0xCFD8DC;
    private static final int GRADIENT_END_COLOR = 0xB0BEC5;

    private final WidgetStyleList styleList = new WidgetStyleList();
    private boolean pressed = false;
    private boolean selected = false;

    public ButtonWidget(Context context, String width, String height) {
        super(context, width, height);
        setJustifyContent(Alignment.CENTER);
        setAlignContent(Alignment.CENTER);
        style.setColor(0x263238);
        style.setBorderRadius(4f);
        style.setBackgroundLinearGradient(90, GRADIENT_START_COLOR, GRADIENT_END_COLOR);
        // The pressed style is cloned after the base style is set up, so it keeps that colour and
        // radius, and only its gradient colours go through setBrightness.
        styleList.pressedStyle = style.clone();
        styleList.pressedStyle.setBackgroundLinearGradient(90,
                ColorUtils.setBrightness(GRADIENT_START_COLOR, 0.1f),
                ColorUtils.setBrightness(GRADIENT_END_COLOR, 0.1f));
    }

    public WidgetStyleList getStyleList() {
        return styleList;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        requestDraw();
    }

    @Override
    protected void setPressed(boolean pressed) {
        // FlexLayout's touch dispatch calls this when a press starts or ends, only once a click
        // listener is set.
        this.pressed = pressed;
        requestDraw();
    }

    @Override
    protected WidgetStyle getCurrentStyle() {
        if (pressed && styleList.pressedStyle != null) {
            return styleList.pressedStyle;
        }
        if (selected && styleList.selectedStyle != null) {
            return styleList.selectedStyle;
        }
        return style;
    }
}
