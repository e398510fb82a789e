/*
 * Runs a billiards minigame on a physics World. onLoad builds static floor, limit-plane and wall
 * bodies from the piece's markers, creates ten balls with the white one at index 0, adds the cue
 * stick, sets per-pair contact materials, and then calls start to rack the balls and reset the
 * timer. Dragging on an invisible plane attached to the cue stick sets a pull-back distance; on
 * release it becomes a strength, and update steps through PLAYING, HIT_WHITE_BALL (the stick
 * slides forward and strikes), WAITING (until the white ball's body sleeps) and back to PLAYING.
 * Each update also steps physics, keeps the orbit camera on the white ball and counts fallen
 * colored balls, switching to COMPLETED when all nine have fallen or to GAME_OVER when the timer
 * reaches zero.
 */
package com.pelmerio.drawbricks.minigame.billiards;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IcosahedronGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.contentdialog.MinigameMenu;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.widget.HUDSection;

public class BilliardsMinigame extends Minigame {
    private enum State {
        LOADING,
        PLAYING,
        HIT_WHITE_BALL,
        WAITING,
        COMPLETED,
        GAME_OVER,
    }

    protected float strength;
    /**
     * Length of the pick plane; half of it offsets the stick so that its near end sits at
     * cueStickEndPoint.
     */
    private final float cueStickSize = 180.0f;
    /**
     * Largest pull-back; strength is the distance divided by this, so a pull of 25 gives 0.5.
     */
    private final float cueStickMaxDistance = 50.0f;
    private final Vector3 cameraDirection = new Vector3();
    private final Raycaster raycaster = new Raycaster();
    private boolean isActionDown = false;
    /**
     * Touch-down hit point, stored relative to cueStickEndPoint.
     */
    private final Vector3 startPoint = new Vector3();
    /**
     * Point ballRadius + 2 from the white ball's center, turned by the camera's azimuth; the
     * stick's near end is placed here.
     */
    private final Vector3 cueStickEndPoint = new Vector3();
    private final Rack rack = new Rack();
    /**
     * Index 0 is the white ball and indices 1 to 9 are colored; Rack fills exactly those nine.
     */
    protected final Ball[] balls = new Ball[10];
    protected State state = State.LOADING;
    protected final World world;
    protected Scene scene;
    protected OrbitControls orbitControls;
    protected Geometry ballGeometry;
    protected SphereShape ballShape;
    protected float ballRadius;
    private Object3D cueStick;
    private float cueStickDistance;
    /**
     * Reset at the end of each turn; if it is still zero when the balls settle, the score
     * multiplier returns to 1.
     */
    protected int turnHitCount;
    private float currentTime;
    private Marker whiteBallMarker;
    private Marker ballsMarker;

    /**
     * Horizontal plane in the piece's orientation, one ball radius below the white ball marker's
     * center, built in onLoad.
     */
    protected final Plane holePlane = new Plane();

    private MinigameMenu minigameMenu;

    protected HUDSection hudsScore;
    protected HUDSection hudsTime;

    /**
     * Keeps the game-over menu from being shown again on every frame.
     */
    protected boolean minigameMenuVisible = false;

    public BilliardsMinigame(@NonNull CharacterControl characterControl, @NonNull PieceView pieceView) {
        super(characterControl, pieceView);
        this.world = new World();
    }

    @Override
    protected void setupCamera() {
        // Needs balls[0] to exist. The camera starts at the white ball, moves by (-110, 60, 0)
        // rotated into the piece's orientation, and orbits the ball at 80 to 140 units.
        this.camera.position.copy(this.balls[0].mesh.position);
        Vector3 position = new Vector3(-110, 60, 0);
        position.applyQuaternion(this.pieceView.viewMesh.quaternion);
        this.camera.translate(position.x, position.y, position.z);
        this.camera.lookAt(this.balls[0].mesh.position);
        this.orbitControls = new OrbitControls(this.camera);
        this.orbitControls.target.copy(this.balls[0].mesh.position);
        this.orbitControls.setMinDistance(80f);
        this.orbitControls.setMaxDistance(140f);
        this.orbitControls.update(true);
    }

    protected void resetCamera() {
        // Returns to the orbit controls' initial position while still aiming at the white ball's
        // current position.
        this.camera.position.copy(this.orbitControls.initialPosition);
        this.orbitControls.target.copy(this.balls[0].mesh.position);
        this.orbitControls.update(true);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (this.orbitControls == null) {
            return;
        }
        // The camera receives touches only while the stick is not being dragged, so pulling the
        // stick does not rotate the view.
        if (!this.isActionDown) {
            this.orbitControls.onTouchEvent(event);
        }
        // Camera handling runs in any state, but the stick responds only while aiming.
        if (this.state != State.PLAYING) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.cueStickDistance = this.strength = 0;
                this.isActionDown = false;
                this.raycaster.setFromMotionEventAndCamera(event, this.camera);
                // Tests the flat child plane added in createCueStick, not the OBJ mesh.
                RaycastHit hit = this.raycaster.intersectObject(this.cueStick.getChildAt(0));
                if (hit.hasHit) {
                    // Down and move points are both taken relative to cueStickEndPoint, so their
                    // distance measures the drag alone.
                    this.startPoint.copy(hit.point).sub(this.cueStickEndPoint);
                    this.isActionDown = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release with no pull cancels the shot; otherwise the distance becomes a 0..1
                // strength and the strike animation starts.
                if (this.isActionDown && this.cueStickDistance > 0.0f && this.state == State.PLAYING) {
                    this.strength = Mathf.clamp01(this.cueStickDistance / this.cueStickMaxDistance);
                    this.state = State.HIT_WHITE_BALL;
                } else {
                    this.cueStickDistance = 0.0f;
                }
                this.isActionDown = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.isActionDown) {
                    this.raycaster.setFromMotionEventAndCamera(event, this.camera);
                    RaycastHit h = this.raycaster.intersectObject(this.cueStick.getChildAt(0));
                    if (h.hasHit) {
                        h.point.sub(this.cueStickEndPoint);
                        // Straight-line distance between the two hit points, clamped to
                        // 0..cueStickMaxDistance.
                        this.cueStickDistance = Mathf.clamp(this.startPoint.distanceTo(h.point), 0.0f, this.cueStickMaxDistance);
                    }
                }
                break;
        }
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();

        this.viewHolder.scoreboard.setVisibility(View.VISIBLE);
        LayoutInflater.from(this.activity).inflate(R.layout.minigame_billiards_scoreboard, this.viewHolder.scoreboard, true);

        this.hudsScore = this.viewHolder.scoreboard.findViewById(R.id.HUDSScore);
        this.hudsTime = this.viewHolder.scoreboard.findViewById(R.id.HUDSTime);

        this.minigameMenu = new MinigameMenu(this.activity);
        // Confirming restarts the game; cancelling leaves through the character control's exit
        // handler.
        this.minigameMenu.setOnConfirmListener(view -> {
            this.start();
            return true;
        });
        this.minigameMenu.setOnCancelListener(this.characterControl::onExitButtonClick);
    }

    @Override
    public void onLoad() {
        // Order matters: ballRadius is read before createBalls and createCueStick size geometry
        // with it, the balls must exist before the contact-material loop, and start runs last
        // because it needs the stick and the score displays.
        this.scene = this.activity.getScene();

        this.whiteBallMarker = this.pieceView.piece.getMarkerByName("WhiteBall");

        this.ballsMarker = this.pieceView.piece.getMarkerByName("Balls");

        this.ballRadius = this.whiteBallMarker.getRadius();

        // Gravity of 640 units per second squared pulls along negative y; bodies slower than the
        // sleep limit of 3 may fall asleep, which ends a turn.
        this.world.setGravity(0, -640, 0);
        this.world.setSleepSpeedLimit(3.f);
        this.world.globalContactMaterial.setFriction(0.1f);
        this.world.globalContactMaterial.setRestitution(0.7f);

        // Floor
        Body floorBody = new Body();
        // Static bodies take the piece view's position and rotation so the marker vertices line up
        // with the drawn table.
        floorBody.position.copy(this.pieceView.viewMesh.position);
        floorBody.quaternion.copy(this.pieceView.viewMesh.quaternion);
        TrimeshShape floorShape = new TrimeshShape(this.pieceView.piece.getMarkerByName("Floor").vertices, null);
        floorBody.addShape(floorShape);
        this.world.addBody(floorBody);

        // Limit
        Body limitBody = new Body();
        limitBody.position.copy(this.pieceView.viewMesh.position);
        limitBody.quaternion.copy(this.pieceView.viewMesh.quaternion);
        // Plane placed one ball diameter plus 0.3 above the white ball marker's center and turned
        // a quarter turn about X; its contact material below has no friction and no bounce.
        limitBody.addShape(new PlaneShape(), new Vector3(0, this.whiteBallMarker.getCenter().y + 0.3f + this.ballRadius * 2, 0), new Quaternion().rotateX(1.5707964f));
        this.world.addBody(limitBody);

        // Walls
        Body wallBody = new Body();
        wallBody.position.copy(this.pieceView.viewMesh.position);
        wallBody.quaternion.copy(this.pieceView.viewMesh.quaternion);
        TrimeshShape wallShape = new TrimeshShape(this.pieceView.piece.getMarkerByName("Wall").vertices, null);
        wallBody.addShape(wallShape);
        this.world.addBody(wallBody);

        this.createBalls();
        this.createCueStick();

        // Per-pair contacts: floor grips with little bounce, the limit plane is inert, walls
        // bounce strongly.
        ContactMaterial contactMaterialBallsToFloor = new ContactMaterial();
        contactMaterialBallsToFloor.setFriction(0.6f);
        contactMaterialBallsToFloor.setRestitution(0.1f);

        ContactMaterial contactMaterialBallsToLimit = new ContactMaterial();
        contactMaterialBallsToLimit.setFriction(0);
        contactMaterialBallsToLimit.setRestitution(0);

        ContactMaterial contactMaterialBallsToWalls = new ContactMaterial();
        contactMaterialBallsToWalls.setFriction(0.4f);
        contactMaterialBallsToWalls.setRestitution(0.8f);

        for (Ball ball : this.balls) {
            this.world.addContactMaterial(ball.body, floorBody, contactMaterialBallsToFloor);
            this.world.addContactMaterial(ball.body, limitBody, contactMaterialBallsToLimit);
            this.world.addContactMaterial(ball.body, wallBody, contactMaterialBallsToWalls);
        }

        Vector3 holePlaneNormal = new Vector3(0, 1, 0);
        holePlaneNormal.applyQuaternion(this.pieceView.viewMesh.quaternion);
        Vector3 holePlanePoint = new Vector3(0, this.whiteBallMarker.getCenter().y - this.ballRadius, 0);
        // The local point is moved into world space with the piece's position and rotation,
        // matching the rotated normal.
        holePlanePoint.transform(this.pieceView.viewMesh.position, this.pieceView.viewMesh.quaternion);
        this.holePlane.setFromNormalAndCoplanarPoint(holePlaneNormal, holePlanePoint);

        super.onLoad();
        this.start();
    }

    private void createCueStick() {
        this.cueStick = OBJLoader.load(this.activity, this.getAssetDir() + "/cue_stick.obj");
        // Rotates the OBJ a quarter turn about X; flat shading, no depth test and transparency
        // keep the stick drawn over the table.
        this.cueStick.getGeometry().rotateX(-1.5707964f);
        Texture texture = new Texture(this.activity, this.getAssetDir() + "/cue_stick.png");
        texture.setFilter(Filter.NEAREST);
        MeshLambertMaterial material = new MeshLambertMaterial(texture);
        material.setFlatShading(true);
        material.setDepthTest(false);
        material.setTransparent(true);
        ((Mesh) this.cueStick).setMaterial(material);
        // We will not use the raycaster in the main object, as the object has complex geometry. only on the child.
        PlaneGeometry geometry = new PlaneGeometry(this.ballRadius * 3, this.cueStickSize);
        // The pick plane is three ball radii wide and cueStickSize long, has no material and is
        // rotated like the stick so touches land on it.
        geometry.rotateX(-1.5707964f);
        this.cueStick.addChild(new Mesh(geometry, null));
        this.activity.getScene().addChild(this.cueStick);
    }

    private void createBalls() {
        // Subdivided icosahedron made indexed, with vertices merged.
        this.ballGeometry = new IcosahedronGeometry(this.ballRadius, 2).toIndexed().mergeVertices(45);
        this.ballShape = new SphereShape(this.ballRadius);
        Vector3 whiteBallPosition = this.whiteBallMarker.getCenter();
        // Raised by one radius so the ball rests on the marker instead of being centered on it.
        whiteBallPosition.y += this.ballRadius;
        this.balls[0] = new WhiteBall(this, 0xc7c7c7, whiteBallPosition);
        int[] colors = {0xf44336, 0xffc107, 0x2196f3, 0x4caf50, 0x795548, 0x607d8b, 0x009688, 0xe91e63, 0x673ab7};
        int index = 1;
        for (int color : colors) {
            // All colored balls start at the Balls marker; Rack spreads them out afterwards.
            Vector3 ballPosition = this.ballsMarker.getCenter();
            ballPosition.y += this.ballRadius;
            this.balls[index++] = new Ball(this, color, ballPosition);
        }
    }

    @Override
    public void start() {
        // The timer starts at 300 and counts down by delta.
        this.currentTime = 300;
        this.turnHitCount = 0;
        for (Ball ball : this.balls) {
            ball.reset();
        }
        // distributeBalls moves meshes relative to where they are, so it runs after every ball is
        // reset.
        this.rack.distributeBalls(this.balls, this.ballRadius);

        this.resetCamera();

        // The score is cleared only after a game over; a completed rack keeps the score and resets
        // only the multiplier.
        if (this.state == State.GAME_OVER) {
            this.hudsScore.setValue(0);
        }
        this.hudsScore.setMultiplier(1);
        this.cueStick.setVisible(true);
        this.state = State.PLAYING;
    }

    @Override
    public void update(float delta) {
        // Once time is up, the menu is shown once on the UI thread and everything else is skipped
        // until start is called again.
        if (this.state == State.GAME_OVER) {
            if (!this.minigameMenuVisible) {
                this.minigameMenu.setMessage(R.string.time_is_up);
                this.minigameMenu.showOnUiThread();
            }
            this.minigameMenuVisible = true;
            return;
        }
        if (this.state == State.COMPLETED) {
            this.start();
            return;
        }

        this.hudsTime.setValue(this.currentTime);
        this.minigameMenuVisible = false;

        // Physics is stepped before the balls are updated and counted.
        this.world.step(delta);

        WhiteBall whiteBall = (WhiteBall) this.balls[0];
        this.orbitControls.target.copy(whiteBall.mesh.position);
        this.orbitControls.update(true);
        int fallenBalls = 0;
        for (Ball ball : this.balls) {
            ball.update();
            if (ball != whiteBall && ball.fallen) {
                fallenBalls++;
            }
        }

        // The turn ends once the white ball sleeps; the other balls may still be moving.
        if (this.state == State.WAITING && whiteBall.body.isSleeping()) {
            this.state = State.PLAYING;
            if (this.turnHitCount == 0) {
                this.hudsScore.setMultiplier(1);
            }
            this.turnHitCount = 0;
            this.cueStick.setVisible(true);
        } else if (this.state == State.HIT_WHITE_BALL) {
            // Each frame closes a share strength*22*delta of the gap: strength 0.5 at delta 1/60
            // moves a 25 pull to about 20.4. Strength is above zero here because a shot needs a
            // positive pull.
            this.cueStickDistance = Mathf.lerp(this.cueStickDistance, -1.0e-5f, this.strength * 22 * delta);
            if (this.cueStickDistance < 1.0f) {
                this.state = State.WAITING;
                this.cueStickDistance = 0;
                this.cueStick.setVisible(false);
                // The impulse is applied only after the stick has slid to within 1 unit of the
                // ball.
                whiteBall.hit(this.strength);
            }
        }
        if (this.cueStick.isVisible()) {
            // Stick direction follows the camera's azimuth, so the shot goes where the player
            // looks.
            float azimuth = this.orbitControls.getAzimuthalAngle();
            Quaternion q = new Quaternion().setFromAxisAngle(Vector3.up, azimuth);
            this.cueStickEndPoint
                    .set(0, 0, this.ballRadius + 2)
                    .applyQuaternion(q)
                    .add(this.balls[0].mesh.position);
            this.camera.getWorldDirection(this.cameraDirection);
            this.cueStick.position.copy(this.cueStickEndPoint);
            this.cueStick.quaternion.setFromAxisAngle(Vector3.up, azimuth);
            // Moves the stick back by its pull and half its length from the end point.
            this.cueStick.translateZ(this.cueStickDistance + this.cueStickSize / 2);
        }
        // Clamped to zero so the equality test below can fire.
        this.currentTime = Math.max(0, this.currentTime - delta);
        // Clearing the table is checked first, so it wins over a timeout on the same frame.
        if (fallenBalls == 9) {
            this.state = State.COMPLETED;
        } else if (this.currentTime == 0) {
            this.state = State.GAME_OVER;
        }
    }

    @Override
    public void exit() {
        // Balls are destroyed and all bodies removed before the stick leaves the scene and the
        // base class exits.
        for (Ball ball : this.balls) {
            ball.destroy();
        }
        this.world.removeAllBodies();
        this.scene.removeChild(this.cueStick);
        super.exit();
    }
}
