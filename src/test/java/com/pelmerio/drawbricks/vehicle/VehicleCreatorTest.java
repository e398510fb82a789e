/*
 * Robolectric tests that drive the main activity through AppHost clicks, taps and frames to
 * exercise the vehicle creator. They cover entering it by picking a class in the class dialog,
 * which buttons and pieces it shows or disables, mirroring, saving a sea vehicle and reopening it
 * from the gallery with its buoyancy, and linking a wheel to one of two engines. setUp starts a
 * fresh activity and tearDown finishes it, so no creator state carries from one test to the next.
 * The create helper's index follows the dialog's child order: the tests check that index 0 gives a
 * land class and index 2 a sea class.
 */
package com.pelmerio.drawbricks.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.UserGalleryActivity;
import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;
import com.pelmerio.drawbricks.vehiclecreator.VehicleClassDialog;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorVisualGrid;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The vehicle creator mode of the editor (jobs 33, 40, 42 to 44), from the main menu on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class VehicleCreatorTest {
    /**
     * JUnit builds a new test instance for each test method, so each test has its own host and
     * activity.
     */
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() {
        // The frame time is fixed before start, so every frame the host plays advances the app by
        // the same step.
        host.setFrameTime(1 / 60f);
        activity = host.start();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the activity is always finished.
        host.finish();
    }

    /**
     * Main menu, create vehicle, and the class at that place of the class dialog.
     */
    private VehicleCreatorManager create(int vehicleClass) {
        host.click("BTMenu");
        host.click("MICreateVehicle");
        ((ViewGroup) host.view("LLContentList")).getChildAt(vehicleClass).performClick();
        // One frame lets the click's effects apply before the manager is read.
        host.frame();
        return activity.getVehicleCreatorManager();
    }

    /**
     * Android's isShown is true only when the view and every ancestor are visible and attached, so
     * a hidden parent panel also makes this false; the id must exist in the activity's layout.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void createVehicleAsksForTheClassAndExitGivesTheEditorBack() {
        host.click("BTMenu");
        host.click("MICreateVehicle");
        assertTrue(ShadowDialog.getLatestDialog() instanceof VehicleClassDialog);
        // One entry per vehicle class.
        assertEquals(3, ((ViewGroup) host.view("LLContentList")).getChildCount());
        // A class must be chosen.
        host.back();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((ViewGroup) host.view("LLContentList")).getChildAt(0).performClick();
        host.frame();

        VehicleCreatorManager creator = activity.getVehicleCreatorManager();
        // Index 0 of the dialog is the land class.
        assertTrue(creator.getCurrentVehicleClass().isLandVehicle());
        assertTrue(activity.getVisualGrid() instanceof VehicleCreatorVisualGrid);
        assertTrue(shown(R.id.BTTestVehicle));
        // Because the three checks are joined with OR, the test fails if any one of these buttons
        // is shown.
        assertFalse(shown(R.id.BTBuoyancy) || shown(R.id.BTToolCharacterControl) || shown(R.id.BTBuildings));
        // In the land class the sea engine is offered but disabled.
        assertFalse(activity.getPieceHelper().getPieceById(Vehicles.SEA_ENGINE).isEnabled());
        // A tap on the canvas places one piece of the current type, so the count goes from 0 to 1.
        host.tap(640, 360);
        assertEquals(1, activity.getPieceCount());
        // Testing starts from the creator's own button, and needs pieces to test.
        host.click("BTMenu");
        host.click("MITestVehicle");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Back dismisses the dialog that the test item opened, so the menu can be reached again.
        host.back();

        host.click("BTMenu");
        host.click("MIExit");
        // Exit clears the manager to null and removes the vehicle's pieces from the scene.
        assertNull(activity.getVehicleCreatorManager());
        assertEquals(0, activity.getPieceCount());
        assertFalse(activity.getVisualGrid() instanceof VehicleCreatorVisualGrid);
        assertTrue(shown(R.id.BTToolCharacterControl) && shown(R.id.BTBuildings));
        assertFalse(shown(R.id.BTTestVehicle));
        // Pieces kept from vehicles of the class come back.
        assertTrue(activity.getPieceHelper().getPieceById(Vehicles.SEA_ENGINE).isEnabled());
    }

    @Test
    public void aStageWorldSizeGivenAgainKeepsItsFogAndCullDistances() {
        // The same size is given twice to check that the second call leaves the first call's fog
        // and cull values unchanged.
        activity.setWorldSize(20000);
        activity.setWorldSize(20000);
        assertEquals(20000f, activity.getScene().getFog().getStart(), 0);
        assertEquals(27000f, activity.getScene().getFog().getEnd(), 0);
        assertEquals(5000f, activity.getRenderer().getFrustumAt(2).getCullDistance(), 0);
    }

    @Test
    public void mirroringGivesAPieceOnOneSideItsTwinOnTheOther() {
        // Index 0 starts the land class.
        create(0);
        // A brick across the middle line (taps snap to the nearest cell), then a wheel on its right side.
        Vehicles.tap(host, activity, new Vector3(0, 0, 0));
        PieceView brick = Vehicles.pieces(activity, Vehicles.BRICK).get(0);
        // The brick sits at x 0, so it is its own mirror image and mirroring must not duplicate
        // it.
        assertEquals(0, brick.colliderMesh.position.x, 0);
        activity.setCurrentPiece(activity.getPieceHelper().getPieceById(Vehicles.WHEEL));
        Vehicles.tap(host, activity, new Vector3(32, 20, 10));
        Vector3 wheel = Vehicles.pieces(activity, Vehicles.WHEEL).get(0).colliderMesh.position.clone();
        assertTrue("wheel at " + wheel, wheel.x > 32);

        host.click("BTMenu");
        host.click("MIMirrorVehicle");
        // BTConfirm accepts the mirror dialog.
        host.click("BTConfirm");
        ArrayList<PieceView> wheels = Vehicles.pieces(activity, Vehicles.WHEEL);
        assertEquals(2, wheels.size());
        // The twin has x negated and y and z unchanged; it comes second in the list, after the
        // original. Comparing the toString forms checks every component at once.
        assertEquals(new Vector3(-wheel.x, wheel.y, wheel.z).toString(), wheels.get(1).colliderMesh.position.toString());
        // Three pieces: the brick, the wheel and the wheel's twin.
        assertEquals(3, activity.getPieceCount());

        // A symmetric vehicle stays as it is, and back gives up.
        host.click("BTMenu");
        host.click("MIMirrorVehicle");
        host.click("BTConfirm");
        // Every piece already has its twin, so a second mirror adds nothing.
        assertEquals(3, activity.getPieceCount());
        host.click("BTMenu");
        host.click("MIMirrorVehicle");
        host.back();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, activity.getPieceCount());
    }

    @Test
    public void aSavedSeaVehicleReopensInTheCreatorWithItsBuoyancy() throws Exception {
        // Index 2 of the class dialog is the sea class.
        VehicleCreatorManager creator = create(2);
        assertTrue(creator.getCurrentVehicleClass().isSeaVehicle());
        host.click("BTBuoyancy");
        // A touch in the middle of the slider's track chooses a middle value.
        View track = ((SeekBar) host.view("SeekBar")).getChildAt(0);
        host.touch(track, MotionEvent.ACTION_DOWN, track.getWidth() / 2f, track.getHeight() / 2f);
        host.touch(track, MotionEvent.ACTION_UP, track.getWidth() / 2f, track.getHeight() / 2f);
        // The tolerance of 0.1 allows for where the touch lands on the track.
        assertEquals(2.5f, creator.getBuoyancyFactor(), 0.1f);
        ((SeekBar) host.view("SeekBar")).setValue(150);
        // Set directly, a slider value of 150 reads back as a factor of 1.5, so the tolerance can
        // be tight.
        assertEquals(1.5f, creator.getBuoyancyFactor(), 1e-6f);
        // Back closes the buoyancy panel so the tap below reaches the canvas.
        host.back();
        // One placed piece gives the save some content; the reopened file is later checked for
        // exactly one piece.
        host.tap(640, 360);

        host.click("BTMenu");
        host.click("MISave");
        // Saving runs in the background, so the test waits for it before checking the toast.
        host.awaitBackground();
        assertEquals(activity.getString(R.string.successfully_saved_file), ShadowToast.getTextOfLatestToast());
        File file = activity.fileManager.getCurrentFile();
        // The saved file is JSON; its metadata object holds the file type and the vehicle class.
        JSONObject metadata = new JSONObject(FileUtils.readString(file)).getJSONObject("metadata");
        assertEquals("vehicle", metadata.getString("type"));
        assertEquals(VehicleClass.SEA_VEHICLE, metadata.getString("vehicle_class"));
        host.click("BTMenu");
        // The test leaves the creator before opening, so only the file can restore the class and
        // buoyancy.
        host.click("MIExit");

        host.click("BTMenu");
        host.click("MIOpen");
        host.awaitBackground();
        assertTrue(host.front() instanceof UserGalleryActivity);
        GridView grid = (GridView) host.view("GridView");
        int position = 0;
        // The loop scans the gallery grid for the saved file's path and stops at its position.
        while (!((FileInfo) grid.getItemAtPosition(position)).path.equals(file.getPath())) {
            position++;
        }
        host.item("GridView", position);
        host.click("BTConfirm");
        host.awaitBackground();
        // One frame lets the loaded file rebuild the creator before it is inspected.
        host.frame();

        // Confirming closes the gallery and brings the main activity back to the front.
        assertSame(activity, host.front());
        creator = activity.getVehicleCreatorManager();
        assertTrue(creator.getCurrentVehicleClass().isSeaVehicle());
        assertEquals(1.5f, creator.getBuoyancyFactor(), 1e-6f);
        assertEquals(1, activity.getPieceCount());
        assertTrue(shown(R.id.BTBuoyancy) && shown(R.id.BTTestVehicle));
        // The class comes from the file, so no class dialog may be showing; the null check covers
        // the case where no dialog was ever created.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aWheelsEngineIsChosenWithThePieceChooser() throws IOException {
        // The car plus two land engines, at z -64 and z 64, give the chooser a choice between two
        // engines.
        activity.openFile(Vehicles.write(activity, "engine", VehicleClass.LAND_VEHICLE, Vehicles.CAR + ","
                + Vehicles.piece(Vehicles.LAND_ENGINE, 0, 96, -64) + "," + Vehicles.piece(Vehicles.LAND_ENGINE, 0, 96, 64)), true);
        host.awaitBackground();
        PieceView wheel = Vehicles.pieces(activity, Vehicles.WHEEL).get(3);
        PieceView engine = Vehicles.pieces(activity, Vehicles.LAND_ENGINE).get(1);

        host.click("tool_settings");
        // If clicking the tool leaves another window in front, back closes it so the next taps
        // reach the scene.
        if (host.window() != activity.getWindow().getDecorView()) {
            host.back();
        }
        // Tapping 16 along x from the wheel's centre selects that wheel for its settings.
        Vehicles.tap(host, activity, wheel.colliderMesh.position.clone().add(new Vector3(16, 0, 0)));
        host.click("BTSelectEngine");
        // Only the engines are offered; the tap picks the one tapped.
        assertNull(activity.getActiveTool());
        Vehicles.tap(host, activity, engine.colliderMesh.position);

        String uid = engine.getAttribute("uid").toString();
        // The wheel's config stores the uid of the engine that was tapped.
        assertEquals(uid, ((ContentValues) wheel.getAttribute("config")).getString("engine_uid"));
        // The other engine's uid differs, so the link names the tapped engine and not just any
        // engine.
        assertNotEquals(uid, Vehicles.pieces(activity, Vehicles.LAND_ENGINE).get(0).getAttribute("uid"));
        // After the pick, the settings tool is active again.
        assertSame(activity.tools.get("settings"), activity.getActiveTool());
    }
}
