/*
 * Runs a foosball table piece as a physics game. onLoad creates the ball body from the "Ball"
 * marker and one kinematic body per "PlayersRod" marker, each carrying three copies of the convex
 * hull of the "Player" marker. It also adds the arena trimesh, a plane at the arena top and two
 * goal planes at the arena's z ends. Rods named "PlayersRodB..." are auto and driven through AI,
 * while the others are dragged by touch: ray-cast on press, drag mapped to offsetX and scroller
 * velocity to angularVelocity. Each update advances the rods, the AI and the physics, then either
 * counts down a respawn or checks goals. update and onTouchEvent are synchronized because both use
 * timeToStart and currentObject.
 */
package com.pelmerio.drawbricks.minigame.foosball;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.geometries.TruncatedIcosahedronGeometry;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.Scroller;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DebugMode;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class FoosballMinigame extends Minigame implements EventListeners.OnContactListener {
    /**
     * Holds the ball mesh and debug drawings; added to the scene in the constructor and removed in
     * exit.
     */
    private final Object3D container = new Object3D();
    private final Raycaster raycaster = new Raycaster();
    /**
     * Drag velocity from this scroller becomes the touched rod's angularVelocity; the minimum
     * offset is effectively unbounded.
     */
    private final Scroller scroller = new Scroller('X');
    /**
     * One ray-cast target mesh per rod, tagged with its PlayersRod; update also walks this list to
     * advance every rod.
     */
    protected final ArrayList<Object3D> objects = new ArrayList<>();
    private final Vector3 ballStartPosition = new Vector3();
    private Object3D currentObject;// The object (rod) being touched/moved by the player.
    private Mesh ballMesh;
    private final Plane plane = new Plane();
    protected final float angularDamping = 0.8f;
    protected Body ballBody;

    /**
     * -1 = in play and goals are checked; > 0 = respawn countdown in seconds; 0 = respawn the ball
     * on the next update.
     */
    private float timeToStart = -1;
    private int scoreTeamA = 0;
    private int scoreTeamB = 0;

    protected final byte maxX = 11;

    private final World world = new World();
    private final Plane goalPlaneA = new Plane();
    private final Plane goalPlaneB = new Plane();
    private final AI ai = new AI(this);

    public FoosballMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
        activity.getScene().addChild(container);
        scroller.setMinOffset(-Float.MAX_VALUE);
        scroller.setUnit(10);
        scroller.setMaxVelocity(40);
    }

    @Override
    protected void setupCamera() {
        // The camera offset and target are given in piece space and rotated with the piece, so the
        // view follows the table's orientation.
        camera.position.copy(pieceView.viewMesh.position);
        Vector3 offset = new Vector3(56, 80, 0);
        offset.applyQuaternion(pieceView.viewMesh.quaternion);
        camera.translate(offset.x, offset.y, offset.z);
        Vector3 target = new Vector3(-20, -32, 0);
        target.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        camera.lookAt(target);
    }

    private void createBall() {
        Marker ballMarker = pieceView.piece.getMarkerByName("Ball");
        float radius = ballMarker.getRadius();
        Geometry geometryA = new TruncatedIcosahedronGeometry(radius, 1, 1);
        Geometry geometryB = new TruncatedIcosahedronGeometry(radius, 1, 2);
        geometryA.uvs.clear();
        geometryB.uvs.clear();
        geometryA = geometryA.toIndexed().removeDoubles().computeVertexNormals();
        geometryB = geometryB.toIndexed().removeDoubles().computeVertexNormals();
        // Tagging the two geometries as groups 0 and 1 keeps them apart after the merge, matching
        // the two colors set on the material.
        geometryA.setGroups(0f);
        geometryB.setGroups(1f);
        geometryA.merge(geometryB);
        MeshPhongMaterial material = new MeshPhongMaterial();
        material.setShininess(60);
        material.setColors(0x474747, 0xe7e7e7);
        ballMesh = new Mesh(geometryA, material);
        // World-space start point, reused on every respawn.
        ballMarker.getCenter(ballStartPosition).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        ballMesh.position.copy(ballStartPosition);
        container.addChild(ballMesh);

        ballBody = new Body();
        // Continuous collision detection keeps the small, fast ball from tunnelling through rod
        // shapes.
        ballBody.setCCDEnabled(true);
        ballBody.setAllowSleep(true);
        ballBody.setMass(2.5f);
        ballBody.addShape(new SphereShape(radius));
        ballBody.setVisualObject(ballMesh);
        world.addBody(ballBody);
    }

    private void createPlayersRodObjects() {
        Marker playersRod = pieceView.piece.getMarkerByName("PlayersRodA1");
        Marker player = pieceView.piece.getMarkerByName("Player");

        // A single convex hull of the player figure is shared by every rod body.
        QuickHull quickHull = new QuickHull().compute(player.vertices);

        Vector3[] hullVertices = quickHull.getVertices();// Vertices from the players.
        Vector3 playerHullCenter = new Vector3();
        Transform.center(hullVertices, playerHullCenter);
        PolyhedronShape polyhedronShape = new PolyhedronShape(hullVertices, quickHull.getFaces(false));
        float rodSize = playersRod.getSize();
        // A rodSize x 20 plane laid flat (a quarter turn about X) serves as the touch target. Its
        // size comes from PlayersRodA1 and is used for every rod.
        Geometry rodGeometry = new PlaneGeometry(rodSize, 20).rotateX(-1.5707964f);
        BoxShape boxShape = new BoxShape(rodSize, 20, 1);
        for (Marker marker : pieceView.piece.getMarkers()) {
            if (marker.name.startsWith("PlayersRod")) {
                PlayersRod rod = new PlayersRod(this);
                // The animated bone object of this marker; its position.x is the rod's startX when
                // a touch begins.
                rod.animationObject = pieceView.getAnimationObjectAt(marker.boneIndex);
                rod.auto = marker.name.startsWith("PlayersRodB");
                Object3D object3D = new Mesh(rodGeometry, null);
                object3D.setTag(rod);
                Vector3 rodCenter = marker.getCenter();
                object3D.position.copy(rodCenter).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
                object3D.quaternion.copy(pieceView.viewMesh.quaternion);
                if (rod.auto) {
                    rod.prediction = new Prediction();
                    // Only auto rods get a prediction and a box placed at the rod's world
                    // transform.
                    rod.wallShape = new ShapeChild(boxShape, object3D.position, object3D.quaternion);
                }
                rod.body = new Body();
                if (DebugMode.isEnabled(DebugMode.MINIGAME)) {
                    // In debug mode, each rod adds its own post-step listener that draws its body.
                    world.addEventListener((EventListeners.OnPostStepListener) deltaTime -> DebugDraw.drawBody(container, rod.body));
                }
                rod.body.setTag(rod);
                // Kinematic: the rod moves from code and pushes the ball, but physics does not
                // move it.
                rod.body.setType(Body.Type.KINEMATIC);
                rod.body.setMass(2);
                rod.body.position.copy(object3D.position);
                rod.body.quaternion.copy(object3D.quaternion);
                // Three players per rod at body-local x = -16, 0 and 16, lifted to the hull center
                // height.
                for (int i = -1; i <= 1; i++) {
                    rod.body.addShape(polyhedronShape, new Vector3(i * 16, playerHullCenter.y, 0));
                }
                world.addBody(rod.body);
                objects.add(object3D);
            }
        }
    }

    @Override
    public synchronized void update(float deltaTime) {
        // Rods and AI run before world.step, and the goal and respawn logic runs after it on the
        // stepped ball position.
        super.update(deltaTime);
        for (Object3D object : objects) {
            PlayersRod rod = (PlayersRod) object.getTag();
            rod.update(deltaTime);
        }
        ai.update(deltaTime);
        world.step(deltaTime);
        if (timeToStart > 0) {
            // Clamps at 0 so the next update falls into the respawn branch. Example: 0.05 left
            // with deltaTime 0.1 gives 0.
            timeToStart = Math.max(0, timeToStart - deltaTime);
        } else if (timeToStart == 0) {
            ballBody.position.copy(ballStartPosition);
            ballBody.quaternion.identity();
            ballBody.angularVelocity.setZero();
            ballBody.linearVelocity.setZero();
            ballMesh.setVisible(true);
            // Back in play; goals are checked from the next update on.
            timeToStart = -1;
        } else {
            checkGoals();
        }
    }

    /**
     * Android views may only be touched on the UI thread, so this runs through runOnUiThread.
     */
    private final Runnable updateScoreboard = () -> ((TextView) viewHolder.scoreboard.findViewById(R.id.TVScore)).setText(scoreTeamA + " - " + scoreTeamB);

    private void checkGoals() {
        // Each goal plane's normal points into the table, so a negative distance means the ball
        // has crossed it. Example: plane A sits at max z with normal -z, so a ball 1 unit past it
        // gives -1 and team B scores.
        if (goalPlaneA.distanceToPoint(ballBody.position) < 0) {
            scoreTeamB++;
        } else if (goalPlaneB.distanceToPoint(ballBody.position) < 0) {
            scoreTeamA++;
        } else {
            return;
        }
        // Hides the ball and starts a one-second countdown. The AI stays off until the ball next
        // touches a rod in onBeginContact.
        ballMesh.setVisible(false);
        ai.setEnabled(false);
        timeToStart = 1;
        activity.runOnUiThread(updateScoreboard);
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();
        viewHolder.scoreboard.setVisibility(View.VISIBLE);
        View scoreboard = LayoutInflater.from(activity).inflate(R.layout.minigame_foosball_scoreboard, viewHolder.scoreboard, true);
        ((ImageView) scoreboard.findViewById(R.id.IVTeamA)).setColorFilter(pieceView.colors[0]);
        // With a single piece color, team B gets the inverted color.
        int colorB = pieceView.colors.length > 1 ? pieceView.colors[1] : ColorUtils.invert(pieceView.colors[0]);
        ((ImageView) scoreboard.findViewById(R.id.IVTeamB)).setColorFilter(colorB);
    }

    @Override
    public void onLoad() {
        world.setGravity(0, -640, 0);
        world.globalContactMaterial.setFriction(0.1f);
        world.globalContactMaterial.setRestitution(0.1f);
        world.setSleepSpeedLimit(0.2f);
        world.addEventListener(this);
        createBall();
        createPlayersRodObjects();

        Marker arena = pieceView.piece.getMarkerByName("Arena");
        Body body = new Body();
        body.position.copy(pieceView.viewMesh.position);
        body.quaternion.copy(pieceView.viewMesh.quaternion);
        // Arena collision comes from the marker's own vertices, placed with the piece transform.
        body.addShape(new TrimeshShape(arena.vertices, null));
        world.addBody(body);

        Box3 box3 = new Box3().setFromArray(arena.vertices);
        Body body3 = new Body();
        body3.position.copy(pieceView.viewMesh.position);
        body3.quaternion.copy(pieceView.viewMesh.quaternion);
        // A plane at the highest y of the arena's bounding box, turned a quarter turn about X,
        // with the piece transform.
        body3.addShape(new PlaneShape(), new Vector3(0, box3.max.y, 0), new Quaternion().rotateX(1.5707964f));
        world.addBody(body3);

        Vector3 normalA = new Vector3();
        Vector3 pointA = new Vector3();
        normalA.set(0, 0, -1).applyQuaternion(pieceView.viewMesh.quaternion);
        // Centre of the arena box pushed to its max z edge, still piece-local until transformed
        // below.
        box3.getCenter(pointA).z = box3.max.z;
        goalPlaneA.setFromNormalAndCoplanarPoint(normalA, pointA.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion));

        Vector3 normalB = new Vector3();
        Vector3 pointB = new Vector3();
        normalB.set(0, 0, 1).applyQuaternion(pieceView.viewMesh.quaternion);
        box3.getCenter(pointB).z = box3.min.z;
        goalPlaneB.setFromNormalAndCoplanarPoint(normalB, pointB.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion));

        super.onLoad();
    }

    private final Vector3 startPosition = new Vector3();
    private final Vector3 currentPosition = new Vector3();

    @Override
    public synchronized void onTouchEvent(MotionEvent event) {
        // Touches other than a release are ignored during the respawn countdown.
        if (timeToStart >= 0 && event.getActionMasked() != MotionEvent.ACTION_UP
                && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                raycaster.setFromMotionEventAndCamera(event, camera);
                RaycastHit intersection = raycaster.intersectObjects(objects);
                // A press that misses every rod leaves currentObject as it was.
                if (intersection.hasHit) {
                    PlayersRod rod = (PlayersRod) ((Object3D) intersection.object).getTag();
                    // Auto rods can be touched but not dragged; they still have their spin stopped
                    // and startX reset.
                    currentObject = rod.auto ? null : (Object3D) intersection.object;
                    scroller.beginMove(event.getX(), event.getY());
                    rod.angularVelocity = 0;
                    rod.startX = rod.animationObject.position.x;
                    if (currentObject != null) {
                        Vector3 normal = new Vector3(0, 1, 0);
                        normal.applyQuaternion(pieceView.viewMesh.quaternion);
                        // The drag plane is horizontal in piece space and passes through the
                        // touched rod.
                        plane.setFromNormalAndCoplanarPoint(normal, currentObject.position);
                        // Zeroed so a ray that misses the plane leaves a defined start point.
                        startPosition.setZero();
                        if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, startPosition) != null) {
                            Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, startPosition);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Nothing is being dragged, either because no rod was hit or because an auto rod
                // was.
                if (currentObject == null) return;
                scroller.move(event.getX(), event.getY());
                PlayersRod movingRod = (PlayersRod) currentObject.getTag();
                movingRod.angularVelocity = scroller.getVelocity();
                raycaster.setFromMotionEventAndCamera(event, camera);
                if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, currentPosition) != null) {
                    Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, currentPosition);
                    // currentPosition becomes start minus current, so offsetX = startX +
                    // (current.x - start.x). Example: startX 2 and a drag from local x 5 to 8 give
                    // offsetX 5.
                    currentPosition.subVectors(startPosition, currentPosition);
                    movingRod.offsetX = movingRod.startX - currentPosition.x;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the drag; the rod's angularVelocity keeps its last value.
                currentObject = null;
                break;
        }
    }

    @Override
    public void exit() {
        // Clears the physics world and undoes the animation offsets applied to the piece before
        // leaving.
        world.removeAllBodies();
        pieceView.resetAnimationObjectTransform();
        activity.getScene().removeChild(container);
        super.exit();
    }

    @Override
    public void onBeginContact(ContactDetails contactDetails) {
        // Either body order can occur, so both are checked; any ball-to-rod contact turns the AI
        // back on.
        if ((contactDetails.bodyA == ballBody && contactDetails.bodyB.getTag() instanceof PlayersRod) ||
                (contactDetails.bodyB == ballBody && contactDetails.bodyA.getTag() instanceof PlayersRod)) {
            ai.setEnabled(true);
        }
    }

}
