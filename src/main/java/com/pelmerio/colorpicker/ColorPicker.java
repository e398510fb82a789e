/*
 * Runs a color-choosing dialog built from a ColorMap, a ColorBar, a preview, a hex field, a fixed
 * palette and a stored history of confirmed colors. All of these read and write one shared HSV
 * array. The map and bar change it on touch, the hex field changes it on typing, and updateViews
 * pushes it back out to every view. The views exist only after construct, which show runs before
 * loading history, seeding the array from currentColor and refreshing. Confirming through OK, a
 * palette swatch or a history swatch passes an ARGB int to the listener and dismisses the dialog.
 */
package com.pelmerio.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelmerio.drawbricks.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorPicker {

    /**
     * Cap on stored history entries; once it is exceeded, the oldest entry is dropped.
     */
    public static final int MAX_HISTORY_COLORS = 25;
    /**
     * Key in the default SharedPreferences that holds the history as comma-separated decimal ARGB
     * ints, newest first.
     */
    public static final String COLOR_HISTORY_PREFS_KEY = "color_picker_history";

    private boolean constructed = false;
    private Context context;
    private Dialog dialog;
    private ColorMap colorMap;
    private ColorBar colorBar;
    private View colorView;
    private EditText etHexColor;
    private LinearLayout llColorHistory;
    private int[] colorPalette = new int[]{
            0xFF25AEE4, 0xFFE75351, 0xFF74C25C, 0xFFFDC334, 0xFFFA9426, 0xFFA856AA,
            0xFFF6F6F6, 0xFFAAB7B7, 0xFF262626, 0xFF34495E, 0xFFA37F71, 0xFFDE9876
    };
    /**
     * Swatches per palette column; it must be positive because construct takes the index modulo
     * it.
     */
    private int colorsByRows = 6;
    private OnConfirmListener onConfirmListener;
    private int currentColor = 0xFF354095;
    /**
     * Hue in 0–360, saturation and value in 0–1. It is shared live with ColorMap and ColorBar
     * through getHSVColor, which returns this same array.
     */
    private float[] hsvColor = new float[3];
    /**
     * Set while updateViews writes the hex field, so the TextWatcher does not parse its own output
     * and loop back into updateViews.
     */
    private boolean updatingViews = false;
    private SharedPreferences preferences;

    public ColorPicker(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int[] getColorPalette() {
        return colorPalette;
    }

    public void setColorPalette(int[] colorPalette) {
        this.colorPalette = colorPalette;
    }

    public int getColorsByRows() {
        return colorsByRows;
    }

    public void setColorsByRows(int colorsByRows) {
        this.colorsByRows = colorsByRows;
    }

    /**
     * Puts the current color at the front unless it is already stored, in which case the existing
     * entry keeps its place. For example, "10,20" with new color 30 becomes "30,10,20". commit
     * writes synchronously.
     */
    private void addColorToHistory() {
        String historyRaw = preferences.getString(COLOR_HISTORY_PREFS_KEY, null);
        List<String> history = new ArrayList<>();

        if (historyRaw != null) {
            history = new ArrayList<>(Arrays.asList(historyRaw.split(",")));
        }

        final String color = String.valueOf(Color.HSVToColor(hsvColor));
        if (!history.contains(color)) {
            history.add(0, color);
            if (history.size() > MAX_HISTORY_COLORS)
                history.remove(history.size() - 1);

            historyRaw = "";
            for (String historyColor : history)
                historyRaw += (historyRaw.equals("") ? "" : ",") + historyColor;

            preferences.edit().putString(COLOR_HISTORY_PREFS_KEY, historyRaw).commit();
        }
    }

    private void loadColorsFromHistory() {
        llColorHistory.removeAllViews();

        final String historyRaw = preferences.getString(COLOR_HISTORY_PREFS_KEY, null);
        if (historyRaw != null) {
            try {
                final LayoutInflater inflater = LayoutInflater.from(context);
                final String[] history = historyRaw.split(",");

                // An unparseable entry throws, and the catch then stops the remaining entries from
                // being added.
                for (final String sColor : history) {
                    final int color = Integer.parseInt(sColor);
                    final View root = inflater.inflate(R.layout.color_picker_item, null);
                    final View vColor = root.findViewById(R.id.VColor);

                    vColor.setBackgroundColor(color);
                    // History swatches confirm the color directly and leave the stored history
                    // unchanged.
                    vColor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Color.colorToHSV(color, hsvColor);
                            if (onConfirmListener != null)
                                onConfirmListener.onConfirm(color);
                            dialog.dismiss();
                        }
                    });

                    llColorHistory.addView(root);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void construct() {
        this.dialog = new Dialog(context, R.style.DarkDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.color_picker_dialog, null);

        colorMap = (ColorMap) root.findViewById(R.id.ColorMap);
        colorMap.setColorPicker(this);
        colorBar = (ColorBar) root.findViewById(R.id.ColorBar);
        colorBar.setColorPicker(this);
        colorView = root.findViewById(R.id.ColorView);

        etHexColor = (EditText) root.findViewById(R.id.ETHexColor);
        etHexColor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!updatingViews) {
                        String hex = s.toString();

                        if (hex == null || hex.equals(""))
                            return;

                        // Shorter input is treated as still being typed. parseColor accepts
                        // six-digit RGB or eight-digit ARGB; other lengths throw and are caught,
                        // and RGBToHSV drops any alpha.
                        if (hex.length() < 6)
                            return;

                        int color = Color.parseColor("#" + hex);
                        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsvColor);
                        // Full update, because the typed color may change the hue and so the map's
                        // bitmap.
                        updateViews(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        llColorHistory = (LinearLayout) root.findViewById(R.id.LLColorHistory);
        final LinearLayout llColorPalette = (LinearLayout) root.findViewById(R.id.LLColorPalette);
        LinearLayout llColors = null;
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Starts a new vertical column every colorsByRows swatches; 12 colors with 6 per column
        // give two columns.
        for (int i = 0; i < colorPalette.length; i++) {
            if (i % colorsByRows == 0) {
                llColors = new LinearLayout(context);
                llColors.setOrientation(LinearLayout.VERTICAL);
                llColors.setLayoutParams(ll);
                llColorPalette.addView(llColors);
            }

            final int color = colorPalette[i];
            final View root2 = inflater.inflate(R.layout.color_picker_item, null);
            final View vColor = root2.findViewById(R.id.VColor);

            vColor.setBackgroundColor(color);
            vColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Color.colorToHSV(color, hsvColor);
                    if (onConfirmListener != null)
                        onConfirmListener.onConfirm(color);
                    dialog.dismiss();
                }
            });

            llColors.addView(root2);
        }

        root.findViewById(R.id.BTOK).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK confirms the current HSV color and then records it in the history; palette
                // swatches do not record anything.
                if (onConfirmListener != null)
                    onConfirmListener.onConfirm(Color.HSVToColor(hsvColor));
                addColorToHistory();
                dialog.dismiss();
            }
        });
        root.findViewById(R.id.BTCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(root);
        dialog.show();
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public void setCurrentColor(int currentColor) {
        this.currentColor = currentColor;
    }

    public float[] getHSVColor() {
        return hsvColor;
    }

    /**
     * full=true rebuilds the map's bitmap, which is needed after a hue change; the bar is only
     * redrawn, since its strip does not depend on the chosen color.
     */
    public void updateViews(boolean full) {
        this.updatingViews = true;

        if (full)
            colorMap.createImage();

        colorMap.invalidate();
        colorBar.invalidate();

        int color = Color.HSVToColor(hsvColor);
        colorView.setBackgroundColor(color);
        // Six uppercase hex digits with the alpha masked off; 0xFF354095 shows as "354095".
        etHexColor.setText(String.format("%06X", 0xFFFFFF & color));

        this.updatingViews = false;
    }

    public void show(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;

        if (!constructed) {
            this.construct();
        }

        // Reloaded on every show so colors confirmed in earlier sessions appear.
        loadColorsFromHistory();

        // Seeds the shared array from currentColor, discarding alpha, so the dialog opens on that
        // color.
        Color.RGBToHSV(Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor), hsvColor);
        updateViews(true);

        this.dialog.show();
    }

    public interface OnConfirmListener {

        void onConfirm(int color);

    }
}
