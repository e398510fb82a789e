/*
 * Checks, on a started MainActivity under Robolectric, that what each piece's settings dialog
 * changes is written to that piece's "config" and is still there when the dialog opens again. Each
 * Case names a piece, a change applied to the front window, a config key and the value expected
 * there. checkRoundTrip places the piece with place, opens its dialog through openSettings,
 * applies the change, closes the dialog, reads the config, then reopens the dialog and closes it
 * unchanged to check that the value survives. The scene helpers pieces, target, tapAt, plus,
 * choose and saveAndOpen come from SettingsJobsTest.
 */
package com.pelmerio.drawbricks.settings;

import static com.pelmerio.drawbricks.settings.SettingsJobsTest.choose;
import static com.pelmerio.drawbricks.settings.SettingsJobsTest.pieces;
import static com.pelmerio.drawbricks.settings.SettingsJobsTest.plus;
import static com.pelmerio.drawbricks.settings.SettingsJobsTest.saveAndOpen;
import static com.pelmerio.drawbricks.settings.SettingsJobsTest.tapAt;
import static com.pelmerio.drawbricks.settings.SettingsJobsTest.target;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.contentdialog.CharacterEditorDialog;
import com.pelmerio.drawbricks.contentdialog.ScalablePieceDialog;
import com.pelmerio.drawbricks.piece.BeaconLightPiece;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

/**
 * The rules the piece dialogs rest on: what a dialog changes goes into the piece's "config" and
 * shows again in the dialog (MenuRulesTest saves and opens every piece type's config).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class PieceDialogsTest {
    /**
     * One host per test instance; JUnit builds a new instance for each test method, so each test
     * drives its own host.
     */
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test starts from a freshly started MainActivity with an empty history of dialogs
        // and tools.
        activity = host.start();
    }

    @After
    public void tearDown() {
        // Closes every screen the host opened, so the next test's start finds none left over.
        host.finish();
    }

    /**
     * A piece, a change made in its settings dialog and the config value the change stores (a
     * number, a text or a float array).
     */
    private static final class Case {
        /**
         * The piece id given to the piece helper by place, and printed in failure messages.
         */
        final int pieceId;
        /**
         * Receives the front window's root view; a change may close the dialog itself, which
         * checkRoundTrip allows for.
         */
        final Consumer<View> change;
        final String key;
        /**
         * Its runtime type chooses the comparison in assertValue: Number, float[] or anything else
         * by its text.
         */
        final Object value;

        Case(int pieceId, Consumer<View> change, String key, Object value) {
            this.pieceId = pieceId;
            this.change = change;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Looks a view up by tag instead of resource id, e.g. the picker tagged "size|2";
     * findViewWithTag gives null when no view carries the tag.
     */
    private View find(View window, String tag) {
        return window.findViewWithTag(tag);
    }

    /**
     * Sets the SeekBar's value directly, with no touch, leaving the dialog open for checkRoundTrip
     * to confirm.
     */
    private Consumer<View> seek(int id, float value) {
        return window -> ((SeekBar) window.findViewById(id)).setValue(value);
    }

    /**
     * Opens the combo box's list and picks the item at position.
     */
    private Consumer<View> pick(int id, int position) {
        // Resolves the combo box by id inside the window handed to the change, then picks as
        // below.
        return window -> pick(window.findViewById(id), position);
    }

    /**
     * The click opens the list as a popup; the frame lets it show and become the front window, so
     * popupItem finds its list rather than one in the dialog. Position is zero-based:
     * pick(R.id.CBBlinkMode, 3) takes the fourth item.
     */
    private void pick(View comboBox, int position) {
        comboBox.performClick();
        host.frame();
        host.popupItem(position);
    }

    private void assertValue(Case c, ContentValues config) {
        // The piece id, key and whole config identify which case failed.
        String message = c.pieceId + " " + c.key + " in " + config;
        if (c.value instanceof Number) {
            // Numbers compare as floats within 1e-4, so Integer 4 matches a stored 4.0; a missing
            // key yields NaN, which equals nothing and fails. Case 105 seeks SBPower to 25 and
            // expects 2.5 stored.
            assertEquals(message, ((Number) c.value).floatValue(), config.getFloat(c.key, Float.NaN), 1e-4f);
        } else if (c.value instanceof float[]) {
            // Element-wise with the same tolerance, e.g. rot_frames {45, 0, 0}.
            assertArrayEquals(message, (float[]) c.value, config.getFloatArray(c.key), 1e-4f);
        } else {
            // Anything else compares by text: true for stay_powered is compared as "true", and
            // sound_id as "3".
            assertEquals(message, c.value.toString(), config.getString(c.key));
        }
    }

    private static ContentValues config(PieceView pieceView) {
        return (ContentValues) pieceView.getAttribute("config");
    }

    private Dialog openSettings() {
        // Right after place the scene holds one piece, so index 0 is that piece.
        return openSettings(pieces(activity).get(0));
    }

    /**
     * Opens the settings of the piece through its target and returns the dialog.
     */
    private Dialog openSettings(PieceView pieceView) {
        host.click("tool_pencil");
        host.click("tool_settings");
        // The settings tool shows its help dialog on first use; it is closed so the following tap
        // reaches the GL view instead of the help.
        if (ShadowDialog.getLatestDialog() instanceof AppHelpDialog && ShadowDialog.getLatestDialog().isShowing()) {
            host.click("BTClose");
        }
        // The target sprite's scene position is projected to screen pixels and tapped, which opens
        // that piece's dialog.
        tapAt(host, activity, target(activity, pieceView).position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void place(int pieceId) {
        // Clearing first keeps exactly one piece in the scene, which the size check and every
        // get(0) rely on.
        activity.clear();
        host.click("tool_pencil");
        activity.setCurrentPiece(activity.getPieceHelper().getPieceById(pieceId));
        // The centre of the 1280x720 screen.
        host.tap(640, 360);
        // Fails at once if the tap placed nothing or more than one piece.
        assertEquals(1, pieces(activity).size());
    }

    private void checkRoundTrip(Case c) {
        place(c.pieceId);
        Dialog dialog = openSettings();
        c.change.accept(host.window());
        // Some changes close the dialog themselves; clicking BTConfirm then would throw, since
        // click needs a shown view.
        if (dialog.isShowing()) {
            host.click("BTConfirm");
        }
        // Whichever way it closed, the dialog must be gone before the config is read.
        assertFalse(String.valueOf(c.pieceId), dialog.isShowing());
        assertValue(c, config(pieces(activity).get(0)));

        // The dialog opens on the stored value: confirming it unchanged keeps that value.
        dialog = openSettings();
        // Dialogs without a confirm button close on the back key instead.
        if (dialog.findViewById(R.id.BTConfirm) != null) {
            host.click("BTConfirm");
        } else {
            host.back();
        }
        assertValue(c, config(pieces(activity).get(0)));
    }

    @Test
    public void eachDialogStoresItsValueInTheConfigAndReopensOnIt() {
        // Piece ids are given as numbers; each case picks one control of that piece's dialog.
        Case[] cases = {
                new Case(22, window -> plus(host, (NumberPicker) find(window, "size|2")), "size", 3),
                new Case(28, pick(R.id.CBBlinkMode, 3), "blink_mode", BeaconLightPiece.BlinkMode.FASTEST_BLINK.value()),
                new Case(13, window -> find(window, "2").performClick(), "shape", 2),
                new Case(16, window -> ((ViewGroup) window.findViewById(R.id.SBGType)).getChildAt(1).performClick(), "type", "HEART"),
                new Case(31, window -> plus(host, (NumberPicker) find(window, "segs|12")), "segs", 13),
                new Case(54, pick(R.id.CBDelay, 4), "delay", 4),
                new Case(113, window -> {
                    // Opens a window for the rot_frame-1 view, sets its angle there, and the back
                    // key closes that window; the stored rot_frames then reads {45, 0, 0}.
                    host.click("rot_frame-1");
                    ((SeekBar) host.view("SBAngle")).setValue(45);
                    host.back();
                }, "rot_frames", new float[]{45, 0, 0}),
                new Case(114, seek(R.id.SBStiffness, 150), "stiffness", 150),
                new Case(115, seek(R.id.SBSpeed, 80), "speed", 80),
                new Case(120, window -> pick(find(window.findViewById(R.id.LLRow1), "delay"), 3), "delay1", 3),
                new Case(2986, pick(R.id.CBSound, 2), "sound_id", "3"),
                new Case(105, seek(R.id.SBPower, 25), "power", 2.5f),
                new Case(6, window -> host.item("GridView", 2), "id", DecalUtils.getStickerAt(activity, 2)),
        };
        // Runs in order; place clears the scene at the start of each case.
        for (Case c : cases) {
            checkRoundTrip(c);
        }
    }

    @Test
    public void vehiclePartDialogsWorkInTheVehicleCreatorAndAWheelTakesTheEngineChosenForIt() {
        // Enters the vehicle creator through the menu and its first content item; the cases below
        // and the wheel check run there.
        host.click("BTMenu");
        host.click("MICreateVehicle");
        ((ViewGroup) host.view("LLContentList")).getChildAt(0).performClick();
        host.frame();
        Case[] cases = {
                new Case(100, pick(R.id.CBRollingDir, 2), "rolling_dir", 2),
                new Case(116, window -> host.click("CBStayPowered"), "stay_powered", true),
                new Case(117, pick(R.id.CBSound, 2), "sound", "siren_1"),
                new Case(118, pick(R.id.CBFilter, 1), "filter", 1),
                new Case(111, seek(R.id.SBSpeed, 70), "speed", 70),
        };
        for (Case c : cases) {
            checkRoundTrip(c);
        }

        // The engine is placed first so that a second tap adds the wheel as pieces index 1.
        place(2986);
        PieceView engine = pieces(activity).get(0);
        host.click("tool_pencil");
        activity.setCurrentPiece(activity.getPieceHelper().getPieceById(100));
        // Tapping the same centre again adds a second piece; the assertion below confirms it is
        // the wheel, id 100.
        host.tap(640, 360);
        PieceView wheel = pieces(activity).get(1);
        assertEquals(100, wheel.piece.getId());
        openSettings(wheel);
        // After BTSelectEngine the next tap on a piece's target picks that piece as the wheel's
        // engine.
        host.click("BTSelectEngine");
        tapAt(host, activity, target(activity, engine).position);
        // The wheel stores the engine's uid attribute, and its power reads 0.
        assertEquals(engine.getAttribute("uid"), config(wheel).getString("engine_uid"));
        assertEquals(0, config(wheel).getFloat("power"), 0);
    }

    @Test
    public void textPiecesTakeTheTextConfirmedInTheDialogShownWhenTheyAreChosen() {
        // The piece and the size its dialog's plus button gives.
        for (int[] piece : new int[][]{{15, 2}, {49, 7}}) {
            // piece[1] is the size the NPSize plus button should give for that piece.
            int pieceId = piece[0];
            activity.clear();
            // Choosing this piece in the menu opens its dialog straight away.
            choose(host, pieceId);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only piece 15 is checked for refusing empty text; confirming with nothing typed
            // leaves its dialog open.
            if (pieceId == 15) {
                // A text piece without text is refused.
                host.click("BTConfirm");
                assertTrue(dialog.isShowing());
            }
            host.text("EditText", "Hi");
            plus(host, (NumberPicker) host.view("NPSize"));
            host.click("BTConfirm");
            assertFalse(dialog.isShowing());
            // The confirmed text and size apply to the piece this tap places.
            host.tap(640, 360);

            ContentValues config = config(pieces(activity).get(0));
            assertEquals(pieceId, pieces(activity).get(0).piece.getId());
            assertEquals("Hi", config.getString("text"));
            assertEquals(piece[1], config.getInt("size"));
        }
    }

    @Test
    public void bricksScaleInTheScalableDialogPiecesWithoutSettingsSaySoAndTheHelpShowsOnce() {
        // Places a piece at the centre before any tool is chosen.
        host.tap(640, 360);
        host.click("tool_settings");
        // First use of the settings tool shows its help.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppHelpDialog);
        host.click("BTClose");
        // Tapping the piece now opens its dialog directly.
        host.tap(640, 360);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ScalablePieceDialog);
        plus(host, (NumberPicker) host.view("NPScaleX"));
        host.click("BTConfirm");
        assertFalse(dialog.isShowing());
        // 96 is the width after one plus on NPScaleX, 1.5 times 64, and it must survive a save and
        // reopen.
        assertEquals(96, pieces(activity).get(0).width);
        saveAndOpen(activity);
        assertEquals(96, pieces(activity).get(0).width);
        assertEquals(1.5f, ((Vector3) pieces(activity).get(0).getAttribute("scale")).x, 1e-4f);

        // A horn has settings only in the vehicle creator; the help does not show again.
        place(117);
        host.click("tool_settings");
        // Outside the vehicle creator the horn gets no target sprite.
        assertNull(target(activity, pieces(activity).get(0)));
        dialog = ShadowDialog.getLatestDialog();
        host.tap(640, 360);
        // The tap falls back to a toast, and the latest dialog is still the earlier one: neither
        // the help nor a settings dialog opened.
        assertEquals(activity.getString(R.string.this_piece_has_no_settings), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void theCharacterEditorEquipsAndChangesTeamAndReopensOnTheChoice() {
        // Piece 19 opens the character editor.
        place(19);
        Dialog dialog = openSettings();
        assertTrue(dialog instanceof CharacterEditorDialog);
        host.click("tab-equipment");
        // The sword's Equip button lies below the visible part of the list: a finger's swipe
        // brings it up, and a touch there equips it.
        View sword = host.view("LLTabFrame").findViewWithTag(activity.getPieceHelper().getEquipmentById(6)).findViewById(R.id.Button);
        // A swipe up in window pixels from y 240 to y 60 scrolls the list; the 30 frames let the
        // scroll settle.
        host.swipe(380, 240, 380, 60);
        host.frames(30);
        int[] at = new int[2];
        sword.getLocationInWindow(at);
        // Touches the centre of the button at its position in the window after the scroll.
        host.touch(at[0] + sword.getWidth() / 2f, at[1] + sword.getHeight() / 2f);
        // Waits until the editor dialog is the front window again before using its other controls.
        host.frameUntil(() -> host.window() == dialog.getWindow().getDecorView());
        host.click("IVCharacterTeam");
        host.click("BTPlay");
        host.click("BTConfirm");
        assertFalse(dialog.isShowing());

        PieceView character = pieces(activity).get(0);
        // Only the sword, id 6, is equipped.
        assertArrayEquals(new int[]{6}, config(character).getIntArray("equipments"));
        assertEquals(CharacterPiece.Team.ENEMY, ((CharacterPiece) character.piece).getTeamFromConfig(config(character)));
        // The reopened editor starts from the stored choice.
        openSettings();
        host.click("BTConfirm");
        assertArrayEquals(new int[]{6}, config(pieces(activity).get(0)).getIntArray("equipments"));
        // The team is stored as the ordinal of CharacterPiece.Team.
        assertEquals(CharacterPiece.Team.ENEMY.ordinal(), config(pieces(activity).get(0)).getInt("team"));
    }
}
