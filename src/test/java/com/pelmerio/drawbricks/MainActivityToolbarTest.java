/*
 * Exercises the editor's toolbar and touch handling through AppHost. AppHost starts MainActivity
 * before each test and finishes it after, and its drag, click, tap, text and item helpers drive
 * views found by id name or tag. The tests cover camera orbit, pan and the zoom limits; choosing
 * pieces in the PieceMenu grid, including entering and leaving a group; the colour picker's
 * confirm, cancel and history, together with the eyedropper; and every tool button checked against
 * the tools map and the options panel. The colour test places a piece first, because its
 * eyedropper step needs something to sample.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.contentdialog.PieceMenu;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.StickerPiece;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.tool.EyedropperTool;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.tool.Tool;
import com.pelmerio.drawbricks.widget.ColorButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The editor's toolbar and touch jobs (A2), through MainActivity as the program starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class MainActivityToolbarTest {
    private final AppHost host = new AppHost();
    /**
     * Set afresh in setUp for each test.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = host.start();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    @Test
    public void dragsOrbitThePanButtonPansAndZoomStaysWithinItsBounds() {
        PerspectiveCamera camera = activity.getCamera();
        OrbitControls controls = activity.getOrbitControls();
        // Cloned, because camera.position is the live vector that the controls move. The distance
        // is the orbit radius that dragging must keep.
        Vector3 start = camera.position.clone();
        float distance = camera.position.distanceTo(controls.target);

        // Without pan, a drag orbits: x changes, the radius stays the same and the target stays at
        // the origin.
        host.drag(600, 300, 700, 350);
        assertNotEquals(start.x, camera.position.x, 1f);
        assertEquals(distance, camera.position.distanceTo(controls.target), 1f);
        assertEquals(0, controls.target.length(), 1e-3f);

        // Pan is a toggle. Its state in the controls and the button's selected state must change
        // together, and the second click turns both off.
        host.click("BTEnablePan");
        assertTrue(controls.isEnablePan() && activity.findViewById(R.id.BTEnablePan).isSelected());
        host.drag(600, 300, 700, 350);
        assertNotEquals(0, controls.target.length(), 1f);
        host.click("BTEnablePan");
        assertFalse(controls.isEnablePan() || activity.findViewById(R.id.BTEnablePan).isSelected());

        host.click("BTZoomIn");
        // One zoom-in step divides the distance to the target by ZOOM_STEP.
        assertEquals(distance / OrbitControls.ZOOM_STEP, camera.position.distanceTo(controls.target), 1f);
        // Twenty more steps go beyond the near limit, so the distance must stop at 250. Thirty
        // zoom-outs then push it to the far limit of 10000.
        for (int i = 0; i < 20; i++) {
            host.click("BTZoomIn");
        }
        assertEquals(250f, camera.position.distanceTo(controls.target), 1f);
        for (int i = 0; i < 30; i++) {
            host.click("BTZoomOut");
        }
        assertEquals(10000f, camera.position.distanceTo(controls.target), 1f);
    }

    @Test
    public void aPieceChosenInThePieceMenuBecomesTheCurrentPiece() {
        host.click("IVPiece");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PieceMenu);
        GridView grid = (GridView) host.view("GVPieces");
        // The slope group opens in place; its second entry (after the back button) is chosen.
        int group = 1;
        // A group value other than −1 marks the entry as a group that opens other pieces.
        assertTrue(((Piece) grid.getItemAtPosition(group)).getGroup() != -1);
        // Opening the group replaces the grid's items in place. The same grid object then shows
        // the group, with the back button at position 0.
        host.item("GVPieces", group);
        Piece chosen = (Piece) grid.getItemAtPosition(2);
        // Entries 1 and 2 after opening share a group, which confirms the grid now shows the
        // group's contents.
        assertEquals(((Piece) grid.getItemAtPosition(1)).getGroup(), chosen.getGroup());
        host.item("GVPieces", 2);

        // Choosing a plain piece closes the menu and keeps the pencil as the active tool.
        assertSame(chosen, activity.getCurrentPiece());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.getActiveTool() instanceof PencilTool);

        // A piece with settings shown on selection opens its dialog at once.
        host.click("IVPiece");
        // The slope group is still open; its back button (a null item) leads out of it.
        assertNull(grid.getItemAtPosition(0));
        // Position 0 holds the null back button, which returns to the top level where the sticker
        // entry is found.
        host.item("GVPieces", 0);
        int sticker = 0;
        // Scans for the first StickerPiece, which is the piece the test expects to open its
        // settings at once.
        while (!(grid.getItemAtPosition(sticker) instanceof StickerPiece)) {
            sticker++;
        }
        host.item("GVPieces", sticker);
        assertTrue(activity.getCurrentPiece() instanceof StickerPiece);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing() && !(settings instanceof PieceMenu));
    }

    @Test
    public void theColourPickerConfirmsKeepsAHistoryAndCopiesAColourWithTheEyedropper() {
        // A piece placed with the pencil in the first colour, for the eyedropper below.
        host.tap(640, 360);
        assertEquals(1, activity.getPieceCount());
        // The pencil placed the piece in this first colour, which the eyedropper must later read
        // back.
        int first = activity.getColors()[0];
        host.click("ColorButton");
        Dialog picker = ShadowDialog.getLatestDialog();
        // Typed without alpha. The confirmed colour comes back with full alpha, as 0xff00ff00.
        host.text("ETHexColor", "00ff00");
        host.click("BTOK");
        assertFalse(picker.isShowing());
        assertEquals(0xff00ff00, ((ColorButton) activity.findViewById(R.id.ColorButton)).getInnerColor());
        assertEquals(0xff00ff00, activity.getColors()[0]);

        // The history offers green again.
        host.click("ColorButton");
        host.text("ETHexColor", "0000ff");
        ViewGroup history = (ViewGroup) host.view("LLColorHistory");
        // Only the confirmed green is in the history. The blue typed in this session has not been
        // confirmed, so it is not added.
        assertEquals(1, history.getChildCount());
        history.getChildAt(0).findViewById(R.id.VColor).performClick();
        host.frame();
        // Picking green from the history sets colour 0 even though blue was typed.
        assertEquals(0xff00ff00, activity.getColors()[0]);

        // A colour typed and then cancelled is not taken; the picker reopens on the confirmed one.
        host.click("ColorButton");
        host.text("ETHexColor", "ff0000");
        host.click("BTCancel");
        assertEquals(0xff00ff00, activity.getColors()[0]);
        host.click("ColorButton");
        assertEquals(0xff00ff00, activity.getColorPicker().getCurrentColor());

        // Copy-colour picks the piece's colour back into the picker; cancelled, it is not taken.
        host.click("IVEyedropper");
        assertTrue(activity.getActiveTool() instanceof EyedropperTool);
        host.tap(640, 360);
        assertTrue(activity.getActiveTool() instanceof PencilTool);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(first, activity.getColorPicker().getCurrentColor());
        host.click("BTCancel");
        assertEquals(0xff00ff00, activity.getColors()[0]);
    }

    @Test
    public void eachToolButtonSelectsItsToolAndShowsItsOptions() {
        // Must list every tool, because the last assertion compares its length with the size of
        // the activity's tools map.
        String[] names = {"character_control", "terrain_sculpt", "cursor_3d", "pencil", "eraser", "paint_bucket",
                "eyedropper", "move", "rotate", "scale", "sticker", "pattern", "settings", "clone", "hide",
                "bone_select", "face_select", "merge"};
        View options = activity.findViewById(R.id.LLToolOptions);
        ViewGroup frame = activity.findViewById(R.id.FLToolOptions);
        for (String name : names) {
            // The terrain sculpt button shows only over a terrain; its click selects the tool all the same.
            View button = host.view("tool_" + name);
            // Each assertion message is the tool name, so a failure names the tool.
            assertEquals(name, !name.equals("terrain_sculpt"), button.isShown());
            if (button.isShown()) {
                host.click("tool_" + name);
            } else {
                // Clicked directly because the button is not shown, then a frame is run.
                button.performClick();
                host.frame();
            }
            // A tool's first use may show its help first.
            if (host.window() != activity.getWindow().getDecorView()) {
                host.back();
            }
            Tool tool = activity.tools.get(name);
            assertSame(name, tool, activity.getActiveTool());
            assertTrue(name, activity.findViewById(R.id.LLToolbar).findViewWithTag("tool_" + name).isSelected());
            // The tools with an options layout show it in the panel; the others hide the panel.
            boolean shown = options.getVisibility() == View.VISIBLE;
            // getIdentifier returns 0 when no layout named tool_options_ followed by the tool name
            // exists. The panel must show exactly when that layout exists.
            int layout = activity.getResources().getIdentifier("tool_options_" + name, "layout", activity.getPackageName());
            assertEquals(name, layout != 0, shown);
            if (shown) {
                // Exactly one child means the previous tool's options were replaced, not stacked.
                assertEquals(name, 1, frame.getChildCount());
            }
        }
        assertEquals(names.length, activity.tools.size());
    }
}
