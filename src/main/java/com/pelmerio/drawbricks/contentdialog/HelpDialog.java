/*
 * Shows a help layout chosen by identifier and can remember, per identifier, that the user has
 * closed it. The preference "show_<identifier>_help" defaults to true. Closing the dialog with
 * usePreferences set writes false, and the static show then skips the dialog from then on.
 */
package com.pelmerio.drawbricks.contentdialog;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelmerio.drawbricks.R;

public class HelpDialog extends ContentDialog {
    /**
     * For example, "tool_button" becomes "show_tool_button_help".
     */
    private static final String PREFERENCE_KEY = "show_%s_help";
    private final String identifier;
    private final SharedPreferences preferences;
    private final boolean usePreferences;

    /**
     * An identifier that is not one of the three known values maps to 0, which is passed on as the
     * layout id.
     */
    private static int getLayoutResId(String identifier) {
        switch (identifier) {
            case "tool_button":
                return R.layout.tool_button_help_dialog;
            case "character_control":
                return R.layout.character_control_help_dialog;
            case "building":
                return R.layout.building_help_dialog;
            default:
                return 0;
        }
    }

    public HelpDialog(AppCompatActivity activity, String identifier, boolean usePreferences) {
        super(activity, getLayoutResId(identifier));
        this.identifier = identifier;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.usePreferences = usePreferences;
    }

    @Override
    public void create() {
        final String preferenceKey = String.format(PREFERENCE_KEY, identifier);
        findViewById(R.id.BTClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (usePreferences) {
                    preferences.edit().putBoolean(preferenceKey, false).commit();
                }
                dismiss();
            }
        });
    }

    public static void show(AppCompatActivity activity, String identifier, boolean usePreferences) {
        String preferenceKey = String.format(PREFERENCE_KEY, identifier);
        // With usePreferences false, the dialog always shows and closing it writes nothing.
        if (!usePreferences || PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(preferenceKey, true)) {
            new HelpDialog(activity, identifier, usePreferences).show();
        }
    }

    /**
     * By default the help is one-time: once closed, it is not shown again.
     */
    public static void show(AppCompatActivity activity, String identifier) {
        show(activity, identifier, true);
    }
}
