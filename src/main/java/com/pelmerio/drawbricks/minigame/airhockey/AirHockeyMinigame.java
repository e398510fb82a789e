/*
 * Runs an air hockey match on a piece: the piece's geometry is split into two hitters and a disc,
 * and physics bodies are built for the floor, walls, disc and hitters. Touch drags on the player's
 * hitter are queued as world-space offsets by onTouchEvent and turned into a velocity in update,
 * while an AI drives the second hitter. Each update steps the world, then runs the post-goal
 * countdown or checks the two goal planes. Scores are painted onto two canvas-backed boards. exit
 * restores the piece's original geometry.
 */
package com.pelmerio.drawbricks.minigame.airhockey;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.CylinderShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayDeque;
import java.util.Locale;

public class AirHockeyMinigame extends Minigame implements EventListeners.OnContactListener {
    /**
     * Speed cap for the disc, compared against the squared velocity length in update so no square
     * root is needed.
     */
    private final float maxBallVelocity = 400;
    private final Raycaster raycaster = new Raycaster();
    private final World world = new World();
    protected Body discBody;
    protected Body hitterBody1;
    protected Body hitterBody2;
    private Scene scene;
    private Mesh discMesh;
    private Mesh scoreboardMeshA;
    private Mesh scoreboardMeshB;
    private Mesh hitterMesh1;
    private Mesh hitterMesh2;
    private Geometry originGeometry;
    /**
     * Countdown state: -1 means play is running and goals are checked, a positive value is seconds
     * left before the disc respawns, and 0 triggers the respawn on the next update.
     */
    private float timeToStart = -1;
    private int currentScoreA = 0;
    private int currentScoreB = 0;
    private final Vector3 discStartPosition = new Vector3();
    private boolean isActionDown = false;
    private final Plane plane = new Plane();
    private final Vector3 lastPosition = new Vector3();
    /**
     * Filled by onTouchEvent and drained by update, always while holding a lock on this deque; the
     * queued offsets are already rotated into world space.
     */
    private final ArrayDeque<Vector3> hitterOffsets = new ArrayDeque<>();
    /**
     * Goal planes face into the table, so a negative distance means the disc has passed the goal
     * line; they are set in onLoad.
     */
    private final Plane goalPlaneA = new Plane();
    private final Plane goalPlaneB = new Plane();
    private final AI ai = new AI(this);
    /**
     * Bounds of the Wall marker in the piece's local frame; goal planes and scoreboard positions
     * derive from it.
     */
    protected final Box3 wallBox = new Box3();

    public AirHockeyMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    @Override
    protected void setupCamera() {
        // Reads hitterMesh1, so setupMeshes must have run first; the camera sits behind and above
        // the player's hitter, with the offset rotated by the piece orientation.
        camera.position.copy(hitterMesh1.position);

        Vector3 offset = new Vector3(-80, 128, 0);
        offset.applyQuaternion(pieceView.viewMesh.quaternion);
        camera.translate(offset.x, offset.y, offset.z);

        // Aim point is 8 units above the piece origin, carried from piece-local into world space.
        Vector3 target = new Vector3(0, 8, 0);
        target.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        camera.lookAt(target);
    }

    /**
     * The 12x12 plane is rotated to lie flat, and its 64x64 canvas is stored as the mesh tag so
     * updateScoreboard can redraw it later; as a child of viewMesh it is placed in piece-local
     * coordinates just above the wall floor, 12 units in from the max-z edge.
     */
    private Mesh createScoreboardMesh(float x) {
        Geometry geometry = new PlaneGeometry(12, 12);
        geometry.rotateX(-(float) Math.PI / 2).rotateY((float) Math.PI);
        GLCanvas canvas = new GLCanvas(64, 64);
        canvas.setFont(FontUtils.getFont(activity, "BebasNeue"));
        MeshMaterial material = new MeshMaterial(canvas.getRenderTarget());
        Mesh mesh = new Mesh(geometry, material);
        mesh.setTag(canvas);
        mesh.position.set(x, wallBox.min.y + 1, wallBox.max.z - 12);
        pieceView.viewMesh.addChild(mesh);
        return mesh;
    }

    /**
     * Peels parts 1, 2 and 3 off the piece geometry one at a time, each call returning what is
     * left, and viewMesh keeps showing only the remainder; each part's centre becomes its mesh
     * position, transformed from piece-local to world.
     */
    private void setupMeshes() {
        Material material = pieceView.viewMesh.getMaterial();
        Object3D viewMesh = pieceView.viewMesh;

        Geometry remainingGeometry = originGeometry;
        Geometry hitterGeometry1 = new Geometry();
        remainingGeometry = remainingGeometry.remove(hitterGeometry1, 1);
        viewMesh.setGeometry(remainingGeometry);
        hitterMesh1 = new Mesh(hitterGeometry1, material);
        hitterGeometry1.center(hitterMesh1.position);
        hitterMesh1.position.transform(pieceView.viewMesh.position,
                pieceView.viewMesh.quaternion);
        scene.addChild(hitterMesh1);

        Geometry hitterGeometry2 = new Geometry();
        remainingGeometry = remainingGeometry.remove(hitterGeometry2, 2);
        viewMesh.setGeometry(remainingGeometry);
        hitterMesh2 = new Mesh(hitterGeometry2, material);
        hitterGeometry2.center(hitterMesh2.position);
        hitterMesh2.position.transform(pieceView.viewMesh.position,
                pieceView.viewMesh.quaternion);
        scene.addChild(hitterMesh2);

        Geometry discGeometry = new Geometry();
        remainingGeometry = remainingGeometry.remove(discGeometry, 3);
        viewMesh.setGeometry(remainingGeometry);
        discMesh = new Mesh(discGeometry, material);
        discGeometry.center(discStartPosition);
        // The disc's start point is shifted 8 units toward local -x before conversion to world
        // space; each goal respawn reuses it.
        discStartPosition.x -= 8;
        discStartPosition.transform(pieceView.viewMesh.position,
                pieceView.viewMesh.quaternion);
        discMesh.position.copy(discStartPosition);
        scene.addChild(discMesh);
    }

    private Body createHitterBody(Object3D visualObject, float radius, float height) {
        Body body = new Body();
        // Near-total damping stops the hitter almost at once when no velocity is fed to it, and
        // CCD keeps fast drags from passing through the disc.
        body.setLinearDamping(0.9999f);
        body.setAngularDamping(0.9999f);
        body.setFixedRotation(true);
        body.setCCDEnabled(true);
        body.setMass(60);
        body.addShape(new CylinderShape(radius, height));
        body.setVisualObject(visualObject);
        world.addBody(body);
        return body;
    }

    @Override
    public void onLoad() {
        scene = activity.getScene();
        // Kept so exit can put the unsplit geometry back.
        originGeometry = pieceView.viewMesh.getGeometry();

        world.setGravity(0, -640, 0);
        world.globalContactMaterial.setFriction(0.6f);

        // Must run before the bodies below, which measure the split meshes and attach to them.
        setupMeshes();

        Body floorBody = new Body();
        floorBody.position.copy(pieceView.viewMesh.position);
        floorBody.quaternion.copy(pieceView.viewMesh.quaternion);
        floorBody.addShape(new TrimeshShape(pieceView.piece.getMarkerByName("Floor").vertices, null));
        world.addBody(floorBody);

        Marker wallMarker = pieceView.piece.getMarkerByName("Wall");
        // Must be filled before createScoreboardMesh and the goal planes, both of which read
        // wallBox.
        wallBox.setFromArray(wallMarker.vertices);

        Body wallBody = new Body();
        wallBody.position.copy(pieceView.viewMesh.position);
        wallBody.quaternion.copy(pieceView.viewMesh.quaternion);
        wallBody.addShape(new TrimeshShape(wallMarker.vertices, null));
        world.addBody(wallBody);

        Body tableEdgeBody = new Body();
        tableEdgeBody.position.copy(pieceView.viewMesh.position);
        tableEdgeBody.quaternion.copy(pieceView.viewMesh.quaternion);
        // The edge plane is given only layer 1, and below the player's hitter also gets layer 1,
        // which the disc and the AI hitter are not given.
        tableEdgeBody.layers.clear();
        tableEdgeBody.layers.set(1);
        tableEdgeBody.addShape(new PlaneShape(), null, new Quaternion().rotateY((float) -Math.PI / 2));
        world.addBody(tableEdgeBody);

        Box3 box3 = new Box3();
        Vector3 size = new Vector3();

        discBody = new Body();
        discBody.setCCDEnabled(true);
        discBody.setLinearDamping(0.004f);
        discBody.setFixedRotation(true);
        discBody.setMass(12);
        box3.setFromArray(discMesh.getGeometry().vertices.array()).getSize(size);
        // Radius is half the measured width; the cylinder is twice the disc's height and lifted by
        // half that height.
        discBody.addShape(new CylinderShape(size.x / 2, size.y * 2), new Vector3(0, size.y / 2, 0));
        discBody.setVisualObject(discMesh);
        world.addBody(discBody);

        // Hitter 2 reuses the size measured from hitter 1.
        box3.setFromArray(hitterMesh1.getGeometry().vertices.array()).getSize(size);
        hitterBody1 = createHitterBody(hitterMesh1, size.x / 2, size.y);
        hitterBody1.layers.set(1);

        hitterBody2 = createHitterBody(hitterMesh2, size.x / 2, size.y);

        ContactMaterial floorToBallContact = new ContactMaterial();
        // Near-zero friction and bounce let the disc glide on the floor, while walls and hitters
        // use a bouncier 0.6 restitution.
        floorToBallContact.setFriction(0.002f);
        floorToBallContact.setRestitution(0.001f);
        world.addContactMaterial(discBody, floorBody, floorToBallContact);

        ContactMaterial materialToBumper = new ContactMaterial();
        materialToBumper.setFriction(0.01f);
        materialToBumper.setRestitution(0.6f);
        world.addContactMaterial(discBody, wallBody, materialToBumper);
        world.addContactMaterial(discBody, hitterBody1, materialToBumper);
        world.addContactMaterial(discBody, hitterBody2, materialToBumper);

        Vector3 normal = new Vector3();
        Vector3 point = new Vector3();

        normal.set(-1, 0, 0).applyQuaternion(pieceView.viewMesh.quaternion);
        // Goal A's point is the wall centre pushed to max x, with a normal toward -x; goal B
        // mirrors this at min x.
        wallBox.getCenter(point).x = wallBox.max.x;
        goalPlaneA.setFromNormalAndCoplanarPoint(normal, point
                .transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion));

        normal.set(1, 0, 0).applyQuaternion(pieceView.viewMesh.quaternion);
        wallBox.getCenter(point).x = wallBox.min.x;
        goalPlaneB.setFromNormalAndCoplanarPoint(normal, point
                .transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion));

        scoreboardMeshA = createScoreboardMesh(10);
        scoreboardMeshB = createScoreboardMesh(-10);
        updateScoreboard(scoreboardMeshA, currentScoreA);
        updateScoreboard(scoreboardMeshB, currentScoreB);

        // Called last, once meshes, bodies and scoreboards exist.
        super.onLoad();
    }

    @Override
    public void onPostLoad() {
        super.onPostLoad();

        // Read after super.onPostLoad so the AI rests where hitter 2 stands once loading ends.
        ai.restPosition.copy(hitterBody2.position);
        ai.setEnabled(true);
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);

        // Turn queued touch offsets into a velocity for the player's hitter
        synchronized (hitterOffsets) {
            if (!hitterOffsets.isEmpty()) {
                // The summed drag becomes a velocity covering the whole distance in one step; for
                // example, offsets (2,0,0) and (1,0,0) with deltaTime 0.02 give a velocity of
                // (150,0,0).
                Vector3 currentPosition = hitterBody1.position.clone();
                Vector3 nextPosition = currentPosition.clone();
                while (!hitterOffsets.isEmpty()) {
                    Vector3 offset = hitterOffsets.poll();
                    nextPosition.add(offset);
                }
                hitterBody1.linearVelocity.subVectors(nextPosition, currentPosition).multiply(1 / deltaTime);
            }
        }

        // The AI runs before the step, so whatever it sets on its hitter applies in this step.
        ai.update();
        world.step(deltaTime);

        if (timeToStart > 0) {
            // After a goal sets 1, this counts down and clamps at 0 rather than going negative, so
            // the else-if branch fires exactly once.
            timeToStart = Math.max(0, timeToStart - deltaTime);
        } else if (timeToStart == 0) {
            // The disc is fully reset, including rotation and spin, before it is shown again and
            // the AI is re-enabled.
            discBody.position.copy(discStartPosition);
            discBody.quaternion.identity();
            discBody.angularVelocity.setZero();
            discBody.linearVelocity.setZero();
            discMesh.setVisible(true);
            ai.setEnabled(true);
            timeToStart = -1;
        } else {
            checkGoals();
        }

        // The cap is applied after the step; a disc moving at 500 is scaled back to 400 along the
        // same direction.
        if (discBody.linearVelocity.lengthSq() > maxBallVelocity * maxBallVelocity) {
            discBody.linearVelocity.setLength(maxBallVelocity);
        }
    }

    private void updateScoreboard(Mesh scoreboardMesh, int value) {
        GLCanvas canvas = (GLCanvas) scoreboardMesh.getTag();
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        // Draws a dark background, a light 2-pixel inset border and a dark inner panel, then the
        // score.
        canvas.clear(0xFF212121);

        canvas.setColor(0xF5F5F5);
        canvas.drawRect(2, 2, width - 4, height - 4);

        canvas.setColor(0x212121);
        canvas.drawRect(4, 4, width - 8, height - 8);

        // Clamped and padded to two digits, so 7 shows as "07" and 120 as "99"; Locale.ENGLISH
        // keeps ASCII digits.
        String scoreText = String.format(Locale.ENGLISH, "%02d", Math.min(99, value));
        canvas.setColor(0x18FFFF);
        canvas.drawText(scoreText, 10);

        // The text is drawn a second time as a 3-pixel stroke to outline the filled digits.
        canvas.setColor(0xFF);
        canvas.setStrokeWidth(3);
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        canvas.drawText(scoreText, 10);
    }

    private void checkGoals() {
        // Crossing plane A scores for B, and crossing plane B scores for A.
        if (goalPlaneA.distanceToPoint(discBody.position) < 0) {
            currentScoreB++;
        } else if (goalPlaneB.distanceToPoint(discBody.position) < 0) {
            currentScoreA++;
        } else {
            return;
        }
        // Hiding the disc and setting the countdown stops goal checks until the respawn, so one
        // crossing scores once.
        discMesh.setVisible(false);
        ai.setEnabled(false);
        timeToStart = 1;
        updateScoreboard(scoreboardMeshA, currentScoreA);
        updateScoreboard(scoreboardMeshB, currentScoreB);
    }

    @Override
    public void onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        // During the countdown only UP and CANCEL get through, so a drag can still be released.
        if (timeToStart >= 0 && action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_CANCEL) return;

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                raycaster.setFromMotionEventAndCamera(motionEvent, camera);
                // A drag starts only when the ray hits the player's hitter; the drag plane runs
                // through the hitter's body position, with normal set to the piece's up axis.
                if (raycaster.intersectObject(hitterMesh1).hasHit) {
                    Vector3 normal = new Vector3(0, 1, 0).applyQuaternion(pieceView.viewMesh.quaternion);
                    plane.setFromNormalAndCoplanarPoint(normal, hitterBody1.position);
                    if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, lastPosition) != null) {
                        Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, lastPosition);
                        // Positions are tracked in piece-local x/z with height dropped, so deltas
                        // stay flat on the table.
                        lastPosition.y = 0;
                        isActionDown = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isActionDown = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isActionDown) {
                    raycaster.setFromMotionEventAndCamera(motionEvent, camera);
                    Vector3 point = new Vector3();
                    if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, point) != null) {
                        Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, point);
                        point.y = 0;
                        synchronized (hitterOffsets) {
                            // The local delta is rotated into world space before queuing, since
                            // update adds it to the body's world position.
                            Vector3 offset = new Vector3(point.x - lastPosition.x, 0, point.z - lastPosition.z);
                            offset.applyQuaternion(pieceView.viewMesh.quaternion);
                            hitterOffsets.add(offset);
                        }
                        // Each move is measured from the previous move, not from the touch-down
                        // point.
                        lastPosition.copy(point);
                    }
                }
                break;
        }
    }

    @Override
    public void exit() {
        // Bodies go first so no step touches the meshes destroyed below.
        world.removeAllBodies();

        scoreboardMeshA.onDestroy();
        scoreboardMeshA.remove();

        scoreboardMeshB.onDestroy();
        scoreboardMeshB.remove();

        discMesh.getGeometry().onDestroy();
        discMesh.remove();

        hitterMesh1.getGeometry().onDestroy();
        hitterMesh1.remove();

        hitterMesh2.getGeometry().onDestroy();
        hitterMesh2.remove();

        // Only the split-off remainder is destroyed; the kept original geometry is put back so the
        // piece shows whole again.
        pieceView.viewMesh.getGeometry().onDestroy();
        pieceView.viewMesh.setGeometry(originGeometry);

        super.exit();
    }
}
