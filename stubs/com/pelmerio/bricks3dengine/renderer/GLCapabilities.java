// Stand-in for the renderer's GL capability checks (the renderer is not rebuilt, see README):
// answers from the device configuration, without a GL context.
package com.pelmerio.bricks3dengine.renderer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import androidx.annotation.NonNull;

public final class GLCapabilities {

    private GLCapabilities() {
    }

    public static boolean supportsGLES3(@NonNull Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        final ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x30000;
    }
}
