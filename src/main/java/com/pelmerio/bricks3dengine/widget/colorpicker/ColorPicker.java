/*
 * Runs a colour-picking dialog that treats one shared HSV array as the colour being edited.
 * ColorMap writes saturation and value into it, ColorBar writes hue, and the hex field and swatch
 * taps replace it whole. After each change, updateViews copies the current colour into whichever
 * of the two swatches (main or additional) is selected, redraws both views and rewrites the hex
 * field. show builds the dialog through construct on its first call, and updateViews needs those
 * views. Confirming with OK, a palette colour or a history colour records both swatches as primary
 * and secondary, notifies the OnConfirmListener and closes the dialog; only OK also stores the
 * colour in a history kept in default SharedPreferences.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.drawbricks.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ColorPicker
{
    /**
     * This caps the number of stored history entries; the oldest is dropped when a new entry would
     * go past it.
     */
    public static final int MAX_HISTORY_COLORS = 25;
    /**
     * This key holds the history string: decimal ARGB ints joined by commas, newest first.
     */
    public static final String COLOR_HISTORY_PREFS_KEY = "color_picker_history";

    private Dialog dialog;

    private Context context;
    private SharedPreferences preferences;

    private ColorMap colorMap;
    private ColorBar colorBar;

    private EditText editText;
    private LinearLayout llColorHistory;

    private RelativeLayout rlMainColor;
    private RelativeLayout rlAdditionalColor;

    /**
     * The default palette is shown in groups of colorsByRows, and its first entry is also the
     * initial main colour.
     */
    private int[] colorPalette = {0xFF25AEE4, 0xFFE75351, 0xFF74C25C, 0xFFFDC334, 0xFFFA9426, 0xFFA856AA, 0xFF224099, 0xFFF00101, 0xFF00A14B, 0xFFD8AD29, 0xFFFF6600, 0xFF7E3F98, 0xfff6f6f6, 0xffb7b7b7, 0xFF262626, 0xFFB4A994, 0xFFDD9E5F, 0xFF572F1D};
    private int colorsByRows = 6;

    /**
     * This decides which swatch edits go to: true for the additional swatch, false for the main
     * one.
     */
    private boolean additionalColorSelected = false;
    private boolean constructed = false;
    /**
     * When false the dialog hides the history row and confirming adds nothing to it, for pickers
     * whose colours are not brush colours (terrain layers, signal lights).
     */
    private boolean useColorHistory = true;

    /**
     * The colour being edited, as hue 0..360 with saturation and value 0..1. ColorMap and ColorBar
     * write into this same array through getHSVColor, so it is refilled in place and never
     * replaced.
     */
    private float[] hsvColor = new float[3];

    private int additionalColor = 0xFF000000;
    private int mainColor = colorPalette[0];
    /**
     * The swatches' colours as last confirmed (OK, a palette or a history colour), which the brush
     * uses: the swatches follow every edit, and Cancel leaves these as they were.
     */
    private int primaryColor = mainColor;
    private int secondaryColor = additionalColor;

    /**
     * This is set while updateViews rewrites the hex field, so the TextWatcher does not parse that
     * text back and re-enter updateViews.
     */
    private boolean updatingViews = false;

    private OnConfirmListener onConfirmListener;
    private OnCopyColorListener onCopyColorListener;

    public ColorPicker(Context context) {
        this.context = context;
        // The edited colour starts as the main swatch's colour.
        setCurrentColor(mainColor);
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

    private void addColorToHistory() {
        if (!useColorHistory) {
            return;
        }
        ArrayList<String> colors = null;
        String historyColors = preferences.getString(COLOR_HISTORY_PREFS_KEY, null);
        if(historyColors != null) {
            colors = new ArrayList<>(Arrays.asList(historyColors.split(",")));
        } else {
            colors = new ArrayList<>();
        }
        // The entry stores the edited colour as a decimal int, which is the format
        // loadColorsFromHistory parses.
        String addedColor = String.valueOf(Color.HSVToColor(hsvColor));
        if(colors.contains(addedColor)) {
            // A colour already in the list is not moved to the front, so the list keeps its order.
            return;
        }
        colors.add(0, addedColor);
        // Each call adds at most one entry, so removing one is enough: 25 stored plus a new one
        // makes 26, and the oldest goes.
        if(colors.size() > MAX_HISTORY_COLORS) {
            colors.remove(colors.size() - 1);
        }
        preferences.edit().putString(COLOR_HISTORY_PREFS_KEY, StringUtils.join(colors, ",")).apply();
    }

    private void loadColorsFromHistory() {
        llColorHistory.removeAllViews();
        // The row is emptied on every show, so entries saved since the last show appear and none
        // are duplicated.
        llColorHistory.setVisibility(useColorHistory ? View.VISIBLE : View.GONE);
        if (!useColorHistory) {
            return;
        }
        String historyColors = preferences.getString(COLOR_HISTORY_PREFS_KEY, null);
        if(historyColors == null) {
            return;
        }
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            String[] colors = historyColors.split(",");
            for (String color : colors) {
                // A malformed entry throws and ends the loop in the catch below, and the entries
                // already added stay in place.
                final int intColor = Integer.parseInt(color);
                View paletteItem = inflater.inflate(R.layout.color_picker_palette_item, null);
                View vColor = paletteItem.findViewById(R.id.VColor);
                vColor.setBackgroundColor(intColor);
                vColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a history colour confirms it at once, as a palette colour does,
                        // and does not add it to the history again.
                        setCurrentColor(intColor);
                        updateViews(true);
                        keepConfirmedColors();
                        if(onConfirmListener != null) {
                            onConfirmListener.onConfirm(intColor);
                        }
                        dialog.dismiss();
                    }
                });
                llColorHistory.addView(paletteItem);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void construct()
    {
        dialog = new Dialog(context, R.style.ContentDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.color_picker_dialog, null);
        colorMap = (ColorMap)view.findViewById(R.id.ColorMap);
        colorMap.setColorPicker(this);
        colorBar = (ColorBar)view.findViewById(R.id.ColorBar);
        colorBar.setColorPicker(this);
        View.OnClickListener additionalMainColorListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped layout decides the selected swatch, and that swatch's stored colour
                // becomes the edited colour.
                additionalColorSelected = v == rlAdditionalColor;
                setCurrentColor(additionalColorSelected ? additionalColor : mainColor);
                updateViews(true);
            }
        };
        rlMainColor = (RelativeLayout)view.findViewById(R.id.RLMainColor);
        rlMainColor.setOnClickListener(additionalMainColorListener);
        View vRLMainColor = rlMainColor.findViewById(R.id.VColor);
        vRLMainColor.setBackgroundColor(mainColor);
        rlAdditionalColor = (RelativeLayout)view.findViewById(R.id.RLAdditionalColor);
        rlAdditionalColor.setOnClickListener(additionalMainColorListener);
        View vRLAdditionalColor = rlAdditionalColor.findViewById(R.id.VColor);
        vRLAdditionalColor.setBackgroundColor(additionalColor);
        editText = (EditText)view.findViewById(R.id.ETHexColor);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if(updatingViews) {
                        return;
                    }
                    String value = s.toString();
                    // Shorter input is ignored while the user types. Six hex digits parse as RGB
                    // and eight as ARGB; any other input makes parseColor throw into the catch.
                    if (value.equals("") || value.length() < 6) {
                        return;
                    }
                    setCurrentColor(Color.parseColor("#" + value));
                    updateViews(true);
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        llColorHistory = (LinearLayout)view.findViewById(R.id.LLColorHistory);
        LinearLayout llColorPalette = (LinearLayout)view.findViewById(R.id.LLColorPalette);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout llPalleteRow = null;
        // Each group of colorsByRows colours gets its own vertically oriented LinearLayout: the 18
        // default colours at 6 per group make 3 groups, started at indexes 0, 6 and 12.
        for(int i = 0; i < colorPalette.length; i++) {
            if(i % colorsByRows == 0) {
                llPalleteRow = new LinearLayout(context);
                llPalleteRow.setOrientation(LinearLayout.VERTICAL);
                llPalleteRow.setLayoutParams(llParams);
                llColorPalette.addView(llPalleteRow);
            }
            final int color = colorPalette[i];
            View paletteItem = inflater.inflate(R.layout.color_picker_palette_item, null);
            View vColor = paletteItem.findViewById(R.id.VColor);
            vColor.setBackgroundColor(color);
            vColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentColor(color);
                    updateViews(true);
                    keepConfirmedColors();
                    if(onConfirmListener != null) {
                        onConfirmListener.onConfirm(color);
                    }
                    dialog.dismiss();
                }
            });
            llPalleteRow.addView(paletteItem);
        }
        view.findViewById(R.id.BTOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument is false because the map already shows the current hue; the call
                // copies the edited colour into the selected swatch before that swatch is kept as
                // confirmed.
                updateViews(false);
                keepConfirmedColors();
                if(onConfirmListener != null) {
                    onConfirmListener.onConfirm(getCurrentColor());
                }
                // Only OK adds to the history; palette and history taps do not.
                addColorToHistory();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.BTCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reopens on, and the colour button keeps showing, the confirmed colour.
                setCurrentColor(additionalColorSelected ? secondaryColor : primaryColor);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.IVEyedropper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(onCopyColorListener != null) {
                    onCopyColorListener.onCopyColor();
                }
            }
        });
        dialog.setContentView(view);
        constructed = true;
    }

    public int getAdditionalColor() {
        return additionalColor;
    }

    public int getMainColor() {
        return mainColor;
    }

    /**
     * This records both swatches as the confirmed colours; every confirming path calls it, and
     * Cancel does not.
     */
    private void keepConfirmedColors() {
        primaryColor = mainColor;
        secondaryColor = additionalColor;
    }

    /**
     * The main swatch's colour as last confirmed.
     */
    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    /**
     * Sets the additional swatch, e.g. to show an element's second colour before the dialog opens.
     */
    public void setSecondaryColor(int color) {
        additionalColor = color;
        secondaryColor = additionalColor;
        // Before construct the swatch view does not exist; construct later paints it from
        // additionalColor.
        if (constructed) {
            rlAdditionalColor.findViewById(R.id.VColor).setBackgroundColor(color);
        }
    }

    public void setUseColorHistory(boolean useColorHistory) {
        this.useColorHistory = useColorHistory;
    }

    /**
     * This overwrites the shared array in place, so ColorMap and ColorBar see the new colour on
     * their next draw.
     */
    public void setCurrentColor(int color) {
        Color.colorToHSV(color, hsvColor);
    }

    /**
     * HSVToColor returns an opaque colour, so any alpha given to setCurrentColor or typed as eight
     * hex digits is not kept.
     */
    public int getCurrentColor() {
        return Color.HSVToColor(hsvColor);
    }

    public float[] getHSVColor() {
        return hsvColor;
    }

    /**
     * This needs the views built by construct. Pass true whenever the hue may have changed,
     * because ColorMap's image depends on the hue. The flag set around the body keeps the setText
     * below from re-entering through the TextWatcher.
     */
    public void updateViews(boolean recreateColorMap) {
        updatingViews = true;
        if(recreateColorMap) {
            colorMap.createImage();
        }
        colorMap.invalidate();
        colorBar.invalidate();
        int currentColor = getCurrentColor();
        // Only the selected swatch takes the edited colour; the other keeps its own.
        if(additionalColorSelected) {
            additionalColor = currentColor;
            // This raises the selected swatch's layout to the top of its parent's drawing order.
            rlAdditionalColor.bringToFront();
        } else {
            mainColor = currentColor;
            rlMainColor.bringToFront();
        }
        View vRLAdditionalColor = rlAdditionalColor.findViewById(R.id.VColor);
        vRLAdditionalColor.setBackgroundColor(additionalColor);
        View vRLMainColor = rlMainColor.findViewById(R.id.VColor);
        vRLMainColor.setBackgroundColor(mainColor);
        editText.setText(ColorUtils.toHexString(currentColor));
        updatingViews = false;
    }

    public OnCopyColorListener getOnCopyColorListener() {
        return onCopyColorListener;
    }

    public void setOnCopyColorListener(OnCopyColorListener onCopyColorListener) {
        this.onCopyColorListener = onCopyColorListener;
    }

    public OnConfirmListener getOnConfirmListener() {
        return onConfirmListener;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    /**
     * mainColor and the current HSV color are left unchanged; the brush's secondary colour is
     * reset with the swatch.
     */
    public void reset() {
        additionalColor = 0xFF000000;
        secondaryColor = additionalColor;
        additionalColorSelected = false;
    }

    public void show()
    {
        // The dialog is built once and reused; later calls only refresh the history and the views.
        if(!constructed) {
            construct();
        }
        loadColorsFromHistory();
        // The map is rebuilt for the current hue, which setCurrentColor or Cancel may have changed
        // while the dialog was closed.
        updateViews(true);
        dialog.show();
    }

    public interface OnCopyColorListener
    {
        void onCopyColor();
    }

    public interface OnConfirmListener
    {
        void onConfirm(int color);
    }
}
