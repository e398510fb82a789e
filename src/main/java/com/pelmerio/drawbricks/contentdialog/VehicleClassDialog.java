/*
 * Lists the activity's vehicle classes as tappable rows, each with an icon and a title. Tapping a
 * row passes that VehicleClass to onConfirmListener and closes the dialog.
 */
package com.pelmerio.drawbricks.contentdialog;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.VehicleCreatorActivity;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

public class VehicleClassDialog extends ContentDialog {
    private final VehicleCreatorActivity activity;

    public VehicleClassDialog(VehicleCreatorActivity activity) {
        super(activity, R.layout.vehicle_class_dialog);
        // Back presses and outside touches cannot dismiss the dialog, so it closes only once a
        // class is picked.
        setCancelable(false);
        this.activity = activity;
    }

    @Override
    public void create() {
        LinearLayout list = (LinearLayout) findViewById(R.id.LLContentList);
        LayoutInflater inflater = activity.getLayoutInflater();

        for (final VehicleClass vehicleClass : activity.getVehicleClasses()) {
            // Inflating with attachToRoot false gives the row the list's layout params, and the
            // row is then added explicitly at the end of the loop.
            View item = inflater.inflate(R.layout.vehicle_class_list_item, list, false);
            ImageView icon = (ImageView) item.findViewById(R.id.IVIcon);
            icon.setImageResource(vehicleClass.getIcon());
            TextView title = (TextView) item.findViewById(R.id.TVTitle);
            title.setText(vehicleClass.getText());

            item.setClickable(true);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onConfirmListener comes from ContentDialog and must be set before any row is
                    // tapped. Its return value is ignored here.
                    onConfirmListener.onConfirm(vehicleClass);
                    dismiss();
                }
            });

            list.addView(item);
        }
    }
}
