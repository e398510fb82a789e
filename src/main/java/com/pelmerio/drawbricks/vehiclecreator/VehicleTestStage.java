/*
 * Turns the pieces currently in the scene into a test vehicle and drives it in a bundled test
 * stage, as a TaskLoader listener. onPreLoad shows the preloader unless the test is temporary.
 * onLoad gathers every piece into a new ControllableVehicle and opens the stage file. It then sets
 * the vehicle class and registers the vehicle. Finally it moves the vehicle to the stage flag
 * whose config id matches the class and erases the stage's flag pieces. onPostLoad adds a
 * character piece and switches the activity into character control mode.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.TaskLoader;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceBuilder;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The vehicle test stage handler.
 */
public class VehicleTestStage implements TaskLoader.OnTaskLoaderListener {
    private final MainActivity activity;
    private ControllableVehicle controllableVehicle;

    public VehicleTestStage(MainActivity activity) {
        this.activity = activity;
    }

    public ControllableVehicle getControllableVehicle() {
        return controllableVehicle;
    }

    // Sets the start position of the vehicle.
    private void setVehicleStartPosition(ControllableVehicle controllableVehicle) {
        // The bounding box is refreshed first because its height sets how far the vehicle is
        // lifted above the flag.
        controllableVehicle.computeBoundingBox();

        ArrayList<PieceView> flags = new ArrayList<>();
        for (Object3D object : activity.getObjects()) {
            if (PieceView.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                if (pieceView.piece.getType().equals("sticker-flag"))
                    flags.add(pieceView);
            }
        }

        EraserTool eraserTool = (EraserTool) activity.getTools().get("eraser");
        Vector3 vehicleSize = controllableVehicle.boundingBox.getSize();
        VehicleClass vehicleClass = activity.getVehicleCreatorManager().getCurrentVehicleClass();

        // Helicopters start at the flag with id "number-2" and sea vehicles at "number-3"; every
        // other class uses "number-1".
        String scopeId = "number-1";
        if (vehicleClass.isHelicopter())
            scopeId = "number-2";
        else if (vehicleClass.isSeaVehicle())
            scopeId = "number-3";

        // Places the vehicle at the matching flag and erases every flag.
        for (int i = flags.size() - 1; i >= 0; i--) {
            try {
                PieceView flagPieceView = flags.get(i);
                JSONObject flagConfig = (JSONObject) flagPieceView.getAttribute("config");
                // A flag whose config has no "id" throws here and is neither used nor erased. When
                // several flags match, the one processed last, the lowest index, sets the final
                // position.
                if (flagConfig.getString("id").equals(scopeId)) {
                    controllableVehicle.position.copy(flagPieceView.colliderMesh.position);
                    // Puts the vehicle's bottom on the flag's base and adds 8 units of clearance.
                    // Example: a flag centred at y 20 with height 10 and a vehicle 30 tall gives
                    // 20 - 5 + 15 + 8 = 38.
                    controllableVehicle.position.y -= flagPieceView.height / 2.0F;
                    controllableVehicle.position.y += vehicleSize.y / 2;
                    controllableVehicle.position.y += 8;
                    Vector3 flagLookAt = new Vector3();
                    flagPieceView.colliderMesh.getWorldDirection(flagLookAt);
                    // The vehicle faces along the flag's local +X axis rotated by the flag's
                    // orientation.
                    flagLookAt = new Vector3(1, 0, 0).applyQuaternion(flagPieceView.colliderMesh.quaternion);
                    controllableVehicle.quaternion.lookAt(flagLookAt, Vector3.up);
                }
                // Flags that do not match are erased too, so no flag piece stays in the stage.
                eraserTool.erase(flagPieceView);
            } catch (JSONException ignored) {
            }
        }
    }

    private void startCharacterControlMode() {
        // Creates the controllable character.
        PieceBuilder pieceBuilder = activity.getPieceBuilder();
        Piece characterPiece = pieceBuilder.getPieceByName("character-boy-1");
        int color = activity.getColorPicker().getCurrentColor();
        PieceView characterPieceView =
                new PieceView(characterPiece, characterPiece.getMaterial(color), new Vector3(), null);
        activity.getObjects().add(characterPieceView.colliderMesh);
        pieceBuilder.getPieceManager().addToScene(characterPieceView);
        characterPieceView.updateViewMesh();
        // The view mesh is hidden and must be a SkinnedMesh, since ControllableCharacter receives
        // it cast to that type.
        characterPieceView.viewMesh.setVisible(false);
        ControllableCharacter controllableCharacter = new ControllableCharacter(characterPieceView.colliderMesh,
                (SkinnedMesh) characterPieceView.viewMesh);
        activity.setControllableChar(controllableCharacter);

        // Starts the character control mode.
        activity.setCharacterControlMode(true);
    }

    @Override
    public void onPreLoad() {
        if (!activity.getVehicleCreatorManager().isTemporaryTest())
            activity.preloaderDialog.show();
    }

    @Override
    public void onLoad() {
        FileManager fileManager = activity.getFileManager();
        ArrayList<ControllableVehicle> controllableVehicles = activity.getControllableVehicles();

        // Creates a controllable vehicle with the current pieces in the scene.
        controllableVehicle = new ControllableVehicle("user-vehicle-1");
        controllableVehicle.setTestVehicle(true);
        for (Object3D object : activity.getObjects()) {
            if (PieceView.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                // Each piece's transform is saved before it joins the vehicle.
                pieceView.saveOriginTransform(true);
                controllableVehicle.addPiece(pieceView);
            }
        }

        // Opens the test vehicle stage.
        fileManager.open(FileUtils.readJSONObjectFile(activity, "stages/vehicle_test_stage.brk"));
        VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();
        controllableVehicle.setVehicleClass(vehicleCreatorManager.getCurrentVehicleClass().className);
        controllableVehicles.add(controllableVehicle);
        setVehicleStartPosition(controllableVehicle);
    }

    @Override
    public void onPostLoad() {
        startCharacterControlMode();
    }
}
