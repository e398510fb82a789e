/*
 * Shows a help text and picture for one app screen, chosen by an identifier. When preferences are
 * used, closing the dialog stores a "do not show again" flag under a key built from that
 * identifier. show() checks the flag first and opens the dialog only while the flag is absent or
 * true.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.R;

import java.util.Locale;

/**
 * Shows a helping dialog to the user about the functions of the application screen.
 */
public class AppHelpDialog extends ContentDialog {
    /**
     * Formatted with the identifier. For example, "building" gives the key "show_building_help".
     */
    private static final String PREFERENCE_KEY = "show_%s_help";

    private final String identifier;
    private final SharedPreferences preferences;
    private final boolean usePreferences;

    public AppHelpDialog(AppCompatActivity activity, String identifier, boolean usePreferences) {
        super(activity, R.layout.app_help_dialog);
        this.identifier = identifier;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.usePreferences = usePreferences;
    }

    @Override
    public void create() {
        int textResId = 0;
        int imageResId = 0;

        // An identifier not listed here leaves both resource ids at 0, so the text and image views
        // keep their layout contents.
        switch (identifier) {
            case "building":
                textResId = R.string.app_help_building;
                imageResId = R.drawable.app_help_building;
                break;
            case "character_control":
                textResId = R.string.app_help_character_control;
                imageResId = R.drawable.app_help_character_control;
                break;
            case "settings_tool":
                textResId = R.string.app_help_settings_tool;
                imageResId = R.drawable.app_help_settings_tool;
                break;
            case "terrain_sculpt_tool":
                textResId = R.string.app_help_terrain_sculpt_tool;
                imageResId = R.drawable.app_help_terrain_sculpt_tool;
                break;
        }

        if (textResId > 0) {
            ((TextView) findViewById(R.id.TextView)).setText(textResId);
        }

        if (imageResId > 0) {
            ((ImageView) findViewById(R.id.ImageView)).setImageResource(imageResId);
        }

        // Locale.ENGLISH keeps the key the same on every device locale, so the key written on
        // close matches the one read in show().
        String preferenceKey = String.format(Locale.ENGLISH, PREFERENCE_KEY, identifier);

        findViewById(R.id.BTClose).setOnClickListener(view -> {
            // Only dismissing through the close button stores false.
            if (usePreferences) preferences.edit().putBoolean(preferenceKey, false).apply();
            dismiss();
        });
    }

    public static boolean show(AppCompatActivity activity, String identifier, boolean usePreferences) {
        String preferenceKey = String.format(Locale.ENGLISH, PREFERENCE_KEY, identifier);
        // A missing key reads as true, so help shows until the user closes it once. Returns false
        // when the dialog was suppressed.
        if (usePreferences && !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(preferenceKey, true)) {
            return false;
        }
        new AppHelpDialog(activity, identifier, usePreferences).show();
        return true;
    }

    public static boolean show(AppCompatActivity activity, String identifier) {
        return show(activity, identifier, true);
    }
}
