package com.pelmerio.drawbricks.vehiclecreator;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

/**
 * Mirrors the vehicle being built across its middle line, the plane x = 0 of the vehicle creator's
 * grid (the vehicle faces +z). While it is open the plane is shown and a dialog asks to go on;
 * confirming gives each piece off the plane a mirrored twin on the other side, unless a piece
 * already stands there. Nothing is removed, so a half-built vehicle becomes whole and a symmetric
 * one stays as it is. Closing the dialog, or back, cancels.
 */
public class MirrorVehicle {
    public static final float MIDDLE = 0;
    /**
     * How far from the plane a piece's centre may lie and still count as on it, and how close a
     * piece must be to the mirrored place to count as the twin.
     */
    private static final float TOLERANCE = 1;

    private final MainActivity activity;
    private Mesh planeMesh;
    private ContentDialog dialog;
    private boolean cancelled = false;

    public MirrorVehicle(MainActivity activity) {
        this.activity = activity;
        showPlane();
        dialog = ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.mirror_vehicle_message, value -> {
            mirror();
            return true;
        });
        // Confirm, cancel and a tap outside all close the dialog, and each ends the mirroring.
        dialog.setOnDismissListener(d -> cancel());
    }

    private ArrayList<PieceView> getPieces() {
        ArrayList<PieceView> pieces = new ArrayList<>();
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object)) {
                pieces.add((PieceView) object.getTag());
            }
        }
        return pieces;
    }

    private void showPlane() {
        ArrayList<PieceView> pieces = getPieces();
        if (pieces.isEmpty()) return;
        Box3 box = new Box3().makeEmpty();
        Box3 pieceBox = new Box3();
        for (PieceView pieceView : pieces) {
            box.union(pieceView.computeBoundingBox(pieceBox));
        }
        Vector3 size = box.getSize().add(32);
        Vector3 center = box.getCenter();
        MeshMaterial material = new MeshMaterial(0x00B0FF);
        material.setOpacity(0.3f).setTransparent(true).setDepthWrite(false).setFaceCulling(Material.FaceCulling.NONE);
        // A plane across z and y, turned to face along x.
        planeMesh = new Mesh(new PlaneGeometry(size.z, size.y).rotateY((float) (Math.PI / 2)), material);
        planeMesh.position.set(MIDDLE, center.y, center.z);
        activity.getScene().addChild(planeMesh);
        activity.render();
    }

    /**
     * Adds the missing twins and returns them.
     */
    public ArrayList<PieceView> mirror() {
        ArrayList<PieceView> pieces = getPieces();
        ArrayList<PieceView> twins = new ArrayList<>();
        Vector3 mirrored = new Vector3();
        PieceHelper pieceHelper = activity.getPieceHelper();

        for (PieceView pieceView : pieces) {
            Vector3 position = pieceView.colliderMesh.position;
            if (Math.abs(position.x - MIDDLE) <= TOLERANCE) continue;
            mirrored.set(2 * MIDDLE - position.x, position.y, position.z);
            if (hasPieceAt(pieces, mirrored) || hasPieceAt(twins, mirrored)) continue;

            PieceView twin = PieceHelper.mirrorPiece(pieceView.clone(), MIDDLE);
            activity.objects.add(twin.colliderMesh);
            pieceHelper.addToScene(twin);
            twin.updateViewMeshTransform();
            twins.add(twin);
        }

        if (!twins.isEmpty()) {
            activity.getVisualGrid().expand();
            activity.historyManager.save(R.string.mirror_vehicle);
        }
        activity.render();
        return twins;
    }

    private static boolean hasPieceAt(ArrayList<PieceView> pieces, Vector3 position) {
        for (PieceView pieceView : pieces) {
            if (pieceView.colliderMesh.position.distanceToSq(position) <= TOLERANCE * TOLERANCE) {
                return true;
            }
        }
        return false;
    }

    public void cancel() {
        if (cancelled) return;
        cancelled = true;
        if (planeMesh != null) {
            planeMesh.remove();
            planeMesh.getGeometry().onDestroy();
            planeMesh = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        activity.render();
    }
}
