/*
 * Creates physics constraints between the bodies of vehicle controls whose connector pieces join,
 * drives the motorized ones each frame from action-button state, and removes them again. init must
 * run first. For every ordered pair of controls it builds one constraint per joined connection and
 * records it on the connection, in this manager's list and in the physics world. update then reads
 * each constraint's tag config to set motor velocity, limits and sound.
 * removeConstrainedGroupsWith and onDestroy take constraints out of both the list and the world. A
 * static depth-first search finds a connected control that has a vehicle.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.constraints.FixedConstraint;
import com.pelmerio.bricks3dphysics.constraints.HingeConstraint;
import com.pelmerio.bricks3dphysics.constraints.PointToPointConstraint;
import com.pelmerio.bricks3dphysics.constraints.SliderConstraint;
import com.pelmerio.bricks3dphysics.constraints.SpringConstraint;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.Chain;
import com.pelmerio.drawbricks.app.DebugMode;
import com.pelmerio.drawbricks.piece.ChainLinkPiece;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.HingePiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.PistonPiece;
import com.pelmerio.drawbricks.piece.RotatorPiece;
import com.pelmerio.drawbricks.piece.ShockAbsorberPiece;
import com.pelmerio.drawbricks.piece.SocketPiece;

import java.util.ArrayList;

public class ConstraintManager implements EventListeners.OnDestroyListener {
    /**
     * Owner that provides the vehicle controls, plus the manager with its physics world, sound
     * handler, camera position and button state.
     */
    private final VehicleControlList vehicleControlList;
    /**
     * Holds the constraints made by init, in creation order. In update, a constraint's index in
     * this list also forms its sound key "rotator_piece-" + index.
     */
    private final ArrayList<Constraint> constraints = new ArrayList<>();

    public ConstraintManager(VehicleControlList vehicleControlList) {
        this.vehicleControlList = vehicleControlList;
    }

    protected void init() {
        // Each unordered pair of controls is visited twice, once from each side. For socket
        // pieces, the targetConn.constraint == null test stops a pair that was already joined from
        // one side from being joined again from the other.
        for (VehicleControl vc1 : vehicleControlList.vehicleControls) {
            Body vc1BodyLeader = vc1.vehicleBody;

            for (VehicleControl vc2 : vehicleControlList.vehicleControls) {
                if (vc1 == vc2) {
                    continue;
                }

                Body vc2BodyLeader = vc2.vehicleBody;

                for (VehicleConnection localConn : vc1.group.vehicleConnections) {
                    boolean connected;
                    VehicleConnection targetConn = null;
                    // Starts with the local connector's config, if it has one. For a matched
                    // socket pair, the target's config replaces it.
                    ContentValues config = localConn.connectorPiece.hasAttribute("config") ? (ContentValues) localConn.connectorPiece.getAttribute("config") : null;
                    Vector3 vc2Pivot = null;

                    if (localConn.connectorPiece.piece instanceof SocketPiece) {
                        targetConn = localConn.findVehicleConnectionMatch(vc2.group);
                        connected = targetConn != null && targetConn.constraint == null;

                        if (connected) {
                            if (targetConn.connectorPiece.hasAttribute("config")) {
                                config = (ContentValues) targetConn.connectorPiece.getAttribute("config");
                            }
                            // For a socket match, the pivot on vc2 comes straight from the
                            // matching connection.
                            vc2Pivot = targetConn.getLocalPivot();
                        }
                    } else {
                        connected = localConn.isConnectedWith(vc2.group);

                        if (connected) {
                            // For other pieces, vc1's local pivot is moved to world space with
                            // vc1's mesh position and rotation, then into vc2's local space. This
                            // gives both bodies the same world anchor point.
                            vc2Pivot = localConn.getLocalPivot();
                            vc2Pivot.transform(vc1.vehicleMesh.position, vc1.vehicleMesh.quaternion);
                            Transform.worldPointToLocal(vc2.vehicleMesh.position, vc2.vehicleMesh.quaternion, vc2Pivot);
                        }
                    }

                    if (!connected) continue;

                    Constraint constraint = null;

                    // The connection's type string selects the kind of constraint. The config,
                    // when it is still null, falls back to the piece class's default values.
                    switch (localConn.type) {
                        case "Hinge": {
                            Vector3 pivot = localConn.getLocalPivot();
                            Vector3 axis = localConn.getAxis();
                            Marker pivotMarker = localConn.connectorPiece.piece.getMarkerByName("Pivot");
                            Vector3 rotationAxis = localConn.connectorPiece.piece.getMarkerByName("Connector").getDirection();

                            // After each solver update, the bone at the Pivot marker is rotated to
                            // the hinge's current angle around the Connector marker's direction.
                            // This is skipped when the marker is missing or has no bone (boneIndex
                            // -1).
                            HingeConstraint hingeConstraint = new HingeConstraint(vc1BodyLeader, pivot, axis, vc2BodyLeader, vc2Pivot) {
                                @Override
                                public synchronized void update(float delta) {
                                    super.update(delta);

                                    if (pivotMarker != null && pivotMarker.boneIndex != -1) {
                                        Object3D object = localConn.connectorPiece.getAnimationObjectAt(pivotMarker.boneIndex);
                                        object.quaternion.setFromAxisAngle(rotationAxis, getCurrentAngle());
                                    }
                                }
                            };

                            constraint = hingeConstraint;
                            hingeConstraint.setMotorMaxForce(5E7f);

                            // Plain hinge pieces swing freely between -90 and 90. Chain links only
                            // get an ERP of 0.8. Every other hinge is a rotator: its
                            // RotatorPieceConfig tag is what update drives, and the 0,0 limits
                            // lock it until update opens them.
                            if (localConn.connectorPiece.piece instanceof HingePiece) {
                                hingeConstraint.setLimits(-90, 90);
                            } else if (localConn.connectorPiece.piece instanceof ChainLinkPiece) {
                                hingeConstraint.setERP(.8f);
                            } else {
                                if (config == null) config = RotatorPiece.getDefaultValues();

                                hingeConstraint.setTag(new RotatorPieceConfig(config));
                                hingeConstraint.setMotorEnabled(config.getInt("speed") > 0);
                                hingeConstraint.setLimits(0, 0);
                            }
                            break;
                        }

                        case "Slider": {
                            Vector3 pivot = localConn.getLocalPivot();
                            Vector3 axis = localConn.getAxis();
                            Marker pistonMarker = localConn.connectorPiece.piece.getMarkerByName("Piston");
                            // The piston bone's y position follows the slider's current position
                            // after every update.
                            SliderConstraint sliderConstraint = new SliderConstraint(vc1BodyLeader, pivot, axis, vc2BodyLeader, vc2Pivot) {
                                @Override
                                public synchronized void update(float delta) {
                                    super.update(delta);
                                    localConn.connectorPiece.getAnimationObjectAt(pistonMarker.boneIndex).position.y = getCurrentPosition();
                                }
                            };

                            constraint = sliderConstraint;
                            sliderConstraint.setMotorMaxForce(5E7f);

                            if (config == null) config = PistonPiece.getDefaultValues();

                            // The PistonPieceConfig tag lets update drive this slider. Limits of
                            // 0,0 hold the piston closed until its button is pressed.
                            sliderConstraint.setTag(new PistonPieceConfig(config));
                            sliderConstraint.setMotorEnabled(config.getInt("speed") > 0);
                            sliderConstraint.setLimits(0, 0);

                            break;
                        }

                        case "Spring": {
                            if (config == null) config = ShockAbsorberPiece.getDefaultValues();

                            Vector3 pivot = localConn.getLocalPivot();
                            Vector3 axis = localConn.getAxis();
                            Marker upperRodMarker = localConn.connectorPiece.piece.getMarkerByName("UpperRod");
                            Marker springMarker = localConn.connectorPiece.piece.getMarkerByName("Spring");
                            // The rod's rest height is the center y of the UpperRod marker. The
                            // limits below let the spring compress by that much and extend by 0.1.
                            float upperRodMax = upperRodMarker.getCenter().y;

                            SpringConstraint springConstraint = new SpringConstraint(vc1BodyLeader, pivot, axis, vc2BodyLeader, vc2Pivot) {
                                @Override
                                public synchronized void update(float delta) {
                                    super.update(delta);
                                    float position = getCurrentPosition();

                                    Object3D upperRodObject = localConn.connectorPiece.getAnimationObjectAt(upperRodMarker.boneIndex);
                                    upperRodObject.position.y = upperRodMax + position;

                                    Object3D springObject = localConn.connectorPiece.getAnimationObjectAt(springMarker.boneIndex);
                                    float halfPieceHeight = localConn.connectorPiece.piece.getHeight();
                                    // The spring mesh is stretched by (position + h) / h, where h
                                    // is the piece height. For example, h 10 and position -4 give
                                    // a scale of 0.6.
                                    springObject.scale.y = Math.abs((position + halfPieceHeight) / halfPieceHeight);
                                }
                            };

                            constraint = springConstraint;
                            springConstraint.setLimits(-upperRodMax, 0.1f);
                            // The stiffness from the two bodies is scaled by the stored
                            // percentage, so a stiffness of 50 gives half. A damping of 30 becomes
                            // 0.3.
                            springConstraint.setStiffness(SpringConstraint.calculateStiffness(vc1BodyLeader, vc2BodyLeader, 2f) * (config.getInt("stiffness") / 100f));
                            springConstraint.setDamping(config.getInt("damping") / 100f);

                            break;
                        }

                        case "PointToPoint": {
                            Vector3 pivot = localConn.getLocalPivot();
                            constraint = new PointToPointConstraint(vc1BodyLeader, pivot, vc2BodyLeader, vc2Pivot);
                            break;
                        }

                        case "Chain": {
                            Vector3 pivot = localConn.getLocalPivot();
                            // A chain is only reached through a SocketPiece, and a connected
                            // socket always has a non-null targetConn. A receptacle socket
                            // reverses the ends, so the chain starts on vc2 and its link visuals
                            // come from the target piece.
                            SocketPiece socketPiece = (SocketPiece) localConn.connectorPiece.piece;
                            boolean reversedOrder = socketPiece.isReceptacle();
                            PieceView linkPieceView = reversedOrder ? targetConn.connectorPiece : localConn.connectorPiece;
                            Object3D chainMesh = reversedOrder ? vc2.vehicleMesh : vc1.vehicleMesh;
                            int chainLinkCount = 0;

                            // The number of physics links equals the number of markers named Link
                            // on the piece that shows the links.
                            for (Marker marker : linkPieceView.piece.getMarkers()) {
                                if (marker.name.equals("Link")) {
                                    chainLinkCount++;
                                }
                            }

                            Chain chain = reversedOrder ? new Chain(vc2BodyLeader, vc2Pivot, vc1BodyLeader, pivot) : new Chain(vc1BodyLeader, pivot, vc2BodyLeader, vc2Pivot);
                            chain.setLinkCount(chainLinkCount);
                            // For each link, the origin is taken from world space into the chain
                            // mesh's space, then into the piece view's space. The direction goes
                            // through the same two rotations, and the link mesh is then turned to
                            // face it.
                            chain.setOnUpdateVisualObject((index, origin, direction) -> {
                                Object3D linkMesh = linkPieceView.getAnimationObjectAt(index);
                                Transform.worldPointToLocal(chainMesh.position, chainMesh.quaternion, origin, linkMesh.position);
                                Transform.worldPointToLocal(linkPieceView.viewMesh.position, linkPieceView.viewMesh.quaternion, linkMesh.position);
                                Transform.worldDirectionToLocal(chainMesh.quaternion, direction, direction);
                                Transform.worldDirectionToLocal(linkPieceView.viewMesh.quaternion, direction, direction);
                                linkMesh.quaternion.lookAt(direction);
                            });

                            constraint = chain.getConstraint();
                            break;
                        }

                        case "Gear": {
                            Vector3 pivot = localConn.getLocalPivot();
                            Vector3 axis = localConn.getAxis();
                            // A gear facing another connector piece becomes a rigid joint.
                            // Otherwise it becomes a hinge with no motor and no tag, which update
                            // ignores.
                            if (localConn.frontPiece.piece instanceof ConnectorPiece) {
                                constraint = new FixedConstraint(vc1BodyLeader, vc2BodyLeader);
                            } else {
                                constraint = new HingeConstraint(vc1BodyLeader, pivot, axis, vc2BodyLeader, vc2Pivot);
                            }
                            break;
                        }
                    }

                    // In debug mode, the constraint is drawn after every physics step.
                    if (DebugMode.isEnabled(DebugMode.VEHICLE_CONSTRAINT)) {
                        Constraint debugConstraint = constraint;
                        vehicleControlList.manager.physicsManager.world.addEventListener((EventListeners.OnPostStepListener) delta ->
                                DebugDraw.drawConstraint(vehicleControlList.manager.activity.getScene(), debugConstraint, 4f));
                    }

                    // Storing the constraint on both ends is what makes the reverse visit of a
                    // socket pair see a non-null constraint and skip it.
                    localConn.constraint = constraint;

                    if (targetConn != null) targetConn.constraint = constraint;

                    constraints.add(constraint);
                    vehicleControlList.manager.physicsManager.world.addConstraint(constraint);
                }
            }
        }
    }

    private void playSound(Constraint constraint, float velocity, float speed, int soundId) {
        // The distance is a squared distance from the constraint's center to the camera.
        float distance = constraint.getCenter(vehicleControlList.manager.tmpVector).distanceToSq(vehicleControlList.manager.characterControl.cameraWorldPosition);
        // The motion factor is clamped to [0.1, 1], so a velocity of 0.05 still plays at 0.1 of
        // the distance volume. Pitch goes from 0.5 to 0.6 as speed goes from 0 to 1, so speed 0.5
        // gives 0.55.
        float volume = SoundUtils.calculateVolume(distance, 4000) * Mathf.clamp(velocity, 0.1f, 1f);
        vehicleControlList.manager.soundHandler.play("rotator_piece-" + soundId, volume, Mathf.lerp(.5f, .6f, speed));
    }

    protected void update(float delta) {
        // The loop is indexed because i is also the sound id. Only constraints tagged with a
        // ConnectorPieceConfig (rotators and pistons) are driven.
        for (int i = 0; i < constraints.size(); i++) {
            Constraint constraint = constraints.get(i);

            if (constraint.getTag() instanceof ConnectorPieceConfig) {
                ConnectorPieceConfig config = (ConnectorPieceConfig) constraint.getTag();

                if (constraint instanceof HingeConstraint) {
                    RotatorPieceConfig rotatorPieceConfig = (RotatorPieceConfig) config;
                    HingeConstraint hingeConstraint = (HingeConstraint) constraint;
                    // A zero direction means idle. A non-zero direction is multiplied into the
                    // motor velocity.
                    byte direction = vehicleControlList.manager.getActionButtonState(rotatorPieceConfig.actionButton, rotatorPieceConfig.group, rotatorPieceConfig.stayPowered);

                    if (direction == 0) {
                        if (rotatorPieceConfig.rotationFrameManager != null) {
                            rotatorPieceConfig.rotationFrameManager.reset();
                        }

                        float currentVelocity = hingeConstraint.getMotorTargetVelocity();
                        hingeConstraint.setMotorTargetVelocity(0);

                        // The limits are frozen at the current angle, converted to degrees, only
                        // on the frame the motor stops. This holds the hinge in place without
                        // resetting the limits on every idle frame.
                        if (currentVelocity != 0) {
                            float currentAngle = Mathf.toDegrees(hingeConstraint.getCurrentAngle());
                            hingeConstraint.setLimits(currentAngle, currentAngle);
                        }

                        vehicleControlList.manager.soundHandler.stop("rotator_piece-" + i);
                    } else {
                        if (rotatorPieceConfig.invert) {
                            direction *= -1;
                        }

                        // The target velocity is twice the speed fraction, so speed 0.5 with
                        // direction 1 gives a velocity of 1.
                        hingeConstraint.setMotorTargetVelocity(2 * rotatorPieceConfig.speed * direction);

                        // A minimum and maximum angle of 180 both mean unlimited rotation, so the
                        // limits are widened to plus or minus 1e5.
                        if (rotatorPieceConfig.minAngle == 180 && rotatorPieceConfig.maxAngle == 180) {
                            hingeConstraint.setLimits(-1e5f, 1e5f);
                        } else {
                            // The minimum angle is negated, so a min of 45 and a max of 90 give
                            // limits of -45 to 90.
                            hingeConstraint.setLimits(-rotatorPieceConfig.minAngle, rotatorPieceConfig.maxAngle);
                        }

                        if (rotatorPieceConfig.rotationFrameManager != null) {
                            rotatorPieceConfig.rotationFrameManager.update(delta, hingeConstraint);
                        }

                        // The sound plays while the hinge actually turns, at an angle rate of at
                        // least 1e-4. Otherwise it stops.
                        float absCurrentVelocity = Math.abs(hingeConstraint.getCurrentAngleRate());

                        if (absCurrentVelocity >= 1e-4f) {
                            playSound(constraint, absCurrentVelocity, rotatorPieceConfig.speed, i);
                        } else {
                            vehicleControlList.manager.soundHandler.stop("rotator_piece-" + i);
                        }
                    }

                } else if (constraint instanceof SliderConstraint) {
                    SliderConstraint sliderConstraint = (SliderConstraint) constraint;
                    // Pistons always use the activation button for their group and are never kept
                    // powered.
                    byte direction = vehicleControlList.manager.getActionButtonState(ActionButton.ACTIVATION_BUTTON, config.group, false);

                    if (direction == 0) {
                        float currentVelocity = sliderConstraint.getMotorTargetVelocity();
                        sliderConstraint.setMotorTargetVelocity(0);

                        // As with the hinge, the slider is locked at its current position only
                        // when its motor has just stopped.
                        if (currentVelocity != 0) {
                            float currentPosition = sliderConstraint.getCurrentPosition();
                            sliderConstraint.setLimits(currentPosition, currentPosition);
                        }
                    } else {
                        PistonPieceConfig pistonPieceConfig = (PistonPieceConfig) config;
                        // For example, speed 0.5 moves at 50 units, and a maxDistance of 2 allows
                        // travel from 0 to 64.
                        sliderConstraint.setMotorTargetVelocity(pistonPieceConfig.speed * 100 * direction);
                        sliderConstraint.setLimits(0, pistonPieceConfig.maxDistance * 32);
                    }

                    // The rate is measured along the commanded direction. When idle, the direction
                    // is 0, so the velocity is 0 and the sound stops.
                    float velocity = sliderConstraint.getCurrentPositionRate() * direction;

                    if (velocity >= 3) {
                        playSound(constraint, 1, config.speed, i);
                    } else {
                        vehicleControlList.manager.soundHandler.stop("rotator_piece-" + i);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes every constraint this manager created from the world, then empties the list.
        for (Constraint constraint : constraints) {
            vehicleControlList.manager.physicsManager.world.removeConstraint(constraint);
        }
        constraints.clear();
    }

    protected void removeConstrainedGroupsWith(PieceView selectedPiece) {
        ArrayList<VehicleConnection> constraintsToRemove = new ArrayList<>();

        // For each control, the connections that use the piece as connector, front or back are
        // gathered first. They are then removed one by one from the list, the world and the group,
        // and each connector piece is destroyed. The gathered list is emptied before the next
        // control is checked.
        for (int i = 0; i < vehicleControlList.vehicleControls.length; i++) {
            VehicleControl vehicleControl = vehicleControlList.vehicleControls[i];

            for (int j = 0; j < vehicleControl.group.vehicleConnections.size(); j++) {
                VehicleConnection connection = vehicleControl.group.vehicleConnections.get(j);

                if (connection.connectorPiece == selectedPiece || connection.frontPiece == selectedPiece || connection.backPiece == selectedPiece) {
                    constraintsToRemove.add(connection);
                }
            }

            while (!constraintsToRemove.isEmpty()) {
                VehicleConnection connection = constraintsToRemove.remove(constraintsToRemove.size() - 1);
                constraints.remove(connection.constraint);
                vehicleControlList.manager.physicsManager.world.removeConstraint(connection.constraint);
                vehicleControl.group.vehicleConnections.remove(connection);
                vehicleControlList.destroyPiece(connection.connectorPiece);
            }
        }
    }

    protected void correctConstraintPositions(Body body, Vector3 parentOriginDiff) {
        // Once a body's origin has moved by parentOriginDiff, the anchor on that body's side of
        // each world constraint is shifted back by the same amount. For example, a diff of (1,0,0)
        // turns an anchor at (3,2,0) into (2,2,0).
        for (Constraint constraint : body.getWorld().getConstraints()) {
            if (constraint.bodyA == body) {
                constraint.localPointA.sub(parentOriginDiff);
            } else if (constraint.bodyB == body) {
                constraint.localPointB.sub(parentOriginDiff);
            }

            // Every constraint tagged with a Chain is invalidated, whether or not it touches this
            // body.
            if (constraint.getTag() instanceof Chain) {
                ((Chain) constraint.getTag()).invalidate();
            }
        }
    }

    /**
     * Finds the nearest vehicle control that has a vehicle and is connected,
     * directly or through other vehicle controls, to the given one.
     */
    public static VehicleControl findClosestConnectedVehicle(VehicleControlList list, VehicleControl vehicleControl) {
        // The search starts with an empty set of visited mesh ids.
        return findClosestConnectedVehicle(list, vehicleControl, new ArrayIntSet());
    }

    private static VehicleControl findClosestConnectedVehicle(VehicleControlList list, VehicleControl vehicleControl, ArrayIntSet uuidList) {
        // Mesh ids already visited are skipped, which keeps the recursion from cycling between
        // controls.
        uuidList.put(vehicleControl.vehicleMesh.id);

        for (VehicleControl anotherVehicleControl : list.vehicleControls) {
            int id = anotherVehicleControl.vehicleMesh.id;

            if (uuidList.contains(id)) continue;

            boolean found = false;

            // A link counts in either direction: this control's connection to the other, or the
            // other's connection back to this one.
            for (VehicleConnection ownConn : vehicleControl.group.vehicleConnections) {
                if (ownConn.isConnectedWith(anotherVehicleControl.group)) {
                    if (anotherVehicleControl.vehicle != null) {
                        return anotherVehicleControl;
                    } else {
                        uuidList.put(anotherVehicleControl.vehicleMesh.id);
                        // The first connected control without a vehicle is searched from, and that
                        // branch's result is returned even when it is null. No other candidate is
                        // tried after that.
                        return findClosestConnectedVehicle(list, anotherVehicleControl, uuidList);
                    }
                }
            }

            for (VehicleConnection anotherVehicleControlConn : anotherVehicleControl.group.vehicleConnections) {
                if (anotherVehicleControlConn.isConnectedWith(vehicleControl.group)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                if (anotherVehicleControl.vehicle != null) {
                    return anotherVehicleControl;
                } else {
                    uuidList.put(anotherVehicleControl.vehicleMesh.id);
                    return findClosestConnectedVehicle(list, anotherVehicleControl, uuidList);
                }
            }
        }

        // Null when no unvisited control is connected to this one.
        return null;
    }
}
