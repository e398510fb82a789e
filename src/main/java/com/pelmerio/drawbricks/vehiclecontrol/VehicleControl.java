/*
 * Builds one physics vehicle out of a group of piece views and removes it again. load() centres
 * vehicleMesh on the group's bounding box and may create a Vehicle subclass. It then builds the
 * compound vehicleBody from the shape children of the non-wheel pieces, adds engines, wheels and,
 * for fixed-wing aerial vehicles, wing area, and finally adds the body to the physics world and
 * the mesh to the scene. update() runs once per frame and advances the particle system and the
 * piece animations, slowed when the vehicle is under water. destroy() reverses load(): each piece
 * gets back its own body in the world. vehicleBody is used throughout, so load() must run before
 * update() or destroy(), and both body and vehicle are null after destroy().
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dphysics.collision.DynamicTree;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.animation.WheelPieceAnimation;
import com.pelmerio.drawbricks.app.DebugMode;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.interaction.InteractionManager;
import com.pelmerio.drawbricks.piece.AerialVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.BeaconLightPiece;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.ContinuousTrackPiece;
import com.pelmerio.drawbricks.piece.LandVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.piece.VehiclePiece;
import com.pelmerio.drawbricks.piece.VehicleWheelPiece;

import java.util.ArrayList;
import java.util.Collections;

public class VehicleControl {
    public final VehicleControlList vehicleControlList;
    public final VehiclePieceGroup group;
    /**
     * Stays null when load() skips instantiateVehicleClass(); vehicleBody is then a plain Body
     * with no engines or wheels of its own.
     */
    protected Vehicle vehicle;
    protected Body vehicleBody;
    /**
     * Parent of every piece mesh while the vehicle exists; its position and quaternion define the
     * vehicle-local frame that all shape offsets below are expressed in.
     */
    public final Object3D vehicleMesh = new Object3D();
    public final ArrayList<PieceAnimation> pieceAnimations = new ArrayList<>();
    protected boolean holdsCharacter = false;
    /**
     * Filled by setupWings(); updateWingArea() drops destroyed entries from it.
     */
    private final ArrayList<PieceView> wingPieces = new ArrayList<>();
    /**
     * Created lazily by getParticleSystem() and only torn down in destroy() if it was ever
     * created.
     */
    private ParticleSystem particleSystem;

    public VehicleControl(VehicleControlList vehicleControlList, VehiclePieceGroup group) {
        this.vehicleControlList = vehicleControlList;
        this.group = group;
    }

    /**
     * Moves a piece into vehicle space: the collider position is converted from world to
     * vehicleMesh-local coordinates before re-parenting, so the piece keeps its place on screen.
     */
    private void transformPieceToLocalSpace(PieceView pieceView) {
        Transform.worldPointToLocal(
                vehicleMesh.position,
                vehicleMesh.quaternion,
                pieceView.colliderMesh.position
        );

        pieceView.colliderMesh.setParent(vehicleMesh);

        if (pieceView.viewMesh != null) {
            vehicleMesh.addChild(pieceView.viewMesh);
        }

        pieceView.updateViewMeshTransform();
        // The piece's own body leaves the world; the callers reuse its shape children inside
        // vehicleBody instead.
        pieceView.body.remove();
    }

    public Body getVehicleBody() {
        return vehicleBody;
    }

    public ViewHolder getViewHolder() {
        return vehicleControlList.manager.viewHolder;
    }

    private void instantiateVehicleClass() {
        vehicle = vehicleControlList.controllableVehicle.vehicleClass.newInstance();
        // Divides the speedometer value by 3.6 (km/h to m/s) and scales it by 64, e.g. 90 gives 90
        // * 64 / 3.6 = 1600.
        vehicle.setMaxSpeed(vehicleControlList.manager.viewHolder.speedometer.getMaxSpeed() * 64 / 3.6f);

        if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;
            aerialVehicle.setMaxTorqueForce(500000000);
            aerialVehicle.setTorqueForce(50);
            aerialVehicle.setAutoLevelFactor(0.2f);

            // Groups with a main rotor override the aerial defaults above: instant throttle,
            // double torque, full auto-levelling and pitch and roll capped at 20 degrees.
            if (group.numMainRotorPieces > 0) {
                aerialVehicle.setThrottleChangeSpeed(0);
                aerialVehicle.setTorqueForce(100);
                aerialVehicle.setYawFactor(1);
                aerialVehicle.setBankedTurnFactor(1.5f);
                aerialVehicle.setAutoLevelFactor(1);
                aerialVehicle.setMaxPitchDegrees(20);
                aerialVehicle.setMaxRollDegrees(20);
            }
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = (SeaVehicle) vehicle;
            seaVehicle.setSteeringForce(25);
            seaVehicle.setBuoyancyForce(3.5f * vehicleControlList.controllableVehicle.getBuoyancyFactor());
            // Lowers the centre of mass by a quarter of the group height, e.g. a height of 128
            // gives an offset of -32.
            seaVehicle.setCenterOfMassOffsetY(-group.aabb.getSize().y * .25f);

            // Without terrain, or when the terrain has no water mesh, the sea vehicle gets no
            // water mesh.
            if (vehicleControlList.manager.activity.hasTerrain()) {
                WaterMesh waterMesh = vehicleControlList.manager.activity.getTerrainManager().getWaterMesh();
                if (waterMesh != null) {
                    seaVehicle.setWaterMesh(waterMesh);
                }
            }
        }
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Marks flat side pieces as wings. Vehicle pieces, beacon lights and pieces taller than 64 are
     * skipped. A piece counts as a wing when its box centre lies within a third of the group depth
     * around z = 0 and the box reaches beyond a third of the group width on either side. For a
     * group of x 300 by z 600, maxZ is 200 and minX is 100, so a piece centred at z 50 whose box
     * reaches x 150 is a wing.
     */
    private void setupWings() {
        wingPieces.clear();

        Box3 aabb = new Box3();

        Vector3 groupSize = group.aabb.getSize();
        float maxZ = groupSize.z / 3f;
        float minX = groupSize.x / 3f;

        for (PieceView pieceView : group.pieces) {
            if (pieceView.piece instanceof VehiclePiece ||
                    pieceView.piece instanceof BeaconLightPiece ||
                    pieceView.height > 64) {
                continue;
            }

            pieceView.computeBoundingBox(aabb);

            float center = (aabb.min.z + aabb.max.z) * 0.5f;

            if (center <= maxZ && center >= -maxZ && (aabb.min.x < -minX || aabb.max.x > minX)) {
                pieceView.setAttribute("isWing", true);

                wingPieces.add(pieceView);
            }
        }

        updateWingArea();
    }

    /**
     * Wing area is the x/z extent of all live wing pieces together. A maintainer must call this
     * only when vehicle is an AerialVehicle, since the cast below throws otherwise.
     */
    protected void updateWingArea() {
        Box3 aabb = new Box3();

        float min_x = Float.MAX_VALUE;
        float max_x = -Float.MAX_VALUE;
        float min_z = Float.MAX_VALUE;
        float max_z = -Float.MAX_VALUE;

        // Walks backwards so removing an index does not skip the next entry.
        for (int i = wingPieces.size() - 1; i >= 0; i--) {
            PieceView pieceView = wingPieces.get(i);

            if (pieceView.isDestroyed()) {
                wingPieces.remove(i);
            } else {
                pieceView.computeBoundingBox(aabb);

                min_x = Math.min(min_x, aabb.min.x);
                max_x = Math.max(max_x, aabb.max.x);
                min_z = Math.min(min_z, aabb.min.z);
                max_z = Math.max(max_z, aabb.max.z);
            }
        }

        // Each extent is divided by 1024 (0.03125 / 32), e.g. spans of 512 by 256 give 0.5 * 0.25
        // = 0.125.
        float width = (max_x - min_x) * 0.03125f / 32f;
        float height = (max_z - min_z) * 0.03125f / 32f;

        // With no wing pieces left, max - min is -MAX_VALUE - MAX_VALUE, which overflows to
        // -Infinity; these checks turn that into 0.
        if (Float.isInfinite(width)) {
            width = 0;
        }

        if (Float.isInfinite(height)) {
            height = 0;
        }

        // Floors the area at 1e-05, so the aerial vehicle never gets a zero area.
        float wingArea = Math.max(1e-05f, width * height);
        ((AerialVehicle) vehicle).setWingArea(wingArea);
    }

    /**
     * Merges the pieces' shape children into vehicleBody, each with the piece's local collider
     * pose as its offset. Pieces without a body have nothing to merge and are skipped.
     */
    private void transformAllPiecesToLocalSpace(ArrayList<PieceView> piecesOfGroup) {
        for (PieceView pieceView : piecesOfGroup) {
            if (pieceView.body == null) {
                continue;
            }

            transformPieceToLocalSpace(pieceView);

            for (ShapeChild shapeChild : pieceView.body.children) {
                Object tag = shapeChild.shape.getTag();
                // Shapes tagged IGNORE stay out of the vehicle body, but the piece is still moved
                // to local space above.
                if (tag != null && tag.toString().equals("IGNORE")) {
                    continue;
                }

                // Each merged shape is tagged with its owning piece view, replacing whatever tag
                // it had.
                shapeChild.setTag(pieceView);

                shapeChild.position.copy(pieceView.colliderMesh.position);
                shapeChild.quaternion.copy(pieceView.colliderMesh.quaternion);

                vehicleBody.children.add(shapeChild);
            }
        }
    }

    private void createEngines() {
        // A group without engines returns before the explosion emitters are created.
        if (group.enginePieces.isEmpty()) {
            return;
        }

        vehicleControlList.manager.characterControl.particleSystems.createExplosionParticleEmitters();

        if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;

            for (PieceView pieceView : group.enginePieces) {
                AerialVehicleEnginePiece enginePiece = (AerialVehicleEnginePiece) pieceView.piece;

                VehicleEngine engine;
                AerialVehicleEnginePiece.Category category = enginePiece.getCategory();

                // Main rotors use SimpleMainRotor with a rotation cap of 1.4. Every other aerial
                // category uses a plain VehicleEngine.
                if (category == AerialVehicleEnginePiece.Category.MAIN_ROTOR) {
                    engine = new SimpleMainRotor();
                    engine.setMaxRotationVelocity(1.4f);
                } else {
                    engine = new VehicleEngine();
                }

                // Unpowered engines get zero force and a 0.4 rotation cap. This runs after the
                // rotor setup, so it also lowers an unpowered rotor's 1.4 cap.
                if (!enginePiece.isPowered(pieceView)) {
                    engine.setEngineForce(0);
                    engine.setMaxRotationVelocity(0.4f);
                } else {
                    engine.setEngineForce(enginePiece.calculateEngineForce(pieceView));
                }

                engine.setTag(pieceView);
                // The piece's forward axis is rotated by the collider quaternion, so it points
                // along the piece inside the vehicle frame.
                engine.setForwardAxis(enginePiece.getForwardAxis(pieceView).applyQuaternion(pieceView.colliderMesh.quaternion));

                engine.localPosition.x = pieceView.colliderMesh.position.x;
                engine.localQuaternion.copy(pieceView.colliderMesh.quaternion);

                engine.setVisualObject(pieceView.getAnimationObject());

                // Jet engines get no collision shapes; other categories are given the piece body's
                // shape children.
                if (category != AerialVehicleEnginePiece.Category.JET_ENGINE) {
                    engine.setShapes(pieceView.body.children);

                    if (DebugMode.isEnabled(DebugMode.VEHICLE_ENGINE)) {
                        // Debug only: redraws this engine's shapes after every physics step. The
                        // listener is added each time load() runs.
                        vehicleControlList.manager.physicsManager.world.addEventListener((EventListeners.OnPostStepListener) world -> {
                            for (ShapeChild shapeChild : pieceView.body.children) {
                                DebugDraw.drawShape(vehicleControlList.manager.activity.getScene(), vehicleBody, shapeChild);
                            }
                        });
                    }
                }

                aerialVehicle.addEngine(engine);

                vehicleControlList.onAddEngine(engine);
            }
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = (SeaVehicle) vehicle;

            for (PieceView pieceView : group.enginePieces) {
                VehicleEnginePiece enginePiece = (VehicleEnginePiece) pieceView.piece;
                // Sea engines are placed at their first marker's centre, offset by the piece's
                // local position, so the piece must have at least one marker.
                Marker marker = enginePiece.getMarkers().get(0);

                VehicleEngine engine = new VehicleEngine();
                engine.setTag(pieceView);
                engine.setEngineForce(enginePiece.calculateEngineForce(pieceView));
                engine.setForwardAxis(enginePiece.getForwardAxis(pieceView).applyQuaternion(pieceView.colliderMesh.quaternion));
                engine.localQuaternion.copy(pieceView.colliderMesh.quaternion);

                marker.getCenter(engine.localPosition).add(pieceView.colliderMesh.position);

                engine.setVisualObject(pieceView.getAnimationObject());

                seaVehicle.addEngine(engine);

                vehicleControlList.onAddEngine(engine);
            }
        }
    }

    /**
     * Builds one VehicleWheel for a Wheel marker. Its centre is the marker centre moved by the
     * view mesh pose, which is already vehicle-local here. The caller must have set the piece's
     * wheels attribute list first.
     */
    private void createWheel(Vehicle thisVehicle, PieceView pieceView, Marker wheelMarker, Object3D wheelMesh, boolean isTrack) {
        Vector3 wheelCenter = wheelMarker.getCenter();
        wheelCenter.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);

        VehicleWheel wheel = new VehicleWheel();
        wheel.setTag(thisVehicle);
        wheel.setChassisBody(vehicleBody);
        // The radius is scaled by the y of the optional scale attribute, e.g. radius 20 with scale
        // y 1.5 gives 30.
        float wheelRadius = wheelMarker.getRadius() * (pieceView.hasAttribute("scale") ? ((Vector3) pieceView.getAttribute("scale")).y : 1);

        if (pieceView.colliderShape.type == Piece.ColliderType.MODEL) {
            // Model-collider wheels start with no steering; a max_steering config below can still
            // enable it.
            wheel.setMaxSteering(0);

            ArrayList<ShapeChild> shapeChildren = new ArrayList<>();

            int shapeIndex = 0;

            // shapeIndex counts every ColliderShape marker, tagged or not, so it follows the order
            // of the body's children. Only markers whose tag matches this wheel's marker become
            // wheel shapes.
            for (Marker marker : pieceView.piece.getMarkers()) {
                if (marker.name.equals("ColliderShape")) {
                    if (!marker.tag.isEmpty() && marker.tag.equals(wheelMarker.tag)) {
                        Vector3 center = new Vector3();
                        PolyhedronShape polyhedron = (PolyhedronShape) pieceView.body.children.get(shapeIndex).shape;
                        // Cloned vertices are re-centred and then offset relative to the wheel
                        // centre, so the new polyhedron sits at wheelCenter without changing the
                        // piece's original shape.
                        Vector3[] vertices = ArrayUtils.clone(polyhedron.vertices);

                        Transform.center(vertices, center);
                        center.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
                        Transform.worldPointToLocal(wheelCenter, pieceView.viewMesh.quaternion, center);
                        Transform.translate(vertices, center.x, center.y, center.z);

                        ShapeChild shapeChild = new ShapeChild(new PolyhedronShape(vertices, polyhedron.faces), wheelCenter, null);
                        shapeChild.setTag(wheel);
                        shapeChildren.add(shapeChild);

                        vehicleBody.children.add(shapeChild);
                    }

                    shapeIndex++;
                }
            }

            wheel.setShapes(shapeChildren);
        } else {
            // Other colliders get a generated wheel shape with radius floor(0.8 * radius), e.g.
            // radius 20 gives 16.
            PolyhedronShape wheelShape = vehicleControlList.manager.physicsManager.getWheelShape(Mathf.floor(wheelRadius * 0.8f), pieceView.width, 12);
            ShapeChild shapeChild = new ShapeChild(wheelShape, wheelCenter, null);
            shapeChild.setTag(wheel);

            wheel.setShapes(Collections.singletonList(shapeChild));
            vehicleBody.children.add(shapeChild);
        }

        if (DebugMode.isEnabled(DebugMode.VEHICLE_WHEEL)) {
            vehicleControlList.manager.physicsManager.world.addEventListener((EventListeners.OnPostStepListener) world -> {
                DebugDraw.drawWheel(vehicleControlList.manager.activity.getScene(), wheel);
            });
        }

        boolean isLandVehicle = thisVehicle instanceof LandVehicle;

        if (isLandVehicle) {
            wheel.setEngineForce(((VehicleWheelPiece) pieceView.piece).calculateEngineForce(group, pieceView));
        }

        if (pieceView.hasAttribute("config")) {
            ContentValues config = (ContentValues) pieceView.getAttribute("config");
            if (config.containsKey("max_steering")) {
                // max_steering is read as degrees and stored as radians.
                wheel.setMaxSteering(Mathf.toRadians(config.getInt("max_steering")));
            }

            if (config.containsKey("rolling_dir")) {
                // rolling_dir indexes RollingDirection.values(), so a value outside the enum range
                // throws.
                wheel.setRollingDirection(VehicleWheel.RollingDirection.values()[config.getInt("rolling_dir")]);
            }
        }

        // Negating the absolute value makes every component zero or negative, so mirrored wheels
        // share one right axis; a rotated axis of (1, 0, 0) becomes (-1, 0, 0).
        wheel.setRightAxis(new Vector3(-1, 0, 0).applyQuaternion(pieceView.viewMesh.quaternion).abs().negate());
        wheel.setRadius(wheelRadius);
        // Friction slip is 2 for tracks and 1 for plain wheels on land vehicles, and 0.3 for any
        // other vehicle type.
        wheel.setFrictionSlip(isLandVehicle ? (isTrack ? 2 : 1) : 0.3f);
        wheel.setRollInfluence(0.1f);
        wheel.localPosition.copy(wheelCenter);
        wheel.localQuaternion.copy(pieceView.viewMesh.quaternion);
        wheel.setVisualObject(wheelMesh, !isTrack);

        ((ArrayList<VehicleWheel>) pieceView.getAttribute("wheels")).add(wheel);

        ContactMaterial wheelContactMaterial = vehicleControlList.manager.wheelContactMaterial;
        VehicleWheelPiece wheelPiece = (VehicleWheelPiece) pieceView.piece;

        // Train wheels override the values above: their own contact material, no roll influence
        // and no friction slip. On land vehicles they also double gravity and set auto-levelling
        // to 500.
        if (wheelPiece.isTrainWheel()) {
            wheelContactMaterial = vehicleControlList.manager.trainWheelContactMaterial;
            wheel.setRollInfluence(0);
            wheel.setFrictionSlip(0);

            if (isLandVehicle) {
                thisVehicle.setGravityMultiplier(2);
                ((LandVehicle) thisVehicle).setAutoLevelForce(500);
            }
        }

        // Runs after the train-wheel choice, so every wheel shape gets the final contact material.
        for (ShapeChild shapeChild : wheel.getShapes()) {
            shapeChild.setContactMaterial(wheelContactMaterial);
        }

        thisVehicle.addWheel(wheel);
    }

    /**
     * Turns each wheel piece into one or more VehicleWheels. A subgroup without its own vehicle
     * uses the closest connected vehicle instead. With no vehicle at all, it returns before any
     * wheel piece is moved into the vehicle, and those pieces keep their own bodies.
     */
    private void createWheels() {
        if (group.wheelPieces.isEmpty()) {
            return;
        }

        Vehicle yourVehicle = vehicle;
        if (yourVehicle == null && group.isSubgroup()) {
            VehicleControl connectedVehicle = ConstraintManager.findClosestConnectedVehicle(vehicleControlList, this);
            if (connectedVehicle != null) {
                yourVehicle = connectedVehicle.vehicle;

                // Records this group as a subgroup of the vehicle that now owns its wheels.
                connectedVehicle.group.subgroups.add(group);
            }
        }

        if (yourVehicle == null) {
            return;
        }

        // Land vehicles load looping engine sounds: one per configured land engine piece, plus
        // engine sound 5 for motorcycle groups and sound 1 otherwise.
        if (yourVehicle instanceof LandVehicle) {
            if (!group.enginePieces.isEmpty()) {
                for (PieceView pieceView : group.enginePieces) {
                    if (pieceView.piece instanceof LandVehicleEnginePiece && pieceView.hasAttribute("config")) {
                        String soundName = VehicleEnginePiece.getSoundName(pieceView);
                        vehicleControlList.manager.soundHandler.addSound(soundName, "sounds/" + soundName + ".ogg", true);
                    }
                }
            }

            String soundName;
            if (group.numMotorcyclePieces > 0) {
                soundName = "land_vehicle_engine_5";
            } else {
                soundName = "land_vehicle_engine_1";
            }

            vehicleControlList.manager.soundHandler.addSound(soundName, "sounds/" + soundName + ".ogg", true);
        }

        vehicleControlList.manager.soundHandler.addSound("skid", "sounds/skid.ogg", true);

        // One WheelPieceAnimation covers all wheels of this control.
        pieceAnimations.add(new WheelPieceAnimation(this));

        for (PieceView pieceView : group.wheelPieces) {
            // Wheel pieces are left out of transformAllPiecesToLocalSpace() by load(), so they are
            // moved to local space here.
            transformPieceToLocalSpace(pieceView);

            pieceView.setAttribute("wheels", new ArrayList<VehicleWheel>(1));

            if (pieceView.colliderShape.type == Piece.ColliderType.MODEL) {
                int shapeIndex = 0;
                for (Marker marker : pieceView.piece.getMarkers()) {
                    if (marker.name.equals("ColliderShape")) {
                        // Untagged collider shapes belong to the chassis and are merged into
                        // vehicleBody. Tagged ones become wheel shapes in createWheel().
                        if (marker.tag.isEmpty()) {
                            ShapeChild shapeChild = pieceView.body.children.get(shapeIndex);
                            shapeChild.position.copy(pieceView.colliderMesh.position);
                            shapeChild.quaternion.copy(pieceView.colliderMesh.quaternion);

                            vehicleBody.children.add(shapeChild);
                        }

                        shapeIndex++;
                    }
                }
            }

            if (pieceView.piece instanceof ContinuousTrackPiece) {
                byte trackElementCount = ((ContinuousTrackPiece) pieceView.piece).getElementCount();

                for (Marker marker : pieceView.piece.getMarkers()) {
                    if (marker.name.equals("Wheel")) {
                        // Track wheels take their visual from the animation object at the marker's
                        // first group index plus the track element count.
                        createWheel(yourVehicle, pieceView, marker, pieceView.getAnimationObjectAt(marker.groups[0] + trackElementCount), true);
                    }
                }
            } else {
                for (Marker marker : pieceView.piece.getMarkers()) {
                    if (marker.name.equals("Wheel")) {
                        if (pieceView.viewMesh instanceof SkinnedMesh) {
                            createWheel(yourVehicle, pieceView, marker, pieceView.getAnimationObjectAt(marker.boneIndex), false);
                        } else {
                            createWheel(yourVehicle, pieceView, marker, pieceView.viewMesh, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Updating the matrix first lets world poses be read from the vehicle's current transform.
     */
    private void restoreAllPiecesToScene() {
        vehicleMesh.updateMatrix();

        for (PieceView pieceView : group.pieces) {
            if (pieceView.body == null) {
                continue;
            }

            // Removes the attributes set by createWheels(), setupWings() and possibly other
            // vehicle code.
            pieceView.removeAttribute("wheels");
            pieceView.removeAttribute("connectedPieces");
            pieceView.removeAttribute("isWing");

            restorePieceToScene(pieceView);

            pieceView.body.position.copy(pieceView.colliderMesh.position);
            pieceView.body.quaternion.copy(pieceView.colliderMesh.quaternion);
            // The body gets the piece's world pose and a fresh AABB before it goes back into the
            // world.
            pieceView.body.computeAABB();

            vehicleControlList.manager.physicsManager.world.addBody(pieceView.body);
        }
    }

    /**
     * Tries six directions in the vehicle frame: right, left, up, down, forward and back. It
     * returns the first spot inside the world bounds where the character's box overlaps nothing
     * but vehicle bodies, ground or walls. If no direction works, it returns the last one tried.
     */
    protected Vector3 computeExitPosition() {
        ControllableCharacter controllableCharacter = vehicleControlList.manager.characterControl.controllableCharacter;

        Vector3 vehicleEuler = vehicleMesh.quaternion.toEulerAngles();
        float vehicleRollDegrees = (float) Math.toDegrees(vehicleEuler.z);

        float distance = controllableCharacter.pieceView.body.aabb.getRadius() + 1e-05f;

        Vector3[] directions = {Vector3.right, Vector3.left, Vector3.up, Vector3.down, Vector3.forward, Vector3.back};
        Vector3 exitPosition = new Vector3();
        Quaternion yawQuaternion = new Quaternion().setFromEulerAngles(0, vehicleEuler.y, 0);
        Body groundBody = vehicleControlList.manager.physicsManager.getGroundBody();
        Body[] wallBodies = vehicleControlList.manager.physicsManager.getWallBodies();
        Box3 worldAABB = vehicleControlList.manager.physicsManager.getWorldAABB();
        // A one-element array lets the query lambda write a result the loop can read.
        boolean[] shouldStopQuery = {false};

        DynamicTree.OnQueryListener onQueryListener = node -> {
            shouldStopQuery[0] = !(((Body) node.userData).getTag() instanceof VehicleControl) &&
                    node.userData != groundBody &&
                    !ArrayUtils.contains(wallBodies, node.userData);

            // Returning false stops the broadphase query at the first blocking body.
            return !shouldStopQuery[0];
        };

        for (Vector3 direction : directions) {
            // The offset is half of the group size plus twice the character radius on each axis.
            // For example, a width of 200 with distance 30 gives (200 + 60) / 2 = 130 to the
            // right.
            group.aabb.getSize(exitPosition).add(distance * 2f).divide(2).multiply(direction);
            exitPosition.applyQuaternion(vehicleMesh.quaternion).add(vehicleMesh.position);

            // When the vehicle is nearly level (roll within 6 degrees), the exit point is kept at
            // least the character radius above the vehicle's lowest point.
            if (vehicleRollDegrees >= -6 && vehicleRollDegrees <= 6) {
                exitPosition.y = Math.max(vehicleBody.aabb.min.y + distance, exitPosition.y);
            }

            Box3 characterBox = new Box3();
            characterBox.setFromSize(
                    controllableCharacter.piece.getWidth(),
                    controllableCharacter.piece.getHeight(),
                    controllableCharacter.piece.getDepth()
            );

            // The box is rotated by yaw only, so the character stays upright whatever the
            // vehicle's pitch or roll.
            characterBox.transform(exitPosition, yawQuaternion);

            if (worldAABB.contains(characterBox)) {
                shouldStopQuery[0] = false;

                vehicleControlList.manager.physicsManager.world.broadphase.query(characterBox, onQueryListener);

                if (!shouldStopQuery[0]) {
                    return exitPosition;
                }
            }
        }

        return exitPosition;
    }

    /**
     * Steps run in a set order. vehicleBody is nulled last because restorePieceToScene() still
     * removes shape children from it.
     */
    public void destroy() {
        group.vehicleConnections.clear();

        vehicleBody.setTag(null);
        vehicleBody.remove();

        for (PieceAnimation animation : pieceAnimations) {
            animation.onDestroy();
        }

        restoreAllPiecesToScene();

        if (particleSystem != null) particleSystem.onDestroy();

        vehicleMesh.setTag(null);
        vehicleMesh.remove();

        vehicleBody = null;
        vehicle = null;
    }

    /**
     * Gives each piece that implements PieceAnimationListener the chance to register its animation
     * with this control.
     */
    protected void setupAnimationPieces() {
        for (PieceView pieceView : group.pieces) {
            if (pieceView.piece instanceof PieceAnimationListener) {
                ((PieceAnimationListener) pieceView.piece).onCreateAnimation(vehicleControlList.manager, this, pieceView);
            }
        }
    }

    public void load() {
        Scene scene = vehicleControlList.manager.activity.getScene();

        ArrayList<PieceView> pieceViews = new ArrayList<>();

        // Restores each piece's interaction state, when an interaction manager exists, before any
        // pose is read.
        for (PieceView pieceView : group.pieces) {
            InteractionManager interactionManager = vehicleControlList.manager.characterControl.getInteractionManager();
            if (interactionManager != null) {
                interactionManager.restorePieceState(pieceView, false);
            }

            // Wheel pieces are held back here and handled by createWheels().
            if (!(pieceView.piece instanceof VehicleWheelPiece)) {
                pieceViews.add(pieceView);
            }
        }

        group.computeAABB();
        // The vehicle origin must be set before pieces are moved to local space, since all local
        // offsets are relative to it.
        group.aabb.getCenter(vehicleMesh.position);
        vehicleMesh.updateMatrix();
        vehicleMesh.setTag(this);

        // Only groups that allow it, or the first control in the list, get a Vehicle subclass; the
        // rest get a plain Body below.
        if (group.canInstantiateVehicleClass() || this == vehicleControlList.vehicleControls[0]) {
            instantiateVehicleClass();
        }

        vehicleBody = vehicle != null ? vehicle.getBody() : new Body();
        vehicleBody.setTag(this);
        vehicleBody.setMass(group.totalMass);
        vehicleBody.setVisualObject(vehicleMesh);

        // The body must exist before pieces, engines and wheels add their shapes to it.
        transformAllPiecesToLocalSpace(pieceViews);

        createEngines();
        createWheels();

        if (vehicle instanceof AerialVehicle && group.numMainRotorPieces == 0) {
            setupWings();
        }

        // Runs after createWheels(), so for motorcycle groups it replaces the train-wheel value;
        // two wheels give 2 * 100 = 200.
        if (vehicle instanceof LandVehicle && group.numMotorcyclePieces > 0) {
            ((LandVehicle) vehicle).setAutoLevelForce(group.wheelPieces.size() * 100);
        }

        // Mass properties are computed after every shape has been added.
        vehicleBody.updateMassProperties();
        vehicleBody.setAABBNeedsUpdate(true);

        if (vehicle != null) {
            vehicle.addToWorld(vehicleControlList.manager.physicsManager.world);
        } else {
            vehicleControlList.manager.physicsManager.world.addBody(vehicleBody);
        }

        scene.addChild(vehicleMesh);
    }

    public void update(float deltaTime) {
        if (particleSystem != null) {
            particleSystem.update(deltaTime);
        }

        // Stays 1 without terrain, so nothing is damped and animations run at full speed.
        float submergedFactor = 1;
        if (vehicleControlList.manager.activity.hasTerrain()) {
            submergedFactor = vehicleControlList.manager.activity.getTerrainManager().getSubmergedFactor(vehicleBody.aabb);
            if (submergedFactor < 1) {
                // Velocity is scaled by 1.85 times the submerged factor, capped at 1. For example,
                // 0.4 gives 0.74, while 0.6 gives 1.11, which is capped to 1, so there is no
                // damping.
                vehicleBody.linearVelocity.multiply(Math.min(1.85f * submergedFactor, 1));
            }
        }

        for (PieceAnimation animation : pieceAnimations) {
            // Animations slow down in the same proportion as the vehicle is submerged.
            animation.update(deltaTime * submergedFactor);
        }
    }

    protected void restorePieceToScene(PieceView pieceView) {
        Scene scene = vehicleControlList.manager.activity.getScene();

        // The world pose is read before re-parenting, because the local pose is relative to
        // vehicleMesh.
        pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
        pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);

        pieceView.colliderMesh.setParent(scene);

        if (pieceView.viewMesh != null) {
            scene.addChild(pieceView.viewMesh);
        }

        pieceView.updateViewMeshTransform();

        // Connector pieces keep their animation pose outside vehicle creator mode; every other
        // piece is reset.
        if (vehicleControlList.manager.activity.isVehicleCreatorMode() ||
                !(pieceView.piece instanceof ConnectorPiece)) {
            pieceView.resetAnimationObjectTransform();
        }

        // Shape children leave the vehicle body with a zero offset and no contact material, ready
        // for the piece's own body.
        for (ShapeChild shapeChild : pieceView.body.children) {
            vehicleBody.children.remove(shapeChild);

            shapeChild.position.setZero();
            shapeChild.quaternion.identity();
            shapeChild.setContactMaterial(null);
        }
    }

    /**
     * Created once and attached to vehicleMesh, so its particles follow the vehicle.
     */
    public ParticleSystem getParticleSystem() {
        if (particleSystem == null) {
            particleSystem = new ParticleSystem(vehicleControlList.manager.activity);
            vehicleMesh.addChild(particleSystem.getObject());
        }

        return particleSystem;
    }

    /**
     * Uses the same test as load(): the first control in the list is the main one.
     */
    public boolean isMain() {
        return this == vehicleControlList.vehicleControls[0];
    }
}
