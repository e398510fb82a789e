/*
 * Turns a drum piece into a tap-to-play minigame. onLoad registers the drum sound, cuts two
 * drumstick meshes out of the piece geometry, builds a world-space plane and radius for the batter
 * head from the "BatterHead" marker, and creates the strike particle pool. A touch press is
 * ray-cast onto that plane, and a hit inside the radius swings the right stick for local x >= 0
 * and the left stick otherwise. Drumstick reads soundHandler and particleSystem directly, so both
 * must exist before a stick plays, and exit restores the piece geometry saved in onLoad.
 */
package com.pelmerio.drawbricks.minigame.drum;

import android.graphics.Color;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

public class DrumMinigame extends Minigame {
    private final Raycaster raycaster = new Raycaster();
    private final Drumstick drumstickLeft = new Drumstick(this);
    private final Drumstick drumstickRight = new Drumstick(this);
    protected SoundHandler soundHandler;
    /**
     * World-space plane of the drum skin, set once in setupMeshes and hit-tested by every touch
     * press.
     */
    private final Plane batterHeadPlane = new Plane();
    private float batterHeadRadius;
    /**
     * Piece geometry as it was before the sticks were cut out of it; exit puts it back.
     */
    private Geometry originGeometry;
    protected ParticleSystem particleSystem;

    public DrumMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    @Override
    protected void setupCamera() {
        // Parenting to the piece mesh puts the camera position and look target in the piece's
        // local space.
        camera.setParent(pieceView.viewMesh);
        camera.position.z = 48;
        camera.position.y = 72;
        camera.lookAt(new Vector3(0, 24, 0));
    }

    private void setupMeshes() {
        // Each call replaces the piece mesh geometry with what is left after removing that stick's
        // material groups, so both calls must run after originGeometry is saved.
        drumstickLeft.createMesh(true);
        drumstickRight.createMesh(false);
        Marker batterHeadMarker = pieceView.piece.getMarkerByName("BatterHead");
        Vector3 center = batterHeadMarker.getCenter();
        // Marker centers are piece-local; this moves the center into world space so the plane
        // matches the rays from the camera.
        center.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        Vector3 normal = new Vector3(0, 1, 0).applyQuaternion(pieceView.viewMesh.quaternion);
        batterHeadPlane.setFromNormalAndCoplanarPoint(normal, center);
        batterHeadRadius = batterHeadMarker.getRadius();
    }

    private void createParticleSystem() {
        particleSystem = new ParticleSystem(activity, true);
        particleSystem.setNormalBlending(true);
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setDistribution(ParticleEmitter.Distribution.DISC);
        emitter.setSprite(ParticleSystem.Sprite.LINE);
        emitter.setRadius(0.5f);
        emitter.setParticleCount(25);
        emitter.setSize(4);
        emitter.setOpacity(0.8f, 0f);
        emitter.velocity.set(50);
        emitter.setMaxAge(0.2f);
        emitter.setDuration(0.01f);
        emitter.setColor(Color.GRAY);
        // "drum_strike" is the pool name Drumstick triggers at the moment of impact.
        particleSystem.addPool("drum_strike", 5, emitter);
        activity.getScene().addChild(particleSystem.getObject());
    }

    @Override
    public void onLoad() {
        soundHandler = new SoundHandler(activity);
        String rootPath = getAssetDir();
        soundHandler.addSound("drum", rootPath + "/drum.ogg", false);
        soundHandler.init();
        // Must be read before setupMeshes swaps in the geometry with the sticks removed.
        originGeometry = pieceView.viewMesh.getGeometry();
        setupMeshes();
        createParticleSystem();
        super.onLoad();
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);
        drumstickLeft.update(deltaTime);
        drumstickRight.update(deltaTime);
        particleSystem.update(deltaTime);
    }

    @Override
    public void exit() {
        soundHandler.onDestroy();
        soundHandler = null;
        particleSystem.onDestroy();
        particleSystem = null;
        drumstickLeft.destroy();
        drumstickRight.destroy();
        // The stick-less geometry was made by Drumstick.createMesh and is no longer needed once
        // the original is restored.
        pieceView.viewMesh.getGeometry().onDestroy();
        pieceView.viewMesh.setGeometry(originGeometry);
        super.exit();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only presses play a stroke; moves and releases are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            raycaster.setFromMotionEventAndCamera(event, camera);
            Vector3 intersectionPoint = new Vector3();
            if (Ray.intersectPlane(raycaster.origin, raycaster.direction, batterHeadPlane, intersectionPoint) != null) {
                // Back in piece-local space, the radius check uses marker units and the x sign
                // splits the skin into halves. Example: a local hit at (3, y, -4) is 5 from the
                // center, so with radius 6 it counts, and x >= 0 picks the right stick.
                Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, intersectionPoint);
                double distance = Math.hypot(intersectionPoint.x, intersectionPoint.z);
                if (distance < batterHeadRadius) {
                    if (intersectionPoint.x >= 0) {
                        drumstickRight.play();
                    } else {
                        drumstickLeft.play();
                    }
                }
            }
        }
    }
}
