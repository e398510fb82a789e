/*
 * Turns a xylophone piece into a playable minigame. onLoad registers two note samples and keeps
 * the piece's original geometry. It then builds one flat, material-less plane per bar as a touch
 * target, splits off the mallet and creates the strike particles; exit undoes this and puts the
 * original geometry back. Each frame, update drives the mallet and the particles, and a
 * first-finger touch raycasts the planes and hands the hit bar's tag to the mallet.
 */
package com.pelmerio.drawbricks.minigame.xylophone;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class XylophoneMinigame extends Minigame {

    private final Raycaster raycaster = new Raycaster();
    protected final ArrayList<Object3D> objects = new ArrayList<>();
    private final MalletStick malletStick = new MalletStick(this);
    protected SoundHandler soundHandler;
    protected ParticleSystem particleSystem;
    private Geometry originGeometry;

    public XylophoneMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    @Override
    protected void setupCamera() {
        // Parented to the piece so the view follows it, 64 up and 48 along +Z from it.
        camera.setParent(pieceView.viewMesh);
        camera.position.z = 48;
        camera.position.y = 64;
        camera.lookAt(Vector3.zero);
    }

    private void createParticleSystem() {
        particleSystem = new ParticleSystem(activity, true);
        particleSystem.setNormalBlending(true);
        /* Bar strike effect */
        ParticleEmitter particleEmitter = new ParticleEmitter();
        particleEmitter.setDistribution(ParticleEmitter.Distribution.DISC);
        particleEmitter.setSprite(ParticleSystem.Sprite.LINE);
        particleEmitter.setRadius(0.5f);
        particleEmitter.setParticleCount(25);
        particleEmitter.setSize(4.0f);
        particleEmitter.setOpacity(0.8f, 0.0f);
        particleEmitter.velocity.set(50.0f);
        particleEmitter.setMaxAge(0.2f);
        particleEmitter.setDuration(0.01f);
        particleEmitter.setColor(0xFF888888);
        // Each strike is one 0.01 s burst of 25 line particles from a 0.5-radius disc, fading from
        // 0.8 opacity to 0 within 0.2 s. The pool holds five emitters under the name MalletStick
        // triggers.
        particleSystem.addPool("bar_strike", 5, particleEmitter);
        /* Add the particle system to scene children */
        activity.getScene().addChild(particleSystem.getObject());
    }

    private void setupMeshes() {
        Box3 box = new Box3();
        // Bars are geometry groups 3 to 10, mapped to bar indices 0 to 7; group 2 is the mallet,
        // split off in createMesh.
        for (int i = 0, objectIndex = 3; i < 8; i++, objectIndex++) {
            box.makeEmpty();
            Vector3 vertex = new Vector3();
            // groups holds one group id per vertex, so each vertex in the bar's group grows the
            // box.
            for (int index = 0; index < originGeometry.groups.count(); index++) {
                if (originGeometry.groups.get(index) == objectIndex) {
                    box.expand(vertex.fromArrayBuffer(originGeometry.vertices, index));
                }
            }
            Vector3 localCenter = box.getCenter();
            Vector3 size = box.getSize();
            float width = size.x, height = size.z;
            // The plane spans the bar's X-by-Z extent and is turned a quarter turn about X to lie
            // flat, facing up.
            Object3D object = new Mesh(new PlaneGeometry(width, height).rotateX(-1.5707964f), null);
            // The local bar center is carried into world space with the piece's current position
            // and rotation, because raycasts test these planes directly.
            object.position.copy(localCenter).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
            object.quaternion.multiply(pieceView.viewMesh.quaternion);
            object.setTag(i);
            objects.add(object);
        }
        // Must come after the boxes are read from originGeometry, because it swaps in a piece
        // geometry without the mallet group.
        malletStick.createMesh();
    }

    @Override
    public void onLoad() {
        soundHandler = new SoundHandler(activity);
        String dir = getAssetDir();
        soundHandler.addSound("xylophone-A3", dir + "/xylophone-A3.ogg", false);
        soundHandler.addSound("xylophone-A4", dir + "/xylophone-A4.ogg", false);
        soundHandler.init();
        // Kept so that exit can restore it after the mallet split replaces it.
        originGeometry = pieceView.viewMesh.getGeometry();
        setupMeshes();
        createParticleSystem();
        super.onLoad();
    }

    @Override
    public void update(float delta) {
        super.update(delta);
        malletStick.update(delta);
        /* Update the particle system */
        particleSystem.update(delta);
    }

    @Override
    public void exit() {
        soundHandler.onDestroy();
        soundHandler = null;
        particleSystem.onDestroy();
        particleSystem = null;
        malletStick.destroy();
        // Frees the split geometry made in createMesh before the original goes back.
        pieceView.viewMesh.getGeometry().onDestroy();
        pieceView.viewMesh.setGeometry(originGeometry);
        super.exit();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // getAction is not masked, so only the first finger's down event counts; moves, ups and
        // extra fingers are ignored.
        if (action == MotionEvent.ACTION_DOWN) {
            raycaster.setFromMotionEventAndCamera(event, camera);
            RaycastHit intersection = raycaster.intersectObjects(objects);
            if (intersection.hasHit) {
                // Tags are the boxed bar indices set in setupMeshes.
                malletStick.play((Integer) ((Object3D) intersection.object).getTag());
            }
        }
    }
}
