/*
 * Runs ColorPicker dialogs inside an activity. confirm shows the dialog, sets a colour and presses
 * OK; this reports the colour to the confirm listener. When history is on, confirming also stores
 * the colour in the default shared preferences under COLOR_HISTORY_PREFS_KEY, as decimal ints
 * joined by commas. The next show builds the dialog's history row from that list, and clicking a
 * swatch confirms its colour. The last test lays ColorMap out twice, the second time larger, and
 * creates its image after each layout.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.drawbricks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

    /**
     * Returns the dialog so the caller can inspect its views after OK;
     * ShadowDialog.getLatestDialog gives the dialog the last show opened.
     */
    private static Dialog confirm(ColorPicker picker, int color) {
        picker.show();
        picker.setCurrentColor(color);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.BTOK).performClick();
        return dialog;
    }

    @Test
    public void confirmReportsTheColourAndKeepsAHistoryNewestFirst() {
        ColorPicker picker = new ColorPicker(activity);
        List<Integer> confirmed = new ArrayList<>();
        picker.setOnConfirmListener(confirmed::add);

        confirm(picker, 0xFFFF0000);
        confirm(picker, 0xFF0000FF);
        // A colour already in the history keeps its place.
        Dialog dialog = confirm(picker, 0xFFFF0000);
        assertEquals(List.of(0xFFFF0000, 0xFF0000FF, 0xFFFF0000), confirmed);
        assertEquals(0xFFFF0000, picker.getPrimaryColor());
        // Blue comes before red because red kept its place. These ARGB values are negative ints,
        // so each is written as signed decimal text.
        assertEquals((0xFF0000FF) + "," + (0xFFFF0000), preferences.getString(ColorPicker.COLOR_HISTORY_PREFS_KEY, null));

        // The history row offers them again: its first swatch confirms blue.
        picker.show();
        LinearLayout history = dialog.findViewById(R.id.LLColorHistory);
        // One swatch for each distinct colour.
        assertEquals(2, history.getChildCount());
        // A swatch click confirms at once, with no press on OK.
        history.getChildAt(0).findViewById(R.id.VColor).performClick();
        assertEquals(0xFF0000FF, (int) confirmed.get(confirmed.size() - 1));
    }

    @Test
    public void pickerWithoutHistoryNeitherShowsNorAddsToIt() {
        ColorPicker picker = new ColorPicker(activity);
        picker.setUseColorHistory(false);
        List<Integer> confirmed = new ArrayList<>();
        picker.setOnConfirmListener(confirmed::add);

        Dialog dialog = confirm(picker, 0xFF00FF00);
        assertEquals(List.of(0xFF00FF00), confirmed);
        // With history off nothing is written to preferences and the row is gone.
        assertNull(preferences.getString(ColorPicker.COLOR_HISTORY_PREFS_KEY, null));
        assertEquals(View.GONE, dialog.findViewById(R.id.LLColorHistory).getVisibility());
    }

    @Test
    public void colourMapIsBuiltAgainAfterALargerLayout() {
        ColorMap map = new ColorMap(activity, null);
        map.setColorPicker(new ColorPicker(activity));
        map.layout(0, 0, 100, 100);
        map.createImage();
        // The dialog grows, e.g. when the keyboard closes, and the hue then changes: the image is
        // made at the new size instead of throwing.
        map.layout(0, 0, 200, 160);
        map.createImage();
    }
}
