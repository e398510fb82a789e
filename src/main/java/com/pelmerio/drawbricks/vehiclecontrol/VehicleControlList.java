package com.pelmerio.drawbricks.vehiclecontrol;

import androidx.collection.ArrayMap;

import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.ActivationButtonListener;
import com.pelmerio.drawbricks.piece.BaseCockpitPiece;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.MotorcyclePiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecreator.StageManager;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;

import java.util.ArrayList;

/**
 * The controls of one controllable vehicle: one VehicleControl per group of pieces that moves as
 * a body (the first is the main one, the chassis), the constraints between them, and the pieces
 * that the HUD drives (connectors, activation button listeners, guns). It is built once per
 * vehicle and kept on the ControllableVehicle, so entering the vehicle again reuses it.
 */
public class VehicleControlList {
    public final VehicleControlManager manager;
    public final ControllableVehicle controllableVehicle;
    public VehicleControl[] vehicleControls = new VehicleControl[0];
    public ConstraintManager constraintManager;
    public final ArrayList<PieceView> connectorPieces = new ArrayList<>();
    public final ArrayList<PieceView> activationButtonListeners = new ArrayList<>();
    /**
     * Engines by the name of their looping sound; the manager plays each sound at the engine
     * closest to the camera.
     */
    public final ArrayMap<String, ArrayList<VehicleEngine>> engineMap = new ArrayMap<>();
    public final GunManagers gunManagers = new GunManagers();

    public VehicleControlList(VehicleControlManager manager, ControllableVehicle controllableVehicle) {
        this.manager = manager;
        this.controllableVehicle = controllableVehicle;
    }

    /**
     * Splits the vehicle into its groups and makes their controls. A vehicle without connectors
     * is one group, from which the pieces that touch nothing of the vehicle are dropped.
     */
    public void preLoad() {
        ArrayList<VehiclePieceGroup> groups = new ArrayList<>();

        if (controllableVehicle.separateIntoGroups()) {
            groups.addAll(controllableVehicle.groups);
        } else {
            VehiclePieceGroup group = new VehiclePieceGroup();
            group.addAllPiecesFrom(controllableVehicle);
            group.removeUnconnectedPieces();
            groups.add(group);
        }

        vehicleControls = new VehicleControl[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            VehiclePieceGroup group = groups.get(i);
            vehicleControls[i] = new VehicleControl(this, group);

            for (VehicleConnection vehicleConnection : group.vehicleConnections) {
                if (!connectorPieces.contains(vehicleConnection.connectorPiece)) {
                    connectorPieces.add(vehicleConnection.connectorPiece);
                }
            }

            for (PieceView pieceView : group.pieces) {
                if (pieceView.piece instanceof ActivationButtonListener) {
                    activationButtonListeners.add(pieceView);
                }
                if (pieceView.piece instanceof VehicleGunPiece) {
                    gunManagers.add(new VehicleGunManager(this, pieceView));
                }
            }
        }
    }

    /**
     * Turns and moves each body of the vehicle, with what it carries, by the stage's start pose.
     */
    private void moveToStart(StageManager stageManager) {
        for (VehicleControl vehicleControl : vehicleControls) {
            Body body = vehicleControl.getVehicleBody();
            body.position.applyQuaternion(stageManager.startQuaternion).add(stageManager.startPosition);
            body.quaternion.premultiply(stageManager.startQuaternion);
            body.setAABBNeedsUpdate(true);
            body.updateVisualObject();
            vehicleControl.vehicleMesh.updateMatrixWorld();
        }
    }

    public void load() {
        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.load();
        }

        // A vehicle under test in the vehicle creator is built where it stands in the creator,
        // which is how its wheels and engines find their axes, and only then set on the stage's
        // start flag.
        VehicleCreatorManager creatorManager = manager.activity.getVehicleCreatorManager();
        if (creatorManager != null && creatorManager.isTestingVehicle()) {
            moveToStart(creatorManager.getStageManager());
        }

        // Constraints need every vehicle body in place.
        constraintManager = new ConstraintManager(this);
        constraintManager.init();

        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.setupAnimationPieces();
        }

        // Engines and guns create the explosion emitters while loading.
        manager.characterControl.particleSystems.addToScene();
    }

    /**
     * Takes the character off its feet and into the seat: onto a motorcycle piece, where it is
     * shown riding, or into a cockpit, where it is hidden. The control that holds the seat (the
     * main one when there is none) is where the character gets out again.
     */
    public void setupDriverSeatPiece() {
        CharacterControl characterControl = manager.characterControl;
        characterControl.hideCharacter();

        PieceView seatPiece = null;
        VehicleControl seatControl = vehicleControls.length > 0 ? vehicleControls[0] : null;
        for (VehicleControl vehicleControl : vehicleControls) {
            for (PieceView pieceView : vehicleControl.group.pieces) {
                if (pieceView.piece instanceof MotorcyclePiece || pieceView.piece instanceof BaseCockpitPiece) {
                    seatPiece = pieceView;
                    seatControl = vehicleControl;
                    break;
                }
            }
            if (seatPiece != null) break;
        }

        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.holdsCharacter = vehicleControl == seatControl;
        }

        if (seatPiece != null && seatPiece.piece instanceof MotorcyclePiece && seatPiece.viewMesh != null) {
            ControllableCharacter controllableCharacter = characterControl.controllableCharacter;
            for (Equipment.Section section : Equipment.Section.values()) {
                if (section != Equipment.Section.HEAD) {
                    controllableCharacter.setEquipmentVisible(section, false);
                }
            }
            controllableCharacter.mesh.position.setZero();
            controllableCharacter.mesh.quaternion.identity();
            controllableCharacter.mesh.pose("sit_on_motorcycle");
            seatPiece.viewMesh.addChild(controllableCharacter.mesh);
            controllableCharacter.mesh.setVisible(true);
        }
    }

    public void update(float deltaTime) {
        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.update(deltaTime);
        }
        gunManagers.update(deltaTime);
    }

    public void onAddEngine(VehicleEngine engine) {
        String soundName = VehicleEnginePiece.getSoundName((PieceView) engine.getTag());
        if (soundName == null) return;

        ArrayList<VehicleEngine> engines = engineMap.get(soundName);
        if (engines == null) {
            engines = new ArrayList<>();
            engineMap.put(soundName, engines);
            manager.soundHandler.addSound(soundName, "sounds/" + soundName + ".ogg", true);
        }
        engines.add(engine);
    }

    public VehicleControl[] getVehicleControls() {
        return vehicleControls;
    }

    /**
     * Whether this is the vehicle being driven.
     */
    public boolean isInUse() {
        return manager.vehicleControlList == this;
    }

    private VehicleControl findVehicleControl(PieceView pieceView) {
        for (VehicleControl vehicleControl : vehicleControls) {
            if (vehicleControl.group.containsPiece(pieceView)) {
                return vehicleControl;
            }
        }
        return null;
    }

    public void destroyPiece(PieceView pieceView) {
        destroyPiece(pieceView, (byte) 0);
    }

    /**
     * Breaks a piece off the vehicle: it leaves its group and the vehicle body, flies on as a
     * body of its own with the velocity the vehicle had at that point, and is destroyed by the
     * physics manager after delay seconds (0: once it comes to rest). Its wheels and engines stop
     * working, and the connections through it break.
     *
     * @param delay seconds before the piece is erased; 0 waits until it rests.
     */
    public void destroyPiece(PieceView pieceView, byte delay) {
        if (pieceView == null || pieceView.isDestroyed()) return;
        VehicleControl vehicleControl = findVehicleControl(pieceView);
        // Pieces already broken off, or not of this vehicle, are left alone.
        if (vehicleControl == null) return;

        if (pieceView.piece instanceof PieceAnimationListener) {
            ((PieceAnimationListener) pieceView.piece).onRemoveAnimation(manager, vehicleControl, pieceView);
        }

        if (pieceView.hasAttribute("wheels")) {
            // A subgroup's wheels may belong to the vehicle of another control.
            for (VehicleWheel wheel : (ArrayList<VehicleWheel>) pieceView.getAttribute("wheels")) {
                for (VehicleControl control : vehicleControls) {
                    if (control.vehicle != null) {
                        control.vehicle.getWheels().remove(wheel);
                    }
                }
                if (vehicleControl.vehicleBody != null) {
                    vehicleControl.vehicleBody.children.removeAll(wheel.getShapes());
                }
            }
        }
        if (vehicleControl.vehicle instanceof AerialVehicle) {
            removeEngines(((AerialVehicle) vehicleControl.vehicle).getEngines(), pieceView);
        } else if (vehicleControl.vehicle instanceof SeaVehicle) {
            removeEngines(((SeaVehicle) vehicleControl.vehicle).getEngines(), pieceView);
        }
        activationButtonListeners.remove(pieceView);
        gunManagers.removeGunOf(pieceView);

        vehicleControl.group.removePiece(pieceView);
        controllableVehicle.removePiece(pieceView);

        Body vehicleBody = vehicleControl.vehicleBody;
        if (vehicleBody != null && pieceView.body != null) {
            vehicleControl.restorePieceToScene(pieceView);

            Body body = pieceView.body;
            body.position.copy(pieceView.colliderMesh.position);
            body.quaternion.copy(pieceView.colliderMesh.quaternion);
            body.setType(Body.Type.DYNAMIC);
            body.setMass(pieceView.colliderShape.mass);
            vehicleBody.getVelocityAtWorldPoint(body.position, body.linearVelocity);
            body.angularVelocity.copy(vehicleBody.angularVelocity);
            body.setAllowSleep(true);
            body.setVisualObject(pieceView.colliderMesh);
            body.setOnUpdateVisualObjectListener(deltaTime -> pieceView.updateViewMeshTransform());
            body.computeAABB();
            manager.physicsManager.world.addBody(body);

            vehicleBody.updateMassProperties();
            vehicleBody.setAABBNeedsUpdate(true);
        }

        manager.physicsManager.destroyPiece(pieceView, delay);

        if (vehicleControl.vehicle instanceof AerialVehicle && vehicleControl.group.numMainRotorPieces == 0) {
            vehicleControl.updateWingArea();
        }

        // A broken connector frees what it held; this calls back here for the connector itself,
        // which has left its group by now.
        if (pieceView.piece instanceof ConnectorPiece && constraintManager != null) {
            constraintManager.removeConstrainedGroupsWith(pieceView);
        }
    }

    private void removeEngines(ArrayList<?> engines, PieceView pieceView) {
        for (int i = engines.size() - 1; i >= 0; i--) {
            Object engine = engines.get(i);
            if (engine instanceof VehicleEngine && ((VehicleEngine) engine).getTag() == pieceView) {
                engines.remove(i);
                for (ArrayList<VehicleEngine> soundEngines : engineMap.values()) {
                    soundEngines.remove(engine);
                }
            }
        }
    }

    public void destroy() {
        gunManagers.destroy();
        if (constraintManager != null) {
            constraintManager.onDestroy();
            constraintManager = null;
        }
        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.destroy();
        }
        engineMap.clear();
    }

    /**
     * The guns of the vehicle; the HUD's gun button walks through them and the shoot button fires
     * the selected one.
     */
    public static class GunManagers {
        private final ArrayList<VehicleGunManager> gunManagers = new ArrayList<>();
        private int selectedIndex = 0;

        public void add(VehicleGunManager gunManager) {
            gunManagers.add(gunManager);
        }

        public boolean isEnabled() {
            return !gunManagers.isEmpty();
        }

        public int size() {
            return gunManagers.size();
        }

        /**
         * Selects the first gun again.
         */
        public void rewind() {
            stopSelected();
            selectedIndex = 0;
        }

        /**
         * Selects the next gun, after the last the first.
         */
        public void next() {
            if (gunManagers.isEmpty()) return;
            stopSelected();
            selectedIndex = (selectedIndex + 1) % gunManagers.size();
        }

        public VehicleGunManager getSelected() {
            return gunManagers.isEmpty() ? null : gunManagers.get(selectedIndex);
        }

        private void stopSelected() {
            VehicleGunManager selected = getSelected();
            if (selected != null) selected.setShooting(false);
        }

        void removeGunOf(PieceView pieceView) {
            for (int i = gunManagers.size() - 1; i >= 0; i--) {
                if (gunManagers.get(i).gunPieceView == pieceView) {
                    gunManagers.remove(i).setShooting(false);
                    if (selectedIndex >= i && selectedIndex > 0) selectedIndex--;
                }
            }
        }

        public void update(float deltaTime) {
            for (int i = gunManagers.size() - 1; i >= 0; i--) {
                gunManagers.get(i).update(deltaTime);
            }
        }

        public void destroy() {
            stopSelected();
            gunManagers.clear();
            selectedIndex = 0;
        }
    }
}
