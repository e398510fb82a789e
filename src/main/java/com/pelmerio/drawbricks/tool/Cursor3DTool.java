package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;

/**
 * A tap places the 3D cursor on the ground or on a piece, snapped to the grid; buildings and
 * appended files are placed there while this tool is active. The cursor shows only while the
 * tool is.
 */
public class Cursor3DTool extends Tool {
    public static final int COLOR = 0xE75351;
    private static final float POLE_HEIGHT = 96f;

    private final Vector3 position = new Vector3();
    private Mesh marker;

    public Cursor3DTool(MainActivity activity) {
        super(activity);
    }

    /**
     * A pole with a ball on top, seen through the pieces.
     */
    private Mesh createMarker() {
        Geometry geometry = new CylinderGeometry(2f, 2f, POLE_HEIGHT).translateY(POLE_HEIGHT / 2f);
        geometry.merge(new SphereGeometry(10f, 16, 8).translateY(POLE_HEIGHT));
        MeshMaterial material = new MeshMaterial(COLOR);
        material.setDepthTest(false);
        Mesh mesh = new Mesh(geometry, material);
        mesh.setRenderOrder(Integer.MAX_VALUE);
        mesh.setVisible(false);
        return mesh;
    }

    /**
     * A copy of where the cursor is; the origin until the first tap.
     */
    public Vector3 getPosition() {
        return position.clone();
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
        position.copy(raycastHit.point);
        // On top of a piece the cursor stays on its face; on the ground it snaps on x and z.
        if (!PieceHelper.isPiece(raycastHit.object)) {
            position.x = GridHelper.snapToGrid(position.x, PieceHelper.SCALE);
            position.z = GridHelper.snapToGrid(position.z, PieceHelper.SCALE);
        }
        updateMarker(true);
    }

    @Override
    public void onChange(Tool previousTool, Tool nextTool) {
        if (nextTool == this || previousTool == this) {
            updateMarker(nextTool == this);
        }
    }

    @Override
    public void onClear() {
        position.setZero();
        updateMarker(activity.getActiveTool() == this);
    }

    private void updateMarker(boolean visible) {
        if (marker == null) {
            // The scene exists only once the activity has set up its view.
            if (!visible || activity.getScene() == null) return;
            marker = createMarker();
            activity.getScene().addChild(marker);
        }
        marker.position.copy(position);
        marker.setVisible(visible);
        activity.render();
    }
}
