package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.graphics.Typeface;

import com.pelmerio.bricks3dengine.extras.font.Font;

import java.util.HashMap;

/**
 * Fonts from the app's assets, "fonts/NAME.ttf", loaded once and kept.
 */
public class FontUtils {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();
    private static final HashMap<String, Font> fonts = new HashMap<>();

    /**
     * The typeface of fonts/NAME.ttf, or null when it cannot be loaded (a failed load is tried
     * again on the next call).
     */
    public static synchronized Typeface getTypeface(Context context, String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    /**
     * The font built on getTypeface(context, name), for text shapes and canvas text.
     */
    public static synchronized Font getFont(Context context, String name) {
        Font font = fonts.get(name);
        if (font == null) {
            Typeface typeface = getTypeface(context, name);
            if (typeface == null) {
                return null;
            }
            font = new Font(typeface);
            fonts.put(name, font);
        }
        return font;
    }
}
