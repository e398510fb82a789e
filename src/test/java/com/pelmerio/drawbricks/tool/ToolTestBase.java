package com.pelmerio.drawbricks.tool;

import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity for the editing tool tests and taps the scene at world points.
 */
abstract class ToolTestBase {
    protected final AppHost host = new AppHost();
    protected MainActivity activity;

    @Before
    public void setUp() {
        activity = host.start();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    protected static void assertPosition(float x, float y, float z, PieceView piece) {
        assertTrue(piece.colliderMesh.position.toString(), piece.colliderMesh.position.isAlmostEquals(new Vector3(x, y, z), 0.01f));
    }

    /**
     * Where the gizmo button on that side is drawn.
     */
    protected static Vector3 button(TransformControlsTool tool, Side side) {
        for (TransformControlsTool.Button button : tool.getButtons()) {
            if (button.side == side) {
                return button.mesh.getWorldPosition();
            }
        }
        throw new AssertionError("no " + side + " button");
    }

    /**
     * The pieces of the scene, in the order they were added.
     */
    protected List<PieceView> pieces() {
        List<PieceView> pieces = new ArrayList<>();
        synchronized (activity.objects) {
            for (Object3D object : activity.objects) {
                if (PieceHelper.isPiece(object)) {
                    pieces.add((PieceView) object.getTag());
                }
            }
        }
        return pieces;
    }

    protected PieceView last() {
        List<PieceView> pieces = pieces();
        return pieces.get(pieces.size() - 1);
    }

    /**
     * A tap on the GL view where the editor camera shows the world point.
     */
    protected void tap(Vector3 world) {
        float[] point = screen(world);
        host.tap(point[0], point[1]);
    }

    /**
     * Where the editor camera shows the world point on the GL view: x, y.
     */
    protected float[] screen(Vector3 world) {
        Camera camera = activity.getCamera();
        camera.updateMatrixWorld();
        Vector3 ndc = world.clone().applyMatrix4(camera.matrixWorldInverse).applyMatrix4(camera.projectionMatrix);
        return new float[]{(ndc.x + 1) / 2 * AppHost.WIDTH, (1 - ndc.y) / 2 * AppHost.HEIGHT};
    }

    protected void tap(float x, float y, float z) {
        tap(new Vector3(x, y, z));
    }

    /**
     * A tap on the middle of the piece's top face.
     */
    protected void tap(PieceView piece) {
        tap(piece.colliderMesh.position.clone().add(new Vector3(0, piece.height / 2f, 0)));
    }

    protected void tool(String name) {
        host.click("tool_" + name);
    }

    /**
     * Picks the colour (RRGGBB) in the colour picker.
     */
    protected void color(String hex) {
        host.click("ColorButton");
        host.text("ETHexColor", hex);
        host.click("BTOK");
    }

    /**
     * Runs a history step (undo, redo) from the main menu, and waits for the scene to be restored.
     */
    protected void menu(String button) {
        host.click("BTMenu");
        host.click(button);
        host.awaitBackground();
    }
}
