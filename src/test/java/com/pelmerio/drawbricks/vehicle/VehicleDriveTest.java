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
    private static final int CHARACTER = 19, GUN = 107, ROTATOR = 113, PISTON = 115;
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
        return Vehicles.testOnStage(host, activity, stage);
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
        assertTrue(activity.findViewById(R.id.BTTestVehicle).isShown());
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

    @Test
    public void aGunDestroysWhatItHitsAndTheActivationButtonDrivesARotatorAndAPistonThroughTheirConstraints() throws IOException {
        // A turret (a brick on a rotator) at the back, a brick on a piston in the middle, a gun at
        // the front, two loose bricks in its line.
        String pieces = Vehicles.CAR + "," + Vehicles.piece(ROTATOR, 0, 96, -96) + "," + Vehicles.piece(Vehicles.BRICK, 0, 144, -96) + ","
                + Vehicles.piece(PISTON, 32, 112, 16) + "," + Vehicles.piece(Vehicles.BRICK, 32, 176, 16) + ","
                + Vehicles.piece(GUN, -48, 112, 96) + "," + Vehicles.piece(Vehicles.BRICK, -48, 32, 480) + ","
                + Vehicles.piece(Vehicles.BRICK, -48, 96, 480);
        activity.openFile(Vehicles.write(activity, "gun", VehicleClass.LAND_VEHICLE, pieces), true);
        host.awaitBackground();
        PieceView turret = null, lifted = null, target = null, bottom = null;
        for (PieceView brick : Vehicles.pieces(activity, Vehicles.BRICK)) {
            float y = brick.colliderMesh.position.y;
            turret = y == 144 ? brick : turret;
            lifted = y == 176 ? brick : lifted;
            target = y == 96 ? brick : target;
            bottom = y == 32 ? brick : bottom;
        }
        VehicleControl car = Vehicles.testOnStage(host, activity, 0);
        assertTrue(hud().shootButton.isShown() && hud().gunButton.isShown() && hud().activationButton.isShown());
        host.frames(10);
        assertEquals(0, turn(turret, car), 0.05f);
        float height = lifted.viewMesh.getWorldPosition(new Vector3()).y - car.vehicleMesh.position.y;

        {
            PieceView gun = Vehicles.pieces(activity, GUN).get(0);
            Vector3 pos = gun.viewMesh.getWorldPosition(new Vector3());
            Quaternion q = gun.viewMesh.getWorldQuaternion(new Quaternion());
            Vector3 dir = new Vector3(0, 0, 1).applyQuaternion(q);
            Vector3 muzzle = gun.piece.getMarkerByName("Front").getCenter().transform(pos, q);
            com.pelmerio.bricks3dengine.core.RaycastHit<com.pelmerio.bricks3dphysics.objects.Body> hit = new com.pelmerio.bricks3dengine.core.RaycastHit<>();
            activity.getCharacterControl().getPhysicsManager().world.raycast(muzzle, dir.clone().multiply(15000).add(muzzle), hit, car.getVehicleBody());
            System.out.println("PROBE gun " + pos + " dir " + dir + " muzzle " + muzzle + " hit " + hit.hasHit + " " + hit.point + " tag " + (hit.body != null ? hit.body.getTag() : null) + " target " + target + " bottom " + bottom + " tpos " + target.viewMesh.getWorldPosition(new Vector3()) + " bpos " + bottom.viewMesh.getWorldPosition(new Vector3()));
            for (VehicleControl vc : car.vehicleControlList.vehicleControls) {
                com.pelmerio.bricks3dphysics.objects.Body b = vc.getVehicleBody();
                System.out.println("PROBE vc pieces " + vc.group.pieces.size() + " target " + vc.group.pieces.contains(target) + " pos " + b.position + " type " + b.getType() + " resp " + b.isCollisionResponse() + " layers " + b.layers + " casterTest " + car.getVehicleBody().layers.test(b.layers) + " aabb " + b.aabb + " children " + b.children.size());
            }
            if (hit.body != null && hit.body.getTag() instanceof PieceView) System.out.println("PROBE hit piece " + ((PieceView) hit.body.getTag()).piece.getId());
        }
        host.touch("FLShootButton", MotionEvent.ACTION_DOWN, 5, 5);
        host.frames(2);
        host.touch("FLShootButton", MotionEvent.ACTION_UP, 5, 5);
        host.frames(20);
        // Hit, the stack is blown away.
        assertTrue(target.isDestroyed() || bottom.isDestroyed());

        host.touch("DPCActivationButton", MotionEvent.ACTION_DOWN, 5, 5);
        host.frames(30);
        host.touch("DPCActivationButton", MotionEvent.ACTION_UP, 5, 5);
        assertTrue("turned " + turn(turret, car), Math.abs(turn(turret, car)) > 0.3f);
        float lift = lifted.viewMesh.getWorldPosition(new Vector3()).y - car.vehicleMesh.position.y - height;
        assertTrue("lifted " + lift, lift > 10);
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
        host.frameUntil(() -> !buildings.simplePreloaderDialog.isShowing());
        GridView grid = (GridView) host.view("GVGeneralBuildings");
        int vehicle = 0;
        while (!((Building) grid.getItemAtPosition(vehicle)).isVehicle()) {
            vehicle++;
        }
        host.item("GVGeneralBuildings", vehicle);
        host.frameUntil(() -> !buildings.simplePreloaderDialog.isShowing());
        VehicleControl control = Vehicles.testOnStage(host, activity, 0);
        assertSame(activity, host.front());

        float start = control.vehicleMesh.position.x;
        host.touch("IVAccelerateButton", MotionEvent.ACTION_DOWN, 5, 5);
        host.frames(30);
        assertTrue("drove to " + control.vehicleMesh.position, control.vehicleMesh.position.x > start + 10);

        host.click("IVPauseButton");
        host.click("BTExit");
        host.frameUntil(() -> host.front() instanceof BuildingsActivity);
        assertNull(activity.getVehicleCreatorManager());
        assertFalse(activity.isCharacterControlMode());
        assertEquals(0, activity.getPieceCount());
    }

    @Test
    public void aVehicleBuiltInTheEditorIsDrivenFromPlayMode() throws IOException {
        host.finish();
        // The catalogue's vehicle as the guided building leaves it, and a character beside it.
        String car = Vehicles.CAR.replace("]}", "], \"buildingID\": \"vehicle-1-1\"}");
        String file = Vehicles.writeFile(activity, "play", "\"type\": \"building\"",
                car + "," + Vehicles.piece(CHARACTER, 140, 48, 0));
        activity = host.start(new Intent().putExtra("filename", file));
        host.awaitBackground();
        assertEquals(1, activity.controllableVehicles.size());

        host.click("tool_character_control");
        if (host.window() != activity.getWindow().getDecorView()) {
            host.back();
        }
        Vehicles.tap(host, activity, Vehicles.pieces(activity, CHARACTER).get(0).colliderMesh.position);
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
        host.frames(30);
        host.touch("IVAccelerateButton", MotionEvent.ACTION_UP, 5, 5);
        assertTrue("drove to " + position, position.z > start + 10);

        host.click("IVPauseButton");
        host.click("BTExit");
        host.frameUntil(() -> characterControl.getState() == CharacterControl.State.PLAYING);
        assertTrue(activity.isCharacterControlMode());
        assertFalse(activity.findViewById(R.id.IVAccelerateButton).isShown());
    }
}
