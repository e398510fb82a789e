/*
 * Drives the buildings screen and the guided assembly in MainActivity through AppHost.
 * openBuildings and chooseCategory run frames until the BuildingsActivity preloader closes.
 * buildAndPlace starts a build, waits for MainActivity's own preloader and confirms the placement.
 * The tests check the catalogue grid and its turning preview, and the "placed/total" progress text
 * as pieces go down. They also check that the help dialog keeps showing until closed with its
 * button, that the building_ad_show_count preference rises once per finished build, that
 * cancelling removes placed pieces, and that the vehicle test run opens a chosen stage.
 */
package com.pelmerio.drawbricks.building;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.BuildingsActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.contentdialog.MessageDialog;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The buildings screen's catalogue and the guided assembly in the editor (jobs 45, 69-72).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class GuidedBuildingTest {
    /**
     * Positions of the "all" and vehicle entries in the category popup.
     */
    private static final int ALL = 0, VEHICLE = 2;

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

    private BuildingsActivity openBuildings() {
        host.click("BTBuildings");
        BuildingsActivity buildings = (BuildingsActivity) host.front();
        // The grid and buttons are read only after the preloader closes, because the catalogue is
        // not ready while it shows.
        host.frameUntil(() -> !buildings.simplePreloaderDialog.isShowing());
        return buildings;
    }

    private void chooseCategory(BuildingsActivity buildings, int position) {
        host.click("CBCategory");
        host.popupItem(position);
        host.frameUntil(() -> !buildings.simplePreloaderDialog.isShowing());
    }

    /**
     * Builds the selected catalogue entry up to the placing HUD, then confirms its place.
     */
    private void buildAndPlace() {
        host.click("BTBuild");
        host.frameUntil(() -> !activity.preloaderDialog.isShowing());
        // Building returns control to the editor, so the placing HUD is in the front activity.
        assertSame(activity, host.front());
        host.click("BTConfirm");
    }

    private String progress() {
        // Reads the text shown as placed pieces over total, for example "1/4".
        return ((TextView) activity.findViewById(R.id.TVProgressInfo)).getText().toString();
    }

    @Test
    public void theCatalogueListsBuildingsByCategoryAndTurnsThePreviewOfTheChosenOne() {
        BuildingsActivity buildings = openBuildings();
        // With nothing bought only the catalogue shows (the community tab is behind a purchase).
        assertEquals(View.GONE, host.view("LLTabBar").getVisibility());
        GridView grid = (GridView) host.view("GVGeneralBuildings");
        // Five entries under "all"; the vehicle category below has 1.
        assertEquals(5, grid.getCount());
        assertEquals(View.VISIBLE, host.view("BTBuild").getVisibility());
        assertEquals(View.GONE, host.view("BTTestVehicle").getVisibility());

        // The preview turns about the chosen building at a constant distance.
        host.frame();
        Vector3 camera = buildings.getRenderer().getCamera().position;
        Vector3 before = camera.clone();
        host.frame();
        assertNotEquals(before.x, camera.x, 1e-3f);
        assertEquals(before.y, camera.y, 1e-3f);

        chooseCategory(buildings, VEHICLE);
        assertEquals(1, grid.getCount());
        assertEquals(View.VISIBLE, host.view("BTTestVehicle").getVisibility());
        // The category is kept for the next opening.
        host.click("BTBack");
        buildings = openBuildings();
        assertEquals(1, ((GridView) host.view("GVGeneralBuildings")).getCount());
        chooseCategory(buildings, ALL);
        host.item("GVGeneralBuildings", 1);
        // Catalogue entry 1 under "all" is the vehicle. The test button appears only after its
        // selection has been processed, so the test runs frames until it is visible.
        host.frameUntil(() -> host.view("BTTestVehicle").getVisibility() == View.VISIBLE);
    }

    @Test
    public void buildingOneAssemblesItPieceByPieceAndShowsItsHelpOnce() {
        openBuildings();
        host.click("BTBuild");
        host.frameUntil(() -> !activity.preloaderDialog.isShowing());
        // Placing: the HUD replaces the toolbars, nothing is in the scene's objects yet.
        assertTrue(activity.findViewById(R.id.FLBuildingHUD).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.LLToolbarLeft).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.TVProgressInfo).getVisibility());
        assertEquals(0, activity.getPieceCount());

        // The first confirmation shows the building help. Closing it with BTClose is what keeps it
        // from showing again.
        host.click("BTConfirm");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppHelpDialog);
        host.click("BTClose");
        assertEquals("0/4", progress());
        // One tap at the screen centre places one of the 4 pieces.
        host.tap(640, 360);
        assertEquals("1/4", progress());
        host.click("BTFinish");
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // Confirming the finish dialog adds the remaining pieces, so all 4 are in the scene.
        host.click("BTConfirm");
        assertTrue(activity.findViewById(R.id.LLToolbarLeft).isShown());
        assertFalse(activity.findViewById(R.id.FLBuildingHUD).isShown());
        assertEquals(4, activity.getPieceCount());
        for (Object3D object : activity.objects) {
            // Each piece carries the id of the building it came from.
            if (PieceHelper.isPiece(object))
                assertEquals("building-1-1", ((PieceView) object.getTag()).getAttribute("buildingID"));
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The counter goes up once per finished building: 1 here, 2 after the second build.
        assertEquals(1, preferences.getInt("building_ad_show_count", 0));

        // Closed once, the building help stays away; another topic's help still shows.
        openBuildings();
        buildAndPlace();
        // The decor view is in front, which means no help dialog came up this time.
        assertSame(activity.getWindow().getDecorView(), host.window());
        assertEquals("0/4", progress());
        host.click("BTFinish");
        host.click("BTConfirm");
        assertEquals(8, activity.getPieceCount());
        assertEquals(2, preferences.getInt("building_ad_show_count", 0));
        // The help for another topic, here the settings tool, still shows on its first use.
        host.click("tool_settings");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppHelpDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingAVehicleHalfBuiltTakesItsPiecesAwayAndFinishingRegistersIt() {
        chooseCategory(openBuildings(), VEHICLE);
        buildAndPlace();
        // Back dismisses the help without its button, so the help does not count as closed.
        host.back();
        host.tap(640, 360);
        assertEquals("1/7", progress());
        assertEquals(1, activity.getPieceCount());
        // Cancelling and confirming removes the one placed piece and registers no vehicle.
        host.click("BTCancel");
        host.click("BTConfirm");
        assertEquals(0, activity.getPieceCount());
        assertTrue(activity.controllableVehicles.isEmpty());

        // The help was not closed through its button, so it shows again.
        openBuildings();
        buildAndPlace();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppHelpDialog && ShadowDialog.getLatestDialog().isShowing());
        host.click("BTClose");
        host.click("BTFinish");
        host.click("BTConfirm");
        assertEquals(7, activity.getPieceCount());
        assertEquals(1, activity.controllableVehicles.size());
        // Finishing all 7 pieces registers one controllable vehicle of class LandVehicle.
        assertEquals("LandVehicle", activity.controllableVehicles.get(0).getVehicleClass().className);
    }

    @Test
    public void testingACatalogueVehicleTakesItToTheChosenStage() {
        chooseCategory(openBuildings(), VEHICLE);
        host.click("BTTestVehicle");
        ViewGroup stages = (ViewGroup) host.view("LLContentList");
        // Picks the first entry in the stage list. The later check expects the stage with id "1".
        stages.getChildAt(0).performClick();
        host.frame();
        host.frameUntil(() -> !activity.preloaderDialog.isShowing());
        assertSame(activity, host.front());
        VehicleCreatorManager vehicleCreator = activity.getVehicleCreatorManager();
        // The run is both a test drive and temporary.
        assertTrue(vehicleCreator.isTemporaryTest() && vehicleCreator.isTestingVehicle());
        assertEquals("1", vehicleCreator.getStageId());
    }
}
