/*
 * Runs a pinball game on a piece's view mesh by splitting the piece geometry into parts and giving
 * each a mesh and a physics body. onLoad cuts out the screen (group 1) and the view shell (group
 * 0), then the ball, hole, spring caps, flippers and bumpers; what remains becomes the static
 * playfield. Each frame, update drives the spring motor from the action button, updates the
 * flippers, steps the world and caps the ball speed. Contact callbacks reset the ball when it
 * reaches the hole and score bumper hits. exit destroys the built geometry and puts the original
 * geometry back on the view mesh.
 */
package com.pelmerio.drawbricks.minigame.pinballmachine;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.SpringConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.PinballMachinePiece;

import java.util.ArrayList;

/**
 * Registered with the world in onLoad, so onBeginContact receives its contacts.
 */
public class PinballMachineMinigame extends Minigame implements EventListeners.OnContactListener {
    /**
     * Upper bound on ball speed, enforced in update after each physics step.
     */
    private final float maxBallVelocity = 160f;
    private final Geometry screenGeometry = new Geometry();
    private final World world = new World();
    private final Object3D container = new Object3D();
    private Mesh screenMesh;
    private Body ballBody;
    private Body holeBody;
    private GLCanvas canvas;
    private SpringConstraint springConstraint;
    private final ArrayList<Flipper> flippers = new ArrayList<>();
    /**
     * Filled by createBumpers; onBeginContact tests membership here to tell bumpers apart from
     * other bodies.
     */
    private Body[] bumperBodies;
    /**
     * The view mesh's geometry as it was before onLoad, restored in exit.
     */
    private Geometry originGeometry;
    /**
     * Shrinks as each create method removes its groups; what is left after createBumpers becomes
     * the static playfield body.
     */
    private Geometry playfieldGeometry;

    /**
     * Shared by every part's mesh and by each Bumper, which edits its colors to flash.
     */
    private Material material;
    /**
     * Set by the action button's touch listener and read in update to keep the spring motor
     * running.
     */
    private boolean isActionDown = false;
    private int score = 0;
    private int highScore = 0;

    public PinballMachineMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
        // Every mesh built in onLoad goes under this container, so exit can destroy and remove
        // them in one pass.
        activity.getScene().addChild(container);
    }

    @Override
    protected void setupCamera() {
        // Starts at the view mesh, then moves by an offset in the view's local frame, so the
        // camera sits 80 up and 128 back from the piece whatever its rotation.
        camera.position.copy(pieceView.viewMesh.position);

        Vector3 offset = new Vector3(0, 80, 128);
        offset.applyQuaternion(pieceView.viewMesh.quaternion);
        camera.translate(offset.x, offset.y, offset.z);

        Vector3 lookAt = new Vector3(0, -32, -64);
        // The aim point is also local and is turned into world space by the view's pose.
        lookAt.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        camera.lookAt(lookAt);
    }

    private void createScreenMesh() {
        Vector3 normal = new Vector3().fromArrayBuffer(screenGeometry.normals, 0);
        // Projects UVs along the screen's first normal so the canvas texture lies flat on the
        // screen face.
        UVMapping.projectFromView(screenGeometry, normal, new UVMapping.Options());

        canvas = new GLCanvas(320, 92);
        canvas.setFont(FontUtils.getFont(activity, "PressStart2P"));
        canvas.clear(Color.BLACK);
        canvas.setColor(0xFFFFFF);
        canvas.setTextSize(15);

        // The canvas render target is the screen texture, so each redraw by setScore shows on the
        // mesh.
        MeshLambertMaterial material = new MeshLambertMaterial(canvas.getRenderTarget());
        screenMesh = new Mesh(screenGeometry, material);
        pieceView.viewMesh.addChild(screenMesh);

        // Needs canvas from above, since setScore draws on it.
        setScore(0);
    }

    private void createBall() {
        PinballMachinePiece piece = (PinballMachinePiece) pieceView.piece;
        PinballMachinePiece.Element ballElement = piece.findElement("Ball");

        Geometry ballGeometry = new Geometry();
        // Moves the ball's triangles out of the playfield; only their first vertex is used, as the
        // spawn point.
        playfieldGeometry = playfieldGeometry.remove(ballGeometry, ballElement.group);

        Vector3 position = new Vector3().fromArrayBuffer(ballGeometry.vertices, 0);
        Vector2 size = ballElement.boundingBox.getSize();
        // Radius comes from the larger bounding box side: a 6 by 8 box gives 4.
        float radius = Math.max(size.x, size.y) / 2;
        Geometry geometry = new SphereGeometry(radius);
        geometry.uvs.clear();
        geometry.setGroups(ballElement.group);

        Mesh mesh = new Mesh(geometry, material);
        // The vertex is piece-local; transforming it by the view pose gives the world position.
        mesh.position.copy(position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        mesh.quaternion.multiply(pieceView.viewMesh.quaternion);

        container.addChild(mesh);

        ballBody = new Body();
        ballBody.setCCDEnabled(true);
        ballBody.setMass(1f);
        // The world spawn point is kept as the tag; onBeginContact copies it back when the ball
        // reaches the hole.
        ballBody.setTag(mesh.position.clone());
        ballBody.layers.set(1);
        ballBody.addShape(new SphereShape(radius));
        ballBody.setVisualObject(mesh);

        world.addBody(ballBody);
    }

    private void createHole() {
        PinballMachinePiece piece = (PinballMachinePiece) pieceView.piece;
        PinballMachinePiece.Element holeElement = piece.findElement("Hole");

        Geometry holeGeometry = new Geometry();
        playfieldGeometry = playfieldGeometry.remove(holeGeometry, holeElement.group);

        Mesh mesh = new Mesh(holeGeometry, material);
        // Hole vertices stay piece-local, so the mesh takes only the view pose; transforming the
        // zero vector gives the view position.
        mesh.position.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        mesh.quaternion.multiply(pieceView.viewMesh.quaternion);

        container.addChild(mesh);

        holeBody = new Body();
        // Mass 0 makes the hole static.
        holeBody.setMass(0f);
        holeBody.layers.clear();
        holeBody.layers.set(1);
        holeBody.addShape(new TrimeshShape(holeGeometry));
        holeBody.setVisualObject(mesh);

        world.addBody(holeBody);
    }

    private Geometry createSpringCapGeometry(PinballMachinePiece.Element element) {
        Geometry spcGeometry = new Geometry();
        // The removed triangles are swapped for a cylinder; only their first vertex is used, to
        // place it.
        playfieldGeometry = playfieldGeometry.remove(spcGeometry, element.group);

        Vector3 position = new Vector3().fromArrayBuffer(spcGeometry.vertices, 0);
        Vector2 size = element.boundingBox.getSize();
        // Radius from the bounding box width; cylinder length from its height.
        float radius = size.x / 2;

        // Tilts the cylinder by the piece's ANGLE plus a quarter turn about X and centers it at
        // the origin before moving it to the element's position.
        Geometry geometry = new CylinderGeometry(radius, radius, size.y)
                .rotateX(PinballMachinePiece.ANGLE + 1.5707964f)
                .center();
        geometry.translate(position.x, position.y, position.z);
        geometry.setGroups(element.group);

        return geometry;
    }

    private void createSpring() {
        PinballMachinePiece piece = (PinballMachinePiece) pieceView.piece;
        PinballMachinePiece.Element cap1Element = piece.findElement("SpringCap1");
        PinballMachinePiece.Element cap2Element = piece.findElement("SpringCap2");

        // Cap 1 is the moving end (mass 5) and cap 2 the static end (mass 0); the constraint below
        // joins them.
        Geometry cap1Geometry = createSpringCapGeometry(cap1Element);
        Geometry cap2Geometry = createSpringCapGeometry(cap2Element);

        Vector3 cap1Position = new Vector3();
        Vector3 cap2Position = new Vector3();

        Mesh cap1Mesh = new Mesh(cap1Geometry, material);
        // Fills cap1Position, which is then moved into world space by the view pose; cap 2 does
        // the same below.
        cap1Geometry.center(cap1Position);
        cap1Mesh.position.copy(cap1Position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        cap1Mesh.quaternion.multiply(pieceView.viewMesh.quaternion);

        container.addChild(cap1Mesh);

        Body cap1Body = new Body();
        cap1Body.setMass(5f);
        cap1Body.layers.clear();
        cap1Body.layers.set(1);
        cap1Body.addShape(new TrimeshShape(cap1Geometry));
        cap1Body.setVisualObject(cap1Mesh);

        world.addBody(cap1Body);

        Mesh cap2Mesh = new Mesh(cap2Geometry, material);
        cap2Geometry.center(cap2Position);
        cap2Mesh.position.copy(cap2Position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        cap2Mesh.quaternion.multiply(pieceView.viewMesh.quaternion);

        container.addChild(cap2Mesh);

        Body cap2Body = new Body();
        cap2Body.setMass(0f);
        cap2Body.addShape(new TrimeshShape(cap2Geometry));
        cap2Body.setVisualObject(cap2Mesh);

        world.addBody(cap2Body);

        float cap1Height = cap1Element.boundingBox.getSize().y / 2;
        float cap2Height = cap2Element.boundingBox.getSize().y / 2;
        // Each pivot sits on its cap's local z axis, half the bounding box height from the center,
        // on opposite sides.
        Vector3 pivotA = new Vector3(0, 0, cap1Height);
        Vector3 pivotB = new Vector3(0, 0, -cap2Height);

        // Spring axis points from cap 1 to cap 2 in piece-local space.
        Vector3 axisA = new Vector3().subVectors(cap2Position, cap1Position).normalize();

        springConstraint = new SpringConstraint(cap1Body, pivotA, axisA, cap2Body, pivotB);
        float initialDist = springConstraint.getInitialDistance();
        // Limits scale with the rest distance: an initial distance of 20 gives limits of -13 and
        // 10.
        springConstraint.setLimits(-initialDist * 0.65f, initialDist * 0.5f);
        // Stiffness is derived from both bodies' values with factor 4.
        springConstraint.setStiffness(SpringConstraint.calculateStiffness(cap1Body, cap2Body, 4f));
        springConstraint.setDamping(0.6f);

        world.addConstraint(springConstraint);
    }

    private void createFlippers() {
        PinballMachinePiece piece = (PinballMachinePiece) pieceView.piece;

        PinballMachinePiece.Element flipperL = piece.findElement("FlipperL");
        PinballMachinePiece.Element flipperR = piece.findElement("FlipperR");
        PinballMachinePiece.Element flipperPivotL = piece.findElement("FlipperPivotL");
        PinballMachinePiece.Element flipperPivotR = piece.findElement("FlipperPivotR");

        Geometry leftFlipperGeometry = new Geometry();
        Geometry rightFlipperGeometry = new Geometry();

        // Each flipper takes its own group, the group just before it and its pivot's group, all
        // cut into one geometry.
        playfieldGeometry = playfieldGeometry.remove(leftFlipperGeometry,
                flipperL.group, flipperL.group - 1, flipperPivotL.group);
        playfieldGeometry = playfieldGeometry.remove(rightFlipperGeometry,
                flipperR.group, flipperR.group - 1, flipperPivotR.group);

        // The last argument marks the right flipper, which onTouchEvent uses to pick a side.
        flippers.add(new Flipper(pieceView, flipperPivotL.group, leftFlipperGeometry, false));
        flippers.add(new Flipper(pieceView, flipperPivotR.group, rightFlipperGeometry, true));
    }

    private void createBumpers() {
        PinballMachinePiece piece = (PinballMachinePiece) pieceView.piece;
        // Shared by every bumper-ball pair: no friction, and restitution above 1 so the ball
        // leaves faster than it arrived.
        ContactMaterial contactMaterial = new ContactMaterial();
        contactMaterial.setFriction(0f);
        contactMaterial.setRestitution(1.3f);

        // A first pass counts bumpers to size the array; the second pass builds them in element
        // order.
        int bumpersCount = 0;
        for (PinballMachinePiece.Element element : piece.elements) {
            if (element.name.startsWith("Bumper")) {
                bumpersCount++;
            }
        }

        int b = 0;
        bumperBodies = new Body[bumpersCount];

        for (int i = 0; i < piece.elements.size(); i++) {
            PinballMachinePiece.Element element = piece.elements.get(i);

            if (element.name.startsWith("Bumper")) {
                Geometry bumperGeometry = new Geometry();
                playfieldGeometry = playfieldGeometry.remove(bumperGeometry, element.group);

                Mesh mesh = new Mesh(bumperGeometry, material);
                mesh.position.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
                mesh.quaternion.multiply(pieceView.viewMesh.quaternion);

                container.addChild(mesh);

                Body body = new Body();
                body.setMass(0f);
                // The tag holds the Bumper, which onBeginContact fetches to score and flash.
                body.setTag(new Bumper(this, element));
                body.layers.clear();
                body.layers.set(1);
                body.addShape(new TrimeshShape(bumperGeometry));
                body.setVisualObject(mesh);

                // Needs ballBody, so createBall must run first.
                world.addContactMaterial(ballBody, body, contactMaterial);
                world.addBody(body);

                bumperBodies[b++] = body;
            }
        }
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();

        viewHolder.actionButton.setVisibility(View.VISIBLE);
        viewHolder.actionButton.setBackgroundResource(R.drawable.spring_button);
        // Pressing sets isActionDown, and release or cancel clears it; returning true consumes the
        // event so the rest of the gesture still arrives here.
        viewHolder.actionButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isActionDown = true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_UP) {
                isActionDown = false;
            }
            return true;
        });
    }

    @Override
    public void onLoad() {
        // Material and geometry are taken before any change, so every part can share the material
        // and exit can restore the geometry.
        material = pieceView.viewMesh.getMaterial().clone();
        originGeometry = pieceView.viewMesh.getGeometry();

        // Group 1 goes into screenGeometry; the returned remainder is the working playfield.
        playfieldGeometry = originGeometry.remove(screenGeometry, 1);

        world.setGravity(0, -640, 0);
        // Global contacts have no friction and little bounce; bumpers override this with their own
        // contact material.
        world.globalContactMaterial.setFriction(0f);
        world.globalContactMaterial.setRestitution(0.1f);

        Geometry viewGeometry = new Geometry();
        // Group 0 becomes the view mesh's new geometry; the rest is split into parts below.
        playfieldGeometry = playfieldGeometry.remove(viewGeometry, 0);
        pieceView.viewMesh.setGeometry(viewGeometry);

        // Order matters: each step removes groups from playfieldGeometry, and createBumpers needs
        // ballBody from createBall.
        createScreenMesh();
        createBall();
        createHole();
        createSpring();
        createFlippers();
        createBumpers();

        // Playfield
        Mesh mesh = new Mesh(playfieldGeometry, material);
        // Playfield vertices stay piece-local, so its mesh copies the view pose directly.
        mesh.position.copy(pieceView.viewMesh.position);
        mesh.quaternion.copy(pieceView.viewMesh.quaternion);
        container.addChild(mesh);

        Body body = new Body();
        body.setMass(0f);
        // Whatever no create method removed forms one static trimesh body.
        body.addShape(new TrimeshShape(playfieldGeometry));
        body.setVisualObject(mesh);
        world.addBody(body);

        // Elementos
        for (Flipper flipper : flippers) {
            // Flippers are built in createFlippers but added to the scene and world only here.
            container.addChild(flipper.object);
            world.addBody(flipper.body);
        }

        // Base
        Vector3 basePosition = pieceView.piece.getMarkerByName("Center").getCenter();
        // Static plane through the piece's Center marker, tilted by ANGLE plus a quarter turn
        // about X, with the body at the view pose.
        Body baseBody = new Body();
        baseBody.setMass(0f);
        baseBody.addShape(new PlaneShape(), basePosition, new Quaternion().rotateX(PinballMachinePiece.ANGLE + 1.5707964f));
        baseBody.position.copy(pieceView.viewMesh.position);
        baseBody.quaternion.copy(pieceView.viewMesh.quaternion);
        world.addBody(baseBody);

        world.addEventListener(this);

        // Called last, once the world and meshes are complete.
        super.onLoad();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Uses the pointer that changed, so a second finger drives its own flipper.
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Touch x as a fraction of GL view width: left of 0.5 pulls the left flipper and
                // right of 0.5 the right one; exactly 0.5 pulls neither.
                float x = Mathf.clamp01(event.getX(actionIndex) / activity.getGLView().getWidth());

                for (Flipper flipper : flippers) {
                    if ((x < 0.5f && !flipper.isRight)
                            || (x > 0.5f && flipper.isRight)) {
                        flipper.pullUp(pointerId);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Every flipper receives the lifted pointer's id.
                for (Flipper flipper : flippers) {
                    flipper.pullDown(pointerId);
                }
                break;
        }
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);

        // The motor is reset each frame and runs at target velocity -10 only while the action
        // button is held.
        springConstraint.setMotorEnabled(false);
        springConstraint.setMotorTargetVelocity(0);

        if (isActionDown) {
            springConstraint.setMotorEnabled(true);
            springConstraint.setMotorTargetVelocity(-10);
        }

        // Flippers update before the world step.
        for (Flipper flipper : flippers) {
            flipper.update();
        }

        world.step(deltaTime);

        container.addChild(springConstraint.createVisualObject(0xE0E0E0));

        // Compares squared values to skip a square root; the limit 160 squared is 25600.
        if (ballBody.linearVelocity.lengthSq() > maxBallVelocity * maxBallVelocity) {
            ballBody.linearVelocity.setLength(maxBallVelocity);
        }
    }

    public void setScore(int score) {
        // Score is clamped to 9999, and the high score only grows.
        this.score = Math.min(score, 9999);
        highScore = Math.max(highScore, this.score);

        canvas.clear(Color.BLACK);
        // Each label is padded so that label plus digits fill 19 characters: a high score of 250
        // pads the label to 16.
        String text = StringUtils.padEnd(
                activity.getString(R.string.high_score), 19 - String.valueOf(highScore).length(), ' ');
        String highScoreText = text + highScore;
        text = StringUtils.padEnd(
                activity.getString(R.string.score), 19 - String.valueOf(this.score).length(), ' ');
        String scoreText = text + this.score;

        // Both lines are centered, the high score 24 from the top and the score 24 from the
        // bottom.
        float centerX = canvas.getWidth() / 2f;
        canvas.drawText(highScoreText, centerX, 24, GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.TOP);
        canvas.drawText(scoreText, centerX, canvas.getHeight() - 24, GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.BOTTOM);
    }

    public int getScore() {
        return score;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public void exit() {
        container.forEach(object -> {
            Geometry geometry = object.getGeometry();
            if (geometry != null) {
                geometry.onDestroy();
            }
            return true;
        });

        pieceView.viewMesh.removeChild(screenMesh);
        // Destroys the shell geometry set in onLoad before restoring the original.
        pieceView.viewMesh.getGeometry().onDestroy();
        pieceView.viewMesh.setGeometry(originGeometry);

        screenGeometry.onDestroy();
        canvas.onDestroy();

        world.removeAllBodies();
        world.removeAllConstraints();

        // Takes off the scene the container added in the constructor.
        container.remove();

        super.exit();
    }

    @Override
    public void onBeginContact(ContactDetails event) {
        // Both body orderings are checked.
        if ((event.bodyA == ballBody && event.bodyB == holeBody)
                || (event.bodyA == holeBody && event.bodyB == ballBody)) {
            // The ball jumps back to its stored spawn point and the score resets; returning skips
            // the bumper check.
            ballBody.position.copy((Vector3) ballBody.getTag());
            setScore(0);
            return;
        }
        // Only bodies found in bumperBodies are cast, since only their tags hold a Bumper.
        if (event.bodyA == ballBody && ArrayUtils.contains(bumperBodies, event.bodyB)) {
            Bumper bumper = (Bumper) event.bodyB.getTag();
            bumper.onBeginContact();
        } else if (event.bodyB == ballBody && ArrayUtils.contains(bumperBodies, event.bodyA)) {
            Bumper bumper = (Bumper) event.bodyA.getTag();
            bumper.onBeginContact();
        }
    }
}
