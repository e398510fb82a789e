/*
 * Non-cancelable dialog with one clickable row per vehicle class known to the
 * VehicleCreatorManager, each showing the class icon and text. Tapping a row passes that
 * VehicleClass to the confirm listener and dismisses the dialog.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

public class VehicleClassDialog extends ContentDialog {
    private final MainActivity activity;

    public VehicleClassDialog(MainActivity activity) {
        super(activity, R.layout.vehicle_class_dialog);
        // Because the dialog cannot be cancelled, a class has to be picked before building.
        setCancelable(false);
        this.activity = activity;
    }

    @Override
    public void create() {
        final LinearLayout LAContentList = findViewById(R.id.LLContentList);
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        final VehicleCreatorManager creatorManager = activity.getVehicleCreatorManager();

        for (VehicleClass vehicleClass : creatorManager.vehicleClasses) {
            final View view = layoutInflater.inflate(R.layout.vehicle_class_list_item, LAContentList, false);
            final ImageView IVIcon = view.findViewById(R.id.ImageView);
            IVIcon.setImageResource(vehicleClass.getIcon());
            final TextView TVText = view.findViewById(R.id.TextView);
            TVText.setText(vehicleClass.getText());
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(v -> {
                // The confirm listener must be set before any row is tapped;
                // VehicleCreatorManager.init sets it before show(). Its return value is ignored
                // here.
                onConfirmListener.onConfirm(vehicleClass);
                dismiss();
            });
            LAContentList.addView(view);
        }
    }
}
