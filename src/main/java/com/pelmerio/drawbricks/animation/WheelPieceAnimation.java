/*
 * Emits skid smoke and plays a skid sound for one vehicle. Each update tests every wheel of the
 * vehicle from VehicleControl and calls emitSkidSmoke for each wheel that passes. emitSkidSmoke
 * lazily registers a pooled emitter and fires it at the wheel's contact point. Only the main
 * vehicle plays the sound, and slidingTime stops the sound once skidding has ceased for half a
 * second.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

public class WheelPieceAnimation extends PieceAnimation {

    private final VehicleControl vehicleControl;

    private ParticleEmitter skidSmokeParticleEmitter;
    /**
     * Seconds since the skid sound was last restarted; -1 means no stop is pending.
     */
    private float slidingTime = -1;

    public WheelPieceAnimation(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    /**
     * Registers the "skid_smoke" pool of 6 emitters once; later calls return early, so
     * emitSkidSmoke can call this every time.
     */
    private void createSkidSmokeParticleEmitter() {
        if (skidSmokeParticleEmitter != null) return;

        ParticleSystem particleSystem = vehicleControl.getParticleSystem();
        ParticleEmitter particleEmitter = new ParticleEmitter();
        particleEmitter.setSprite(ParticleSystem.Sprite.SMOKE);
        particleEmitter.setSize(32, 256);
        particleEmitter.setOpacity(0.1f, 0.2f, 0);
        particleEmitter.velocitySpread.set(300);
        particleEmitter.setColor(0x404040);
        particleEmitter.setParticleCount(20);
        particleEmitter.setActiveMultiplier(2);
        particleEmitter.setMaxAge(0.5f);
        particleSystem.addPool("skid_smoke", 6, particleEmitter);

        skidSmokeParticleEmitter = particleEmitter;
    }

    public void emitSkidSmoke(VehicleWheel wheel) {
        final Body vehicleChassis = this.vehicleControl.getVehicleBody();
        this.createSkidSmokeParticleEmitter();

        ParticleSystem particleSystem = this.vehicleControl.getParticleSystem();
        Vector3 wheelLocalPos = new Vector3();
        // The wheel's ray hit point, converted from world space into the chassis's local space, is
        // where the pooled emitter fires.
        Transform.worldPointToLocal(vehicleChassis.position, vehicleChassis.quaternion, wheel.raycastHit.point, wheelLocalPos);

        particleSystem.triggerEmitter("skid_smoke", wheelLocalPos, pe -> {
            // Overwrites wheelLocalPos with the chassis velocity at the wheel; that vector is
            // projected on the chassis's rotated -Z axis, scaled by 0.0025 and clamped to [-1, 1],
            // so a component of 300 gives 0.75 and a sideways particle speed of 600.
            vehicleChassis.getVelocityAtWorldPoint(wheel.position, wheelLocalPos);

            // This is the pooled particle emitter, so we need to set the properties at the moment we use it.
            float rightVelFactor = Mathf.clamp(new Vector3(0.0f, 0.0f, -1.0f)
                    .applyQuaternion(vehicleChassis.quaternion).dot(wheelLocalPos) * 0.0025f, -1, 1);
            pe.velocity.set(0, 200, rightVelFactor * 800);
            return true;
        });
    }

    @Override
    public void update(float delta) {
        Vehicle vehicle = vehicleControl.getVehicle();
        if (vehicle != null) {
            boolean skid = false;
            if (vehicle.isSliding()) {
                for (VehicleWheel wheel : vehicle.getWheels()) {
                    // A wheel skids only while the vehicle is sliding, its skid factor is at most
                    // 0.2, its friction slip is positive and the absolute vehicle speed exceeds
                    // 500.
                    if (wheel.getSkidFactor() <= 0.2f && wheel.getFrictionSlip() > 0
                            && Math.abs(vehicle.getCurrentSpeed()) > 500) {
                        this.emitSkidSmoke(wheel);
                        skid = true;
                    }
                }
            }

            if (skid && this.vehicleControl.isMain()) {
                VehicleControlManager vehicleControlManager = this.vehicleControl.vehicleControlList.manager;
                // Resetting to 0 on every skidding frame keeps the sound playing; it stops 0.5 s
                // after the last such frame.
                this.slidingTime = 0;
                float distance = this.vehicleControl.vehicleMesh.position.distanceToSq(vehicleControlManager.characterControl.cameraWorldPosition);
                vehicleControlManager.soundHandler.play("skid", SoundUtils.calculateVolume(distance, 4000));
            }
        }

        // The timer advances inside the condition, so the stop fires on the first frame past 0.5 s
        // and then disarms it.
        if (this.slidingTime != -1 && (this.slidingTime += delta) > 0.5f) {
            vehicleControl.vehicleControlList.manager.soundHandler.stop("skid");
            this.slidingTime = -1;
        }
    }

    @Override
    public void onDestroy() {

    }
}
