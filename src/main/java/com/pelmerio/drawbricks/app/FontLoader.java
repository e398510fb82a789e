/*
 * Loads TrueType fonts from assets/fonts/<name>.ttf and caches each by name in a map shared across
 * the process, with the method synchronized so callers share one map. A failed load returns null
 * without caching, so the next call tries again.
 */
package com.pelmerio.drawbricks.app;

import android.content.Context;
import android.graphics.Typeface;
import androidx.collection.ArrayMap;

public class FontLoader {
    private final static ArrayMap<String, Typeface> data = new ArrayMap<>();

    public static synchronized Typeface get(Context context, String name) {
        if (!data.containsKey(name)) {
            Typeface font;

            try {
                font = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            } catch (Exception ignored) {
                return null;
            }
            data.put(name, font);
        }
        return data.get(name);
    }
}
