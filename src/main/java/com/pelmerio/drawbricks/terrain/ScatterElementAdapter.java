/*
 * List adapter that shows one row per scatter element and edits the element objects in place. Each
 * row binds an image from the element id, two sliders for amount and elevation, and a colour
 * swatch that opens one colour picker shared by all rows.
 */
package com.pelmerio.drawbricks.terrain;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.widget.AssetImageView;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.R;

public class ScatterElementAdapter extends BaseAdapter {
    /**
     * The array passed in is kept as is; slider and colour edits change these element objects
     * directly.
     */
    private final ScatterElement[] data;
    private final LayoutInflater inflater;
    private final ColorPicker colorPicker;

    public ScatterElementAdapter(AppCompatActivity activity, ScatterElement[] data) {
        inflater = LayoutInflater.from(activity);
        colorPicker = new ColorPicker(activity);
        colorPicker.setUseColorHistory(false);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public ScatterElement getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are rebound in full, since they still carry the values and listeners of
        // the element they showed last.
        View listItemView = convertView;
        if (listItemView == null) {
            listItemView = inflater.inflate(R.layout.terrain_generator_scatter_element_list_item, parent, false);
        }
        final ScatterElement scatterElement = data[position];
        AssetImageView assetImageView = listItemView.findViewById(R.id.ImageView);
        // The row image is loaded from the piece_image asset path named by the element id.
        assetImageView.setImagePath("piece_image/" + scatterElement.id + ".png");
        SeekBar sbAmount = listItemView.findViewById(R.id.SBAmount);
        // Amount and elevation are fractions shown as hundredths: 0.35 shows as 35, and a slider
        // value of 35 stores 0.35. The listener is replaced before the value is set so it writes
        // to this row's element.
        sbAmount.setOnValueChangeListener((view, value) -> scatterElement.amount = value / 100f);
        sbAmount.setValue((int) (scatterElement.amount * 100f));
        SeekBar sbElevation = listItemView.findViewById(R.id.SBElevation);
        sbElevation.setOnValueChangeListener((view, value) -> scatterElement.elevation = value / 100f);
        sbElevation.setValue((int) (scatterElement.elevation * 100f));
        View vColor = listItemView.findViewById(R.id.VColor);
        vColor.setBackgroundColor(scatterElement.primaryColor);
        View rlColor = listItemView.findViewById(R.id.RLColor);
        rlColor.setOnClickListener(view -> {
            colorPicker.setCurrentColor(scatterElement.primaryColor);
            colorPicker.setSecondaryColor(scatterElement.secondaryColor);
            // The confirmed value is ignored; both colours are read back from the picker, and
            // notifyDataSetChanged redraws the swatch.
            colorPicker.setOnConfirmListener(value -> {
                scatterElement.primaryColor = colorPicker.getPrimaryColor();
                scatterElement.secondaryColor = colorPicker.getSecondaryColor();
                notifyDataSetChanged();
            });
            colorPicker.show();
        });
        return listItemView;
    }
}
