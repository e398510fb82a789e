package com.pelmerio.bricks3dengine.widget;

/**
 * The styles a ButtonWidget takes in its states, in place of its own style: pressedStyle while a
 * finger is on it, selectedStyle while it is selected. A null style leaves the widget's own.
 */
public class WidgetStyleList {
    public WidgetStyle pressedStyle;
    public WidgetStyle selectedStyle;
}
