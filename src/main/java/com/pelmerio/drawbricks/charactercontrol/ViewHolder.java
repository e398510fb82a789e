/*
 * Locates the character-control HUD and resolves each of its controls once, so other code reads
 * the buttons, the directional pad and the ammo display through the public final fields instead of
 * repeating lookups. The root layout is inflated from its ViewStub only when it is not already in
 * the activity's view hierarchy.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.widget.AmmoView;

public class ViewHolder {
    public final FrameLayout container;

    public final ImageView pauseButton;
    public final ImageView jumpButton;
    public final ImageView interactionButton;
    public final ImageView cameraButton;
    public final ImageView vehicleButton;

    public final DPadControls dPadControls;

    public final FrameLayout shootButton;
    public final ImageView attackButton;

    public final AmmoView ammoView;

    public ViewHolder(MainActivity activity) {
        View componentView = activity.findViewById(R.id.FLCharacterControlHUD);
        // A null result means the HUD has not been inflated yet; once inflate replaces the stub,
        // later constructions succeed on the first lookup, so the HUD is built once and then
        // reused.
        if (componentView == null) {
            componentView = ((ViewStub) activity.findViewById(R.id.VSCharacterControlHUD)).inflate();
        }
        container = (FrameLayout) componentView;

        pauseButton = container.findViewById(R.id.IVPauseButton);
        cameraButton = container.findViewById(R.id.IVCameraButton);

        jumpButton = container.findViewById(R.id.IVJumpButton);
        interactionButton = container.findViewById(R.id.IVInteractionButton);

        dPadControls = container.findViewById(R.id.DPadControls);

        vehicleButton = container.findViewById(R.id.IVVehicleButton);

        shootButton = container.findViewById(R.id.FLShootButton);
        attackButton = container.findViewById(R.id.IVAttackButton);

        ammoView = container.findViewById(R.id.AmmoView);
    }
}
