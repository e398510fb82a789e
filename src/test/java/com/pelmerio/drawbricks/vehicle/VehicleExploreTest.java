package com.pelmerio.drawbricks.vehicle;

import android.view.ViewGroup;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class VehicleExploreTest {
    private final AppHost host = new AppHost(System.out::println);
    private MainActivity activity;

    @After
    public void tearDown() {
        host.finish();
    }

    void dump(String label) {
        System.out.println("== " + label);
        for (Object3D o : activity.objects) {
            if (PieceHelper.isPiece(o)) {
                PieceView v = (PieceView) o.getTag();
                Box3 b = v.computeBoundingBox(new Box3());
                System.out.println("  " + v.piece.getName() + " pos " + o.position + " box " + b.min + " / " + b.max + " world " + o.getWorldPosition(new Vector3()));
            } else {
                System.out.println("  other " + o + " " + o.position);
            }
        }
    }

    float[] screen(Vector3 world) {
        Camera camera = activity.getActiveCamera();
        camera.updateMatrixWorld();
        Vector3 p = world.clone().applyMatrix4(camera.matrixWorldInverse).applyMatrix4(camera.projectionMatrix);
        return new float[]{(p.x + 1) / 2 * AppHost.WIDTH, (1 - p.y) / 2 * AppHost.HEIGHT};
    }

    void tapAt(Vector3 world) {
        float[] s = screen(world);
        System.out.println("tap " + s[0] + "," + s[1] + " for " + world);
        host.tap(s[0], s[1]);
    }

    String write(String name, String vehicleClass, String pieces) throws Exception {
        java.io.File file = new java.io.File(com.pelmerio.drawbricks.file.FileManager.getGalleryDir(activity), name + ".brk");
        try (java.io.FileWriter w = new java.io.FileWriter(file)) {
            w.write("{\"metadata\": {\"version\": 3, \"type\": \"vehicle\", \"vehicle_class\": \"" + vehicleClass + "\"}, \"pieces\": [" + pieces + "]}");
        }
        return file.getPath();
    }

    static String piece(int id, int x, int y, int z) {
        return "{\"id\": " + id + ", \"color\": -16121, \"pos\": [" + x + ", " + y + ", " + z + "], \"rot\": [0, 0, 0, 1]}";
    }

    void run(String name, String cls, String pieces, int stageIndex, String control, float y) throws Exception {
        host.setFrameTime(1 / 60f);
        activity = host.start();
        activity.openFile(write(name, cls, pieces), true);
        host.frames(3);
        dump("opened " + activity.getVehicleCreatorManager().getCurrentVehicleClass());
        host.click("BTTestVehicle");
        ((ViewGroup) host.view("LLContentList")).getChildAt(stageIndex).performClick();
        host.frames(5);
        com.pelmerio.drawbricks.charactercontrol.CharacterControl cc = activity.getCharacterControl();
        System.out.println("state " + cc.getState() + " terrain " + activity.hasTerrain());
        com.pelmerio.drawbricks.vehiclecontrol.VehicleControl main = cc.getVehicleControlManager().getMainVehicleControl();
        for (int i = 0; i < 60; i++) { host.frame(); if (i % 5 == 0) System.out.println("idle " + main.vehicleMesh.position + " q " + main.vehicleMesh.quaternion); }
        if (control != null) {
            host.touch(control, android.view.MotionEvent.ACTION_DOWN, 5, y);
            for (int i = 0; i < 120; i++) { host.frame(); if (i % 5 == 0) System.out.println("ctl " + main.vehicleMesh.position + " q " + main.vehicleMesh.quaternion + " speed " + main.getVehicle().getCurrentSpeedKmh()); }
        }
    }

    @Test
    public void sea() throws Exception {
        run("boat", "SeaVehicle", piece(1, -32, 32, -32) + "," + piece(1, 32, 32, -32) + "," + piece(1, -32, 32, 32) + "," + piece(1, 32, 32, 32) + "," + piece(105, 0, 16, -96), 1, "ThrottleControls", 0);
    }

    @Test
    public void aerial() throws Exception {
        run("heli", "AerialVehicle", piece(1, 0, 32, 0) + "," + piece(103, 0, 72, 0), 1, "ThrottleControls", 0);
    }
}
