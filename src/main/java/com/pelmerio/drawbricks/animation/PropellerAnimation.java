/*
 * Spins a propeller-like piece's mesh from engine state, choosing axis and source by vehicle type.
 * A helicopter's main rotor turns about y with this animation's engine and its propeller turns
 * about z from the helicopter's first engine; an aeroplane turns the whole mesh about z; a sea
 * vehicle's outboard motor turns only its child named Fan about a pivot. Any other vehicle type,
 * or a piece matching none of these cases, leaves the mesh untouched.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.math.Euler;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.physics.vehicle.Aeroplane;
import com.pelmerio.bricks3dengine.physics.vehicle.Engine;
import com.pelmerio.bricks3dengine.physics.vehicle.Helicopter;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehiclePiece;

import java.util.ArrayList;

public class PropellerAnimation extends PieceAnimation {
    private final Engine engine;

    public PropellerAnimation(PieceView pieceView, Engine engine) {
        super(pieceView);
        this.engine = engine;
    }

    @Override
    public void animate(float timeStep) {
        VehiclePiece vehiclePiece = (VehiclePiece) pieceView.piece;
        if (vehicle instanceof Helicopter) {
            ArrayList<Engine> engines = ((Helicopter) vehicle).getEngines();
            // The rotation is read, one axis changed and written back, so the other axes keep
            // their values.
            Euler rotation = pieceView.viewMesh.getRotation();

            if (vehiclePiece.isMainRotor()) {
                rotation.y = engine.getRotation();
            } else if (vehiclePiece.isPropeller() && !engines.isEmpty()) {
                // Follows the helicopter's first engine rather than this one, reversed and scaled:
                // an engine rotation of 4 gives -3.
                rotation.z = engines.get(0).getRotation() * -.75f;
            }
            pieceView.viewMesh.setRotation(rotation);
        } else if (vehicle instanceof Aeroplane) {
            Euler rotation = pieceView.viewMesh.getRotation();
            rotation.z = engine.getRotation();
            pieceView.viewMesh.setRotation(rotation);
        } else if (vehicle instanceof SeaVehicle) {
            if (vehiclePiece.isOutboardMotor()) {
                Object3D viewMesh = pieceView.viewMesh;
                Object3D fanMesh = viewMesh.find("Fan");
                Euler rotation = fanMesh.getRotation();
                rotation.z = engine.getRotation();
                // The engine's tag is cast to Vector3 and used as the pivot for the fan's
                // rotation.
                fanMesh.setRotation(rotation, (Vector3) engine.getTag());
            }
        }
    }
}
