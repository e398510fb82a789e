/*
 * Robolectric tests that open a vehicle file, put it on a test stage with Vehicles.testOnStage,
 * drive it by touching its HUD while playing frames, and then check positions, headings and HUD
 * state. They cover the land, sea and aerial classes; a car carrying a gun, rotator, piston, shock
 * absorber and socket joint; a catalogue vehicle tested from the buildings screen; and a vehicle
 * driven from play mode. The physics is stepped a fixed number of frames, so the checks use
 * thresholds or wide tolerances. A Vector3 taken from vehicleMesh.position is kept and read again
 * after frames, so the tests rely on it being the mesh's own position object.
 */
package com.pelmerio.drawbricks.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.BuildingsActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.building.Building;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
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
    /**
     * Piece ids used only in this class; the shared ones come from Vehicles.
     */
    private static final int CHARACTER = 19, GUN = 107, SOCKET = 110, RECEPTACLE = 111, ROTATOR = 113, SHOCK_ABSORBER = 114, PISTON = 115;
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

    /**
     * Writes the pieces to a file of the given class, opens it, waits for the load, then starts a
     * test on the stage with that index and returns the vehicle's control.
     */
    private VehicleControl test(String vehicleClass, String pieces, int stage) throws IOException {
        activity.openFile(Vehicles.write(activity, "test", vehicleClass, pieces), true);
        host.awaitBackground();
        return Vehicles.testOnStage(host, activity, stage);
    }

    /**
     * Valid only while the character control exists, that is while a vehicle is being tested or
     * driven.
     */
    private ViewHolder hud() {
        return activity.getCharacterControl().getVehicleControlManager().getViewHolder();
    }

    @Test
    public void aLandVehicleReversesDrivesForwardTurnsRightAndLeavesTheTestBackInTheCreator() throws IOException {
        VehicleControl car = test(VehicleClass.LAND_VEHICLE, Vehicles.car(32), 0);
        Vector3 position = car.vehicleMesh.position;
        // A land vehicle's HUD has acceleration and steering buttons, but no throttle, altitude or
        // shoot controls.
        assertTrue(hud().accelerationButtons.isShown() && hud().steeringButton.isShown());
        assertFalse(hud().throttleControls.isShown() || hud().altitudeIndicator.isShown() || hud().shootButton.isShown());

        float start = position.x;
        host.touch("IVReverseButton", MotionEvent.ACTION_DOWN, 5, 5);
        // 30 frames hold reverse for half a second of app time.
        host.playFrames(30);
        host.touch("IVReverseButton", MotionEvent.ACTION_UP, 5, 5);
        // The car must move more than 2 units toward -x.
        assertTrue("reversed to " + position, position.x < start - 2);

        // Facing +x, the vehicle's right is +z.
        View steering = hud().steeringButton;
        // The touch at the button's right edge, halfway down, steers right.
        host.touch("DPCSteeringButton", MotionEvent.ACTION_DOWN, steering.getWidth(), steering.getHeight() / 2f);
        host.touch("IVAccelerateButton", MotionEvent.ACTION_DOWN, 5, 5);
        // 60 frames are one second; the car must gain more than 40 along x.
        host.playFrames(60);
        assertTrue("drove to " + position, position.x > start + 40);
        // The heading is the vehicle's local +z turned into world space; turning right gives it a
        // positive world z.
        Vector3 heading = new Vector3(0, 0, 1).applyQuaternion(car.vehicleMesh.quaternion);
        assertTrue("heading " + heading, heading.z > 0.1f && position.z > 5);
        assertTrue(hud().speedometer.getCurrentSpeed() > 0);
        host.touch("IVAccelerateButton", MotionEvent.ACTION_UP, 5, 5);
        // Both touches are released so no input carries into the pause menu.
        host.touch("DPCSteeringButton", MotionEvent.ACTION_UP, 0, 0);

        host.click("IVPauseButton");
        host.click("BTExit");
        // frameUntil plays frames until leaving the test has finished.
        host.frameUntil(() -> !activity.isCharacterControlMode());
        assertFalse(activity.getVehicleCreatorManager().isTestingVehicle());
        assertTrue(activity.findViewById(R.id.BTTestVehicle).isShown());
        // The vehicle is back as built, and the stage is gone.
        assertEquals(12, activity.getPieceCount());
        // No flags remain, so the stage's pieces were removed with it.
        assertTrue(Vehicles.pieces(activity, Vehicles.FLAG).isEmpty());
        PieceView wheel = Vehicles.pieces(activity, Vehicles.WHEEL).get(0);
        // The wheel is back at the exact position it was built at, not where the drive left it.
        assertEquals(new Vector3(-80, 32, -64).toString(), wheel.colliderMesh.position.toString());
    }

    @Test
    public void aCancelledTouchOnTheAccelerateButtonStopsAccelerating() throws IOException {
        VehicleControl car = test(VehicleClass.LAND_VEHICLE, Vehicles.CAR, 0);
        Vector3 position = car.vehicleMesh.position;
        float start = position.x;
        // The system cancels the touch (e.g. a gesture takes it over) instead of releasing it.
        host.touch("IVAccelerateButton", MotionEvent.ACTION_DOWN, 5, 5);
        // ACTION_CANCEL must end the press just as ACTION_UP would.
        host.touch("IVAccelerateButton", MotionEvent.ACTION_CANCEL, 5, 5);
        host.playFrames(30);
        // Without acceleration the car may drift no more than 2 units in 30 frames.
        assertEquals("rolled to " + position, start, position.x, 2);
    }

    @Test
    public void aSeaVehicleFloatsOnTheLakeAndItsThrottleAndRudderDriveIt() throws IOException {
        // Four bricks at x and z of ±32 make the hull, and the sea engine sits at z -96.
        String boat = Vehicles.piece(Vehicles.BRICK, -32, 32, -32) + "," + Vehicles.piece(Vehicles.BRICK, 32, 32, -32) + ","
                + Vehicles.piece(Vehicles.BRICK, -32, 32, 32) + "," + Vehicles.piece(Vehicles.BRICK, 32, 32, 32) + ","
                + Vehicles.piece(Vehicles.SEA_ENGINE, 0, 16, -96);
        // Stage index 1 is the one with the lake whose water mesh is read below.
        VehicleControl control = test(VehicleClass.SEA_VEHICLE, boat, 1);
        Vector3 position = control.vehicleMesh.position;
        assertTrue(hud().throttleControls.isShown() && hud().steeringButton.isShown() && !hud().accelerationButtons.isShown());
        float water = activity.getTerrainManager().getWaterMesh().position.y;

        host.playFrames(60);
        // After a second the boat must be within 64 units of the water's height.
        assertEquals("afloat at " + position, water, position.y, 64);

        float start = position.x;
        // The throttle is touched at its top edge (y 0) and held, with no ACTION_UP, for the rest
        // of the test.
        host.touch("ThrottleControls", MotionEvent.ACTION_DOWN, 5, 0);
        host.playFrames(60);
        assertTrue("sailed to " + position, position.x > start + 50);
        assertEquals("afloat at " + position, water, position.y, 64);
        // Its rudder turns it right.
        View steering = hud().steeringButton;
        host.touch("DPCSteeringButton", MotionEvent.ACTION_DOWN, steering.getWidth(), steering.getHeight() / 2f);
        host.playFrames(60);
        // yaw above 0.2 radians means a turn to the right.
        assertTrue("heading " + yaw(control), yaw(control) > 0.2f);
    }

    @Test
    public void anAerialVehicleClimbsOnItsThrottleShowsItsAltitudeAndTurnsOnItsPad() throws IOException {
        // A brick with a rotor 40 units above it.
        String helicopter = Vehicles.piece(Vehicles.BRICK, 0, 32, 0) + "," + Vehicles.piece(Vehicles.ROTOR, 0, 72, 0);
        VehicleControl control = test(VehicleClass.AERIAL_VEHICLE, helicopter, 0);
        Vector3 position = control.vehicleMesh.position;
        assertTrue(hud().throttleControls.isShown() && hud().dPadControls.isShown() && hud().altitudeIndicator.isShown());

        float start = position.y;
        host.playFrames(15);
        // With no throttle, the helicopter stays within 8 units of its start for 15 frames.
        assertEquals("rests at " + position, start, position.y, 8);
        host.touch("ThrottleControls", MotionEvent.ACTION_DOWN, 5, 0);
        host.playFrames(60);
        assertTrue("climbed to " + position, position.y > start + 100);
        // The altitude indicator reads above 0 once the helicopter has climbed.
        assertTrue(hud().altitudeIndicator.getValue() > 0);

        // The pad yaws it (to the side) and pitches it (up or down); the character's HUD has a pad
        // of the same id.
        View pad = hud().dPadControls;
        // A touch at 90% of the pad's width, halfway down, is a sideways input.
        host.touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.9f, pad.getHeight() / 2f);
        host.playFrames(30);
        host.touch(pad, MotionEvent.ACTION_UP, pad.getWidth() * 0.9f, pad.getHeight() / 2f);
        // The absolute value accepts a yaw in either direction, as long as it is above 0.08
        // radians.
        assertTrue("heading " + yaw(control), Math.abs(yaw(control)) > 0.08f);
        // A touch near the pad's top, at 10% of its height, pitches the nose; it stays pressed to
        // the end.
        host.touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() * 0.1f);
        host.playFrames(30);
        Vector3 nose = new Vector3(0, 0, 1).applyQuaternion(control.vehicleMesh.quaternion);
        assertTrue("nose " + nose, Math.abs(nose.y) > 0.2f);
    }

    /**
     * How far the vehicle has turned right from +x, where the stage starts it facing.
     */
    private static float yaw(VehicleControl vehicle) {
        Vector3 heading = new Vector3(0, 0, 1).applyQuaternion(vehicle.vehicleMesh.quaternion);
        return (float) Math.atan2(heading.z, heading.x);
    }

    @Test
    public void aGunShootsAndTheActivationButtonDrivesARotatorAndAPistonThroughTheirConstraints() throws IOException {
        // A turret (a brick on a rotator) at the back, a brick hanging from an upside-down piston in
        // the middle (its front, the connector, on the chassis), a gun at the front; a brick on an
        // upside-down shock absorber beside the piston, and one on a socket and its receptacle at
        // the front.
        String upsideDown = "[1, 0, 0, 0]";
        // The upside-down pieces have their rotation text changed from the identity [0, 0, 0, 1]
        // to [1, 0, 0, 0], a half turn about x. This only works if Vehicles.piece writes the
        // identity in exactly that form; otherwise replace changes nothing.
        String pieces = Vehicles.CAR + "," + Vehicles.piece(ROTATOR, 0, 96, -96) + "," + Vehicles.piece(Vehicles.BRICK, 0, 144, -96) + ","
                + Vehicles.piece(PISTON, 32, 112, 16).replace("[0, 0, 0, 1]", upsideDown) + "," + Vehicles.piece(Vehicles.BRICK, 32, 176, 16) + ","
                + Vehicles.piece(GUN, -48, 96, 96) + ","
                + Vehicles.piece(SHOCK_ABSORBER, -40, 112, -24).replace("[0, 0, 0, 1]", upsideDown) + "," + Vehicles.piece(Vehicles.BRICK, -40, 176, -24) + ","
                + Vehicles.piece(SOCKET, 32, 96, 96) + "," + Vehicles.piece(RECEPTACLE, 32, 128, 96).replace("[0, 0, 0, 1]", upsideDown) + ","
                + Vehicles.piece(Vehicles.BRICK, 32, 176, 96);
        activity.openFile(Vehicles.write(activity, "gun", VehicleClass.LAND_VEHICLE, pieces), true);
        host.awaitBackground();
        PieceView turret = null, lifted = null, sprung = null, socketed = null;
        // Each brick is told apart by its built height and z: only the turret is at y 144, and the
        // other three share y 176 but differ in z.
        for (PieceView brick : Vehicles.pieces(activity, Vehicles.BRICK)) {
            Vector3 built = brick.colliderMesh.position;
            turret = built.y == 144 ? brick : turret;
            lifted = built.y == 176 && built.z == 16 ? brick : lifted;
            sprung = built.y == 176 && built.z == -24 ? brick : sprung;
            socketed = built.y == 176 && built.z == 96 ? brick : socketed;
        }
        PieceView socket = Vehicles.pieces(activity, SOCKET).get(0);
        VehicleControl car = Vehicles.testOnStage(host, activity, 0);
        // The chassis is the main body; the turret and the lifted, sprung and socketed bricks are
        // bodies of their own.
        assertEquals(5, car.vehicleControlList.vehicleControls.length);
        // The wheels belong to the main body's group.
        assertTrue(car.group.pieces.containsAll(Vehicles.pieces(activity, Vehicles.WHEEL)));
        assertTrue(hud().shootButton.isShown() && hud().gunButton.isShown() && hud().activationButton.isShown());
        // Ten frames let the joints and the spring settle before anything is measured.
        host.playFrames(10);
        // The turret starts aligned with the chassis, within 0.05 radians.
        assertEquals(0, turn(turret, car), 0.05f);
        // The lifted brick's height above the vehicle, taken before the piston moves.
        float height = lifted.viewMesh.getWorldPosition(new Vector3()).y - car.vehicleMesh.position.y;
        // The sprung brick settles on its spring, within the rod's travel (16), below the socketed
        // brick built at its height.
        float settled = sag(sprung, socketed);
        assertTrue("settled " + settled, settled > 1.5f && settled < 16);
        // The socketed brick was built 80 units above the socket (176 - 96), at the same x and z,
        // and the joint must keep that distance.
        assertEquals(80, distance(socketed, socket), 2);

        // The character's HUD has a shoot button of the same id.
        host.touch(hud().shootButton, MotionEvent.ACTION_DOWN, 5, 5);
        // One frame between the down and up touches lets the press register.
        host.frame();
        host.touch(hud().shootButton, MotionEvent.ACTION_UP, 5, 5);
        // Fired: the gun reloads.
        assertTrue(hud().reloadView.getCurrentValue() < 0.1f);

        // A knock down compresses the spring, and it springs back.
        for (VehicleControl control : car.vehicleControlList.vehicleControls) {
            if (control.group.pieces.contains(sprung)) {
                // The body holding the sprung brick gets a downward velocity of 300, which
                // compresses its spring.
                control.getVehicleBody().linearVelocity.y -= 300;
            }
        }
        host.playFrames(5);
        // Five frames later the brick has sagged more than 5 units further than where it settled.
        assertTrue("compressed " + sag(sprung, socketed), sag(sprung, socketed) > settled + 5);

        host.touch("DPCActivationButton", MotionEvent.ACTION_DOWN, 5, 5);
        // The activation button is held for 30 frames to turn the rotator and socket and extend
        // the piston.
        host.playFrames(30);
        host.touch("DPCActivationButton", MotionEvent.ACTION_UP, 5, 5);
        assertTrue("turned " + turn(turret, car), Math.abs(turn(turret, car)) > 0.3f);
        // By now the spring has returned to within 2 units of its settled sag.
        assertEquals(settled, sag(sprung, socketed), 2);
        // The socket joint turns on the activation button like a rotator, its brick held on it.
        assertTrue("turned " + turn(socketed, car), Math.abs(turn(socketed, car)) > 0.3f);
        assertEquals(80, distance(socketed, socket), 2);
        // The change in the lifted brick's height relative to the chassis since before activation;
        // it must be above 10.
        float lift = lifted.viewMesh.getWorldPosition(new Vector3()).y - car.vehicleMesh.position.y - height;
        assertTrue("lifted " + lift, lift > 10);
    }

    /**
     * Positive when piece is lower than level, in world space.
     */
    private static float sag(PieceView piece, PieceView level) {
        return level.viewMesh.getWorldPosition(new Vector3()).y - piece.viewMesh.getWorldPosition(new Vector3()).y;
    }

    private static float distance(PieceView piece, PieceView other) {
        // Straight-line distance between the two pieces' world positions.
        return piece.viewMesh.getWorldPosition(new Vector3()).distanceTo(other.viewMesh.getWorldPosition(new Vector3()));
    }

    /**
     * The angle about y between the piece's heading and the vehicle's.
     */
    private static float turn(PieceView piece, VehicleControl vehicle) {
        Vector3 heading = new Vector3(1, 0, 0).applyQuaternion(piece.viewMesh.getWorldQuaternion(new Quaternion()));
        Vector3 vehicleHeading = new Vector3(1, 0, 0).applyQuaternion(vehicle.vehicleMesh.quaternion);
        return (float) (Math.atan2(heading.z, heading.x) - Math.atan2(vehicleHeading.z, vehicleHeading.x));
    }

    @Test
    public void aCatalogueVehicleIsTestedOnAStageAndLeavingReturnsToTheBuildings() {
        host.click("BTBuildings");
        BuildingsActivity buildings = (BuildingsActivity) host.front();
        // Waits for the preloader to close so the grid holds the loaded buildings.
        host.frameUntil(() -> !buildings.simplePreloaderDialog.isShowing());
        GridView grid = (GridView) host.view("GVGeneralBuildings");
        int vehicle = 0;
        // Scans the grid for the first building that is a vehicle.
        while (!((Building) grid.getItemAtPosition(vehicle)).isVehicle()) {
            vehicle++;
        }
        host.item("GVGeneralBuildings", vehicle);
        host.frameUntil(() -> !buildings.simplePreloaderDialog.isShowing());
        // Testing the catalogue vehicle takes place in the main activity.
        VehicleControl control = Vehicles.testOnStage(host, activity, 0);
        assertSame(activity, host.front());

        float start = control.vehicleMesh.position.x;
        host.touch("IVAccelerateButton", MotionEvent.ACTION_DOWN, 5, 5);
        host.playFrames(30);
        // Thirty frames of acceleration must move it more than 10 along x.
        assertTrue("drove to " + control.vehicleMesh.position, control.vehicleMesh.position.x > start + 10);

        host.click("IVPauseButton");
        host.click("BTExit");
        // Leaving the test brings the buildings screen back to the front.
        host.frameUntil(() -> host.front() instanceof BuildingsActivity);
        assertNull(activity.getVehicleCreatorManager());
        assertFalse(activity.isCharacterControlMode());
        // No creator, no play mode and no pieces are left in the editor.
        assertEquals(0, activity.getPieceCount());
    }

    @Test
    public void aVehicleBuiltInTheEditorIsDrivenFromPlayMode() throws IOException {
        // The activity started by setUp is finished, so the activity can be started again with a
        // file in its intent.
        host.finish();
        // The catalogue's vehicle as the guided building leaves it, and a character beside it.
        String car = Vehicles.CAR.replace("]}", "], \"buildingID\": \"vehicle-1-1\"}");
        // The file type is a building; the character stands at x 140, beside the car.
        String file = Vehicles.writeFile(activity, "play", "\"type\": \"building\"",
                car + "," + Vehicles.piece(CHARACTER, 140, 48, 0));
        activity = host.start(new Intent().putExtra("filename", file));
        host.awaitBackground();
        // The loaded car is recognised as the one vehicle the player can drive.
        assertEquals(1, activity.controllableVehicles.size());

        host.click("tool_character_control");
        // If another window is in front after the tool click, back closes it so the tap reaches
        // the character.
        if (host.window() != activity.getWindow().getDecorView()) {
            host.back();
        }
        Vehicles.tap(host, activity, Vehicles.pieces(activity, CHARACTER).get(0).colliderMesh.position);
        // The frames run until character control exists and is in its playing state; the vehicle
        // button appears only later.
        host.frameUntil(() -> activity.getCharacterControl() != null
                && activity.getCharacterControl().getState() == CharacterControl.State.PLAYING);
        host.frameUntil(() -> activity.findViewById(R.id.IVVehicleButton).isShown());
        host.click("IVVehicleButton");
        CharacterControl characterControl = activity.getCharacterControl();
        host.frameUntil(() -> characterControl.getState() == CharacterControl.State.USING_VEHICLE);
        host.frameUntil(() -> activity.findViewById(R.id.IVAccelerateButton).isShown());

        // Built facing +z, it drives that way.
        Vector3 position = characterControl.getVehicleControlManager().getMainVehicleControl().vehicleMesh.position;
        float start = position.z;
        host.touch("IVAccelerateButton", MotionEvent.ACTION_DOWN, 5, 5);
        host.playFrames(30);
        host.touch("IVAccelerateButton", MotionEvent.ACTION_UP, 5, 5);
        // Built facing +z, the car must gain more than 10 along z.
        assertTrue("drove to " + position, position.z > start + 10);

        host.click("IVPauseButton");
        host.click("BTExit");
        // Leaving the vehicle returns the character to PLAYING without leaving play mode.
        host.frameUntil(() -> characterControl.getState() == CharacterControl.State.PLAYING);
        assertTrue(activity.isCharacterControlMode());
        assertFalse(activity.findViewById(R.id.IVAccelerateButton).isShown());
    }
}
