/*
 * Runs thruster pieces: each added piece gets a dormant smoke emitter at its "Exit" marker. While
 * the chosen action button powers the vehicle, each emitter pushes the vehicle body with a force
 * opposite its exhaust direction. A shared state machine in update ramps intensity up on power,
 * ramps it down after release and then goes idle. internalUpdate computes each emitter's intensity
 * and force, and drives the thruster sound from the emitter nearest the camera. Per-piece settings
 * come from the view's "config" attribute, with defaults when it is absent.
 */
package com.pelmerio.drawbricks.animation;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.piece.ActivationButtonListener;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.ActionButton;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;
import com.pelmerio.drawbricks.widget.ActivationButton;

import java.util.ArrayList;

public class ThrusterPieceAnimation extends PieceListAnimation {
    private final ArrayList<ParticleEmitter> emitters = new ArrayList<>();
    /**
     * Scratch vectors, overwritten for each emitter in internalUpdate.
     */
    private final Vector3 force = new Vector3();
    private final Vector3 relativePoint = new Vector3();
    /**
     * Scales both the ramp-up and the fade time, and the wind-down ends after this many seconds.
     */
    private final byte duration = 4; // in seconds.
    private final VehicleControl vehicleControl;

    private String soundName;
    private float elapsedTime;
    private boolean stayPowered = false;
    /**
     * 1 while powered, -1 while winding down after release, 0 when idle.
     */
    private byte powered = 0;
    private ActionButton actionButton = ActionButton.ACTIVATION_BUTTON;

    public ThrusterPieceAnimation(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    @Override
    public ParticleEmitter add(PieceView pieceView) {
        Marker exitMarker = pieceView.piece.getMarkerByName("Exit");
        float markerSize = exitMarker.getSize();

        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setTag(pieceView);
        // Created dormant; internalUpdate brings it alive only while powered.
        emitter.setAlive(false);
        emitter.setSprite(ParticleSystem.Sprite.SMOKE);
        emitter.setSize(markerSize, markerSize * 2, markerSize * 0.5f);
        emitter.setColor(Color.WHITE, Color.CYAN, Color.BLUE, Color.BLUE);
        emitter.setMaxAge(0.1f);
        emitter.setParticleCount(50);
        exitMarker.getCenter(emitter.position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        emitter.positionSpread.set(6.0f);
        // The exhaust direction is local +Y turned by the mesh rotation; the thrust force is built
        // from its negation.
        emitter.acceleration.set(0, 1, 0).applyQuaternion(pieceView.viewMesh.quaternion);
        vehicleControl.getParticleSystem().addEmitter(emitter);
        emitters.add(emitter);
        return emitter;
    }

    @Override
    public void remove(PieceView pieceView) {
        ParticleSystem particleSystem = vehicleControl.getParticleSystem();
        for (int i = 0; i < particleSystem.getEmitterCount(); i++) {
            ParticleEmitter emitter = particleSystem.getEmitterAt(i);
            if (emitter.getTag() == pieceView) {
                emitters.remove(emitter);
                particleSystem.removeEmitter(emitter);
                break;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return emitters.isEmpty();
    }

    private void internalUpdate() {
        VehicleControlManager vehicleControlManager = vehicleControl.vehicleControlList.manager;
        float minDistance = Float.MAX_VALUE;
        float volume = 1;
        for (ParticleEmitter emitter : emitters) {
            // While winding down, emitters that already died or never fired stay skipped.
            if (powered == -1 && !emitter.isAlive()) {
                continue;
            }
            PieceView pieceView = (PieceView) emitter.getTag();
            byte group = ((ActivationButtonListener) pieceView.piece).getActivationGroup(vehicleControlManager, pieceView);
            byte state = vehicleControlManager.getActionButtonState(actionButton, group, stayPowered);
            // While powered, only pieces whose activation group reports a nonzero button state
            // fire; during wind-down every live emitter continues regardless.
            if (state == 0 && powered != -1) {
                continue;
            }
            ContentValues configValues = pieceView.hasAttribute("config") ?
                    (ContentValues) pieceView.getAttribute("config") : null;
            float power = configValues != null ? configValues.getFloat("power") : 5;
            float intensity;
            if (powered == 1) {
                emitter.setAlive(true);
                // Ramp time is (1 - accel/100) * 4s, e.g. accel 75 gives 1s, so at elapsed 0.5s
                // intensity is 0.5; accel 100 or a missing config hits the 0.0001s floor, making
                // the ramp near-instant.
                float inverseAccel = 1 - (configValues != null ? configValues.getInt("accel") / 100f : 1);
                float acceleration = Math.max(0.0001f, inverseAccel * duration);
                intensity = Mathf.clamp01(elapsedTime / acceleration);
            } else if (powered == -1) {
                // Fade time is decel/100 * 4s, e.g. decel 50 fades over 2s with intensity 0.5 at
                // 1s; decel 0 or a missing config stops the emitter on its first wind-down update.
                float inverseDecel = configValues != null ? configValues.getInt("decel") / 100f : 0;
                float deceleration = Math.max(0.0001f, duration * inverseDecel);
                intensity = Mathf.clamp01(1 - (elapsedTime / deceleration));
                if (Mathf.isAlmostZero(inverseDecel) || Mathf.isAlmostZero(intensity)) {
                    emitter.setAlive(false);
                    continue;
                }
            } else {
                intensity = 1;
            }
            Marker exitMarker = pieceView.piece.getMarkerByName("Exit");
            exitMarker.getCenter(emitter.position)
                    .transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
            emitter.velocity.copy(emitter.acceleration).multiply(500 * intensity);
            // Negative so the force opposes the exhaust; power 5 at full intensity gives
            // -1,250,000.
            int vectorSize = Mathf.ceil(-power / 10 * 250 * intensity * 10000);

            Body vehicleBody = vehicleControl.getVehicleBody();
            force.copy(emitter.acceleration).applyQuaternion(vehicleBody.quaternion).multiply(vectorSize);
            // relativePoint becomes the exit's world position. It is used first for the camera
            // distance and then, after sub, as the offset from the body centre, so the sub must
            // stay after the distance check.
            emitter.position.transform(vehicleBody.position, vehicleBody.quaternion, relativePoint);

            // Calculate the sound parameter
            float cameraDistance = relativePoint.distanceToSq(vehicleControlManager.characterControl.cameraWorldPosition);
            if (cameraDistance < minDistance) {
                minDistance = cameraDistance;
                // Volume comes from the power of the emitter nearest the camera, and the distance
                // passed on for attenuation is a squared distance.
                volume = power / 100;
            }
            vehicleBody.applyForce(force, relativePoint.sub(vehicleBody.position));
        }
        // Play the thruster sound
        if (minDistance < Float.MAX_VALUE) {
            float intensityMultiplier = SoundUtils.calculateVolume(minDistance, 2000);
            vehicleControlManager.soundHandler.play(soundName, volume * intensityMultiplier);
        } else {
            vehicleControlManager.soundHandler.stop(soundName);
        }
    }

    @Override
    public void update(float deltaTime) {
        VehicleControlManager vehicleControlManager = vehicleControl.vehicleControlList.manager;

        boolean powered;
        if (actionButton == ActionButton.ACTIVATION_BUTTON) {
            ActivationButton activationButton = vehicleControlManager.getViewHolder().activationButton;
            int activeGroup = activationButton.getActiveGroup();
            // In activation-button mode, stayPowered switches from the button's live active flag
            // to updateState on the active group; other buttons query group 0.
            powered = !stayPowered ? activationButton.isActive() :
                    activationButton.updateState(activeGroup) != null;
        } else {
            byte state = vehicleControlManager.getActionButtonState(actionButton, (byte) 0, stayPowered);
            powered = state != 0;
        }
        if (vehicleControl.vehicleControlList.isInUse() && powered) {
            if (this.powered != 1) {
                // Fresh power restarts the ramp, and this includes a press during wind-down, which
                // starts the ramp-up again from zero intensity.
                elapsedTime = 0;
            }
            this.powered = 1;
            internalUpdate();
            elapsedTime += deltaTime;
        } else if (this.powered == 1) {
            elapsedTime = 0;
            this.powered = -1;
        } else if (this.powered == -1) {
            internalUpdate();
            elapsedTime += deltaTime;
            // Set emitter to not alive after duration
            if (elapsedTime > duration) {
                for (ParticleEmitter emitter : emitters) {
                    emitter.setAlive(false);
                }
                vehicleControlManager.soundHandler.stop(soundName);
                elapsedTime = 0;
                this.powered = 0;
            }
        }
    }

    @Override
    public void onDestroy() {
        emitters.clear();
    }

    public boolean isStayPowered() {
        return stayPowered;
    }

    public void setStayPowered(boolean stayPowered) {
        this.stayPowered = stayPowered;
    }

    public ActionButton getActionButton() {
        return actionButton;
    }

    public void setActionButton(ActionButton actionButton) {
        this.actionButton = actionButton;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }
}
