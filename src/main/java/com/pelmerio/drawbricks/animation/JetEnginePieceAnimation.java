/*
 * Gives each jet-engine piece a smoke particle emitter at its "Exit" marker. The emitter is
 * registered with the vehicle's particle system and tagged with its piece view so it can be found
 * again. Each update moves every emitter back onto its marker and scales exhaust speed by the
 * aerial vehicle's throttle. No force is applied to the vehicle.
 */
package com.pelmerio.drawbricks.animation;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

import java.util.ArrayList;

public class JetEnginePieceAnimation extends PieceListAnimation {
    private final ArrayList<ParticleEmitter> emitters = new ArrayList<>();
    private final VehicleControl vehicleControl;

    public JetEnginePieceAnimation(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    @Override
    public ParticleEmitter add(PieceView pieceView) {
        // Precondition: the piece must define a marker named "Exit".
        Marker exitMarker = pieceView.piece.getMarkerByName("Exit");
        float markerSize = exitMarker.getSize();

        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setTag(pieceView);
        emitter.setSprite(ParticleSystem.Sprite.SMOKE);
        emitter.setSize(markerSize, markerSize * 2, markerSize * 0.5f);
        emitter.setColor(Color.WHITE, Color.CYAN, Color.BLUE, Color.BLUE);
        emitter.setMaxAge(0.2f);
        emitter.setParticleCount(50);
        exitMarker.getCenter(emitter.position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        emitter.positionSpread.set(6.0f);
        // The exhaust direction is local -Z turned by the mesh rotation; update reuses it as the
        // velocity direction.
        emitter.acceleration.set(0, 0, -1).applyQuaternion(pieceView.viewMesh.quaternion);
        vehicleControl.getParticleSystem().addEmitter(emitter);
        emitters.add(emitter);
        return emitter;
    }

    @Override
    public void remove(PieceView pieceView) {
        ParticleSystem particleSystem = vehicleControl.getParticleSystem();
        // Walks the particle system rather than the local list, and removes only the first emitter
        // tagged with this view, from both.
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

    @Override
    public void update(float deltaTime) {
        // Assumes the vehicle is an AerialVehicle; the cast fails otherwise.
        AerialVehicle aerialVehicle = (AerialVehicle) vehicleControl.getVehicle();
        for (ParticleEmitter emitter : emitters) {
            PieceView pieceView = (PieceView) emitter.getTag();

            pieceView.piece.getMarkerByName("Exit")
                    .getCenter(emitter.position)
                    .transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);

            // Throttle is clamped to [0, 1], so speed runs from 0 to 500 along the exhaust
            // direction: throttle 0.4 gives 200, and 1.5 is capped at 500.
            float intensity = Mathf.clamp01(aerialVehicle.getThrottle());
            emitter.velocity.copy(emitter.acceleration).multiply(500 * intensity);
        }
    }

    @Override
    public void onDestroy() {
        emitters.clear();
    }
}
