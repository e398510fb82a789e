/*
 * Drives per-frame sound playback for vehicles. It plays an engine sound for the first vehicle
 * control when that vehicle is a land vehicle, and one shared rotator sound for the nearest moving
 * hinge or slider in the active activation group. It also plays one engine sound per key of the
 * engine map. Volume falls linearly with distance from the manager's camera position, and pitch is
 * interpolated from speed or rotation ratios. update does nothing until the sound handler reports
 * it is initialized.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import android.view.View;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.HingeConstraint;
import com.pelmerio.bricks3dphysics.constraints.SliderConstraint;
import com.pelmerio.bricks3dphysics.objects.Engine;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.drawbricks.piece.HingePiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    private final VehicleControlManager vehicleControlManager;

    /**
     * Scratch vector that each getWorldPosition call in update overwrites, so after update it
     * holds only the last position read.
     */
    public final Vector3 worldPosition = new Vector3();

    public SoundManager(VehicleControlManager vehicleControlManager) {
        this.vehicleControlManager = vehicleControlManager;
    }

    /**
     * With range 6000, distance 3000 gives 1 - 0.5 = 0.5, while distance 9000 gives -0.5, which is
     * clamped up to 0.01.
     */
    public static float calculateVolume(float distance) {
        return calculateVolume(distance, 6000f, 0.01f, 1f);
    }

    public static float calculateVolume(float distance, float range) {
        return calculateVolume(distance, range, 0.01f, 1f);
    }

    public static float calculateVolume(float distance, float range, float min) {
        return calculateVolume(distance, range, min, 1f);
    }

    /**
     * Linear falloff from max at distance zero, with results outside [min, max] clamped.
     */
    public static float calculateVolume(float distance, float range, float min, float max) {
        return Mathf.clamp(1 - distance / range, min, max);
    }

    public void update() {
        if (!vehicleControlManager.soundHandler.isInitialized()) {
            return;
        }
        // vehicleControls must hold at least one entry, because only index 0 is checked for a land
        // vehicle.
        final VehicleControl vehicleControl = vehicleControlManager.vehicleControls[0];
        if (vehicleControl.vehicle instanceof LandVehicle) {
            // NaN marks that no sound source has been found yet.
            float distance = Float.NaN;
            // The first CAR_ENGINE piece found supplies the distance, and any later ones are
            // ignored.
            for (PieceView engine : vehicleControl.group.enginePieces) {
                final VehicleEnginePiece.Category category = ((VehicleEnginePiece) engine.piece).category;
                if (category == VehicleEnginePiece.Category.CAR_ENGINE) {
                    engine.viewMesh.getWorldPosition(worldPosition);
                    distance = worldPosition.distanceTo(vehicleControlManager.cameraWorldPosition);
                    break;
                }
            }
            List<?> wheels = vehicleControl.vehicle.getWheels();
            // Falls back to the vehicle mesh position only when no car engine piece exists but the
            // vehicle has wheels. With neither, distance stays NaN and no engine sound plays.
            if (Float.isNaN(distance) && !wheels.isEmpty()) {
                distance = vehicleControl.vehicleMesh.position.distanceTo(vehicleControlManager.cameraWorldPosition);
            }
            if (!Float.isNaN(distance)) {
                // Speed is scaled by 1/64 and rounded before abs, so reverse speed counts too. For
                // example, 100 km/h gives 1.5625, which rounds to 2, and that is then multiplied
                // by the speedometer's inverse max speed.
                float speedRatio = Math.abs(Math.round(vehicleControl.vehicle.getCurrentSpeedKmh() * 0.015625f)) * vehicleControlManager.viewHolder.speedometer.getInvMaxSpeed();
                // For example, a speedRatio of 0.5 gives a pitch of 1.0.
                float pitch = Mathf.lerp(0.6f, 1.4f, speedRatio);
                float volume = calculateVolume(distance);
                vehicleControlManager.soundHandler.play("vehicle_engine", volume, pitch);
            }
        }
        // While the button is hidden, the rotator sound is neither played nor stopped here.
        if (vehicleControlManager.viewHolder.activationButton.getVisibility() == View.VISIBLE) {
            if (vehicleControlManager.viewHolder.activationButton.isActive()) {
                int targetGroup = vehicleControlManager.viewHolder.activationButton.getActiveGroup();
                float minDistance = Float.MAX_VALUE;
                float pitch = 0.3f;
                for (VehicleControl vehicleControl1 : vehicleControlManager.vehicleControls) {
                    if (!vehicleControl1.group.vehicleConnections.isEmpty()) {
                        for (VehicleConnection vehicleConnection : vehicleControl1.group.vehicleConnections) {
                            // Hinge connections count only with a constraint and a connector that
                            // is not a HingePiece, while Slider connections always pass. The
                            // constraint tag must be ContentValues holding "group" and "speed".
                            if ((vehicleConnection.type.equals("Hinge") && !(vehicleConnection.connectorPiece.piece instanceof HingePiece) && vehicleConnection.constraint != null) || vehicleConnection.type.equals("Slider")) {
                                final ContentValues connectionContentValues = (ContentValues) vehicleConnection.constraint.getTag();
                                int group = connectionContentValues.getInt("group");
                                if (group == targetGroup) {
                                    vehicleConnection.connectorPiece.viewMesh.getWorldPosition(worldPosition);
                                    float currentDistance = worldPosition.distanceTo(vehicleControlManager.cameraWorldPosition);
                                    // speed is a percentage, so 50 gives 0.5 and a pitch of
                                    // lerp(0.3, 0.8, 0.5) = 0.55.
                                    float ratio = connectionContentValues.getInt("speed") / 100f;
                                    if (vehicleConnection.constraint instanceof HingeConstraint) {
                                        final HingeConstraint hingeConstraint = (HingeConstraint) vehicleConnection.constraint;
                                        // A hinge is heard only if it is nearer than the best so
                                        // far and turning with an angle rate magnitude of at least
                                        // 0.1.
                                        if (currentDistance < minDistance && Math.abs(hingeConstraint.getCurrentAngleRate()) >= 0.1f) {
                                            pitch = Mathf.lerp(0.3f, 0.8f, ratio);
                                        } else {
                                            continue;
                                        }
                                    } else if (vehicleConnection.constraint instanceof SliderConstraint) {
                                        final SliderConstraint sliderConstraint = (SliderConstraint) vehicleConnection.constraint;
                                        byte direction = vehicleControlManager.viewHolder.activationButton.getDirection();
                                        // Multiplying by the button direction makes only motion in
                                        // the driven direction count, and it must reach 3.
                                        float rate = sliderConstraint.getCurrentPositionRate() * direction;
                                        if (currentDistance < minDistance && rate >= 3f) {
                                            pitch = Mathf.lerp(0.3f, 0.8f, ratio);
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        continue;
                                    }
                                    // Reached only after pitch was set, so pitch and minDistance
                                    // always come from the same connection.
                                    minDistance = currentDistance;
                                }
                            }
                        }
                    }
                }
                // If nothing in the group is moving, the sound is stopped rather than left
                // playing.
                if (minDistance < Float.MAX_VALUE) {
                    // The narrower range of 4000 means that a distance of 2000 gives a volume of
                    // 0.5.
                    float volume = calculateVolume(minDistance, 4000f);
                    vehicleControlManager.soundHandler.play("rotator_piece", volume, pitch);
                } else {
                    vehicleControlManager.soundHandler.stop("rotator_piece");
                }
            } else {
                vehicleControlManager.soundHandler.stop("rotator_piece");
            }
        }
        // Each key has its own sound name "vehicle_engine-" + key, so groups play independently,
        // and the nearest engine in each list drives its sound.
        int size = vehicleControlManager.engineMap.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                int key = vehicleControlManager.engineMap.keyAt(i);
                ArrayList<Engine> engines = vehicleControlManager.engineMap.get(key);
                Engine currentEngine = null;
                float minDistance = Float.MAX_VALUE;
                for (int i2 = 0; i2 < engines.size(); i2++) {
                    // Each Engine's tag must be its PieceView.
                    PieceView engine = (PieceView) engines.get(i2).getTag();
                    engine.viewMesh.getWorldPosition(worldPosition);
                    float currentDistance = worldPosition.distanceTo(vehicleControlManager.cameraWorldPosition);
                    if (currentDistance < minDistance) {
                        currentEngine = engines.get(i2);
                        minDistance = currentDistance;
                    }
                }
                // An empty engine list leaves currentEngine null, so no sound is played for that
                // key.
                if (currentEngine != null) {
                    // For example, running at half of max rotation velocity gives a ratio of 0.5
                    // and a pitch of 0.9.
                    float rotationRatio = currentEngine.getRotationVelocity() / currentEngine.getMaxRotationVelocity();
                    float pitch = Mathf.lerp(0.5f, 1.3f, rotationRatio);
                    float volume = calculateVolume(minDistance);
                    vehicleControlManager.soundHandler.play("vehicle_engine-" + key, volume, pitch);
                }
            }
        }
    }
}
