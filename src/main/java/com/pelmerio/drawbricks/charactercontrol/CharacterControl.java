/*
 * Runs the play mode in which the user steers a character through the built scene. AsyncLoader
 * callbacks build it in stages: onPreLoad wires the HUD buttons and weapons, onLoad creates
 * physics bodies, AI, vehicles, interactions, piece animations and sounds, and onPostLoad shows
 * the HUD and picks the first state. After that, update is called once per frame with delta and
 * dispatches on a State field: walking, entering and using vehicles or minigames, pausing, dying
 * and leaving. Physics contact callbacks feed the AI and weapon managers, and onTakeDamage lowers
 * hp and then either kills the victim or plays a hit flash. exit tears the managers down and nulls
 * them, and it sets LOADING so that later update calls step nothing.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.ai.MemorySystem;
import com.pelmerio.bricks3dengine.ai.SteeringAgent;
import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.OnAnimationListener;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.camera.CameraRayTest;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.ColorifyPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.CharacterBody;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceListAnimation;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.charactercontrol.interaction.InteractionManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.FirebreatherManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.GunManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.MeleeWeaponManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.WeaponManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.WeaponManagers;
import com.pelmerio.drawbricks.contentdialog.MessageDialog;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.ExplosivePiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;
import com.pelmerio.drawbricks.widget.CrossfadeView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registered with the physics world in onLoad so that contact events reach this class. View
 * changes made from update, exit and die are posted with activity.runOnUiThread.
 */
public class CharacterControl implements AsyncLoader.OnLoadListener, EventListeners.OnContactListener {
    /**
     * Interval between nearby-vehicle scans, counted in delta units. checkNearbyVehicles adds
     * delta to checkNearbyVehiclesTime and scans once the sum reaches this value. For example,
     * with a steady delta of 0.025 a scan runs on every fourth call once the first scan has
     * happened.
     */
    public static final float DEFAULT_UPDATE_TIME = 0.10f;
    /**
     * Length of the idle/walk crossFade. During the fade the walk weight changes, and
     * updateCharacterMovement scales move speed by that weight.
     */
    public static final float ANIMATION_FADE_DURATION = 0.3f;
    public final MainActivity activity;
    public final ControllableCharacter controllableCharacter;
    public final TargetCamera characterCamera;
    /**
     * Refreshed from the active camera at the start of every update call, whatever the state.
     */
    public final Vector3 cameraWorldPosition = new Vector3();
    public final RaycastHit<Body> raycastHit = new RaycastHit<>();
    protected final WeaponManagers weaponManagers = new WeaponManagers(this);
    // ViewMode to be updated
    private TargetCamera.ViewMode requestCameraViewMode;
    // PhysicsManager
    protected PhysicsManager physicsManager;
    // Vehicle
    private ControllableVehicle controllableVehicle;
    /**
     * Reset to 0 after each scan. It only advances while the character has a skin and the scene
     * has vehicles.
     */
    private float checkNearbyVehiclesTime = 0.0f;
    // Others
    private ViewHolder viewHolder;
    private VehicleControlManager vehicleControlManager;
    private AIManager aiManager;
    private InteractionManager interactionManager;
    private Minigame minigame;
    /**
     * Starts as LOADING, which has no case in update, so nothing is stepped until onPostLoad picks
     * a state.
     */
    private State state = State.LOADING;
    /**
     * NONE means no pause or death is in effect. pause and die store the running state here and
     * resume restores it. While it holds a value, further pause or die calls are ignored.
     */
    private State savedState = State.NONE;
    /**
     * Reused by every vehicle scan, so the list is cleared before each broadphase query.
     */
    private final ArrayList<Body> queryResult = new ArrayList<>(0);
    /**
     * Holds one PieceListAnimation per animation class. instantiatePieceAnimations adds each
     * animated piece to the instance whose class name matches.
     */
    private final ArrayList<PieceAnimation> pieceAnimations = new ArrayList<>(0);
    /**
     * Hit flashes keyed by the victim's viewMesh id, so each mesh has at most one. A new hit ends
     * the old flash before storing its own.
     */
    private final SparseArray<Animation> damageAnimations = new SparseArray<>();
    /**
     * Filled in onLoad with the non-vehicle pieces that have an interaction mode.
     */
    public final ArrayList<PieceView> interactionPieces = new ArrayList<>();
    private SoundHandler soundHandler;
    public final ParticleSystems particleSystems = new ParticleSystems(this);
    /**
     * Posted to the UI thread after each vehicle scan and on exit. It reads controllableVehicle
     * when it runs, not when it is posted. If a vehicle is set, it shows the button with that
     * vehicle class's image; otherwise it hides the button.
     */
    private final Runnable setVehicleButtonVisibility = new Runnable() {

        @Override
        public void run() {
            if (controllableVehicle != null) {
                viewHolder.vehicleButton.setImageResource(controllableVehicle.getVehicleClass().getButton());
                viewHolder.vehicleButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.vehicleButton.setVisibility(View.GONE);
            }
        }

    };

    /**
     * Only stores the activity and character and wraps the activity camera. Managers, sounds and
     * views are created later by the load callbacks.
     */
    public CharacterControl(MainActivity activity) {
        this.activity = activity;
        this.controllableCharacter = activity.getControllableCharacter();
        this.characterCamera = new TargetCamera(activity.getCamera());
    }

    public PhysicsManager getPhysicsManager() {
        return physicsManager;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * The next vehicle scan clears and recomputes this value, so outside the creator-mode start it
     * only lasts until the next scan.
     */
    public void setControllableVehicle(ControllableVehicle controllableVehicle) {
        this.controllableVehicle = controllableVehicle;
    }

    public InteractionManager getInteractionManager() {
        return interactionManager;
    }

    /**
     * Reads the stored mode as an ordinal index into ViewMode.values(), defaulting to 0. The
     * camera button writes this value. The method targets the collider mesh and applies the mode
     * settings before making this camera the renderer's camera. A request still pending in
     * requestCameraViewMode overrides the stored mode inside updateCameraMode.
     */
    public void swapCamera() {
        SharedPreferences preferences = activity.getPreferences();
        TargetCamera.ViewMode cameraViewMode = TargetCamera.ViewMode.values()[preferences.getInt("camera_view_mode", 0)];
        characterCamera.setViewMode(cameraViewMode);
        characterCamera.setTargetObject(controllableCharacter.pieceView.colliderMesh);
        updateCameraMode();
        activity.getRenderer().setCamera(characterCamera);
    }

    /**
     * The aspect must be set before updateProjectionMatrix for the projection to use it. The
     * vehicle manager only exists between onLoad and exit, hence the null check.
     */
    public void onSurfaceChanged(Viewport viewport) {
        characterCamera.setAspect(viewport.aspect());
        characterCamera.updateProjectionMatrix();
        if (vehicleControlManager != null) {
            vehicleControlManager.onSurfaceChanged(viewport);
        }
    }

    /**
     * Applies any pending view-mode request, then reconfigures the camera, the weapon and the head
     * equipment for the current mode. Any exception is printed and swallowed, so a failure leaves
     * the camera partly configured but does not stop the frame.
     */
    private void updateCameraMode() {
        try {
            if (requestCameraViewMode != null) {
                characterCamera.setViewMode(requestCameraViewMode);

                // Ends the player's running hit flash at once and calls its end listener. That
                // removes the overlay pass or clears the emissive tint before the mode changes.
                if (damageAnimations.containsKey(controllableCharacter.pieceView.viewMesh.id)) {
                    ValueAnimation animation = (ValueAnimation) damageAnimations.get(controllableCharacter.pieceView.viewMesh.id);
                    animation.stop();
                    animation.getOnAnimationListener().onAnimationEnd();
                    damageAnimations.remove(controllableCharacter.pieceView.viewMesh.id);
                }

                requestCameraViewMode = null;
            }

            TargetCamera.ViewMode viewMode = characterCamera.getViewMode();

            // The weapon manager is told the mode, so it is configured for the same view as the
            // camera.
            final WeaponManager weaponManager = weaponManagers.getWeaponManager(controllableCharacter.pieceView);
            if (weaponManager != null) {
                weaponManager.setViewMode(viewMode);
            }

            // Chase view uses a 45 degree field of view with damped rotation and position. The
            // pitch range is about plus or minus pi/2 radians, and the look point sits at half the
            // character's height minus 10.
            if (viewMode == TargetCamera.ViewMode.CHASE_VIEW) {
                characterCamera.setFOV(45);
                characterCamera.updateProjectionMatrix();

                characterCamera.setRotationDamping(0.2f);
                characterCamera.setRotateSpeed(0.2f);
                characterCamera.setPositionDamping(0.8f);

                characterCamera.setLookOffsetY(controllableCharacter.pieceView.height / 2f - 10);
                characterCamera.setMinRotationX(-1.5707964f);
                characterCamera.setMaxRotationX(1.5707964f);

                controllableCharacter.setEquipmentVisible(Equipment.Section.HEAD, true);
            } else if (viewMode == TargetCamera.ViewMode.FIRST_PERSON_VIEW) {
                characterCamera.setFOV(60);
                characterCamera.updateProjectionMatrix();

                characterCamera.setRotationDamping(1f);
                characterCamera.setRotateSpeed(0.5f);
                characterCamera.setPositionDamping(0f);

                characterCamera.setMinRotationX(-Mathf.toRadians(60));
                characterCamera.setMaxRotationX(Mathf.toRadians(60));

                controllableCharacter.setEquipmentVisible(Equipment.Section.HEAD, false);
            }

            // The offsets depend on the mode, so they are reapplied after every mode change.
            characterCamera.setVerticalOffset(controllableCharacter.getCameraVerticalOffset(viewMode));
            characterCamera.setHorizontalOffset(controllableCharacter.getCameraHorizontalOffset(viewMode));

            // Called after all camera parameters are set, so the reset sees the new configuration.
            characterCamera.reset();

            controllableCharacter.mesh.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CharacterControl.State getState() {
        return state;
    }

    public void setState(CharacterControl.State state) {
        this.state = state;
    }

    public VehicleControlManager getVehicleControlManager() {
        return vehicleControlManager;
    }

    /**
     * Only records the request. The next update call applies it through updateCameraMode.
     */
    public void setCameraViewMode(TargetCamera.ViewMode cameraViewMode) {
        this.requestCameraViewMode = cameraViewMode;
    }

    /**
     * Does nothing while an interaction is running. Inputs are zeroed every call, so releasing the
     * d-pad stops the body on the next frame.
     */
    private void updateCharacterMovement(float delta) {
        if (interactionManager.isInteracting()) {
            return;
        }

        boolean up = viewHolder.dPadControls.isActionUp();
        boolean down = viewHolder.dPadControls.isActionDown();
        boolean left = viewHolder.dPadControls.isActionLeft();
        boolean right = viewHolder.dPadControls.isActionRight();

        Animation idleAnimation = controllableCharacter.mesh.animationSet.get("idle");
        Animation walkAnimation = controllableCharacter.mesh.animationSet.get("walk");
        // Time scale is reset each frame because moving backward and being submerged change it
        // below.
        walkAnimation.setTimeScale(1f);

        CharacterBody characterBody = (CharacterBody) controllableCharacter.pieceView.body;
        // Speed is scaled by the walk weight from before this frame's crossFade, so it ramps up as
        // the fade progresses. For example, a base speed of 100 at a walk weight of 0.5 gives 50.
        characterBody.setMoveSpeed(controllableCharacter.piece.getMoveSpeed() * walkAnimation.getWeight());
        characterBody.setMoveInput(0f);
        characterBody.setTurnInput(0f);

        // Later checks override earlier ones. With up and down both held, move input ends at
        // -0.75; with left and right both held, turn input ends at -1.
        if (left || right || up || down) {
            if (up) {
                characterBody.setMoveInput(1f);
            }
            if (left) {
                characterBody.setTurnInput(1f);
            }
            if (right) {
                characterBody.setTurnInput(-1f);
            }
            if (down) {
                // Moving backward runs at three quarters of the input, and the walk animation
                // plays in reverse at the same rate.
                characterBody.setMoveInput(-0.75f);
                walkAnimation.setTimeScale(-0.75f);
            }

            controllableCharacter.mesh.animationSet.crossFade(idleAnimation, walkAnimation, ANIMATION_FADE_DURATION);
        } else {
            controllableCharacter.mesh.animationSet.crossFade(walkAnimation, idleAnimation, ANIMATION_FADE_DURATION);
        }

        if (activity.hasTerrain()) {
            float submergedFactor = activity.getTerrainManager().getSubmergedFactor(characterBody.aabb);
            // Factors below 1 scale both the walk rate and the move speed; a factor of 1 or more
            // leaves them unchanged. For example, 0.5 halves both.
            if (submergedFactor < 1) {
                walkAnimation.setTimeScale(walkAnimation.getTimeScale() * submergedFactor);
                characterBody.setMoveSpeed(characterBody.getMoveSpeed() * submergedFactor);
            }
        }

        // Steps the animation set only after this frame's crossFade has been requested.
        controllableCharacter.mesh.animationSet.update(delta);

        // In first person the camera offsets are recomputed from the character every frame, not
        // only on a mode change.
        if (characterCamera.getViewMode() == TargetCamera.ViewMode.FIRST_PERSON_VIEW) {
            final TargetCamera.ViewMode viewMode = characterCamera.getViewMode();
            characterCamera.setVerticalOffset(controllableCharacter.getCameraVerticalOffset(viewMode));
            characterCamera.setHorizontalOffset(controllableCharacter.getCameraHorizontalOffset(viewMode));
        }
    }

    /**
     * Finds the nearest vehicle in reach and stores it in controllableVehicle, which enables the
     * vehicle button. The scan needs a skin on the character and at least one vehicle in the
     * scene. It runs only once DEFAULT_UPDATE_TIME has built up.
     */
    private void checkNearbyVehicles(float delta) {
        if (controllableCharacter.piece.getSkin() != null) {
            // We can't control a vehicle if the player doesn't have a skin.
            if (!activity.controllableVehicles.isEmpty()) {
                // There are vehicles on the scene.
                if (checkNearbyVehiclesTime >= DEFAULT_UPDATE_TIME) {
                    // Cleared first so that, when nothing is in reach, the posted runnable hides
                    // the button.
                    controllableVehicle = null;

                    final float radius = controllableCharacter.pieceView.getRadius();
                    queryResult.clear();
                    // The broadphase search reaches 32 units beyond the character's radius. The
                    // exact reach test is done per body below.
                    physicsManager.world.broadphase.query(controllableCharacter.mesh.position, radius + 32, queryResult);

                    float minDistance = Float.MAX_VALUE;
                    for (Body body : queryResult) {
                        Object object = body.getTag();
                        if (object instanceof PieceView) {
                            PieceView pieceView = (PieceView) object;
                            if (pieceView != controllableCharacter.pieceView && pieceView.isVehiclePiece()) {
                                float distance = controllableCharacter.mesh.position.distanceTo(pieceView.colliderMesh.position);
                                // A vehicle piece is in reach when the distance is below the sum
                                // of both radii. For example, a character radius of 10 and a piece
                                // radius of 20 accept distances under 30. The vehicle is found
                                // through the piece's buildingID attribute.
                                if (distance < pieceView.getRadius() + radius && distance < minDistance) {
                                    final String buildingID = pieceView.getAttribute("buildingID").toString();
                                    controllableVehicle = activity.getControllableVehicleById(buildingID);
                                    minDistance = distance;
                                }
                            }
                        } else if (object instanceof VehicleControl) {
                            // Bodies tagged with a VehicleControl are measured against the vehicle
                            // mesh, using the vehicle body's bounding-box radius.
                            VehicleControl vehicleControl = (VehicleControl) object;
                            body = vehicleControl.getVehicleBody();
                            float distance = controllableCharacter.mesh.position.distanceTo(vehicleControl.vehicleMesh.position);
                            if (distance < body.aabb.getRadius() + radius && distance < minDistance) {
                                controllableVehicle = vehicleControl.vehicleControlList.controllableVehicle;
                                minDistance = distance;
                            }
                        }
                    }

                    activity.runOnUiThread(setVehicleButtonVisibility);

                    checkNearbyVehiclesTime = 0.0f;
                }

                // delta is added after a possible reset, so the next interval starts from this
                // frame's delta.
                checkNearbyVehiclesTime += delta;
            }
        }
    }

    /**
     * Only acts on a CharacterBody. It takes the body out of the physics world and stops it, then
     * hides the mesh in its idle pose; showCharacter reverses this.
     */
    public void hideCharacter() {
        if (!(controllableCharacter.pieceView.body instanceof CharacterBody)) {
            return;
        }

        CharacterBody characterBody = (CharacterBody) controllableCharacter.pieceView.body;

        physicsManager.world.removeBody(characterBody);
        characterBody.stop();

        controllableCharacter.mesh.setVisible(false);
        controllableCharacter.mesh.pose("idle");
    }

    /**
     * Does nothing if the piece has no body. It moves the mesh under the scene when the mesh has
     * some other parent; a null parent is left as is. It syncs the visual transforms from the body
     * before adding the body back to the world.
     */
    public void showCharacter() {
        if (controllableCharacter.pieceView.body == null) {
            return;
        }

        final Scene scene = activity.getScene();
        final Object3D parentMesh = controllableCharacter.mesh.getParent();
        if (parentMesh != null && parentMesh != scene) {
            scene.addChild(controllableCharacter.mesh);
        }

        controllableCharacter.pieceView.body.updateVisualObject();
        controllableCharacter.pieceView.updateViewMeshTransform();

        physicsManager.world.addBody(controllableCharacter.pieceView.body);

        characterCamera.reset();

        controllableCharacter.mesh.setVisible(true);
        controllableCharacter.mesh.pose("idle");

        // Every equipment section except the head is shown. The head follows the view mode: hidden
        // in first person, shown in chase view.
        for (Equipment.Section section : Equipment.Section.values()) {
            if (section != Equipment.Section.HEAD) {
                controllableCharacter.setEquipmentVisible(section, true);
            }
        }

        TargetCamera.ViewMode cameraModeMode = characterCamera.getViewMode();
        if (cameraModeMode == TargetCamera.ViewMode.FIRST_PERSON_VIEW) {
            controllableCharacter.setEquipmentVisible(Equipment.Section.HEAD, false);
        } else if (cameraModeMode == TargetCamera.ViewMode.CHASE_VIEW) {
            controllableCharacter.setEquipmentVisible(Equipment.Section.HEAD, true);
        }
    }

    /**
     * Sets LOADING first, so update calls made during or after teardown step nothing. Pieces drop
     * their bodies and get their interaction state restored before interactionManager is
     * destroyed. physicsManager is destroyed after that loop. View listeners are cleared on the UI
     * thread, and the activity then leaves character-control mode.
     */
    private void exit() {
        state = CharacterControl.State.LOADING;

        activity.getGLView().setRenderContinuously(false);

        vehicleControlManager.destroy();
        vehicleControlManager = null;

        particleSystems.onDestroy();

        destroyAnimations();

        aiManager.destroy();
        aiManager = null;

        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                pieceView.body = null;
                interactionManager.restorePieceState(pieceView, true);
            }
        }

        interactionManager.destroy();
        interactionManager = null;

        physicsManager.destroy();
        physicsManager = null;

        soundHandler.onDestroy();
        soundHandler = null;

        weaponManagers.onDestroy();

        controllableCharacter.setEquipmentVisible(Equipment.Section.HEAD, true);
        controllableCharacter.mesh.pose("idle");

        // Clearing controllableVehicle before running the button runnable makes it hide the
        // vehicle button.
        activity.runOnUiThread(() -> {
            viewHolder.interactionButton.setOnClickListener(null);
            viewHolder.pauseButton.setOnClickListener(null);
            viewHolder.cameraButton.setOnClickListener(null);
            viewHolder.jumpButton.setOnClickListener(null);
            viewHolder.vehicleButton.setOnClickListener(null);
            viewHolder.shootButton.setOnTouchListener(null);
            viewHolder.attackButton.setOnTouchListener(null);

            viewHolder.interactionButton.setVisibility(View.GONE);

            controllableVehicle = null;
            setVehicleButtonVisibility.run();

            activity.setCharacterControlMode(false);
        });
    }

    /**
     * Called once per frame. Interactions update in every state while the manager exists, and a
     * pending view mode is applied before the state dispatch. LOADING, PAUSED, DIED and NONE have
     * no case, so no simulation is stepped in those states.
     */
    public void update(float delta) {
        if (interactionManager != null) {
            interactionManager.update(delta);
        }

        if (requestCameraViewMode != null) {
            updateCameraMode();
        }

        activity.getActiveCamera().getWorldPosition(cameraWorldPosition);

        switch (state) {
            // Full on-foot step. Character movement and camera updates run only here; while in a
            // vehicle, the vehicle manager takes over.
            case PLAYING:
                updateAnimations(delta);
                updateCharacterMovement(delta);
                checkNearbyVehicles(delta);
                aiManager.update(delta);
                weaponManagers.update(delta);
                vehicleControlManager.update(delta);
                characterCamera.update(delta);
                particleSystems.update(delta);
                // The view mesh only follows the body while no interaction is running.
                if (!interactionManager.isInteracting()) {
                    controllableCharacter.pieceView.updateViewMeshTransform();
                }
                break;
            // USE_VEHICLE, USE_MINIGAME and EXIT run once each, because the called methods change
            // state straight away.
            case USE_VEHICLE:
                useVehicle();
                break;
            case USING_VEHICLE:
                updateAnimations(delta);
                aiManager.update(delta);
                weaponManagers.update(delta);
                vehicleControlManager.update(delta);
                particleSystems.update(delta);
                break;
            case EXIT_VEHICLE:
                // In vehicle creator mode, leaving the vehicle ends character control entirely.
                // Otherwise the character camera comes back and walking resumes.
                if (activity.isVehicleCreatorMode()) {
                    exit();
                } else {
                    vehicleControlManager.exit();
                    swapCamera();
                    state = CharacterControl.State.PLAYING;
                }
                break;
            case USE_MINIGAME:
                useMinigame();
                break;
            case USING_MINIGAME:
                minigame.update(delta);
                break;
            case EXIT_MINIGAME:
                minigame.exit();

                activity.getCrossfadeView().animateOut();

                swapCamera();

                minigame = null;

                // A session started for a minigamePiece ends with the minigame. Otherwise the
                // player is back on foot.
                if (controllableCharacter.minigamePiece != null) {
                    exit();
                } else {
                    state = State.PLAYING;
                }
                break;
            case EXIT:
                exit();
                break;
        }
    }

    /**
     * Steps the piece animations and hit flashes.
     */
    private void updateAnimations(float delta) {
        if (!pieceAnimations.isEmpty()) {
            for (PieceAnimation pieceAnimation : pieceAnimations) {
                pieceAnimation.update(delta);
            }
        }

        if (!damageAnimations.isEmpty()) {
            // Walks the flashes backwards so that removeAt(i) does not shift entries that have not
            // been visited yet.
            for (int i = damageAnimations.size() - 1; i >= 0; i--) {
                Animation animation = damageAnimations.valueAt(i);
                animation.update(delta);

                if (!animation.isPlaying()) {
                    damageAnimations.removeAt(i);
                }
            }
        }
    }

    /**
     * Flashes are removed through removeDamageAnimationWithId, so each one's end listener runs and
     * no overlay pass or emissive tint is left behind.
     */
    private void destroyAnimations() {
        if (!pieceAnimations.isEmpty()) {
            for (PieceAnimation pieceAnimation : pieceAnimations) {
                pieceAnimation.onDestroy();
            }
        }

        for (int i = damageAnimations.size() - 1; i >= 0; i--) {
            removeDamageAnimationWithId(damageAnimations.keyAt(i));
        }
    }

    /**
     * Does nothing for an unknown id. Otherwise it stops the flash, calls its end listener to undo
     * the effect, and drops it from the map.
     */
    private void removeDamageAnimationWithId(int id) {
        ValueAnimation animation = (ValueAnimation) damageAnimations.get(id);
        if (animation == null) {
            return;
        }
        animation.stop();
        animation.getOnAnimationListener().onAnimationEnd();
        damageAnimations.remove(id);
    }

    /**
     * Sets LOADING so that this runs only once. The minigame is chosen from the interaction
     * manager's active piece. A direct minigame launch starts loading at once on the UI thread;
     * otherwise loading starts after the crossfade has covered the screen.
     */
    private void useMinigame() {
        state = CharacterControl.State.LOADING;

        minigame = Minigame.getInstance(this, interactionManager.getActivePiece());

        final Runnable run = () -> {
            viewHolder.interactionButton.setVisibility(View.GONE);

            AsyncLoader.load(minigame);
        };

        if (controllableCharacter.minigamePiece != null) {
            activity.runOnUiThread(run);
        } else {
            activity.getCrossfadeView().animateIn(run);
        }
    }

    /**
     * Same pattern as useMinigame, with no crossfade in vehicle creator mode or when the vehicle
     * already has a control list.
     */
    private void useVehicle() {
        state = CharacterControl.State.LOADING;

        vehicleControlManager.setControllableVehicle(controllableVehicle);

        final Runnable run = () -> {
            viewHolder.vehicleButton.setVisibility(View.GONE);

            AsyncLoader.load(vehicleControlManager);
        };

        if (activity.isVehicleCreatorMode() || controllableVehicle.getVehicleControlList() != null) {
            activity.runOnUiThread(run);
        } else {
            activity.getCrossfadeView().animateIn(run);
        }
    }

    /**
     * Ignored while loading, or while a pause or death is already in effect.
     */
    public void pause() {
        if (state == State.LOADING || savedState != State.NONE) {
            return;
        }

        savedState = state;
        state = CharacterControl.State.PAUSED;

        soundHandler.pauseAll();
    }

    /**
     * Uses the same guard as pause. It destroys the player's piece and shows a dialog on the UI
     * thread. Confirming restores the saved state without resuming sounds, then calls
     * onExitButtonClick. For example, dying while PLAYING restores PLAYING, and the exit click
     * then sets EXIT. Dying while USING_VEHICLE restores that state, so leaving goes through the
     * vehicle exit path.
     */
    public void die() {
        if (state == State.LOADING || savedState != State.NONE) {
            return;
        }

        savedState = state;
        state = CharacterControl.State.DIED;

        soundHandler.pauseAll();

        physicsManager.destroyPiece(controllableCharacter.pieceView, 0);

        activity.runOnUiThread(() -> {
            final MessageDialog dialog = new MessageDialog(activity);
            dialog.setMessage(R.string.you_died);
            dialog.setIcon(R.drawable.icon_you_died);
            dialog.setOnConfirmListener(result -> {
                resume(false);
                onExitButtonClick();
                return true;
            });
            dialog.show();
        });
    }

    public boolean isPaused() {
        return state == State.PAUSED || state == State.DIED;
    }

    /**
     * Only acts when pause or die stored a state. Pass false to keep sounds paused, as the death
     * dialog does.
     */
    public void resume(boolean resumeSounds) {
        if (state == State.LOADING || savedState == State.NONE) {
            return;
        }

        state = savedState;
        savedState = State.NONE;

        if (resumeSounds) {
            soundHandler.resumeAll();
        }
    }

    public SoundHandler getSoundHandler() {
        return soundHandler;
    }

    /**
     * Touches go to the camera, the vehicle manager or the minigame depending on state. In every
     * other state they are dropped.
     */
    public void onTouchEvent(MotionEvent event) {
        switch (state) {
            case PLAYING:
                characterCamera.onTouchEvent(event);
                break;
            case USING_VEHICLE:
                vehicleControlManager.onTouchEvent(event);
                break;
            case USING_MINIGAME:
                if (minigame != null) {
                    minigame.onTouchEvent(event);
                }
                break;
        }
    }

    /**
     * Vehicle and minigame exits first set LOADING, so update idles until the request state is
     * set. Any other state becomes EXIT.
     */
    public void onExitButtonClick() {
        final CrossfadeView crossfadeView = activity.getCrossfadeView();

        switch (state) {
            case USING_VEHICLE:
                state = State.LOADING;

                final Runnable run = () -> state = State.EXIT_VEHICLE;

                if (activity.isVehicleCreatorMode()) {
                    activity.preloaderDialog.show();
                    // In creator mode EXIT_VEHICLE is set 100 ms later, after the preloader dialog
                    // is shown. new Handler() binds to the calling thread's Looper, so this path
                    // needs a Looper thread.
                    new Handler().postDelayed(run, 100);
                } else {
                    run.run();
                }
                break;
            case USING_MINIGAME:
                state = State.LOADING;

                crossfadeView.animateIn(() -> state = State.EXIT_MINIGAME);
                break;
            default:
                state = State.EXIT;
        }
    }

    @Override
    public void onPreLoad() {
        // The views and the interaction manager are created here because the button handlers wired
        // below use both.
        viewHolder = new ViewHolder(activity);

        interactionManager = new InteractionManager(this);
        viewHolder.interactionButton.setOnClickListener(interactionManager);

        viewHolder.dPadControls.setOverlappedViewTouchListener(activity);
        viewHolder.pauseButton.setOnClickListener(view -> activity.getPauseMenu().show());
        // Ignored during an interaction. It toggles between chase and first-person view, requests
        // the new mode for the next update, and stores its ordinal for swapCamera.
        viewHolder.cameraButton.setOnClickListener(view -> {
            if (interactionManager.isInteracting()) {
                return;
            }

            TargetCamera.ViewMode viewMode = characterCamera.getViewMode();
            if (viewMode == TargetCamera.ViewMode.CHASE_VIEW) {
                viewMode = TargetCamera.ViewMode.FIRST_PERSON_VIEW;
            } else if (viewMode == TargetCamera.ViewMode.FIRST_PERSON_VIEW) {
                viewMode = TargetCamera.ViewMode.CHASE_VIEW;
            }

            setCameraViewMode(viewMode);

            // Save the preference
            activity.getPreferences().edit()
                    .putInt("camera_view_mode", viewMode.ordinal())
                    .apply();
        });
        // Jumping only works while on foot.
        viewHolder.jumpButton.setOnClickListener(view -> {
            if (state != State.PLAYING) {
                return;
            }

            final CharacterBody characterBody = (CharacterBody) controllableCharacter.pieceView.body;
            characterBody.jump();
        });
        // Only acts when the last scan found a vehicle, the player is on foot and no interaction
        // is running.
        viewHolder.vehicleButton.setOnClickListener(view -> {
            if (controllableVehicle != null && state == State.PLAYING && !interactionManager.isInteracting()) {
                state = State.USE_VEHICLE;
            }
        });

        weaponManagers.loadWeapons(controllableCharacter.pieceView);

        WeaponManager weaponManager = weaponManagers.getWeaponManager(controllableCharacter.pieceView);

        // Both weapon buttons are hidden first. At most one is then shown, according to the weapon
        // manager's type, so a character without a matching weapon shows neither.
        viewHolder.shootButton.setVisibility(View.GONE);
        viewHolder.attackButton.setVisibility(View.GONE);

        if (weaponManager instanceof GunManager) {
            GunManager gunManager = (GunManager) weaponManager;
            viewHolder.shootButton.setVisibility(View.VISIBLE);
            // Down starts firing and up or cancel stops it. Returning true consumes the gesture,
            // so the view keeps receiving its later events.
            viewHolder.shootButton.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    gunManager.setShooting(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    gunManager.setShooting(false);
                }
                return true;
            });
        } else if (weaponManager instanceof MeleeWeaponManager) {
            MeleeWeaponManager meleeWeaponManager = (MeleeWeaponManager) weaponManager;
            viewHolder.attackButton.setVisibility(View.VISIBLE);
            viewHolder.attackButton.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    meleeWeaponManager.setAttacking(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    meleeWeaponManager.setAttacking(false);
                }
                return true;
            });
        } else if (weaponManager instanceof FirebreatherManager) {
            FirebreatherManager firebreatherManager = (FirebreatherManager) weaponManager;
            // The firebreather reuses the attack button, with a different image.
            viewHolder.attackButton.setImageResource(R.drawable.shoot_button_3);
            viewHolder.attackButton.setVisibility(View.VISIBLE);
            viewHolder.attackButton.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    firebreatherManager.setShooting(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    firebreatherManager.setShooting(false);
                }
                return true;
            });
        }
    }

    /**
     * Builds the physics and gameplay state. The player's hp starts at the base HP. Every other
     * piece gets a body, except raw-geometry pieces configured with no_collider, which also get no
     * interaction. The listener, camera ray test, interactions, animations, weapons, AI and sounds
     * are set up after the loop, once all bodies exist.
     */
    @Override
    public void onLoad() {
        soundHandler = new SoundHandler(activity);

        physicsManager = new PhysicsManager(activity);
        aiManager = new AIManager(this);
        vehicleControlManager = new VehicleControlManager(this);

        controllableCharacter.pieceView.setAttribute("hp", ((CharacterPiece) controllableCharacter.pieceView.piece).getBaseHP());

        Iterator<Object3D> iterator = activity.objects.iterator();
        while (iterator.hasNext()) {
            Object3D object = iterator.next();
            if (object == controllableCharacter.pieceView.colliderMesh || !PieceHelper.isPiece(object)) {
                continue;
            }

            PieceView pieceView = (PieceView) object.getTag();
            // Ignore pieces configured without a collider.
            if (pieceView.piece instanceof RawGeometryPiece && ((ContentValues) pieceView.getAttribute("config")).containsKey("no_collider")) {
                continue;
            }

            final Interaction.Mode interactionMode = pieceView.piece.getInteractionMode();
            final boolean isVehiclePiece = pieceView.isVehiclePiece();
            // In vehicle creator mode only rail switches are interactive, and vehicle pieces are
            // never interactive.
            if (!activity.isVehicleCreatorMode() || interactionMode == Interaction.Mode.RAIL_SWITCH) {
                if (interactionMode != null && !isVehiclePiece) {
                    interactionPieces.add(pieceView);
                }
            }

            physicsManager.createBody(object);

            // Vehicle pieces are attached to their vehicle through the buildingID attribute.
            // Unknown ids are skipped.
            if (isVehiclePiece) {
                String buildingID = (String) pieceView.getAttribute("buildingID");
                ControllableVehicle controllableVehicle = activity.getControllableVehicleById(buildingID);
                if (controllableVehicle != null) {
                    controllableVehicle.addPiece(pieceView);
                }
            }

            // Every character piece other than the player gets base hp and is handed to the AI.
            if (pieceView.piece instanceof CharacterPiece) {
                pieceView.setAttribute("hp", ((CharacterPiece) pieceView.piece).getBaseHP());

                aiManager.addCharacterPiece(pieceView);
            }
        }

        physicsManager.world.addEventListener(this);

        characterCamera.setCameraRayTest(new CameraRayTest(physicsManager.world, controllableCharacter.pieceView.body));

        interactionManager.instantiateInteractions();

        instantiatePieceAnimations();

        weaponManagers.init();

        aiManager.initAsync();

        soundHandler.init();
    }

    /**
     * Swaps the toolbars for the HUD and chooses the first state. Vehicle creator mode drives the
     * first controllable vehicle, and a preset minigamePiece starts that minigame. Otherwise
     * walking starts, and the crossfade is removed after the next drawn frame. The character
     * camera is only set up for plain walking.
     */
    @Override
    public void onPostLoad() {
        activity.findViewById(R.id.LLToolbarLeft).setVisibility(View.GONE);
        activity.findViewById(R.id.LLToolbarRight).setVisibility(View.GONE);
        activity.findViewById(R.id.FLCharacterControlHUD).setVisibility(View.VISIBLE);

        if (!activity.isVehicleCreatorMode() && controllableCharacter.minigamePiece == null) {
            swapCamera();
        }

        activity.getGLView().setRenderContinuously(true);

        if (activity.isVehicleCreatorMode()) {
            setControllableVehicle(activity.controllableVehicles.get(0));
            state = State.USE_VEHICLE;
        } else if (controllableCharacter.minigamePiece != null) {
            interactionManager.setActivePiece(controllableCharacter.minigamePiece);
            state = State.USE_MINIGAME;
        } else {
            activity.getRenderer().runOnEndDrawFrame(() -> activity.getCrossfadeView().animateOut());
            state = CharacterControl.State.PLAYING;
        }
    }

    /**
     * Gives each animated piece a shared animation object. The piece's animation name plus
     * "PieceAnimation" is compared with the simple class names of the existing instances. For
     * example, the name Foo matches a class FooPieceAnimation. A match reuses that instance;
     * otherwise the piece creates one, which is initialised and stored. A created class whose name
     * does not follow that pattern is never matched, so each such piece gets its own instance.
     */
    private void instantiatePieceAnimations() {
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }

            PieceView pieceView = (PieceView) object.getTag();

            String pieceAnimationName = pieceView.piece.getAnimationName();
            if (pieceAnimationName != null) {
                pieceAnimationName += "PieceAnimation";

                PieceListAnimation pieceListAnimation = null;
                for (PieceAnimation pieceAnimation : pieceAnimations) {
                    if (pieceAnimation.getClass().getSimpleName().equals(pieceAnimationName)) {
                        pieceListAnimation = (PieceListAnimation) pieceAnimation;
                        break;
                    }
                }

                if (pieceListAnimation != null) {
                    pieceListAnimation.add(pieceView);
                } else {
                    pieceListAnimation = pieceView.piece.instantiatePieceAnimation();
                    if (pieceListAnimation != null) {
                        pieceListAnimation.setActivity(activity);
                        pieceListAnimation.add(pieceView);

                        pieceAnimations.add(pieceListAnimation.init());
                    }
                }
            }
        }
    }

    @Override
    public void onBeginContact(ContactDetails details) {
        aiManager.onCollision(details);
    }

    /**
     * Called per contact constraint with the impulse that was solved for it.
     */
    @Override
    public void onSolveContact(ContactDetails contactDetails, ContactConstraint contactConstraint, float impulse) {
        // Strong impacts turn the hit pieces into dynamic bodies.
        if (impulse > 500000) {
            // Each piece-tagged body in the contact is handed over with its own local contact
            // point, together with the shared normal and impulse.
            if (contactDetails.bodyA.getTag() instanceof PieceView) {
                physicsManager.convertStaticBodyToDynamic(contactDetails.bodyA, contactConstraint.localPointA, contactConstraint.normal, impulse);
            }
            if (contactDetails.bodyB.getTag() instanceof PieceView) {
                physicsManager.convertStaticBodyToDynamic(contactDetails.bodyB, contactConstraint.localPointB, contactConstraint.normal, impulse);
            }
        }

        // Weapon collision test
        if (contactConstraint == contactDetails.contactConstraints.get(0)) {
            // Handled only for the first constraint in the contact, so weapons see each contact
            // once per solve rather than once per contact point.
            weaponManagers.onCollision(contactDetails);
        }
    }

    /**
     * hp is stored as a boxed byte, and the difference is cast back to byte. For example, 20 hp
     * and 5 damage leave 15. At 0 or below the victim dies: the player through die(), anyone else
     * through the AI.
     */
    public void onTakeDamage(PieceView victim, PieceView attacker, byte damage) {
        byte hp = (byte) ((byte) victim.getAttribute("hp") - damage);
        victim.setAttribute("hp", hp);

        boolean isPlayingCharacter = victim == controllableCharacter.pieceView;
        if (hp <= 0) {
            // An AI attacker forgets the dead victim's body.
            if (attacker != null && attacker.hasAttribute("agent")) {
                SteeringAgent steeringAgent = (SteeringAgent) attacker.getAttribute("agent");
                MemorySystem memorySystem = (MemorySystem) steeringAgent.getTag("memorySystem");
                if (memorySystem != null) {
                    memorySystem.removeRecord(victim.body);
                }
            }

            // This ends any damage flash on the victim mesh.
            removeDamageAnimationWithId(victim.viewMesh.id);
            weaponManagers.removeWeapons(victim);
            if (isPlayingCharacter) {
                die();
            } else {
                aiManager.die(victim);
            }
        } else {
            // A new hit replaces the previous flash on this mesh.
            removeDamageAnimationWithId(victim.viewMesh.id);

            // Animation
            final ValueAnimation animation = new ValueAnimation<>();
            animation.setTag(victim);
            animation.setStartValue(1f);
            animation.setEndValue(0f);
            animation.setEasing(Easing.circEaseOut);
            animation.setDuration(300);

            // When the player is hit in first person, the flash is a full-screen colour pass. Any
            // other hit tints the victim material's emissive colour.
            final ColorifyPass colorifyPass = isPlayingCharacter && characterCamera.getViewMode() == TargetCamera.ViewMode.FIRST_PERSON_VIEW ?
                    new ColorifyPass() : null;

            final MeshGouraudMaterial material = (MeshGouraudMaterial) victim.viewMesh.getMaterial();
            final GLRenderer renderer = activity.getRenderer();
            if (colorifyPass != null) {
                colorifyPass.setColor(0x00FF0000);
                animation.setEasing(Easing.circEaseIn);

                renderer.getPostProcessManager().addPass(colorifyPass);
            }

            animation.setOnAnimationListener(new OnAnimationListener() {
                @Override
                public void onAnimationUpdate(float percentage) {
                    if (colorifyPass != null) {
                        // The overlay opacity is the current value times 0.8. For example, a value
                        // of 0.5 gives 0.4.
                        colorifyPass.setOpacity((Float) animation.getCurrentValue() * 0.8f);
                    } else {
                        material.setEmissiveColor(ColorUtils.multiply(0xFF0000, (Float) animation.getCurrentValue()));
                    }
                }

                @Override
                public void onAnimationEnd() {
                    if (colorifyPass != null) {
                        renderer.getPostProcessManager().removePass(colorifyPass);
                    } else {
                        material.setEmissiveColor(0);
                    }
                }
            });
            animation.play();

            // Stored so that updateAnimations steps the flash and drops it once it stops playing.
            damageAnimations.put(victim.viewMesh.id, animation);

            // The AI is alerted with the attacker, which may be null for explosion damage.
            aiManager.alertAgent(victim, attacker);
        }
    }

    /**
     * Hits every piece-tagged body found in a box around the explosion point grown by
     * explosionRadius. Characters take damage equal to their base HP, so one still at full health
     * ends at 0 hp and dies. Other pieces are destroyed.
     */
    public void destroyPiecesWithinExplosionRadius(Vector3 explosionPosition, int explosionRadius) {
        final Box3 aabb = new Box3();
        aabb.setFromPoints(explosionPosition);
        aabb.expand(explosionRadius);

        final ArrayList<Body> queryResult = new ArrayList<>();
        physicsManager.world.broadphase.query(aabb, queryResult);

        for (Body body : queryResult) {
            if (!(body.getTag() instanceof PieceView)) {
                continue;
            }
            PieceView pieceView = (PieceView) body.getTag();
            // Skip pieces much larger than the explosion.
            if (pieceView.getRadius() > explosionRadius * 4) {
                continue;
            }
            // Kill the character if it was too close to the explosion
            if (pieceView.piece instanceof CharacterPiece) {
                SteeringAgent steeringAgent = (SteeringAgent) pieceView.getAttribute("agent");
                // Characters that are already destroyed or dying are skipped, so they are not
                // killed twice.
                if (pieceView.isDestroyed() || (steeringAgent != null && steeringAgent.getTag("state") == AIManager.State.DIE)) {
                    continue;
                }
                onTakeDamage(pieceView, null, ((CharacterPiece) pieceView.piece).getBaseHP());
            } else {
                physicsManager.destroyPiece(pieceView, 0);
            }

            // Dynamic bodies get a push of length 90000 along the line from the explosion point to
            // the piece.
            if (body.getType() == Body.Type.DYNAMIC) {
                Vector3 impulse = Vector3Pool.get();
                impulse.subVectors(pieceView.colliderMesh.position, explosionPosition);
                impulse.setLength(90000);
                body.applyImpulse(impulse);
                Vector3Pool.free(impulse);
            }

            // Explosive pieces caught in the blast run their own explosion.
            if (pieceView.piece instanceof ExplosivePiece) {
                ((ExplosivePiece) pieceView.piece).onExplode(this, pieceView);
            }
        }
    }

    /**
     * USE_*, EXIT_* and EXIT are requests that update handles in one frame, while USING_* are
     * ongoing sessions. NONE only ever marks an empty savedState.
     */
    public enum State {
        NONE,
        LOADING,
        PAUSED,
        PLAYING,
        USE_VEHICLE,
        USING_VEHICLE,
        EXIT_VEHICLE,
        USE_MINIGAME,
        USING_MINIGAME,
        EXIT_MINIGAME,
        DIED,
        EXIT
    }

}
