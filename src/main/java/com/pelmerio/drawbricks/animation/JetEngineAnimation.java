/*
 * Shows jet engine effects on an aeroplane: one particle emitter per engine, whose exhaust speed
 * follows the throttle, and each engine's fan children spun to the engine's rotation. addEngine
 * creates the emitter and stores the engine in the same call, so emitter i always pairs with
 * engine i. init needs vehicle to be set, loads the particle texture and attaches the particle
 * system's object to the chassis body's tagged object; animate then updates velocities and steps
 * the particles once per frame.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Euler;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.physics.vehicle.Aeroplane;
import com.pelmerio.bricks3dengine.physics.vehicle.Engine;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.List;

public class JetEngineAnimation extends PieceAnimation {
    private final ParticleSystem particleSystem = new ParticleSystem();
    private final ArrayList<Engine> engines = new ArrayList<>();
    private final MainActivity activity;

    public JetEngineAnimation(MainActivity activity) {
        this.activity = activity;
    }

    public void addEngine(Engine engine) {
        // Each engine's tag holds the PieceView it was built from.
        PieceView pieceView = (PieceView) engine.getTag();
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setSize(14, 48);
        emitter.setColor(0xffffffff, 0xff00ffff, 0xff0000ff);
        emitter.setMaxAge(.2f);
        emitter.setParticleCount(40);

        Box3 boundingBox = new Box3();
        // The collider mesh's bounding radius sets how far behind the piece the emitter sits.
        boundingBox.setFromObject(pieceView.colliderMesh);
        emitter.position.copy(pieceView.viewMesh.position);

        Vector3 offset = new Vector3();
        // Local -Z is rotated into the piece's orientation and scaled to radius minus 8: a radius
        // of 40 puts the emitter 32 units back from the mesh position.
        offset.set(0, 0, -1).applyQuaternion(pieceView.viewMesh.quaternion).multiplyScalar(boundingBox.getRadius() - 8);
        emitter.position.add(offset);
        // acceleration keeps the unit backward direction; animate reuses it as the direction of
        // velocity.
        emitter.acceleration.set(0, 0, -1).applyQuaternion(pieceView.viewMesh.quaternion);
        particleSystem.addEmitter(emitter);
        engines.add(engine);
    }

    public boolean isEmpty() {
        return engines.size() == 0;
    }

    public void init() {
        particleSystem.setTexture(new Texture(activity, R.drawable.particle_system_smoke));
        ((Object3D) vehicle.getChassisBody().getTag()).addChild(particleSystem.create());
    }

    private void updateFan(Engine engine) {
        PieceView pieceView = (PieceView) engine.getTag();
        List<Object3D> objects = pieceView.viewMesh.getChildren();

        // Locks the child list while scanning it, as the other getChildren scans in this document
        // do.
        synchronized (objects) {
            for (int i = 0; i < objects.size(); i++) {
                Object3D object = objects.get(i);
                // Every child whose name ends in "Fan" takes the engine rotation on z; its other
                // axes are kept.
                if (object.getName().endsWith("Fan")) {
                    Euler rotation = object.getRotation();
                    rotation.z = engine.getRotation();
                    object.setRotation(rotation);
                }
            }
        }
    }

    @Override
    public void animate(float timeStep) {
        Aeroplane aeroplane = (Aeroplane) vehicle;

        for (int i = 0; i < engines.size(); i++) {
            ParticleEmitter emitter = particleSystem.getEmitterAt(i);
            // Throttle is clamped to 0..1, so negative input gives no exhaust speed; 0.5 gives 200
            // along the backward direction.
            float throttle = Mathf.clamp(aeroplane.getThrottleInput(), 0, 1);
            emitter.velocity.copy(emitter.acceleration).multiplyScalar(throttle * 400);

            Engine engine = engines.get(i);
            updateFan(engine);
        }
        // Particles are stepped once after every emitter's velocity is set.
        particleSystem.step(timeStep);
    }
}
