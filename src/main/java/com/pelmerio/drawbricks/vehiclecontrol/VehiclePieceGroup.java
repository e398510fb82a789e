package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.drawbricks.piece.AerialVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.CameraPiece;
import com.pelmerio.drawbricks.piece.MotorcyclePiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.piece.VehicleWheelPiece;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * A set of vehicle pieces that moves as one body, with the pieces sorted into the kinds the
 * vehicle control needs (engines, wheels, cameras) and their summed mass. A group that holds a
 * vehicle connection is a subgroup: it hangs from another group through a connector piece.
 */
public class VehiclePieceGroup implements Comparable<VehiclePieceGroup> {
    private static final int[] DEBUG_COLORS = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff};

    public final ArrayList<PieceView> pieces = new ArrayList<>();
    public final ArrayList<PieceView> enginePieces = new ArrayList<>();
    public final ArrayList<PieceView> wheelPieces = new ArrayList<>();
    public final ArrayList<PieceView> cameraPieces = new ArrayList<>();
    /**
     * Groups whose wheels this group's vehicle drives.
     */
    public final ArrayList<VehiclePieceGroup> subgroups = new ArrayList<>();
    public final ArrayList<VehicleConnection> vehicleConnections = new ArrayList<>();
    public final Box3 aabb = new Box3();
    public int numMainRotorPieces = 0;
    public int numMotorcyclePieces = 0;
    public float totalMass = 0;

    public void addPiece(PieceView pieceView) {
        if (pieces.contains(pieceView)) return;
        pieces.add(pieceView);
        totalMass += pieceView.colliderShape != null ? pieceView.colliderShape.mass : 0;

        if (pieceView.piece instanceof VehicleEnginePiece) {
            enginePieces.add(pieceView);
            if (pieceView.piece instanceof AerialVehicleEnginePiece
                    && ((AerialVehicleEnginePiece) pieceView.piece).getCategory() == AerialVehicleEnginePiece.Category.MAIN_ROTOR) {
                numMainRotorPieces++;
            }
        } else if (pieceView.piece instanceof VehicleWheelPiece) {
            wheelPieces.add(pieceView);
        } else if (pieceView.piece instanceof CameraPiece) {
            cameraPieces.add(pieceView);
        }
        if (pieceView.piece instanceof MotorcyclePiece) {
            numMotorcyclePieces++;
        }
    }

    public void addAllPiecesFrom(VehiclePieceGroup group) {
        for (PieceView pieceView : group.pieces) {
            addPiece(pieceView);
        }
    }

    public void removePiece(PieceView pieceView) {
        if (!pieces.remove(pieceView)) return;
        totalMass -= pieceView.colliderShape != null ? pieceView.colliderShape.mass : 0;
        enginePieces.remove(pieceView);
        wheelPieces.remove(pieceView);
        cameraPieces.remove(pieceView);
        if (pieceView.piece instanceof AerialVehicleEnginePiece
                && ((AerialVehicleEnginePiece) pieceView.piece).getCategory() == AerialVehicleEnginePiece.Category.MAIN_ROTOR) {
            numMainRotorPieces--;
        }
        if (pieceView.piece instanceof MotorcyclePiece) {
            numMotorcyclePieces--;
        }
    }

    public PieceView getPieceAt(int index) {
        return pieces.get(index);
    }

    public boolean containsPiece(PieceView pieceView) {
        return pieceView != null && pieces.contains(pieceView);
    }

    public boolean isSubgroup() {
        return !vehicleConnections.isEmpty();
    }

    /**
     * Whether the group drives itself and so gets its own Vehicle: it holds engine pieces, or it
     * rolls on its own wheels without hanging from another group. A subgroup with wheels only
     * lends them to the vehicle it is connected to.
     */
    public boolean canInstantiateVehicleClass() {
        return !enginePieces.isEmpty() || (!isSubgroup() && !wheelPieces.isEmpty());
    }

    /**
     * Whether a piece lies on the target's side of a connector: it is the target piece, or it
     * touches it (by the "connectedPieces" lists that separating the vehicle builds). The connector
     * itself never counts, and without a target nothing does.
     */
    protected boolean isConnectedWithTargetPiece(PieceView pieceView, PieceView connectorPiece, PieceView targetPiece) {
        if (targetPiece == null || pieceView == connectorPiece) return false;
        if (pieceView == targetPiece) return true;
        Object connectedPieces = pieceView.getAttribute("connectedPieces");
        return connectedPieces instanceof ArrayList
                ? ((ArrayList<?>) connectedPieces).contains(targetPiece)
                : pieceView.isConnectedWith(targetPiece, false);
    }

    /**
     * Drops the pieces that do not touch the rest of the group: only the pieces reachable by
     * contact from the seed stay. The seed is the connector of the group's first connection, or
     * else the piece of the largest set of touching pieces. Returns the dropped pieces.
     */
    public ArrayList<PieceView> removeUnconnectedPieces() {
        ArrayList<PieceView> keep = null;
        if (!vehicleConnections.isEmpty() && pieces.contains(vehicleConnections.get(0).connectorPiece)) {
            keep = collectTouching(vehicleConnections.get(0).connectorPiece);
        } else {
            ArrayList<PieceView> left = new ArrayList<>(pieces);
            while (!left.isEmpty()) {
                ArrayList<PieceView> component = collectTouching(left.get(0));
                left.removeAll(component);
                if (keep == null || component.size() > keep.size()) {
                    keep = component;
                }
                // No later set can be larger than what is left.
                if (keep.size() >= left.size()) break;
            }
        }

        ArrayList<PieceView> dropped = new ArrayList<>();
        if (keep == null) return dropped;
        for (PieceView pieceView : new ArrayList<>(pieces)) {
            if (!keep.contains(pieceView)) {
                removePiece(pieceView);
                dropped.add(pieceView);
            }
        }
        return dropped;
    }

    /**
     * The pieces of the group reachable from seed through pieces that touch each other.
     */
    private ArrayList<PieceView> collectTouching(PieceView seed) {
        ArrayList<PieceView> component = new ArrayList<>();
        ArrayList<PieceView> left = new ArrayList<>(pieces);
        ArrayDeque<PieceView> queue = new ArrayDeque<>();
        left.remove(seed);
        component.add(seed);
        queue.add(seed);
        while (!queue.isEmpty()) {
            PieceView current = queue.poll();
            for (int i = left.size() - 1; i >= 0; i--) {
                PieceView other = left.get(i);
                // Whole colliders: a connector's connector shape touches the other group's side.
                if (current.isConnectedWith(other, false)) {
                    left.remove(i);
                    component.add(other);
                    queue.add(other);
                }
            }
        }
        return component;
    }

    /**
     * The world-space box around every piece of the group.
     */
    public Box3 computeAABB() {
        aabb.makeEmpty();
        Box3 box = new Box3();
        for (PieceView pieceView : pieces) {
            aabb.union(pieceView.computeBoundingBox(box, true));
        }
        return aabb;
    }

    /**
     * Marks the centre of every piece with the colour of the group index.
     */
    public void debugDraw(Scene scene, int index) {
        int color = DEBUG_COLORS[index % DEBUG_COLORS.length];
        Vector3 position = new Vector3();
        for (PieceView pieceView : pieces) {
            pieceView.colliderMesh.getWorldPosition(position);
            DebugDraw.drawPoint(scene, position, color, 8, pieceView.colliderMesh.id);
        }
    }

    public void clear() {
        pieces.clear();
        enginePieces.clear();
        wheelPieces.clear();
        cameraPieces.clear();
        subgroups.clear();
        vehicleConnections.clear();
        numMainRotorPieces = 0;
        numMotorcyclePieces = 0;
        totalMass = 0;
        aabb.makeEmpty();
    }

    /**
     * Groups that drive themselves come first, then the heavier ones, so that after sorting the
     * chassis is the first group and its control the main one.
     */
    @Override
    public int compareTo(VehiclePieceGroup other) {
        int r = Boolean.compare(isSubgroup(), other.isSubgroup());
        if (r == 0) {
            r = Boolean.compare(other.canInstantiateVehicleClass(), canInstantiateVehicleClass());
        }
        if (r == 0) {
            r = Float.compare(other.totalMass, totalMass);
        }
        return r;
    }
}
