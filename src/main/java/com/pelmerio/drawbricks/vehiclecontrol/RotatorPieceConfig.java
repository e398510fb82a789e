/*
 * Reads a rotator connector's angle limits, power and inversion flags, action button and optional
 * rotation frames from stored values.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ContentValues;

class RotatorPieceConfig extends ConnectorPieceConfig {

    public final short minAngle;
    public final short maxAngle;
    public final boolean stayPowered;
    public final boolean invert;
    public final ActionButton actionButton;
    public final RotationFrameManager rotationFrameManager;

    public RotatorPieceConfig(ContentValues values) {
        super(values);

        // Both limits are narrowed to short, so stored values outside its range wrap.
        minAngle = (short) values.getInt("min_angle");
        maxAngle = (short) values.getInt("max_angle");
        stayPowered = values.getBoolean("stay_powered");
        invert = values.getBoolean("invert");
        // The stored int is an index into ActionButton.values(), so the saved number depends on
        // the enum's declaration order.
        actionButton = ActionButton.values()[values.getInt("action_button")];

        float[] frames = values.getFloatArray("rot_frames");
        boolean repeat = values.getBoolean("repeat");
        // Without a "rot_frames" array there is no frame manager, and the field is null.
        rotationFrameManager = frames != null ? new RotationFrameManager(frames, repeat) : null;
    }

}
