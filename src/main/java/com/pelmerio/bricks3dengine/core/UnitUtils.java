package com.pelmerio.bricks3dengine.core;

import android.content.res.Resources;

/**
 * Converts density-independent pixels with the density of the device's display.
 */
public class UnitUtils {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
