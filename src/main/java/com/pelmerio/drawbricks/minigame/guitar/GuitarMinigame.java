/*
 * Turns part of a piece's mesh into a playable six-string guitar. On load it detaches six
 * sub-geometries and replaces each with a bone-rigged cylinder that a GuitarString vibrates, then
 * adds invisible hit planes and a fretboard plane for touch picking. On touch down or move, a ray
 * against the fretboard plane measures how far below the fretboard top the finger is, and a ray
 * against the hit planes picks a string. That string then plays a pitched sample, and fretted
 * notes get a fading note sprite. Each frame advances string vibrations and sprite fades, and exit
 * destroys everything and restores the original geometry.
 */
package com.pelmerio.drawbricks.minigame.guitar;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.OnAnimationListener;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry.CapFill;
import com.pelmerio.bricks3dengine.geometries.CircleGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class GuitarMinigame extends Minigame {
    /**
     * Parent for every generated sprite, string mesh and fret dot, attached under the piece's view
     * mesh. Everything here is therefore placed in that mesh's local space, and exit can destroy
     * it all in one walk.
     */
    private final Object3D container = new Object3D();
    /**
     * Invisible per-string hit planes, never added to the scene graph and placed in world space by
     * hand so the raycaster can test them directly.
     */
    private final ArrayList<Object3D> objects = new ArrayList<>();
    private final Raycaster raycaster = new Raycaster();
    private final ArrayList<GuitarString> guitarStrings = new ArrayList<>();
    /**
     * Length of one string vibration, read by GuitarString.update and compared against its
     * accumulated delta time.
     */
    protected final float animationDuration = 1.5f;
    /**
     * Height segments per string cylinder; also divides the string height to give the fret size.
     */
    private final byte stringDivisions = 16;
    /**
     * World-space plane through the average string centre, facing the view mesh's local +Z;
     * touches are projected onto it to measure fret position.
     */
    private final Plane fretboardPlane = new Plane();
    private Geometry originGeometry;
    private float stringHeight = 0;
    /**
     * Highest bounding-box top across the six strings in view-mesh local space; fret distances are
     * measured downward from it.
     */
    private float fretboardTop = -Float.MAX_VALUE;
    protected SoundHandler soundHandler;
    /**
     * Active note-sprite fades; each animation's tag is its sprite, which is removed when the
     * animation ends.
     */
    private final ArrayList<ValueAnimation<Float>> animations = new ArrayList<>();

    /**
     * One colour per string index, used for its base-note label and for its fretted-note sprites.
     */
    private final int[] colors = {0x2196f3, 0xffc107, 0x8bc34a, 0x3f51b5, 0xe91e63, 0x2196f3};

    public GuitarMinigame(CharacterControl control, PieceView pieceView) {
        super(control, pieceView);
    }

    @Override
    protected void setupCamera() {
        // Parenting to the view mesh keeps the camera fixed relative to the guitar. It sits 40
        // units out at height 36, looks straight across at that height, then rolls a quarter turn
        // about Z.
        camera.setParent(pieceView.viewMesh);
        camera.position.z = 40;
        camera.position.y = 36;
        camera.lookAt(new Vector3(0, camera.position.y, 0));
        camera.rotateZ(1.5707964f);
    }

    /**
     * Loads five A samples an octave apart; GuitarString.play picks one by octave and shifts its
     * pitch with a playback rate. The 200 minimum between plays limits retriggering while a finger
     * drags. Must run before setupStringMeshes, because each GuitarString clones this handler.
     */
    private void createSoundHandler() {
        soundHandler = new SoundHandler(activity);
        String[] notes = {"A1", "A2", "A3", "A4", "A5"};
        final String dir = getAssetDir();
        for (int i = 0; i < notes.length; i++) {
            final String note = notes[i];
            String name = "guitar-string-" + note;
            soundHandler.addSound(name, dir + "/" + name + ".ogg", false);
            soundHandler.setMinMillisToPlay(name, 200);
        }
        soundHandler.init(true);
    }

    /**
     * Needs originGeometry to be set. Parts 3 through 8 are taken out one by one, each into a
     * fresh Geometry whose bounding box then sizes and places a replacement string. The remaining
     * geometry is reassigned after every removal.
     */
    private void setupStringMeshes() {
        String[] basenotes = {"E2", "A2", "D3", "G3", "B3", "E4"};
        Vector3 fretsPosition = new Vector3();
        FloatList fretsHeight = new FloatList();
        Geometry geometry;
        Geometry originGeometry_ = originGeometry;
        int colorAttribute = pieceView.viewMesh.getMaterial().getColorAt(2);
        for (int i = 0, j = 3; i < 6; i++, j++) {
            geometry = new Geometry();
            originGeometry_ = originGeometry_.remove(geometry, j);
            pieceView.viewMesh.setGeometry(originGeometry_);

            Box3 boundingBox = geometry.getBoundingBox();
            Vector3 position = boundingBox.getCenter();
            Vector3 size = boundingBox.getSize();
            // Keeps the highest top across strings so fret distances start from the tallest one.
            if (boundingBox.max.y > fretboardTop) {
                fretboardTop = boundingBox.max.y;
            }
            // Overwritten on each pass, so the fret size comes from the last string's height.
            stringHeight = size.y;

            // Summed here and divided by six below to give a centre for the fret dots and the
            // fretboard plane.
            fretsPosition.add(position);

            final Sprite sprite = createNoteSprite(basenotes[i], colors[i]);
            // The base-note label sits at the top end of the string.
            sprite.position.copy(position).y += size.y * 0.5f;
            container.addChild(sprite);

            int divisions = stringDivisions;
            // Radius is half the part's depth; the height segments produce the vertex rings that
            // become bones.
            CylinderGeometry cylinder = new CylinderGeometry(size.z * 0.5f, size.z * 0.5f, size.y, 4, divisions, CapFill.NOTHING);
            ArrayList<Bone> bones = new ArrayList<>();
            FloatList bonesIndices = new FloatList();

            // One bone per distinct vertex height along the cylinder
            float y = -Float.MAX_VALUE;
            int bone_ = 0;
            // Relies on the cylinder listing vertices ring by ring. A new bone starts only when a
            // vertex's height differs from the previous vertex, and every vertex is bound to the
            // latest bone. fretsHeight collects each new height and keeps growing across all six
            // strings.
            for (int b = 0; b < cylinder.vertices.count(); b++) {
                float y_ = cylinder.vertices.getY(b);
                if (y_ != y) {
                    bone_ = bones.size();
                    Bone bone = new Bone();
                    bone.setTag(y);
                    bones.add(bone);
                    fretsHeight.add(y_);
                    y = y_;
                }
                bonesIndices.add(bone_);
            }
            cylinder.setBoneIndices(bonesIndices.toArray());
            cylinder.setBones(bones.toArray(new Bone[0]));

            SkinnedMesh mesh = new SkinnedMesh(cylinder, new MeshLambertMaterial(colorAttribute).setFlatShading(true));
            mesh.position.copy(position);

            GuitarString guitarString = new GuitarString(this, mesh, basenotes[i], i);
            guitarStrings.add(guitarString);

            // The hit plane is 2.5 times the part's width so near-misses still register. It gets
            // the view mesh's world position and rotation by hand, and its tag leads a hit back to
            // the string.
            Object3D stringPlane = new Mesh(new PlaneGeometry(size.x * 2.5f, size.y), null);
            stringPlane.position.copy(position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
            stringPlane.quaternion.multiply(pieceView.viewMesh.quaternion);
            stringPlane.setTag(guitarString);
            objects.add(stringPlane);

            container.addChild(mesh);
        }

        fretsPosition.divide(6f);

        // Dots go at entries 3, 5 and 7 of the recorded heights, each half a fret above that
        // height at the average string centre. Depth test is off so they draw over the strings.
        for (int b = 0; b < fretsHeight.size(); b++) {
            if (b == 3 || b == 5 || b == 7) {
                Mesh dot = new Mesh(new CircleGeometry(0.5f), new MeshMaterial(0xb7b7b7).setDepthTest(false));
                dot.position.copy(fretsPosition).y += fretsHeight.get(b) + getFretSize() * 0.5f;
                container.addChild(dot);
            }
        }

        // Converted to world space only now, after the dots have used the local average.
        fretsPosition.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        Vector3 plane_normal = new Vector3(0, 0, 1).applyQuaternion(pieceView.viewMesh.quaternion);
        fretboardPlane.setFromNormalAndCoplanarPoint(plane_normal, fretsPosition);
    }

    @Override
    public void onLoad() {
        // Order matters: strings clone the sound handler, and the untouched geometry must be
        // captured before setupStringMeshes strips parts so exit can restore it.
        createSoundHandler();
        pieceView.viewMesh.addChild(container);
        originGeometry = pieceView.viewMesh.getGeometry();
        setupStringMeshes();
        super.onLoad();
    }

    @Override
    public void update(final float deltaSeconds) {
        super.update(deltaSeconds);

        for (GuitarString guitarString : guitarStrings) {
            guitarString.update(deltaSeconds);
        }

        // Iterates backwards so removing a finished animation does not skip the next one.
        for (int i = animations.size() - 1; i >= 0; i--) {
            ValueAnimation<Float> animation = animations.get(i);
            animation.update(deltaSeconds);
            if (animation.hasEnded()) {
                Sprite sprite = (Sprite) animation.getTag();
                sprite.remove();
                sprite.onDestroy();
                animations.remove(i);
            }
        }
    }

    /**
     * Draws a coloured 64-pixel disc with the note name in white on an offscreen canvas and wraps
     * it in a 1.5 by 1.5 sprite. Depth test is off so labels stay visible over the guitar.
     */
    private Sprite createNoteSprite(String note, int color) {
        GLCanvas canvas = new GLCanvas(64, 64);
        canvas.clear(0);
        canvas.setColor(color);
        canvas.drawCircle(32, 32, 32);
        canvas.setColor(0xffffff);
        float textSize = 12.0f;
        canvas.drawText(note, textSize);
        SpriteMaterial material = new SpriteMaterial(canvas.getRenderTarget());
        material.setDepthTest(false);
        Sprite sprite = new Sprite(material);
        sprite.setWidth(1.5f);
        sprite.setHeight(1.5f);
        return sprite;
    }

    /**
     * One animation object runs three phases: a 150 fade-in from 0 to 1, then a 1200 replay during
     * which opacity stays at 1, then a 150 fade-out from 1 to 0. The fade-out ends without a
     * replay, so only then does hasEnded let update remove the sprite.
     */
    private void addAnimatedNoteSprite(String note, int color, Vector3 position) {
        final Sprite sprite = createNoteSprite(note, color);
        sprite.position.copy(position);

        // 0 = fade in, 1 = hold, 2 = fade out
        final byte[] state = {0};
        final ValueAnimation<Float> animation = new ValueAnimation<>();
        animation.setTag(sprite);
        animation.setDuration(150);
        animation.setStartValue(0.0f);
        animation.setEndValue(1.0f);
        animation.setEasing(Easing.quadEaseIn);
        animation.setOnAnimationListener(new OnAnimationListener() {
            @Override
            public void onAnimationUpdate(float deltaSeconds) {
                if (state[0] != 1) {
                    sprite.getMaterial().setOpacity(animation.getCurrentValue());
                }
            }

            @Override
            public void onAnimationEnd() {
                if (state[0] == 0) {
                    // The same 0-to-1 range is reused here purely as a timer, since the update
                    // callback ignores it in this phase.
                    animation.setDuration(1200);
                    animation.play();
                    state[0] = 1;
                } else if (state[0] == 1) {
                    animation.setDuration(150);
                    animation.setStartValue(1.0f);
                    animation.setEndValue(0.0f);
                    animation.play();
                    state[0] = 2;
                }
            }
        });
        animation.play();
        animations.add(animation);

        container.addChild(sprite);
    }

    /**
     * For example, a string height of 32 gives frets 2 units tall.
     */
    protected float getFretSize() {
        return stringHeight / stringDivisions;
    }

    @Override
    public void exit() {
        soundHandler.onDestroy();
        soundHandler = null;

        // Each string owns a clone of the handler, so each clone is destroyed separately.
        for (GuitarString guitarString : guitarStrings) {
            guitarString.soundHandler.onDestroy();
            guitarString.soundHandler = null;
        }
        guitarStrings.clear();

        objects.clear();
        container.forEach(object -> {
            object.onDestroy();
            return true;
        });
        container.remove();


        // Destroys the reduced geometry left by setupStringMeshes, then puts back the one captured
        // in onLoad.
        pieceView.viewMesh.getGeometry().onDestroy();
        pieceView.viewMesh.setGeometry(originGeometry);

        super.exit();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            raycaster.setFromMotionEventAndCamera(event, camera);

            Vector3 intersectPoint = new Vector3();
            float dragHeight = 0;
            // If the ray misses the fretboard plane, dragHeight stays 0 (open string) and
            // intersectPoint stays at the origin. Otherwise the point is converted to view-mesh
            // local space, and dragHeight becomes the distance below fretboardTop.
            if (Ray.intersectPlane(raycaster.origin, raycaster.direction, fretboardPlane, intersectPoint) != null) {
                Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, intersectPoint);
                dragHeight = fretboardTop - intersectPoint.y;
            }

            RaycastHit hit = raycaster.intersectObjects(objects);
            if (hit.hasHit) {
                GuitarString string = (GuitarString) ((Object3D) hit.object).getTag();

                float fretSize = getFretSize();
                // Snaps y to the centre of its fret cell: with fretboardTop 20, fret size 2 and y
                // 15.3, floor(-2.35) = -3 gives -6 + 1 + 20 = 15. Setting x to the string's x puts
                // the sprite on the string.
                intersectPoint.y = (Mathf.floor((intersectPoint.y - fretboardTop) / fretSize) * fretSize) + (fretSize * 0.5f) + fretboardTop;
                intersectPoint.x = string.mesh.position.x;

                String note = string.play(dragHeight, intersectPoint.y);
                // A sprite appears only when the played note differs from the base note, as when
                // one or more frets raise it.
                if (!note.equals(string.basenote)) {
                    addAnimatedNoteSprite(note, colors[string.index], intersectPoint);
                }
            }
        }
    }
}
