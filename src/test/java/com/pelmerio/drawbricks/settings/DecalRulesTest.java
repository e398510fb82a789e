/*
 * Starts the app, taps the screen centre once to place a brick and again with the sticker tool to
 * begin a pending sticker on it, then reaches the tool's private transform controls through
 * reflection. Handles are driven by projecting their world positions to screen points and tapping
 * or dragging there, and results are read back from the same private fields. Each test begins from
 * this fresh setup and ends by finishing the host, so the two tests share no state.
 */
package com.pelmerio.drawbricks.settings;

import static com.pelmerio.drawbricks.settings.SettingsJobsTest.pieces;
import static com.pelmerio.drawbricks.settings.SettingsJobsTest.screen;
import static com.pelmerio.drawbricks.settings.SettingsJobsTest.tapAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The sticker tool's controls: the pending sticker can be resized, aligned, turned, shown on a
 * grid or discarded before it is stuck on; stuck stickers can be flipped and removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class DecalRulesTest {
    /**
     * Started in setUp and finished after every test, so each test gets a fresh activity.
     */
    private final AppHost host = new AppHost();
    private MainActivity activity;
    /**
     * The active tool's "transform2DControls" field, kept untyped because it is only reached
     * through reflection.
     */
    private Object controls;

    @Before
    public void setUp() {
        activity = host.start();
        // This first tap places the brick that the sticker is later stuck to.
        host.tap(640, 360);
        host.click("tool_sticker");
        // With the sticker tool active, the same spot now starts a pending sticker on that brick.
        host.tap(640, 360);
        controls = ReflectionHelpers.getField(activity.getActiveTool(), "transform2DControls");
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /**
     * The controls' button or handle (1 confirm, 2 discard, 3 right handle...).
     */
    private Vector3 button(int id) {
        // Ids count from 1 while the list counts from 0, so id 3 reads element 2.
        Object3D button = ((List<Object3D>) ReflectionHelpers.getField(controls, "buttons")).get(id - 1);
        // The world matrix is refreshed first so the returned position reflects any drag or
        // alignment just made.
        button.updateMatrixWorld();
        return button.getWorldPosition(new Vector3());
    }

    private Mesh pending() {
        return ReflectionHelpers.getField(activity.getActiveTool(), "decalMesh");
    }

    @Test
    public void thePendingStickerIsResizedAlignedTurnedAndDiscarded() {
        Vector3 position = ((Vector3) ReflectionHelpers.callInstanceMethod(controls, "getPosition")).clone();
        // The right handle dragged 16 units in makes the sticker 32 wide.
        Vector3 handle = button(3);
        float[] from = screen(activity, handle);
        float[] to = screen(activity, handle.clone().sub(new Vector3(16, 0, 0)));
        host.drag(from[0], from[1], to[0], to[1]);
        assertEquals(32, ((Vector3) ReflectionHelpers.getField(controls, "size")).x, 0);
        // Aligned left, its left edge meets the brick's.
        host.click("BTAlign");
        host.click("HORIZONTAL_LEFT");
        host.back();
        Vector3 aligned = ReflectionHelpers.callInstanceMethod(controls, "getPosition");
        assertEquals(16, aligned.distanceTo(position), 0.01f);

        // A copy is kept so the comparison after rotating checks old values against new ones,
        // whatever array() hands back.
        float[] uvs = pending().getGeometry().uvs.array().clone();
        host.click("BTRotate");
        assertFalse(Arrays.equals(uvs, pending().getGeometry().uvs.array()));

        // Depth (in percent of 160 units) and maximum angle keep what was set.
        for (String[] popup : new String[][]{{"BTDepth", "10", "50"}, {"BTMaxAngle", "90", "30"}}) {
            host.click(popup[0]);
            SeekBar seekBar = (SeekBar) host.view("SeekBar");
            // The first value read is the default: 10 for depth and 90 for the maximum angle.
            assertEquals(Float.parseFloat(popup[1]), seekBar.getValue(), 0);
            seekBar.setValue(Float.parseFloat(popup[2]));
            host.back();
            // Reopening the popup checks that the value set on the seek bar outlived closing it.
            host.click(popup[0]);
            assertEquals(Float.parseFloat(popup[2]), ((SeekBar) host.view("SeekBar")).getValue(), 0);
            host.back();
        }
        // The depth set to 50 percent of 160 units gives 80.
        assertEquals(80, ((Vector3) ReflectionHelpers.getField(activity.getActiveTool(), "size")).z, 0);

        host.click("BTShowGrid");
        assertNotNull(activity.getScene().getChildByName("stickerGrid"));
        host.click("BTShowGrid");
        assertNull(activity.getScene().getChildByName("stickerGrid"));

        Mesh discarded = pending();
        // Tapping the discard handle removes the sticker without sticking it.
        tapAt(host, activity, button(2));
        assertNull(pending());
        assertNull(discarded.getParent());
        assertFalse(pieces(activity).get(0).hasAttribute("decals"));
    }

    @Test
    public void aStuckStickerIsFlippedAndRemovedByTapsInTheModes() {
        // Tapping the confirm handle sticks the pending sticker onto the brick, recorded under its
        // "decals" attribute.
        tapAt(host, activity, button(1));
        PieceView brick = pieces(activity).get(0);
        Mesh decal = ((List<Mesh>) brick.getAttribute("decals")).get(0);

        float[] uvs = decal.getGeometry().uvs.array().clone();
        host.click("FLIP_X");
        // In the flip mode a tap on the stuck sticker mirrors its texture coordinates rather than
        // starting a new sticker.
        host.tap(640, 360);
        assertFalse(Arrays.equals(uvs, decal.getGeometry().uvs.array()));
        // A tap in a mode places no new sticker.
        assertNull(pending());

        host.click("REMOVE");
        host.tap(640, 360);
        assertFalse(brick.hasAttribute("decals"));
        assertNull(decal.getParent());
        // Removing the sticker leaves the brick itself in place, so the count stays 1.
        assertTrue(activity.getPieceCount() == 1);
    }
}
