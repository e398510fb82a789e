/*
 * Builds one radio button per key of Floor.sizes, labelled with a string resource looked up by
 * name, and checks the button for the current floor. Choosing a different size saves it under
 * "floor_size", rebuilds the floor, resets the orbit camera, re-renders and closes the dialog.
 */
package com.pelmerio.drawbricks.contentdialog;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import android.support.annotation.IdRes;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.floor.Floor;

public class FloorSizeDialog extends ContentDialog {
    private final MainActivity activity;

    public FloorSizeDialog(MainActivity activity) {
        super(activity, R.layout.floor_size_dialog);
        this.activity = activity;
    }

    @Override
    public void create() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.RadioGroup);
        // Remove all views.
        radioGroup.removeAllViews();
        // Generate buttons.
        RadioGroup.LayoutParams layoutParams =
                new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        for (String id : Floor.sizes.keySet()) {
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setTag(id);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            // Resource names cannot contain dashes, so an id such as "a-b" is looked up as
            // "floor_size_a_b".
            String stringName = "floor_size_" + id.replace("-", "_");
            int stringId = activity.getResources().getIdentifier(stringName, "string", activity.getPackageName());
            radioButton.setText(stringId);
            radioButton.setLayoutParams(layoutParams);
            radioGroup.addView(radioButton);
        }
        // Check radio.
        radioGroup.check(radioGroup.findViewWithTag(activity.getCurrentFloor().id).getId());

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                String size = radioGroup.findViewById(checkedId).getTag().toString();
                // commit writes the preference synchronously before the floor is rebuilt.
                activity.getPreferences().edit().putString("floor_size", size).commit();
                activity.updateFloor(size);
                activity.getOrbitControls().reset();
                activity.render();
                dismiss();
            }
        });
    }
}
