/*
 * Tests the sticker, pattern and settings tools through a MainActivity started by an AppHost, and
 * provides the static helpers that PieceDialogsTest imports. screen and tapAt turn a scene point
 * into a tap on the GL view; pieces lists the PieceViews in the scene and target finds the
 * settings tool's sprite over one. plus presses a NumberPicker's increment with touch events,
 * choose picks a piece from the piece menu, and saveAndOpen writes the scene to JSON, clears it
 * and loads it back. Each test gets a new host in setUp and closes it in tearDown.
 */
package com.pelmerio.drawbricks.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.piece.BallPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.tool.StickerTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker, pattern and settings tools (jobs 15, 16, 19), through MainActivity as the program
 * starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class SettingsJobsTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = host.start();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /**
     * Where a point of the scene shows on the GL view.
     */
    static float[] screen(MainActivity activity, Vector3 point) {
        // The camera's inverse world matrix and then its projection take the point to clip space,
        // whose x and y run from -1 to 1 across the view.
        Vector3 p = point.clone().applyMatrix4(activity.getCamera().matrixWorldInverse)
                .applyMatrix4(activity.getCamera().projectionMatrix);
        // x maps -1..1 onto 0..1280, and y is flipped because screen y grows downward: (0, 0)
        // lands at 640, 360 and y = 1 lands at the top row.
        return new float[]{(p.x + 1) / 2 * AppHost.WIDTH, (1 - p.y) / 2 * AppHost.HEIGHT};
    }

    static void tapAt(AppHost host, MainActivity activity, Vector3 point) {
        float[] xy = screen(activity, point);
        host.tap(xy[0], xy[1]);
    }

    static List<PieceView> pieces(MainActivity activity) {
        List<PieceView> pieces = new ArrayList<>();
        // Keeps activity.objects order, so the first piece placed is index 0; non-piece objects
        // are skipped, and each piece's tag holds its PieceView.
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object)) {
                pieces.add((PieceView) object.getTag());
            }
        }
        return pieces;
    }

    /**
     * The settings tool's target sprite over the piece.
     */
    static Sprite target(MainActivity activity, PieceView pieceView) {
        // Only direct children of the scene are searched, matched by identity of the tag; null
        // when the piece has no target, e.g. a horn outside the vehicle creator.
        for (Object3D child : activity.getScene().getChildren()) {
            if (child instanceof Sprite && child.getTag() == pieceView) {
                return (Sprite) child;
            }
        }
        return null;
    }

    /**
     * A press on the plus button of the picker, as a finger gives it.
     */
    public static void plus(AppHost host, NumberPicker picker) {
        View button = picker.findViewWithTag("increment");
        long time = SystemClock.uptimeMillis();
        // A down and an up at (1, 1) in the button's own coordinates, both with the same time;
        // each event is recycled after dispatch.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, 1, 1, 0);
            button.dispatchTouchEvent(event);
            event.recycle();
        }
        // The frame lets the picker's new value reach the dialog before the caller reads it.
        host.frame();
    }

    /**
     * The piece chosen in the piece menu (a piece outside the groups).
     */
    static void choose(AppHost host, int id) {
        host.click("IVPiece");
        GridView grid = (GridView) host.view("GVPieces");
        for (int i = 0; i < grid.getCount(); i++) {
            // Null grid items are skipped before the cast; a match is clicked by its grid
            // position.
            if (grid.getItemAtPosition(i) != null && ((Piece) grid.getItemAtPosition(i)).getId() == id) {
                host.item("GVPieces", i);
                return;
            }
        }
        // Fails the test when the menu grid lists no piece with that id.
        throw new AssertionError("no piece " + id + " in the menu");
    }

    /**
     * The scene saved to its JSON and opened again.
     */
    static JSONObject saveAndOpen(MainActivity activity) {
        JSONObject saved = activity.fileManager.generateJSONObject(false);
        // Clearing before open means the reopened scene holds only what the JSON contains.
        activity.clear();
        activity.fileManager.open(saved);
        // The saved JSON is returned so that tests can check what was written.
        return saved;
    }

    @Test
    public void aStickerPlacedOnABrickIsStoredOnItAndSavedWithIt() throws Exception {
        // Places a piece, then selects sticker 3 from the sticker tool's grid and taps it onto the
        // piece.
        host.tap(640, 360);
        host.click("tool_sticker");
        host.click("ImageView");
        host.item("GridView", 3);
        host.tap(640, 360);
        // Colorize it red, then confirm with the controls' green button.
        host.click("BTColorize");
        host.click("RLColor");
        host.text("ETHexColor", "ff0000");
        host.click("BTOK");
        host.back();
        StickerTool tool = (StickerTool) activity.getActiveTool();
        // The confirm button is a scene object, not a view, so it is reached through the tool's
        // private fields, and its world matrix is updated so that its world position is current
        // before projection.
        Object controls = ReflectionHelpers.getField(tool, "transform2DControls");
        Object3D confirm = ((List<Object3D>) ReflectionHelpers.getField(controls, "buttons")).get(0);
        confirm.updateMatrixWorld();
        tapAt(host, activity, confirm.getWorldPosition(new Vector3()));

        PieceView brick = pieces(activity).get(0);
        List<Mesh> decals = (List<Mesh>) brick.getAttribute("decals");
        assertEquals(1, decals.size());
        Mesh decal = decals.get(0);
        assertEquals(DecalUtils.getStickerAt(activity, 3), decal.getTag());
        assertTrue(decal.getGeometry().vertices.length() >= 18);
        // The mask drops the alpha bits and compares only the RGB part.
        assertEquals(0xff0000, ((MeshMaterial) decal.getMaterial()).getColor() & 0xffffff);

        JSONObject saved = saveAndOpen(activity);
        JSONObject savedDecal = saved.getJSONArray("pieces").getJSONObject(0).getJSONArray("decals").getJSONObject(0);
        assertEquals(DecalUtils.getStickerAt(activity, 3), savedDecal.getString("id"));
        // Compared without regard to case, so a hex colour written in either case passes.
        assertTrue(savedDecal.getString("color").equalsIgnoreCase("#ff0000|MULTIPLY"));
        PieceView reopened = pieces(activity).get(0);
        Mesh reopenedDecal = ((List<Mesh>) reopened.getAttribute("decals")).get(0);
        // Reopening rebuilds a decal with the same vertex count and attaches it to a parent.
        assertEquals(decal.getGeometry().vertices.length(), reopenedDecal.getGeometry().vertices.length());
        assertNotNull(reopenedDecal.getParent());
    }

    @Test
    public void aPatternTappedOnABrickCoversItAndRemoveModeTakesItOff() throws Exception {
        host.tap(640, 360);
        host.click("tool_pattern");
        host.click("ImageView");
        host.item("GridView", 1);
        // Sets the pattern's texture combine to MIX before tapping it onto the brick.
        host.click("BTColorize");
        host.click("MIX");
        host.back();
        host.tap(640, 360);

        PieceView brick = pieces(activity).get(0);
        Mesh decal = ((List<Mesh>) brick.getAttribute("decals")).get(0);
        assertEquals(DecalUtils.getPatternAt(activity, 1), decal.getTag());
        assertEquals(Material.TextureCombine.MIX, ((MeshMaterial) decal.getMaterial()).getTextureCombine());
        assertTrue(decal.getGeometry().vertices.length() >= 18);
        JSONObject savedDecal = activity.fileManager.generateJSONObject(false).getJSONArray("pieces")
                .getJSONObject(0).getJSONArray("decals").getJSONObject(0);
        // The saved decal has a tex_scl of 64.
        assertEquals(64, savedDecal.getDouble("tex_scl"), 0);

        // In remove mode a tap on the brick takes its decal off and detaches the mesh.
        host.click("BTRemove");
        host.tap(640, 360);
        assertFalse(brick.hasAttribute("decals"));
        assertNull(decal.getParent());
    }

    @Test
    public void theSettingsToolOpensABallsDialogAndItsNewSizeRebuildsTheBall() {
        // Choosing the ball opens its dialog; confirming it unchanged sets the values the next
        // ball will take.
        choose(host, 22);
        // A ball chosen in the menu shows its dialog at once; its values go to the next ball.
        host.click("BTConfirm");
        host.tap(640, 360);
        PieceView ball = pieces(activity).get(0);
        assertTrue(ball.piece instanceof BallPiece);
        // A ball of size 2 is 64 wide.
        assertEquals(64, ball.width);

        host.click("tool_settings");
        // The tool's help shows on its first use.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppHelpDialog);
        host.click("BTClose");
        tapAt(host, activity, target(activity, ball).position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // One plus takes size from 2 to 3, and the ball's width from 64 to 96.
        plus(host, (NumberPicker) host.view("LLConfigurableFields").findViewWithTag("size|2"));
        host.click("BTConfirm");
        assertFalse(dialog.isShowing());

        // Re-read after the change, and the count check confirms the ball was rebuilt in place
        // rather than added as a second piece.
        PieceView bigger = pieces(activity).get(0);
        assertEquals(1, pieces(activity).size());
        assertEquals(3, ((ContentValues) bigger.getAttribute("config")).getInt("size"));
        assertEquals(96, bigger.width);
    }
}
