/*
 * Configures a three-light semaphore piece in which each of three rows holds a colour, a delay and
 * a duration in seconds, stored under keys ending in 1 to 3. load puts a clone of the given
 * values, or of the defaults, into the field. The dialog seeds its widgets from that field and
 * copies them back only on confirm. onConfigChanged then hands a clone to the piece view as its
 * "config" attribute and clears the field. createMaterial gives the first material slot the
 * requested colour and the other three a shared dark grey.
 */
package com.pelmerio.drawbricks.piece;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.ImageViewCompat;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class SemaphorePiece extends ModelPiece implements BaseConfigurablePiece {

    /**
     * Working values, set by load and cleared by onConfigChanged; the dialog reads them, so a load
     * has to come before createContentDialog.
     */
    private ContentValues values;
    private Material defaultMaterial;

    public SemaphorePiece(PieceHelper helper) {
        super(helper);
    }

    public static ContentValues getDefaultValues() {
        ContentValues values = new ContentValues();
        values.put("color1", Color.RED);
        values.put("delay1", 0);
        values.put("duration1", 6);
        values.put("color2", Color.YELLOW);
        values.put("delay2", 10);
        values.put("duration2", 2);
        values.put("color3", Color.GREEN);
        values.put("delay3", 5);
        values.put("duration3", 6);
        return values;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfigEnded) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.semaphore_piece_dialog);

        String secondsText = activity.getString(R.string.seconds);
        // The 31 entries cover 0 to 30 seconds, and each entry's id equals its position, so a
        // stored delay of 5 matches the "5 seconds" item.
        final int itemCount = 31;
        ComboBox.DropdownItem[] comboItems = new ComboBox.DropdownItem[itemCount];
        for (int i = 0; i < itemCount; i++) {
            comboItems[i] = new ComboBox.DropdownItem(i + " " + secondsText, i);
        }

        // All three rows share one picker; each swatch click resets it and points its confirm
        // listener at the swatch that was clicked.
        final ColorPicker colorPicker = new ColorPicker(activity);
        colorPicker.setUseColorHistory(false);

        for (int i = 1; i <= 3; i++) {
            Resources resources = activity.getResources();
            // Rows are found by resource name, so the layout needs the ids LLRow1, LLRow2 and
            // LLRow3, each with children tagged color, delay and duration.
            int layoutRowId = resources.getIdentifier("LLRow" + i, "id", activity.getPackageName());
            LinearLayout llRow = contentDialog.findViewById(layoutRowId);

            ImageView colorTagView = llRow.findViewWithTag("color");
            // Until confirm, the edited colour exists only as the swatch's tint, which is why the
            // confirm handler reads it back from the tint list.
            ImageViewCompat.setImageTintList(colorTagView, ColorStateList.valueOf(values.getInt("color" + i)));
            colorTagView.setOnClickListener(v -> {
                colorPicker.reset();
                colorPicker.setCurrentColor(ImageViewCompat.getImageTintList(colorTagView).getDefaultColor());
                colorPicker.setOnConfirmListener(color -> ImageViewCompat.setImageTintList(colorTagView, ColorStateList.valueOf(color)));
                colorPicker.show();
            });

            ComboBox cmbDelay = llRow.findViewWithTag("delay");
            cmbDelay.setItems(comboItems);
            cmbDelay.setSelectedItem(values.getInt("delay" + i));

            ComboBox cmbDuration = llRow.findViewWithTag("duration");
            cmbDuration.setItems(comboItems);
            cmbDuration.setSelectedItem(values.getInt("duration" + i));
        }

        contentDialog.setOnConfirmListener(o -> {
            for (int i = 1; i <= 3; i++) {
                Resources resources = activity.getResources();
                int layoutRowId = resources.getIdentifier("LLRow" + i, "id", activity.getPackageName());
                LinearLayout llRow = contentDialog.findViewById(layoutRowId);

                ImageView colorTagView = llRow.findViewWithTag("color");
                // Values are written only here, so closing the dialog without confirming leaves
                // the stored configuration as it was.
                values.put("color" + i, ImageViewCompat.getImageTintList(colorTagView).getDefaultColor());

                ComboBox cmbDelay = llRow.findViewWithTag("delay");
                values.put("delay" + i, cmbDelay.getSelectedItem().id);

                ComboBox cmbDuration = llRow.findViewWithTag("duration");
                values.put("duration" + i, cmbDuration.getSelectedItem().id);
            }

            if (onConfigEnded != null)
                onConfigEnded.run();
            return true;
        });
        return contentDialog;
    }

    @Override
    public void load(ContentValues contentValues) {
        // A null argument falls back to the defaults: red, yellow and green with delay/duration of
        // 0/6, 10/2 and 5/6 seconds.
        if (contentValues == null) {
            contentValues = getDefaultValues();
        }
        values = contentValues.clone();
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", values.clone());
        // Once the view holds its copy the field is null, so the next dialog or config change
        // needs a fresh load first.
        values = null;
    }

    public Material getDefaultMaterial() {
        return defaultMaterial;
    }

    @Override
    public Material createMaterial(int... colors) {
        // The return value is discarded; the call comes before cachedGeometry is read below.
        getGeometry();

        // The grey material is built once and reused for the three trailing slots and by
        // getDefaultMaterial; colors needs at least one entry, for the first slot.
        if (defaultMaterial == null) {
            defaultMaterial = super.createMaterial(0x474747);
        }

        return MultiMaterial.createFromGeometry(cachedGeometry, new Material[]{
                super.createMaterial(colors[0]),
                defaultMaterial,
                defaultMaterial,
                defaultMaterial});
    }
}
