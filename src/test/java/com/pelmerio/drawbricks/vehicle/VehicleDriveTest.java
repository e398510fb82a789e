package com.pelmerio.drawbricks.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

/**
 * Testing a vehicle of each class on a stage (job 41): the vehicle starts on the stage's flag for
 * its class, facing +x, and is driven through its HUD; one frame is 1/60 s of the app's time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class VehicleDriveTest {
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

    private VehicleControl test(String vehicleClass, String pieces, int stage) throws IOException {
        activity.openFile(Vehicles.write(activity, "test", vehicleClass, pieces), true);
        host.awaitBackground();
        VehicleControl control = Vehicles.testOnStage(host, activity, stage);
        host.frame();
        return control;
    }

    private ViewHolder hud() {
        return activity.getCharacterControl().getVehicleControlManager().getViewHolder();
    }

    @Test
    public void aLandVehicleReversesDrivesForwardTurnsRightAndLeavesTheTestBackInTheCreator() throws IOException {
        VehicleControl car = test(VehicleClass.LAND_VEHICLE, Vehicles.CAR, 0);
        Vector3 position = car.vehicleMesh.position;
        assertTrue(hud().accelerationButtons.isShown() && hud().steeringButton.isShown());
        assertFalse(hud().throttleControls.isShown() || hud().altitudeIndicator.isShown() || hud().shootButton.isShown());

        float start = position.x;
        host.touch("IVReverseButton", MotionEvent.ACTION_DOWN, 5, 5);
        host.frames(30);
        host.touch("IVReverseButton", MotionEvent.ACTION_UP, 5, 5);
        assertTrue("reversed to " + position, position.x < start - 2);

        // Facing +x, the vehicle's right is +z.
        View steering = hud().steeringButton;
        host.touch("DPCSteeringButton", MotionEvent.ACTION_DOWN, steering.getWidth(), steering.getHeight() / 2f);
        host.touch("IVAccelerateButton", MotionEvent.ACTION_DOWN, 5, 5);
        host.frames(60);
        assertTrue("drove to " + position, position.x > start + 40);
        Vector3 heading = new Vector3(0, 0, 1).applyQuaternion(car.vehicleMesh.quaternion);
        assertTrue("heading " + heading, heading.z > 0.1f && position.z > 5);
        assertTrue(hud().speedometer.getCurrentSpeed() > 0);
        host.touch("IVAccelerateButton", MotionEvent.ACTION_UP, 5, 5);
        host.touch("DPCSteeringButton", MotionEvent.ACTION_UP, 0, 0);

        host.click("IVPauseButton");
        host.click("BTExit");
        host.frameUntil(() -> !activity.isCharacterControlMode());
        assertFalse(activity.getVehicleCreatorManager().isTestingVehicle());
        assertTrue(activity.findViewById(com.pelmerio.drawbricks.R.id.BTTestVehicle).isShown());
        // The vehicle is back as built, and the stage is gone.
        assertEquals(12, activity.getPieceCount());
        assertTrue(Vehicles.pieces(activity, Vehicles.FLAG).isEmpty());
        PieceView wheel = Vehicles.pieces(activity, Vehicles.WHEEL).get(0);
        assertEquals(new Vector3(-80, 32, -64).toString(), wheel.colliderMesh.position.toString());
    }

    @Test
    public void aSeaVehicleFloatsOnTheLakeAndItsThrottleDrivesIt() throws IOException {
        String boat = Vehicles.piece(Vehicles.BRICK, -32, 32, -32) + "," + Vehicles.piece(Vehicles.BRICK, 32, 32, -32) + ","
                + Vehicles.piece(Vehicles.BRICK, -32, 32, 32) + "," + Vehicles.piece(Vehicles.BRICK, 32, 32, 32) + ","
                + Vehicles.piece(Vehicles.SEA_ENGINE, 0, 16, -96);
        VehicleControl control = test(VehicleClass.SEA_VEHICLE, boat, 1);
        Vector3 position = control.vehicleMesh.position;
        assertTrue(hud().throttleControls.isShown() && hud().steeringButton.isShown() && !hud().accelerationButtons.isShown());
        float water = activity.getTerrainManager().getWaterMesh().position.y;

        host.frames(120);
        assertEquals("afloat at " + position, water, position.y, 64);

        float start = position.x;
        host.touch("ThrottleControls", MotionEvent.ACTION_DOWN, 5, 0);
        host.frames(90);
        assertTrue("sailed to " + position, position.x > start + 50);
        assertEquals("afloat at " + position, water, position.y, 64);
    }

    @Test
    public void anAerialVehicleClimbsOnItsThrottleAndShowsItsAltitude() throws IOException {
        String helicopter = Vehicles.piece(Vehicles.BRICK, 0, 32, 0) + "," + Vehicles.piece(Vehicles.ROTOR, 0, 72, 0);
        VehicleControl control = test(VehicleClass.AERIAL_VEHICLE, helicopter, 0);
        Vector3 position = control.vehicleMesh.position;
        assertTrue(hud().throttleControls.isShown() && hud().dPadControls.isShown() && hud().altitudeIndicator.isShown());

        float start = position.y;
        host.frames(30);
        assertEquals("rests at " + position, start, position.y, 8);
        host.touch("ThrottleControls", MotionEvent.ACTION_DOWN, 5, 0);
        host.frames(90);
        assertTrue("climbed to " + position, position.y > start + 200);
        assertTrue(hud().altitudeIndicator.getValue() > 0);
    }
}
