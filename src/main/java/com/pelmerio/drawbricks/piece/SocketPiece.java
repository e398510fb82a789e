/*
 * Turns a model piece into a connector; its receptacle role comes from the filename prefix, and it
 * is enabled only in vehicle creator mode. A receptacle whose Connector marker is tagged Hinge
 * uses a settings tool. For such a piece, the create, transform and destroy callbacks keep an
 * arrow helper in step with the view, and the content dialog edits the values held by load. Two
 * sockets connect at the front when one is a receptacle, the other is not, and every vertex of the
 * first's Connector marker meets a vertex of a same-tag Connector marker on the other in world
 * space.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.ArrowHelper;

public class SocketPiece extends ModelPiece implements BaseConfigurablePiece, ConnectorPiece {
    /**
     * These are the config values the dialog edits; load sets them and onConfigChanged clears
     * them.
     */
    private ContentValues values;
    private boolean receptacle = false;

    public SocketPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public void setFilename(String filename) {
        super.setFilename(filename);
        // This is recomputed on every filename change, and a null filename throws
        // NullPointerException here.
        receptacle = filename.startsWith("socket_receptacle");
    }

    public boolean isReceptacle() {
        return receptacle;
    }

    @Override
    public boolean isEnabled() {
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        if (isUseSettingsTool()) ArrowHelper.destroy(pieceView);
    }

    @Override
    public void onCreate(PieceView pieceView) {
        if (isUseSettingsTool()) ArrowHelper.create(pieceView);
    }

    @Override
    public void onTransform(PieceView pieceView) {
        if (isUseSettingsTool()) ArrowHelper.update(pieceView);
    }

    @Override
    public boolean isUseSettingsTool() {
        MainActivity activity = helper.getActivity();
        Marker connectorMarker = getMarkerByName("Connector");
        // && short-circuits, so the null check guards isVehicleCreatorMode and the tag is read
        // only for a receptacle; the Connector marker is looked up before any of these checks.
        return activity != null && activity.isVehicleCreatorMode() && receptacle
                && connectorMarker.tag.equals("Hinge");
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable removePresetCallback) {
        return RotatorPiece.createContentDialog(activity, pieceView, values, removePresetCallback);
    }

    @Override
    public void setUseBackMarker(boolean useBackMarker) {
    }

    @Override
    public void load(ContentValues values) {
        // The piece keeps a clone, or RotatorPiece defaults when values is null.
        this.values = values != null ? values.clone() : RotatorPiece.getDefaultValues();
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // This stores a clone on the view and then clears values, so load must run again before
        // the next dialog or config change.
        pieceView.setAttribute("config", values.clone());
        ArrowHelper.update(pieceView);
        this.values = null;
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // The connector shape is the box from getBuilder(4, 4, 4) with its vertices shifted by the
        // Back marker's center.
        Vector3 center = getMarkerByName("Back").getCenter();
        PolyhedronShape.Builder builder = BoxShape.getBuilder(4, 4, 4);
        Transform.translate(builder.getVertices(), center.x, center.y, center.z);
        return new PolyhedronShape[]{new PolyhedronShape(builder)};
    }

    @Override
    public boolean isConnectedWithFrontPiece(PieceView pieceView, PieceView pieceView2) {
        // Only a receptacle and a non-receptacle socket can join, so two sockets of the same kind
        // return false.
        if (pieceView.piece instanceof SocketPiece && pieceView2.piece instanceof SocketPiece
                && ((SocketPiece) pieceView.piece).isReceptacle() != ((SocketPiece) pieceView2.piece).isReceptacle()) {
            Marker marker = pieceView.piece.getMarkerByName("Connector");
            // Each vertex takes three floats, so a marker of 12 floats has vertexCount 4 and needs
            // 4 matches.
            int vertexCount = marker.vertices.length / 3;
            Vector3 vertex = new Vector3();
            Vector3 frontPieceVertex = new Vector3();

            for (Marker backMarker : pieceView2.piece.getMarkers()) {
                if (backMarker.name.equals("Connector") && marker.tag.equals(backMarker.tag)) {
                    int vertexMatches = 0;
                    for (int i = 0; i < marker.vertices.length; i += 3) {
                        // Both markers are moved by their collider mesh's position and rotation,
                        // so the comparison happens in world space.
                        vertex.fromArray(marker.vertices, i)
                                .transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);

                        for (int j = 0; j < backMarker.vertices.length; j += 3) {
                            frontPieceVertex.fromArray(backMarker.vertices, j)
                                    .transform(pieceView2.colliderMesh.position, pieceView2.colliderMesh.quaternion);

                            if (vertex.isAlmostEquals(frontPieceVertex, 1e-4f)) {
                                vertexMatches++;
                                // This stops at the first match, so each vertex of this marker
                                // counts at most once.
                                break;
                            }
                        }
                    }
                    if (vertexMatches == vertexCount) return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isConnectedWithBackPiece(PieceView pieceView, PieceView pieceView2) {
        // A back connection is the view's own isConnectedWith test, limited to pieces that are not
        // sockets.
        return !(pieceView2.piece instanceof SocketPiece)
                && pieceView.isConnectedWith(pieceView2);
    }
}
