/*
 * Turns a piece's mesh into a playable piano. On load it groups the mesh triangles in groups 1 and
 * 2 into connected keys, orders them left to right, loads the key sounds and places a hidden text
 * display above the piece's first marker. A touch-down casts a ray into mesh space and presses the
 * nearest key box it hits; PianoKey.press() plays that key's sound and shows its note name.
 * update() then tilts the pressed key's triangles down and, about 0.1 seconds later, tilts them
 * back through PianoKey.reset(). exit() releases the canvas, the sounds and the display mesh
 * before the base class exits.
 */
package com.pelmerio.drawbricks.minigame.digitalpiano;

import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DigitalPianoMinigame extends Minigame {
    protected GLCanvas canvas;
    protected SoundHandler soundHandler;

    /**
     * Plane that shows the canvas texture; onLoad() creates it hidden, and it becomes visible on
     * the first key press.
     */
    protected Object3D displayMesh;

    /**
     * Keys sorted by the left edge of their boxes, so a key's list position equals its
     * PianoKey.index; update() locks on this list.
     */
    protected final ArrayList<PianoKey> pianoKeys = new ArrayList<>();

    public DigitalPianoMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    @Override
    protected void setupCamera() {
        // lookAt runs before x is set, so the camera is aimed at the origin from (0, 116, 64) and
        // then moved 8 units sideways without turning.
        camera.setParent(pieceView.viewMesh);
        camera.position.y = 116.0f;
        camera.position.z = 64.0f;
        camera.lookAt(Vector3.zero);
        camera.position.x = 8.0f;
    }

    @Override
    public void update(float dt) {
        synchronized (pianoKeys) {
            for (int keyIdx = 0; keyIdx < this.pianoKeys.size(); keyIdx++) {
                final PianoKey key = this.pianoKeys.get(keyIdx);
                // A newly pressed key is tilted once. On a later frame, once at least 0.1 s has
                // built up, reset() tilts it back and clears pressed. Time is added after the
                // check, so with 16 ms frames the key is tilted on frame 1 and reset on frame 8.
                if (key.pressed && !key.transformed) {
                    this.transformVertices(key, (float) Math.toRadians(5.25));
                    key.transformed = true;
                } else if (key.transformed && key.elapsedTime >= 0.1f) {
                    key.reset();
                }
                if (key.pressed) {
                    key.elapsedTime += dt;
                }
            }
        }
    }

    /**
     * Rotates every triangle of the key by the given angle about a line parallel to the x axis
     * through the key's pivot, then recomputes the normals. The press uses +5.25° and reset uses
     * -5.25°, so the two calls cancel out. faceIdx is a float offset into the vertex array, with
     * the three corners at +0, +3 and +6.
     */
    protected void transformVertices(PianoKey key, float angle) {
        final Geometry geometry = pieceView.viewMesh.getGeometry();
        final Vector3 vA = new Vector3();
        final Vector3 vB = new Vector3();
        final Vector3 vC = new Vector3();
        final Vector3 normal = new Vector3();
        final Vector3 pivot = new Vector3();

        for (int i = 0; i < key.faces.size(); i++) {
            int faceIdx = key.faces.valueAt(i);

            key.getPivot(pivot);

            vA.copy(Transform.rotateAround(geometry.vertices.array(), faceIdx, pivot,
                    Vector3.right, angle));
            vB.copy(Transform.rotateAround(geometry.vertices.array(), faceIdx + 3, pivot,
                    Vector3.right, angle));
            vC.copy(Transform.rotateAround(geometry.vertices.array(), faceIdx + 6, pivot,
                    Vector3.right, angle));
            // All three corners get the same normal, so each face stays flat-shaded after the
            // rotation.
            Triangle.computeNormal(vA, vB, vC, normal);

            normal.toArray(geometry.normals.array(), faceIdx);
            normal.toArray(geometry.normals.array(), faceIdx + 3);
            normal.toArray(geometry.normals.array(), faceIdx + 6);
        }

        geometry.vertices.setNeedsUpdate(true);
        geometry.normals.setNeedsUpdate(true);
    }

    /**
     * Flood-fills from pivotFace: every key-group triangle that Triangle.isLinkedWith reports as
     * linked is added to the key's face set and box, and the search continues from that triangle.
     * The start face is excluded only from its own scan; it joins the set when a later scan finds
     * it linked. Recursion depth grows with the number of faces in one key.
     */
    private static boolean addLinkedFacesRecursively(int faceIdx, Geometry geometry,
                                              Triangle pivotFace, PianoKey pressedInfo) {
        float[] faces = geometry.vertices.array();
        float[] groups = geometry.groups.array();

        // Each triangle takes 9 floats (3 corners times xyz) and 3 group entries, one per corner;
        // the first corner's group decides, and only groups 1 and 2 belong to keys.
        for (int i = 0, j = 0; i < faces.length; i += 9, j += 3) {
            int group = (int) groups[j];
            if (group != 1 && group != 2) continue;
            // Skipping faces already in the set is what stops the recursion.
            if (i == faceIdx || pressedInfo.faces.contains(i)) continue;

            Triangle face = new Triangle();
            face.setFromArray(faces, i);

            if (pivotFace.isLinkedWith(face)) {
                pressedInfo.aabb.expand(face.vA);
                pressedInfo.aabb.expand(face.vB);
                pressedInfo.aabb.expand(face.vC);
                pressedInfo.faces.put(i);

                if (addLinkedFacesRecursively(i, geometry, face, pressedInfo)) return true;
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (!this.initialized) return;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.raycaster.setFromMotionEventAndCamera(event, camera);
            // The mesh matrix is refreshed before the ray is moved into mesh-local space, where
            // the key boxes were built from raw vertex positions.
            pieceView.viewMesh.updateMatrix();
            activity.raycaster.updateLocalTransform(pieceView.viewMesh);
            float intersectionDistance = Float.MAX_VALUE;
            PianoKey pressedKey = null;
            Vector3 point = new Vector3();

            // Keeps the box hit closest to the ray origin, e.g. a sharp key hit at distance 3 wins
            // over the white key behind it at distance 5. Boxes stay in the rest pose, because
            // tilting never updates them.
            for (PianoKey key : this.pianoKeys) {
                if (Ray.intersectBox(activity.raycaster.localOrigin, activity.raycaster.localDirection, key.aabb,
                        point) != null) {
                    float distance = activity.raycaster.localOrigin.distanceTo(point);
                    if (distance < intersectionDistance) {
                        intersectionDistance = distance;
                        pressedKey = key;
                    }
                }
            }

            if (pressedKey != null) {
                pressedKey.press();
            }
        }
    }

    @Override
    public void exit() {
        this.canvas.onDestroy();
        this.soundHandler.onDestroy();
        this.soundHandler = null;
        this.pianoKeys.clear();

        ((MeshMaterial) this.displayMesh.getMaterial()).getTexture().onDestroy();
        this.displayMesh.getGeometry().onDestroy();
        pieceView.viewMesh.removeChild(this.displayMesh);
        this.displayMesh = null;

        super.exit();
    }

    @Override
    public void onLoad() {
        this.soundHandler = new SoundHandler(activity);
        try {
            // Each asset file is registered under its name without ".ogg", which must match the
            // "piano-key-NN" names that PianoKey.press() plays. A listing failure is only logged,
            // and init() is then skipped.
            final String assetDir = getAssetDir();
            for (String filename : activity.getAssets().list(assetDir)) {
                this.soundHandler.addSound(filename.replace(".ogg", ""), assetDir + "/" + filename, false);
            }
            this.soundHandler.init(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Marker marker = pieceView.piece.getMarkers().get(0);
        // Scales the 128×64 canvas size against the marker size minus 0.5 to get the plane's
        // dimensions.
        int[] size = ImageUtils.getScaledSize(128, 64, 0.0f, marker.getSize() - 0.5f);
        PlaneGeometry geometry = new PlaneGeometry(size[0], size[1]);
        // Rotated to lie flat, then placed at the marker's centre, 1 unit above it.
        geometry.rotateX((float) -Math.PI / 2);

        this.canvas = new GLCanvas(128, 64);
        this.canvas.setFont(FontUtils.getFont(activity, "LCDDisplayGrid"));
        this.canvas.setColor(ContextCompat.getColor(activity, R.color.colorAccent));

        // Text drawn on the canvas appears on the mesh because the material samples the canvas
        // render target.
        MeshMaterial material = new MeshMaterial(this.canvas.getRenderTarget());
        material.setTransparent(true);
        material.setPremultipliedAlpha(true);

        this.displayMesh = new Mesh(geometry, material);
        this.displayMesh.setVisible(false);
        marker.getCenter(this.displayMesh.position);
        this.displayMesh.position.y += 1.0f;
        pieceView.viewMesh.addChild(this.displayMesh);

        final Geometry viewMeshGeometry = pieceView.viewMesh.getGeometry();
        final float[] faces = viewMeshGeometry.vertices.array();
        final float[] groups = viewMeshGeometry.groups.array();

        // Each key-group triangle that no key has claimed yet seeds a new key, and the flood fill
        // collects that key's faces; the claimed check scans all keys built so far.
        for (int i = 0, j = 0; i < faces.length; i += 9, j += 3) {
            int group = (int) groups[j];

            if (group != 1 && group != 2) continue;

            boolean linked = false;
            for (PianoKey key : this.pianoKeys) {
                if (key.faces.contains(i)) {
                    linked = true;
                    break;
                }
            }
            if (linked) continue;

            PianoKey key = new PianoKey(this);
            Triangle face = new Triangle();
            face.setFromArray(faces, i);
            addLinkedFacesRecursively(i, viewMeshGeometry, face, key);
            key.sharp = key.aabb.max.y >= 9.0f;

            this.pianoKeys.add(key);
        }

        // Sorting by left edge and then numbering gives index 0 to the leftmost key, and the index
        // decides each key's sound file and note name.
        Collections.sort(this.pianoKeys);
        for (int i = 0; i < this.pianoKeys.size(); i++) {
            this.pianoKeys.get(i).index = i;
        }

        super.onLoad();
    }
}
