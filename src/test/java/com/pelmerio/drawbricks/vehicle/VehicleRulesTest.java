/*
 * Robolectric tests of two vehicle rules: which pieces each class enables in the creator, and how
 * much engine force each physics wheel gets. The second test also shows that a brick touching
 * nothing of the vehicle is left out of it. Each test runs on a fresh activity from setUp.
 */
package com.pelmerio.drawbricks.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.view.ViewGroup;

import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the vehicle jobs rest on: which pieces a vehicle class may use, which pieces make up
 * the vehicle that is driven, and what drives each wheel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class VehicleRulesTest {
    /**
     * Piece ids used only here; the rest come from Vehicles.
     */
    private static final int MOTORCYCLE = 108, MINIGAME_PIANO = 200;
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() {
        host.setFrameTime(1 / 60f);
        activity = host.start();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    @Test
    public void eachVehicleClassOffersOnlyThePiecesItCanUse() {
        // The flag and the piano are in no class's allowed list, so they must be disabled in every
        // class.
        int[] ids = {Vehicles.BRICK, Vehicles.WHEEL, Vehicles.LAND_ENGINE, MOTORCYCLE, Vehicles.ROTOR, Vehicles.SEA_ENGINE,
                Vehicles.FLAG, MINIGAME_PIANO};
        // In the class dialog's order: land, aerial, sea.
        List<List<Integer>> allowed = Arrays.asList(
                Arrays.asList(Vehicles.BRICK, Vehicles.WHEEL, Vehicles.LAND_ENGINE, MOTORCYCLE),
                Arrays.asList(Vehicles.BRICK, Vehicles.WHEEL, Vehicles.ROTOR),
                Arrays.asList(Vehicles.BRICK, Vehicles.WHEEL, Vehicles.SEA_ENGINE));
        PieceHelper pieceHelper = activity.getPieceHelper();
        // Each pass opens the creator with the class at that dialog index and exits afterwards, so
        // the next pass starts from the editor.
        for (int vehicleClass = 0; vehicleClass < 3; vehicleClass++) {
            host.click("BTMenu");
            host.click("MICreateVehicle");
            ((ViewGroup) host.view("LLContentList")).getChildAt(vehicleClass).performClick();
            host.frame();
            for (int id : ids) {
                Piece piece = pieceHelper.getPieceById(id);
                assertEquals(vehicleClass + " " + piece.getName(), allowed.get(vehicleClass).contains(id), piece.isEnabled());
            }
            host.click("BTMenu");
            host.click("MIExit");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aWheelIsDrivenByTheEngineChosenForItElseByItsOwnPowerAndLoosePiecesAreLeftOut() throws IOException {
        StringBuilder pieces = new StringBuilder();
        // z runs -96, -32, 32, 96, which with x at ±32 gives 8 chassis bricks.
        for (int z = -96; z <= 96; z += 64) {
            pieces.append(Vehicles.piece(Vehicles.BRICK, -32, 48, z)).append(',').append(Vehicles.piece(Vehicles.BRICK, 32, 48, z)).append(',');
        }
        // An engine with uid e1 and power 5, then four wheels: one linked to e1, one linked to a
        // uid no piece has, one with power 3 and one with no config.
        pieces.append(Vehicles.piece(Vehicles.LAND_ENGINE, 0, 96, -64, ", \"uid\": \"e1\", \"config\": {\"power\": 5}")).append(',')
                .append(Vehicles.piece(Vehicles.WHEEL, -80, 32, -64, ", \"config\": {\"engine_uid\": \"e1\"}")).append(',')
                .append(Vehicles.piece(Vehicles.WHEEL, 80, 32, -64, ", \"config\": {\"engine_uid\": \"gone\"}")).append(',')
                .append(Vehicles.piece(Vehicles.WHEEL, -80, 32, 64, ", \"config\": {\"power\": 3}")).append(',')
                .append(Vehicles.piece(Vehicles.WHEEL, 80, 32, 64)).append(',')
                .append(Vehicles.piece(Vehicles.BRICK, 0, 48, 320));
        activity.openFile(Vehicles.write(activity, "engines", VehicleClass.LAND_VEHICLE, pieces.toString()), true);
        host.awaitBackground();
        PieceView engine = Vehicles.pieces(activity, Vehicles.LAND_ENGINE).get(0);
        int engineForce = ((VehicleEnginePiece) engine.piece).calculateEngineForce(engine);
        ArrayList<PieceView> bricks = Vehicles.pieces(activity, Vehicles.BRICK);
        PieceView loose = bricks.get(bricks.size() - 1);
        VehicleControl car = Vehicles.testOnStage(host, activity, 0);
        // The brick that touches nothing of the vehicle stays out of it.
        assertEquals(13, car.group.pieces.size());
        assertFalse(car.group.pieces.contains(loose));

        ArrayList<PieceView> wheels = Vehicles.pieces(activity, Vehicles.WHEEL);
        // Power 1 of 10 is 100000.
        float[] expected = {engineForce, 100000, 300000, 100000};
        // This keeps the first wheel's check from passing on the default force alone.
        assertNotEquals(100000, engineForce);
        for (int i = 0; i < 4; i++) {
            // The wheels attribute holds a list of physics wheels; the first one carries the
            // force.
            VehicleWheel wheel = ((ArrayList<VehicleWheel>) wheels.get(i).getAttribute("wheels")).get(0);
            assertEquals(expected[i], wheel.getEngineForce(), 1);
        }
    }
}
