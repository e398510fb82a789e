package com.pelmerio.drawbricks.vehicle;

import android.content.Context;
import android.view.ViewGroup;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Vehicle files, pieces and screen points for the vehicle tests.
 */
final class Vehicles {
    static final int BRICK = 1, FLAG = 8, WHEEL = 100, LAND_ENGINE = 2986, ROTOR = 103, SEA_ENGINE = 105;
    /**
     * A car: a chassis of eight bricks, two wide and four long, raised on four wheels; heavy
     * enough for their power to keep all four on the ground.
     */
    static final String CAR = car(48);

    private Vehicles() {
    }

    /**
     * The car with its chassis at that height: at 32 the chassis rests on the ground, and only
     * wheels that reach the ground lift it.
     */
    static String car(int chassisY) {
        StringBuilder pieces = new StringBuilder();
        for (int z = -96; z <= 96; z += 64) {
            pieces.append(piece(BRICK, -32, chassisY, z)).append(',').append(piece(BRICK, 32, chassisY, z)).append(',');
        }
        return pieces + piece(WHEEL, -80, 32, -64) + "," + piece(WHEEL, 80, 32, -64) + ","
                + piece(WHEEL, -80, 32, 64) + "," + piece(WHEEL, 80, 32, 64);
    }

    static String piece(int id, int x, int y, int z) {
        return piece(id, x, y, z, "");
    }

    /**
     * A piece with more fields, e.g. ", \"uid\": \"e1\"".
     */
    static String piece(int id, int x, int y, int z, String more) {
        return "{\"id\": " + id + ", \"color\": -16121, \"pos\": [" + x + ", " + y + ", " + z + "], \"rot\": [0, 0, 0, 1]" + more + "}";
    }

    /**
     * A vehicle file of that class in the gallery; returns its path.
     */
    static String write(Context context, String name, String vehicleClass, String pieces) throws IOException {
        return writeFile(context, name, "\"type\": \"vehicle\", \"vehicle_class\": \"" + vehicleClass + "\"", pieces);
    }

    /**
     * A file of the gallery with those metadata fields besides the version; returns its path.
     */
    static String writeFile(Context context, String name, String metadata, String pieces) throws IOException {
        File file = new File(FileManager.getGalleryDir(context), name + FileManager.EXTENSION);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"metadata\": {\"version\": 3, " + metadata + "},\n\"pieces\": [" + pieces + "]}");
        }
        return file.getPath();
    }

    static ArrayList<PieceView> pieces(MainActivity activity, int id) {
        ArrayList<PieceView> found = new ArrayList<>();
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object) && ((PieceView) object.getTag()).piece.getId() == id) {
                found.add((PieceView) object.getTag());
            }
        }
        return found;
    }

    /**
     * Taps the GL view where the point shows.
     */
    static void tap(AppHost host, MainActivity activity, Vector3 point) {
        Camera camera = activity.getActiveCamera();
        camera.updateMatrixWorld();
        Vector3 p = point.clone().applyMatrix4(camera.matrixWorldInverse).applyMatrix4(camera.projectionMatrix);
        host.tap((p.x + 1) / 2 * AppHost.WIDTH, (1 - p.y) / 2 * AppHost.HEIGHT);
    }

    /**
     * Tests the vehicle in the creator on the stage at that place of the stage dialog, until it is
     * driven; returns its main control.
     */
    static VehicleControl testOnStage(AppHost host, MainActivity activity, int stage) {
        host.click("BTTestVehicle");
        ((ViewGroup) host.view("LLContentList")).getChildAt(stage).performClick();
        host.frameUntil(() -> activity.getCharacterControl() != null
                && activity.getCharacterControl().getState() == CharacterControl.State.USING_VEHICLE);
        host.frameUntil(() -> !activity.preloaderDialog.isShowing());
        return activity.getCharacterControl().getVehicleControlManager().getMainVehicleControl();
    }
}
