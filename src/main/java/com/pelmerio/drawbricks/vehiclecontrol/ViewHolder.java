/*
 * Finds the vehicle control HUD, inflating its layout stub the first time it is needed, and binds
 * each of its controls to a final field in the constructor. Since the fields are final, a
 * ViewHolder keeps the views it found at construction and never looks them up again.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.widget.ActivationButton;
import com.pelmerio.drawbricks.widget.AltitudeIndicator;
import com.pelmerio.drawbricks.widget.ReloadView;
import com.pelmerio.drawbricks.widget.Speedometer;
import com.pelmerio.drawbricks.widget.ThrottleControls;

/**
 * Looks up the vehicle HUD views once so other classes can reach them as plain fields. The
 * accelerate, reverse and shoot buttons carry the VehicleControlManager.Action name as their tag.
 */
public class ViewHolder {
    public final FrameLayout container;

    public final ImageView pauseButton;
    public final ImageView cameraButton;
    public final ImageView gunButton;
    public final ImageView interactionButton;

    /**
     * Pitch and roll (or yaw) of aerial vehicles.
     */
    public final DPadControls dPadControls;
    /**
     * Left and right of land and sea vehicles.
     */
    public final DPadControls steeringButton;

    public final LinearLayout accelerationButtons;
    public final ImageView accelerateButton;
    public final ImageView reverseButton;

    public final ThrottleControls throttleControls;
    public final AltitudeIndicator altitudeIndicator;
    public final Speedometer speedometer;
    public final ActivationButton activationButton;

    public final FrameLayout shootButton;
    public final ReloadView reloadView;

    public ViewHolder(MainActivity activity) {
        // A ViewStub can be inflated only once and is then taken out of the view tree, so the HUD
        // itself is looked up first and the stub is inflated only when the HUD is not there yet.
        View componentView = activity.findViewById(R.id.FLVehicleControlHUD);
        if (componentView == null) {
            componentView = ((ViewStub) activity.findViewById(R.id.VSVehicleControlHUD)).inflate();
        }
        // The cast requires the HUD's root view to be a FrameLayout; any other root type throws a
        // ClassCastException here.
        container = (FrameLayout) componentView;

        // Each lookup searches only inside the HUD container, not the whole activity. A control
        // missing from the layout leaves its field null, because findViewById returns null when no
        // view has the id.
        pauseButton = container.findViewById(R.id.IVPauseButton);
        cameraButton = container.findViewById(R.id.IVCameraButton);
        gunButton = container.findViewById(R.id.IVGunButton);
        interactionButton = container.findViewById(R.id.IVInteractionButton);

        dPadControls = container.findViewById(R.id.DPadControls);
        steeringButton = container.findViewById(R.id.DPCSteeringButton);

        accelerationButtons = container.findViewById(R.id.LLAccelerationButtons);
        accelerateButton = container.findViewById(R.id.IVAccelerateButton);
        reverseButton = container.findViewById(R.id.IVReverseButton);

        throttleControls = container.findViewById(R.id.ThrottleControls);
        altitudeIndicator = container.findViewById(R.id.AltitudeIndicator);
        speedometer = container.findViewById(R.id.Speedometer);
        activationButton = container.findViewById(R.id.ActivationButton);

        shootButton = container.findViewById(R.id.FLShootButton);
        reloadView = container.findViewById(R.id.ReloadView);
    }
}
