package com.pelmerio.bricks3dengine.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * App-wide UI helpers: toasts, popup windows, button states, and activity results by name.
 * <p>
 * AndroidX wants a result launcher registered before its activity starts, so an activity
 * registers the names it will use in onCreate (registerActivityResultLaunchers), starts other
 * activities under one of those names with a callback (startActivityForResult) and unregisters
 * the names in onDestroy.
 */
public class AppUtils {

    /**
     * Receives the Intent an activity returned with RESULT_OK (an empty one if it returned none),
     * or null when it was cancelled.
     * The return value tells whether the result was used; a callback runs once either way.
     */
    public interface OnActivityResultListener {
        boolean onActivityResult(Intent result);
    }

    private static class NamedLauncher {
        ActivityResultLauncher<Intent> launcher;
        OnActivityResultListener pendingListener;
    }

    private static final Map<Activity, Map<String, NamedLauncher>> launchers = new WeakHashMap<>();

    /**
     * Must run before the activity is started, i.e. in onCreate.
     */
    public static void registerActivityResultLaunchers(ComponentActivity activity, String... names) {
        Map<String, NamedLauncher> activityLaunchers = launchers.get(activity);
        if (activityLaunchers == null) {
            activityLaunchers = new HashMap<>();
            launchers.put(activity, activityLaunchers);
        }
        for (String name : names) {
            final NamedLauncher namedLauncher = new NamedLauncher();
            namedLauncher.launcher = activity.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
                        OnActivityResultListener listener = namedLauncher.pendingListener;
                        namedLauncher.pendingListener = null;
                        if (listener != null) {
                            listener.onActivityResult(result.getResultCode() == Activity.RESULT_OK
                                    ? (result.getData() != null ? result.getData() : new Intent()) : null);
                        }
                    });
            activityLaunchers.put(name, namedLauncher);
        }
    }

    public static void unregisterActivityResultLaunchers(ComponentActivity activity, String... names) {
        Map<String, NamedLauncher> activityLaunchers = launchers.get(activity);
        if (activityLaunchers == null) {
            return;
        }
        for (String name : names) {
            NamedLauncher namedLauncher = activityLaunchers.remove(name);
            if (namedLauncher != null) {
                namedLauncher.launcher.unregister();
            }
        }
        if (activityLaunchers.isEmpty()) {
            launchers.remove(activity);
        }
    }

    /**
     * Starts intent with the launcher registered under name; listener gets the result. A second
     * start under the same name before the first result replaces the listener.
     *
     * @throws IllegalStateException when name was not registered for activity.
     */
    public static void startActivityForResult(ComponentActivity activity, String name, Intent intent,
                                              OnActivityResultListener listener) {
        Map<String, NamedLauncher> activityLaunchers = launchers.get(activity);
        NamedLauncher namedLauncher = activityLaunchers != null ? activityLaunchers.get(name) : null;
        if (namedLauncher == null) {
            throw new IllegalStateException("No activity result launcher registered as " + name);
        }
        namedLauncher.pendingListener = listener;
        namedLauncher.launcher.launch(intent);
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Shows a short toast. Off the UI thread the toast is posted to it and null is returned.
     */
    public static Toast showToast(Context context, String text) {
        if (!isUiThread()) {
            new Handler(Looper.getMainLooper()).post(() -> showToast(context, text));
            return null;
        }
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    public static Toast showToast(Context context, int textResId) {
        return showToast(context, context.getString(textResId));
    }

    public static PopupWindow showPopupWindow(View anchor, View contentView) {
        return showPopupWindow(anchor, contentView, 0, 0);
    }

    /**
     * Shows contentView below anchor in a focusable popup that closes on an outside touch.
     * widthDp and heightDp are in dp; 0 wraps the content.
     */
    public static PopupWindow showPopupWindow(View anchor, View contentView, int widthDp, int heightDp) {
        int width = widthDp > 0 ? Math.round(UnitUtils.dpToPx(widthDp)) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = heightDp > 0 ? Math.round(UnitUtils.dpToPx(heightDp)) : ViewGroup.LayoutParams.WRAP_CONTENT;
        PopupWindow popupWindow = new PopupWindow(contentView, width, height, true);
        // A background is needed for outside touches to dismiss the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
        return popupWindow;
    }

    /**
     * Enables or disables a button and shows disabled buttons half transparent.
     */
    public static void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * The app's versionCode from its manifest, 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
