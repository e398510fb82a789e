/*
 * Lets the player drive a vehicle built from pieces: it swaps the character HUD for vehicle
 * controls, maps button, d-pad and throttle state to physics inputs, and runs the vehicle's
 * cameras, sounds and impact damage. setControllableVehicle must come first, since onPreLoad reads
 * that vehicle to build or reuse its control list, and onLoad needs that list to create the
 * cameras before switching the character to USING_VEHICLE. After that, update runs every frame
 * while the physics world calls onBeginContact and onSolveContact. exit and destroy undo the HUD,
 * camera and sound state.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import static com.pelmerio.bricks3dengine.math.Mathf.round;
import static com.pelmerio.bricks3dengine.math.Mathf.sign;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.CameraRayTest;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.postprocessing.ShaderPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.ArrowHelper;
import com.pelmerio.drawbricks.app.DebugMode;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.charactercontrol.interaction.InteractionManager;
import com.pelmerio.drawbricks.piece.ActivationButtonListener;
import com.pelmerio.drawbricks.piece.CameraPiece;
import com.pelmerio.drawbricks.piece.LandVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.widget.ActivationButton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as touch listener for the accelerate, reverse and shoot buttons, as load listener for the
 * staged vehicle load, and as contact listener, registered on the physics world in onPreLoad.
 */
public class VehicleControlManager implements View.OnTouchListener, AsyncLoader.OnLoadListener, EventListeners.OnContactListener {
    /**
     * Upper bound handed to the speedometer each time the vehicle HUD is shown; the engine-sound
     * pitch later scales speed by the speedometer's inverse maximum.
     */
    public final static short MAX_SPEED = 500;
    /**
     * createCameras adds the chase camera at index 0 and the orbit camera at index 1, then one
     * camera per camera piece. Indices below this value are TargetCamera instances that get
     * per-frame updates, touch input and a reset; indices at or above it may carry a camera filter
     * pass.
     */
    public final static byte CAMERA_PIECE_START_INDEX = 2;

    /**
     * Scratch vector overwritten by every getWorldPosition call in playVehicleEngineSounds; read
     * it only right after such a call.
     */
    public final Vector3 tmpVector = new Vector3();

    public final CharacterControl characterControl;
    public final MainActivity activity;
    public final PhysicsManager physicsManager;
    public final SoundHandler soundHandler;

    /**
     * Built or reused in onPreLoad and set to null in exit. Element 0 of its vehicleControls is
     * treated everywhere as the main vehicle, and update's vehicle branch relies on this list
     * being present while the character state is USING_VEHICLE.
     */
    protected VehicleControlList vehicleControlList;
    /**
     * Created on the first onPreLoad and kept for later vehicles, so each show path resets the
     * views it touches.
     */
    protected ViewHolder viewHolder;
    /**
     * Written by the camera button's click listener and consumed in update, where changeCamera
     * clears it, so the switch happens in the update loop rather than inside the click.
     */
    protected boolean requestChangeCamera = false;

    /**
     * Reads currentCameraIndex and the camera count when the UI thread runs it, so the toast shows
     * the index already advanced by changeCamera.
     */
    private final Runnable showCurrentCameraIndexMsg;
    private int currentCameraIndex = 0;
    /**
     * Seconds accumulated since the last speedometer and altitude refresh in updateHUD.
     */
    private float updateHUDTime;
    /**
     * Set by onTouch from the accelerate and reverse buttons and read by updateLandVehicleInputs
     * and getActionButtonState; only ACTION_UP, ACTION_CANCEL or showCharacterHUD put it back to
     * NONE.
     */
    protected Action action = Action.NONE;
    /**
     * Ordered chase, orbit, then camera pieces; filled by createCameras during onLoad and cleared
     * on exit and destroy, so update and the camera part of onTouchEvent check for emptiness
     * before indexing it.
     */
    private final ArrayList<PerspectiveCamera> vehicleCameras = new ArrayList<>();
    private ControllableVehicle controllableVehicle;
    /**
     * True when the vehicle passed to setControllableVehicle already owned a control list;
     * onPreLoad then reuses that list and onPostLoad skips the crossfade.
     */
    private boolean vehicleWasLoaded = false;
    /**
     * At most one filter pass, created by the active camera piece and kept so it can be removed
     * when the camera changes or the vehicle is left.
     */
    private ShaderPass cameraFilterPass;

    // Contact materials.
    protected final ContactMaterial vehicleContactMaterial = new ContactMaterial(0.01f, 0.01f);
    protected final ContactMaterial wheelContactMaterial = new ContactMaterial(0.01f, 0.05f);
    protected final ContactMaterial trainWheelContactMaterial = new ContactMaterial(0.001f, 0.01f);

    /**
     * onTouch turns a button view's tag string into one of these constants with valueOf, so each
     * tag must match a constant name exactly or valueOf throws IllegalArgumentException.
     */
    public enum Action {
        NONE, ACCELERATE, REVERSE, SHOOT
    }

    /**
     * Takes the activity, physics manager and sound handler from the character control; the toast
     * runnable is built once here and reused on every camera switch.
     */
    public VehicleControlManager(CharacterControl characterControl) {
        this.characterControl = characterControl;
        activity = characterControl.activity;
        physicsManager = characterControl.getPhysicsManager();
        soundHandler = characterControl.getSoundHandler();
        showCurrentCameraIndexMsg = () -> {
            String msg = String.format(Locale.ENGLISH, activity.getString(R.string.camera_n_of_n), currentCameraIndex + 1, vehicleCameras.size());
            AppUtils.showToast(activity, msg);
        };
    }

    /**
     * Hides the character HUD and every vehicle-specific control, resets the throttle to 0 with
     * d-pad mode off and empties the activation groups, so onPreLoad can re-enable only what the
     * new vehicle needs, with nothing left over from the previous one.
     */
    private void showVehicleHUD() {
        if (viewHolder == null) return;

        viewHolder.speedometer.setMaxSpeed(MAX_SPEED);
        characterControl.getViewHolder().container.setVisibility(View.GONE);
        viewHolder.accelerationButtons.setVisibility(View.GONE);
        viewHolder.steeringButton.setVisibility(View.GONE);
        viewHolder.dPadControls.setVisibility(View.GONE);
        viewHolder.throttleControls.setVisibility(View.GONE);
        viewHolder.altitudeIndicator.setVisibility(View.GONE);
        viewHolder.container.setVisibility(View.VISIBLE);
        viewHolder.throttleControls.setValue(0);
        viewHolder.throttleControls.setDPadMode(false);
        viewHolder.activationButton.groupSet.clear();
    }

    /**
     * Posts the switch back to the character HUD to the UI thread; detaching the three touch
     * listeners and clearing action there keeps the buttons from driving the vehicle once the
     * character has left it.
     */
    private void showCharacterHUD() {
        if (viewHolder == null) return;

        activity.runOnUiThread(() -> {
            viewHolder.container.setVisibility(View.GONE);
            viewHolder.reverseButton.setOnTouchListener(null);
            viewHolder.accelerateButton.setOnTouchListener(null);
            viewHolder.shootButton.setOnTouchListener(null);
            action = Action.NONE;
            characterControl.getViewHolder().container.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Reports a control's current state as a byte: 1 while accelerate is held, -1 while reverse is
     * held, the sign of the steering drag for steering, and for the activation button a value only
     * when its active group equals actionButtonCode. Every other case returns 0; with the steering
     * button active and deltaX at -0.7, for example, the result is -1.
     */
    public byte getActionButtonState(ActionButton actionButton, byte actionButtonCode, boolean setupReadOnly) {
        switch (actionButton) {
            case ACCELERATE_BUTTON:
                if (action == Action.ACCELERATE) {
                    return 1;
                }
                break;
            case REVERSE_BUTTON:
                if (action == Action.REVERSE) {
                    return -1;
                }
                break;
            case ACTIVATION_BUTTON:
                // A piece listening on a group other than the one currently selected on the button
                // always reads 0.
                int activeGroup = viewHolder.activationButton.getActiveGroup();

                if (activeGroup != actionButtonCode) {
                    return 0;
                }

                // With setupReadOnly the state comes from updateState and getState for the active
                // group, otherwise from isActive and getDirection; one call never mixes the two
                // paths.
                boolean active = setupReadOnly ? viewHolder.activationButton.updateState(activeGroup) != null :
                        viewHolder.activationButton.isActive();

                if (active) {
                    return setupReadOnly ? viewHolder.activationButton.getState(activeGroup)[0] :
                            viewHolder.activationButton.getDirection();
                }
                break;
            case STEERING_BUTTON:
                if (viewHolder.steeringButton.isActionLeft() || viewHolder.steeringButton.isActionRight()) {
                    return (byte) sign(viewHolder.steeringButton.getDeltaX());
                }
                break;
        }

        return 0;
    }

    /**
     * Prepares the vehicle before loading: registers the contact callbacks, sets up sounds, builds
     * or reuses the control list and shows the controls that match the vehicle class.
     * controllableVehicle must already be set through setControllableVehicle, because it is
     * dereferenced here without a check.
     */
    @Override
    public void onPreLoad() {
        // Setup event listeners.
        physicsManager.world.addEventListener(this);

        if (viewHolder == null) {
            viewHolder = new ViewHolder(activity);
        }

        // Registers the impact sound that onBeginContact plays.
        soundHandler.addSound("piece_impact", "sounds/piece_impact.ogg", false);
        soundHandler.setMinMillisToPlay("piece_impact", 500);

        // Must run before the class-specific visibility changes below, because it hides every
        // control first; in the other order it would hide the controls just shown.
        showVehicleHUD();

        // On a first ride a new list is built, pre-loaded and stored on the vehicle, so a later
        // ride on the same vehicle takes the else branch and keeps the existing list and its
        // state.
        if (!vehicleWasLoaded) {
            vehicleControlList = new VehicleControlList(this, controllableVehicle);
            vehicleControlList.preLoad();
            controllableVehicle.vehicleControlList = vehicleControlList;
        } else {
            vehicleControlList = controllableVehicle.vehicleControlList;
        }

        // Runs for both new and reused lists, so the driver seat is set up again on every entry.
        vehicleControlList.setupDriverSeatPiece();

        // Vehicles with main rotor pieces use d-pad mode, which changes how updateVehicleInputs
        // maps the d-pad to yaw, roll and pitch; showVehicleHUD has just turned this mode off for
        // all other vehicles.
        if (controllableVehicle.numMainRotorPieces > 0) {
            viewHolder.throttleControls.setDPadMode(true);
        }

        viewHolder.activationButton.setVisibility(View.GONE);

        // Setup activation and rotation buttons.
        boolean hasActivationInput = false;

        // Each activation listener reports its group. Only codes above 0 are added to the button
        // and count as activation input, so a listener returning 0 gets no group.
        if (!vehicleControlList.activationButtonListeners.isEmpty()) {
            for (PieceView pieceView : vehicleControlList.activationButtonListeners) {
                ActivationButtonListener buttonListener = (ActivationButtonListener) pieceView.piece;
                byte actionButtonCode = buttonListener.getActivationGroup(this, pieceView);
                if (actionButtonCode > 0) {
                    viewHolder.activationButton.groupSet.put(actionButtonCode);
                    hasActivationInput = true;
                }
            }
        }

        // Connector pieces get their arrows hidden. Those whose Connector marker is tagged Hinge
        // or Slider also get their own sound, named rotator_piece-0, rotator_piece-1 and so on in
        // list order, plus an activation group. Each connector piece needs a marker named
        // Connector, because its tag is read without a null check.
        if (!vehicleControlList.connectorPieces.isEmpty()) {
            int soundID = 0;

            for (PieceView connectorPieceView : vehicleControlList.connectorPieces) {
                ArrowHelper.setVisible(connectorPieceView, false);

                Marker connector = connectorPieceView.piece.getMarkerByName("Connector");

                if (connector.tag.equals("Hinge") || connector.tag.equals("Slider")) {
                    String soundName = "rotator_piece-" + (soundID++);
                    soundHandler.addSound(soundName, "sounds/rotator_piece.ogg", true);

                    // The group comes from the piece's config attribute when present and otherwise
                    // defaults to 1: a hinge with config group 3 adds group 3, a hinge without
                    // config adds group 1.
                    int actionButtonCode = connectorPieceView.hasAttribute("config") ?
                            ((ContentValues) connectorPieceView.getAttribute("config")).getInt("group") : 1;
                    viewHolder.activationButton.groupSet.put(actionButtonCode);
                    hasActivationInput = true;
                }
            }
        }

        // Activation button
        if (hasActivationInput) {
            // The button is shown and initialised only after the groups from both listeners and
            // connectors have been added.
            viewHolder.activationButton.setVisibility(View.VISIBLE);
            viewHolder.activationButton.init();
        }

        // The click only raises a flag; update performs the switch.
        viewHolder.cameraButton.setOnClickListener(v -> requestChangeCamera = true);
        viewHolder.pauseButton.setOnClickListener(v -> activity.getPauseMenu().show());

        // Land vehicles get accelerate and reverse buttons plus steering, aerial vehicles get the
        // altitude indicator, d-pad and throttle, and sea vehicles get steering and throttle.
        // onTouch is attached to the acceleration buttons only for land vehicles.
        if (controllableVehicle.vehicleClass.isLandVehicle()) {
            viewHolder.reverseButton.setOnTouchListener(this);
            viewHolder.accelerateButton.setOnTouchListener(this);
            viewHolder.accelerationButtons.setVisibility(View.VISIBLE);
            viewHolder.steeringButton.setVisibility(View.VISIBLE);
        } else if (controllableVehicle.vehicleClass.isAerialVehicle()) {
            viewHolder.altitudeIndicator.setVisibility(View.VISIBLE);
            viewHolder.dPadControls.setVisibility(View.VISIBLE);
            viewHolder.throttleControls.setVisibility(View.VISIBLE);
        } else if (controllableVehicle.vehicleClass.isSeaVehicle()) {
            viewHolder.steeringButton.setVisibility(View.VISIBLE);
            viewHolder.throttleControls.setVisibility(View.VISIBLE);
        }

        // The gun list is rewound before the shoot button goes live; the gun button then cycles to
        // the next gun.
        if (vehicleControlList.gunManagers.isEnabled()) {
            vehicleControlList.gunManagers.rewind();
            viewHolder.shootButton.setOnTouchListener(this);
            viewHolder.shootButton.setVisibility(View.VISIBLE);
            viewHolder.gunButton.setOnClickListener(v -> vehicleControlList.gunManagers.next());
            viewHolder.gunButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.gunButton.setVisibility(View.GONE);
            viewHolder.shootButton.setVisibility(View.GONE);
        }

        // The interaction button listener is assigned only when interaction from a vehicle is
        // allowed.
        InteractionManager interactionManager = characterControl.getInteractionManager();
        if (interactionManager.isCanInteractFromVehicle()) {
            viewHolder.interactionButton.setOnClickListener(interactionManager);
        }
    }

    /**
     * In vehicle creator mode the preloader dialog is asked to close; otherwise the crossfade
     * plays only on a first ride, not when re-entering a vehicle whose list was reused.
     */
    @Override
    public void onPostLoad() {
        if (activity.isVehicleCreatorMode()) {
            activity.setRequestClosePreloaderDialog(true);
        } else if (!vehicleWasLoaded) {
            activity.getCrossfadeView().animateOut();
        }
    }

    /**
     * Finishes the load: loads the list, builds the cameras, gives the chase and orbit cameras a
     * ray test built from the list's bodies, releases brakes left by an earlier exit and makes the
     * chase camera current. Setting USING_VEHICLE last is what lets update's vehicle branch run,
     * so it has to follow the camera setup.
     */
    @Override
    public void onLoad() {
        vehicleControlList.load();

        createCameras();

        // Collects one body per vehicle control, in list order, for the ray tests below.
        int length = vehicleControlList.vehicleControls.length;
        Body[] bodies = new Body[length];

        for (int i = 0; i < length; i++) {
            bodies[i] = vehicleControlList.vehicleControls[i].vehicleBody;
        }

        ((TargetCamera) vehicleCameras.get(0)).setCameraRayTest(new CameraRayTest(physicsManager.world, bodies));
        ((TargetCamera) vehicleCameras.get(1)).setCameraRayTest(new CameraRayTest(physicsManager.world, bodies));

        unbrakeVehicle();

        activity.getRenderer().setCamera(vehicleCameras.get(0));

        characterControl.setState(CharacterControl.State.USING_VEHICLE);
    }

    /**
     * Reverses brakeVehicle for the main vehicle only: land wheels lose their brake force, while
     * aerial engines are powered again and their wheels return to friction slip 0.3 with no brake.
     * Sea vehicles need nothing here, since brakeVehicle only zeroes their inputs.
     */
    private void unbrakeVehicle() {
        final Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;

        if (vehicle instanceof LandVehicle) {
            for (VehicleWheel wheel : vehicle.getWheels()) {
                wheel.setBrakeForce(0);
            }
        } else if (vehicle instanceof AerialVehicle) {
            for (VehicleEngine engine : ((AerialVehicle) vehicle).getEngines()) {
                engine.setPowered(true);
            }
            for (VehicleWheel wheel : vehicle.getWheels()) {
                wheel.setFrictionSlip(0.3f);
                wheel.setBrakeForce(0);
            }
        }
    }

    /**
     * Zeroes the main vehicle's driving inputs and parks it only when it is nearly stopped. Land
     * wheels then get twice their own engine force as brake; aerial vehicles sum all engine
     * forces, unpower the engines and put that sum times 2 on every wheel with friction slip 1, so
     * two engines of 3000 give each wheel a brake of 12000.
     */
    private void brakeVehicle() {
        final Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;

        // Speed in kph
        final int speed = Math.abs(round(vehicle.getCurrentSpeedKmh() * 0.015625f));
        // The raw speed is scaled by 1/64 and its magnitude compared, so reverse motion counts
        // too: a raw -600 becomes -9.375, rounds to -9, and its absolute value 9 counts as
        // stopped.
        final boolean stopped = speed <= 10;

        if (vehicle instanceof LandVehicle) {
            LandVehicle landVehicle = (LandVehicle) vehicle;

            landVehicle.setSteeringInput(0);
            landVehicle.setAccelerationInput(0);

            if (stopped) {
                for (VehicleWheel wheel : vehicle.getWheels()) {
                    wheel.setBrakeForce(wheel.getEngineForce() * 2);
                }
            }
        } else if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;

            aerialVehicle.setThrottleInput(0);
            aerialVehicle.setYawInput(0);
            aerialVehicle.setRollInput(0);
            aerialVehicle.setPitchInput(0);

            if (stopped) {
                float power = 0;
                for (VehicleEngine engine : aerialVehicle.getEngines()) {
                    power += engine.getEngineForce();
                    engine.setPowered(false);
                }
                for (VehicleWheel wheel : aerialVehicle.getWheels()) {
                    wheel.setFrictionSlip(1);
                    wheel.setBrakeForce(power * 2);
                }
            }
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = (SeaVehicle) vehicle;

            seaVehicle.setThrottleInput(0);
            seaVehicle.setSteeringInput(0);
        }
    }

    /**
     * Rebuilds a land vehicle's inputs from scratch every frame: steering is the sign of the
     * steering drag, and acceleration and all brakes are zeroed before the held action is applied,
     * so releasing a button leaves the vehicle coasting.
     */
    private void updateLandVehicleInputs(LandVehicle vehicle) {
        final ArrayList<VehicleWheel> wheels = vehicle.getWheels();
        final float steer = sign(viewHolder.steeringButton.getDeltaX());

        // Reset the vehicle.
        vehicle.setSteeringInput(steer);
        vehicle.setAccelerationInput(0);

        for (VehicleWheel vehicleWheel : wheels) {
            vehicleWheel.setBrakeForce(0);
        }

        if (action == Action.ACCELERATE) {
            vehicle.setAccelerationInput(1);
        } else if (action == Action.REVERSE) {
            // Speed in kph
            int speed = round(vehicle.getCurrentSpeedKmh() * 0.015625f);
            // Reverse brakes the front wheels while the scaled signed speed is above 10 and drives
            // backwards only once it is at or below 10. A raw 1280 gives 20 and brakes, while a
            // raw -1280 gives -20 and keeps reversing at -0.5, because the sign is kept here.
            if (speed > 10) {
                for (VehicleWheel wheel : wheels) {
                    if (wheel.isFront()) {
                        wheel.setBrakeForce(wheel.getEngineForce() * 2);
                    }
                }
            } else {
                vehicle.setAccelerationInput(-0.5f);
            }
        }
    }

    /**
     * Feeds HUD control state into the main vehicle, choosing the mapping by its physics type;
     * nothing happens while the main vehicle is null.
     */
    private void updateVehicleInputs() {
        Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;

        if (vehicle == null) return;

        if (vehicle instanceof LandVehicle) {
            // When the main land vehicle has no wheels, the same inputs go to every other vehicle
            // control in the list whose vehicle has wheels.
            if (vehicle.getWheels().isEmpty()) {
                final VehicleControl[] vehicleControls = vehicleControlList.vehicleControls;

                for (VehicleControl vehicleControl : vehicleControls) {
                    if (vehicleControl.vehicle == null) continue;
                    if (vehicleControl.vehicle.getWheels().isEmpty()) continue;

                    updateLandVehicleInputs((LandVehicle) vehicleControl.vehicle);
                }
            } else {
                updateLandVehicleInputs((LandVehicle) vehicle);
            }
        } else if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;

            float throttle = viewHolder.throttleControls.getValue();
            boolean onGround = aerialVehicle.isOnGround();
            float deltaX = viewHolder.dPadControls.getDeltaX();
            float deltaY = viewHolder.dPadControls.getDeltaY();
            float roll;
            float pitch;
            float yaw;

            // In d-pad mode the vertical drag picks the axis for deltaX: inside the -0.3 to 0.3
            // band it yaws, outside it rolls, and pitch is the inverted vertical drag. With deltaX
            // 0.5, deltaY 0.1 gives yaw 0.5, roll 0, pitch -0.1, and deltaY 0.5 gives yaw 0, roll
            // 0.5, pitch -0.5. The throttle passes through unchanged in this mode.
            if (viewHolder.throttleControls.isDPadMode()) {
                yaw = (deltaY > -0.3f && deltaY < 0.3f) ? deltaX : 0;
                roll = (deltaY > -0.3f && deltaY < 0.3f) ? 0 : deltaX;
                pitch = -deltaY;
            } else {
                // Without d-pad mode a negative throttle is replaced by a fixed -0.2, deltaX yaws
                // on the ground and rolls in the air, and pitch keeps the sign of deltaY.
                throttle = throttle >= 0 ? throttle : -0.2f;
                yaw = onGround ? deltaX : 0;
                roll = !onGround ? deltaX : 0;
                pitch = deltaY;
            }

            aerialVehicle.setThrottleInput(throttle);
            aerialVehicle.setYawInput(yaw);
            aerialVehicle.setRollInput(roll);
            aerialVehicle.setPitchInput(pitch);
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = (SeaVehicle) vehicle;

            float throttle = viewHolder.throttleControls.getValue();

            seaVehicle.setThrottleInput(throttle >= 0 ? throttle : -0.2f);  // Use a rudimentary reverse
            seaVehicle.setSteeringInput(sign(viewHolder.steeringButton.getDeltaX()));
        }
    }

    /**
     * Refreshes the speedometer and, when it is visible, the aerial altitude indicator at most
     * once per 0.06 s of accumulated time. The timer is reset before this frame's deltaTime is
     * added, so with steady 0.016 s frames it runs 0.016, 0.032, 0.048, 0.064 and every fourth
     * call refreshes. The speed shown keeps its sign, and the altitude is scaled by 1/64 like the
     * speed.
     */
    private void updateHUD(float deltaTime) {
        Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;

        if (vehicle == null) return;

        // Speed in kph
        int speed = round(vehicle.getCurrentSpeedKmh() * 0.015625f);

        if (updateHUDTime >= 0.06f) {
            viewHolder.speedometer.setCurrentSpeed(speed);

            if (vehicle instanceof AerialVehicle && viewHolder.altitudeIndicator.isVisible()) {
                float altitude = ((AerialVehicle) vehicle).getAltitudeFt();
                viewHolder.altitudeIndicator.setValue(altitude * 0.015625f);
            }
            updateHUDTime = 0;
        }
        updateHUDTime += deltaTime;
    }

    /**
     * Advances to the next camera and wraps around: with chase, orbit and one camera piece the
     * index runs 0, 1, 2, 0. The previous filter pass is removed first. A camera-piece camera then
     * asks its CameraPiece, found through the camera tag, for a new pass, while a chase or orbit
     * camera is reset instead. The list must not be empty, which update checks before calling.
     */
    private void changeCamera() {
        GLRenderer renderer = activity.getRenderer();
        currentCameraIndex = (currentCameraIndex + 1) % vehicleCameras.size();

        Camera camera = vehicleCameras.get(currentCameraIndex);
        renderer.setCamera(camera);

        activity.runOnUiThread(showCurrentCameraIndexMsg);

        requestChangeCamera = false;

        PostProcessManager postProcessManager = renderer.getPostProcessManager();

        // Remove previous camera filters.
        if (cameraFilterPass != null) {
            postProcessManager.removePass(cameraFilterPass);
            cameraFilterPass = null;
        }

        ShaderPass pass = null;

        if (currentCameraIndex >= CAMERA_PIECE_START_INDEX) {
            PieceView cameraPieceView = (PieceView) camera.getTag();

            if (cameraPieceView != null) {
                pass = ((CameraPiece) cameraPieceView.piece).createCameraFilterPass(cameraPieceView);
            }

            if (pass != null) {
                postProcessManager.addPass(pass);
                cameraFilterPass = pass;
            }
        } else {
            // Reset the target camera.
            ((TargetCamera) camera).reset();
        }
    }

    /**
     * Runs one frame in a fixed order: a pending camera switch, then the constraint manager ahead
     * of the physics step, then the step itself, which runs even when no vehicle is being driven.
     * Vehicle inputs are written after this frame's step, so they take effect on the next one.
     * Other controllable vehicles with a control list are then updated so vehicles left behind
     * keep working, and last the chase or orbit camera follows the stepped positions.
     */
    public void update(float deltaTime) {
        if (requestChangeCamera && !vehicleCameras.isEmpty()) {
            changeCamera();
        }

        boolean usingVehicle = characterControl.getState() == CharacterControl.State.USING_VEHICLE;

        // Update the constraints first.
        if (usingVehicle && vehicleControlList.constraintManager != null) {
            vehicleControlList.constraintManager.update(deltaTime);
        }

        physicsManager.update(deltaTime);

        if (usingVehicle) {
            // Update vehicle and HUD.
            updateHUD(deltaTime);
            updateVehicleInputs();
            playVehicleEngineSounds();

            // Handle button action commands.
            if (!vehicleControlList.activationButtonListeners.isEmpty()) {
                // Each listener whose group equals the button's active group gets onButtonPress on
                // every frame, not only on the frame the button goes down; listeners on other
                // groups are skipped.
                int activeGroup = viewHolder.activationButton.getActiveGroup();

                for (PieceView buttonListenerPieceView : vehicleControlList.activationButtonListeners) {
                    ActivationButtonListener buttonListener = ((ActivationButtonListener) buttonListenerPieceView.piece);
                    byte activationGroup = buttonListener.getActivationGroup(this, buttonListenerPieceView);

                    if (activationGroup == activeGroup) {
                        buttonListener.onButtonPress(this, vehicleControlList, buttonListenerPieceView);
                    }
                }
            }

            vehicleControlList.update(deltaTime);
        }

        // Update any other controllable vehicle (playing).
        for (ControllableVehicle controllableVehicle : activity.controllableVehicles) {
            // Vehicles never loaded have no list, and the list being driven was already updated
            // above, so both are skipped.
            if (controllableVehicle.vehicleControlList == null) continue;
            if (controllableVehicle.vehicleControlList == vehicleControlList) continue;

            controllableVehicle.vehicleControlList.update(deltaTime);
        }

        // Update Camera
        if (!vehicleCameras.isEmpty() && currentCameraIndex < CAMERA_PIECE_START_INDEX) {
            ((TargetCamera) vehicleCameras.get(currentCameraIndex)).update(deltaTime);
        }
    }

    /**
     * Forwards touches to the current chase or orbit camera; camera-piece cameras take no touch
     * input. In the debug mode that destroys pieces by tapping, a release casts a ray through the
     * chase camera, whichever camera is active.
     */
    public void onTouchEvent(MotionEvent event) {
        // Chase and orbit cameras.
        if (!vehicleCameras.isEmpty() && currentCameraIndex < CAMERA_PIECE_START_INDEX) {
            ((TargetCamera) vehicleCameras.get(currentCameraIndex)).onTouchEvent(event);
        }

        // DEBUG: Destroy piece by tapping.
        if (DebugMode.isEnabled(DebugMode.TOUCH_DESTROY_VEHICLE_PIECE)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                activity.raycaster.setFromMotionEventAndCamera(event, vehicleCameras.get(0));

                // One Object3D is reused: for each piece it takes the collider's geometry and
                // world position and rotation, so the ray meets the piece where it is now. Only
                // the first piece hit is destroyed, and the destruction is deferred to the start
                // of the next draw frame.
                final Object3D coliderObject = new Object3D();

                for (PieceView pieceView : controllableVehicle.pieces) {
                    coliderObject.setGeometry(pieceView.colliderMesh.getGeometry());
                    pieceView.colliderMesh.getWorldPosition(coliderObject.position);
                    pieceView.colliderMesh.getWorldQuaternion(coliderObject.quaternion);

                    if (activity.raycaster.intersectObject(coliderObject).hasHit) {
                        activity.getRenderer().runOnBeginDrawFrame(() -> vehicleControlList.destroyPiece(pieceView, (byte) 0));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every vehicle camera, camera-piece cameras included, takes the new aspect ratio and rebuilds
     * its projection.
     */
    public void onSurfaceChanged(Viewport viewport) {
        for (PerspectiveCamera camera : vehicleCameras) {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
        }
    }

    /**
     * Builds the chase and orbit cameras around the main vehicle mesh and one camera per camera
     * piece. The chase offsets come from the main group's bounding box: a size of y 200 and z 600
     * gives a look offset of 50, a horizontal offset of -1050 and a vertical offset of 250.
     */
    private void createCameras() {
        PerspectiveCamera baseCamera = activity.getCamera();

        TargetCamera targetCamera = new TargetCamera(baseCamera);
        targetCamera.setRotationDamping(0.2f);
        targetCamera.setRotateSpeed(0.2f);
        targetCamera.setPositionDamping(0.8f);

        Vector3 compoundSize = vehicleControlList.vehicleControls[0].group.aabb.getSize();

        // Chase camera.
        targetCamera.setViewMode(TargetCamera.ViewMode.CHASE_VIEW);
        targetCamera.setLookOffsetY(compoundSize.y * 0.25f);
        targetCamera.setHorizontalOffset(-(compoundSize.z + 450));
        targetCamera.setVerticalOffset(compoundSize.y + 50);
        targetCamera.setTargetObject(vehicleControlList.vehicleControls[0].vehicleMesh);

        vehicleCameras.add(targetCamera);

        // Orbit camera
        TargetCamera orbitCamera = targetCamera.clone();
        // The orbit camera starts as a clone of the chase camera, then switches to orbit view with
        // doubled extra offsets, -1500 and 300 for the same box, and zoom limited to 0.5 through
        // 4.
        orbitCamera.setViewMode(TargetCamera.ViewMode.ORBIT_VIEW);
        orbitCamera.setHorizontalOffset(-(compoundSize.z + 900));
        orbitCamera.setVerticalOffset(compoundSize.y + 100);
        orbitCamera.setMinZoom(0.5f);
        orbitCamera.setMaxZoom(4.0f);

        vehicleCameras.add(orbitCamera);

        // Camera pieces: placed on the piece's '+Z' side and rotated 180 degrees on the 'Y' axis.
        for (PieceView cameraPieceView : controllableVehicle.cameraPieces) {
            // Each piece camera starts from the base camera, is parented to the piece's view mesh
            // and keeps the piece view as its tag, which changeCamera uses to build a filter pass.
            // For a piece of height 40 and depth 60 it sits at (0, 20, 30) in local space.
            PerspectiveCamera pieceCamera = new PerspectiveCamera(baseCamera);
            pieceCamera.setTag(cameraPieceView);
            pieceCamera.setParent(cameraPieceView.viewMesh);
            pieceCamera.position.set(0, cameraPieceView.piece.getHeight() / 2, cameraPieceView.piece.getDepth() / 2);  // Match the lens position.
            pieceCamera.rotateY(3.1415927f);

            vehicleCameras.add(pieceCamera);
        }
    }

    /**
     * Removes the active filter pass, if any, and forgets it, so a later camera switch or exit
     * does not remove it again.
     */
    private void removeCameraFilterPass() {
        if (cameraFilterPass != null) {
            activity.getRenderer().getPostProcessManager().removePass(cameraFilterPass);
            cameraFilterPass = null;
        }
    }

    /**
     * Leaves the vehicle. The character is placed at the exit position of the first vehicle
     * control that holds it and turned to that mesh's yaw about the up axis; if none holds it, the
     * character keeps its position. brakeVehicle has to run before vehicleControlList is cleared
     * at the end. The vehicle keeps its own list, so update goes on simulating it and a later ride
     * reuses that list.
     */
    public void exit() {
        Body characterBody = characterControl.controllableCharacter.pieceView.body;

        for (VehicleControl vehicleControl : vehicleControlList.vehicleControls) {
            if (vehicleControl.holdsCharacter) {
                characterBody.position.copy(vehicleControl.computeExitPosition());
                float yRot = vehicleControl.vehicleMesh.quaternion.getAngle(Vector3.up);
                characterBody.quaternion.setFromAxisAngle(Vector3.up, yRot);
                break;
            }
        }

        removeCameraFilterPass();
        brakeVehicle();
        // The shoot button's listener is detached before its release arrives; the left vehicle
        // keeps being updated, so its gun would go on firing.
        vehicleControlList.gunManagers.rewind();
        // All sounds are stopped, not only this vehicle's.
        soundHandler.stopAll();
        characterControl.showCharacter();
        vehicleCameras.clear();
        currentCameraIndex = 0;
        showCharacterHUD();
        // With these cleared, getMainVehicleControl returns null, and the next ride has to go
        // through setControllableVehicle and onPreLoad again.
        vehicleControlList = null;
        controllableVehicle = null;
        vehicleWasLoaded = false;
    }

    /**
     * Tears down every controllable vehicle of the activity, not just the one being driven: each
     * control list is destroyed before its vehicle is cleared, and the contact callbacks are
     * unregistered from the world.
     */
    public void destroy() {
        physicsManager.world.removeEventListener(this);

        // Clear all vehicles.
        for (ControllableVehicle vehicle : activity.controllableVehicles) {
            if (vehicle.vehicleControlList != null) {
                vehicle.vehicleControlList.destroy();
            }
            vehicle.clear();
        }

        removeCameraFilterPass();
        vehicleCameras.clear();
        characterControl.showCharacter();
        showCharacterHUD();
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * SHOOT starts the selected gun on ACTION_DOWN and stops it on ACTION_UP or ACTION_CANCEL; any
     * other action is held in the action field between those same events. Returning true for every
     * event, untagged views included, consumes the touch so the view keeps receiving the rest of
     * the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getTag() == null) return true;

        Action action = Action.valueOf(v.getTag().toString());

        if (action == Action.SHOOT) {
            // The guns are touched only while a list is loaded and has guns enabled.
            if (vehicleControlList != null && vehicleControlList.gunManagers.isEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vehicleControlList.gunManagers.getSelected().setShooting(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    vehicleControlList.gunManagers.getSelected().setShooting(false);
                }
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.action = action;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                this.action = Action.NONE;
            }
        }
        return true;
    }

    /**
     * Returns null when no vehicle is loaded, that is before the first onPreLoad and after exit.
     */
    public VehicleControl getMainVehicleControl() {
        return vehicleControlList != null ? vehicleControlList.vehicleControls[0] : null;
    }

    /**
     * Must be called before onPreLoad; a vehicle that already carries a control list from an
     * earlier ride marks the load as a reload.
     */
    public void setControllableVehicle(ControllableVehicle controllableVehicle) {
        vehicleWasLoaded = controllableVehicle.vehicleControlList != null;
        this.controllableVehicle = controllableVehicle;
    }

    /**
     * Plays an impact sound when a vehicle piece hits something that is not a vehicle piece. A
     * side counts as a vehicle piece when its body is tagged with a VehicleControl and its shape
     * with a PieceView, so contacts between two vehicle pieces stay silent.
     */
    @Override
    public void onBeginContact(final ContactDetails details) {
        boolean isVehicleA = details.bodyA.getTag() instanceof VehicleControl && details.shapeA.getTag() instanceof PieceView;
        boolean isVehicleB = details.bodyB.getTag() instanceof VehicleControl && details.shapeB.getTag() instanceof PieceView;

        if (!isVehicleA && !isVehicleB) return;

        if ((isVehicleA && !isVehicleB) || (isVehicleB && !isVehicleA)) {
            // Only the first contact constraint is used: the relative velocity of the two bodies
            // at its point gives the impact speed, and both pooled vectors are returned once that
            // length is taken.
            ContactConstraint contact = details.contactConstraints.get(0);

            // Relative velocity at the contact point.
            Vector3 velocityA = details.bodyA.getVelocityAtWorldPoint(contact.contactPoint, Vector3Pool.get());
            Vector3 velocityB = details.bodyB.getVelocityAtWorldPoint(contact.contactPoint, Vector3Pool.get());
            float speed = velocityA.sub(velocityB).length();

            Vector3Pool.free(velocityA);
            Vector3Pool.free(velocityB);

            // Impact speeds from 400 to 2000 map onto 0 to 1, so a speed of 1200 gives 0.5; the
            // sound plays only for a positive result.
            float volumeSpeed = Mathf.inverseLerp(400, 2000, speed);

            if (volumeSpeed > 0) {
                // Contacts where either shape is tagged with a VehicleWheel make no sound; the
                // volume is the distance-based value from SoundUtils for the camera distance, with
                // the argument 6000, times the speed factor.
                if (!(details.shapeA.getTag() instanceof VehicleWheel) && !(details.shapeB.getTag() instanceof VehicleWheel)) {
                    float distanceSq = contact.contactPoint.distanceToSq(characterControl.cameraWorldPosition);
                    float volume = SoundUtils.calculateVolume(distanceSq, 6000) * volumeSpeed;
                    soundHandler.play("piece_impact", volume);
                }
            }
        }
    }

    /**
     * Destroys vehicle pieces when the solved impact force exceeds 500000. A vehicle piece hitting
     * anything else loses only that piece, pieces from two different control lists both break, and
     * two pieces of the same list break nothing. A force of 600000 against the ground, for
     * example, destroys just the vehicle's piece.
     */
    @Override
    public void onSolveContact(ContactDetails details, ContactConstraint contactConstraint, float forceImpact) {
        if (forceImpact > 500000) {
            boolean isVehicleA = details.bodyA.getTag() instanceof VehicleControl && details.shapeA.getTag() instanceof PieceView;
            boolean isVehicleB = details.bodyB.getTag() instanceof VehicleControl && details.shapeB.getTag() instanceof PieceView;

            if (!isVehicleA && !isVehicleB) return;

            final VehicleControl vehicleA = isVehicleA ? (VehicleControl) details.bodyA.getTag() : null;
            final VehicleControl vehicleB = isVehicleB ? (VehicleControl) details.bodyB.getTag() : null;

            if (vehicleA != null && vehicleB == null) {
                vehicleA.vehicleControlList.destroyPiece((PieceView) details.shapeA.getTag());
            } else if (vehicleA == null && vehicleB != null) {
                vehicleB.vehicleControlList.destroyPiece((PieceView) details.shapeB.getTag());
            } else if (vehicleA.vehicleControlList != vehicleB.vehicleControlList) {
                vehicleA.vehicleControlList.destroyPiece((PieceView) details.shapeA.getTag());
                vehicleB.vehicleControlList.destroyPiece((PieceView) details.shapeB.getTag());
            }
        }
    }

    /**
     * For a land vehicle without engine pieces, a sound plays only when some wheel of any control
     * in the list has an engine force of at least 100000, with a different sound name when
     * motorcycle pieces are present. With engine pieces, the land engine piece nearest the camera
     * chooses the sound name.
     */
    private void playVehicleEngineSounds() {
        final VehicleControl vehicleControl = vehicleControlList.vehicleControls[0];

        if (vehicleControl.vehicle instanceof LandVehicle) {
            String soundName = null;
            if (vehicleControl.group.enginePieces.isEmpty()) {
                boolean enabled = false;
                final VehicleControl[] vehicleControls = vehicleControlList.vehicleControls;

                for (VehicleControl vehicleControl2 : vehicleControls) {
                    if (vehicleControl2.vehicle == null) continue;

                    for (VehicleWheel wheel : vehicleControl2.vehicle.getWheels()) {
                        if (wheel.getEngineForce() >= 100000) {
                            enabled = true;
                            break;
                        }
                    }

                    if (enabled) break;
                }

                if (enabled) {
                    soundName = vehicleControl.group.numMotorcyclePieces > 0 ? "land_vehicle_engine_5" : "land_vehicle_engine_1";
                }
            } else {
                float closestDistanceSq = Float.MAX_VALUE;

                for (PieceView pieceView : vehicleControl.group.enginePieces) {
                    if (pieceView.piece instanceof LandVehicleEnginePiece) {
                        pieceView.viewMesh.getWorldPosition(tmpVector);
                        float distance = tmpVector.distanceToSq(characterControl.cameraWorldPosition);
                        if (distance < closestDistanceSq) {
                            soundName = VehicleEnginePiece.getSoundName(pieceView);
                            closestDistanceSq = distance;
                        }
                    }
                }
            }

            // Pitch rises from 0.6 to 1.4 with the absolute speed scaled by the speedometer's
            // inverse maximum, so a factor of 0.5 gives 1.0; volume depends on the main mesh's
            // distance from the active camera.
            if (soundName != null) {
                int speed = Math.abs(round(vehicleControl.vehicle.getCurrentSpeedKmh() * 0.015625f));
                float volume = SoundUtils.calculateVolume(vehicleControl.vehicleMesh, characterControl.activity.getActiveCamera(), 6000);
                float pitch = Mathf.lerp(0.6f, 1.4f, speed * viewHolder.speedometer.getInvMaxSpeed());

                soundHandler.play(soundName, volume, pitch);
            }
        }

        // Play engine sounds, grouped by sound name.
        if (!vehicleControlList.engineMap.isEmpty()) {
            // Each sound name plays once, from the engine nearest the camera among those that
            // share it, rather than once per engine; every engine's tag must be a PieceView.
            for (int i = 0; i < vehicleControlList.engineMap.size(); i++) {
                String soundName = vehicleControlList.engineMap.keyAt(i);
                ArrayList<VehicleEngine> vehicleEngines = vehicleControlList.engineMap.get(soundName);

                // Get the closest engine to the camera.
                VehicleEngine closestVehicleEngine = null;
                float closestDistanceSq = Float.MAX_VALUE;

                for (int j = 0; j < vehicleEngines.size(); j++) {
                    PieceView enginePieceView = (PieceView) vehicleEngines.get(j).getTag();

                    enginePieceView.viewMesh.getWorldPosition(tmpVector);

                    float distance = tmpVector.distanceToSq(characterControl.cameraWorldPosition);
                    if (distance < closestDistanceSq) {
                        closestVehicleEngine = vehicleEngines.get(j);
                        closestDistanceSq = distance;
                    }
                }

                if (closestVehicleEngine != null) {
                    // Pitch follows the engine's rotation factor from 0.5 to 1.3, so a factor of
                    // 0.5 gives 0.9.
                    float pitch = Mathf.lerp(0.5f, 1.3f, closestVehicleEngine.getRotationFactor());
                    float volume = SoundUtils.calculateVolume(closestDistanceSq, 6000);

                    soundHandler.play(soundName, volume, pitch);
                }
            }
        }
    }
}
