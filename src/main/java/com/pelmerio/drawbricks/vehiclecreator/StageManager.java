/*
 * Loads a test stage around the vehicle the user just built and then hands control to a character.
 * As an AsyncLoader listener, onPreLoad shows the preloader (except for temporary tests) and reads
 * StageInfo. onLoad then marks every piece already in the scene as part of the user vehicle, opens
 * the stage file into the same scene, applies sky, grid and world size, and moves the vehicle onto
 * a start flag. onPostLoad spawns a hidden character. The callbacks depend on that order: onLoad
 * reads stageInfo from onPreLoad, and onPostLoad uses the vehicle AABB computed in onLoad.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.piece.AerialVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageManager implements AsyncLoader.OnLoadListener {
    private final MainActivity activity;
    /**
     * Built in onLoad from the pieces present before the stage is opened; its AABB positions both
     * the spawn point and the character.
     */
    private ControllableVehicle controllableVehicle;
    /**
     * Set in setVehicleStartPosition so that the vehicle's horizontal AABB center, not its origin,
     * lands over the chosen flag's base.
     */
    public final Vector3 startPosition = new Vector3();
    public final Quaternion startQuaternion = new Quaternion();
    public final ArrayList<PieceView> scenePieces = new ArrayList<>();
    /**
     * Null until onPreLoad runs, which is why VehicleCreatorManager checks it before resetting the
     * world size.
     */
    protected StageInfo stageInfo;

    public StageManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Chooses the preferred flag id: "number-2" for aerial vehicles with a main rotor engine,
     * "number-3" for sea vehicles, otherwise "number-1". A preferred id with no matching stage
     * flag falls back to "number-1", so a sea vehicle on a stage with only flag number-1 starts
     * there. Every stage flag is erased, whether it matched or not.
     */
    private void setVehicleStartPosition(ControllableVehicle controllableVehicle) {
        // The AABB must be current because its center offsets the start position below.
        controllableVehicle.computeAABB();

        // Find flags and erase them from the scene.
        ArrayList<PieceView> flagPieceViews = new ArrayList<>();
        // This loop checks every piece in the scene, stage pieces as well as vehicle pieces, for a
        // main rotor engine.
        boolean hasMainRotorEngine = false;
        for (Object3D object3D : activity.objects) {
            if (!PieceHelper.isPiece(object3D)) continue;
            final PieceView pieceView = (PieceView) object3D.getTag();

            // Flags that belong to the user's vehicle are skipped, so only stage flags become
            // spawn points and get erased.
            if (!pieceView.hasAttribute("isUserVehicle")) {
                if (pieceView.piece.getType().equals("sticker-flag")) {
                    flagPieceViews.add(pieceView);
                }
            }

            if (pieceView.piece instanceof AerialVehicleEnginePiece) {
                final AerialVehicleEnginePiece enginePiece = (AerialVehicleEnginePiece) pieceView.piece;
                if (enginePiece.getCategory() == AerialVehicleEnginePiece.Category.MAIN_ROTOR) {
                    hasMainRotorEngine = true;
                }
            }
        }

        final EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        final VehicleCreatorManager creatorManager = activity.getVehicleCreatorManager();
        final VehicleClass currentVehicleClass = creatorManager.getCurrentVehicleClass();

        String flagId;

        if (currentVehicleClass.isAerialVehicle() && hasMainRotorEngine) {
            flagId = "number-2";
        } else if (currentVehicleClass.isSeaVehicle()) {
            flagId = "number-3";
        } else {
            flagId = "number-1";
        }

        // The default id needs no search, because nothing falls back from "number-1".
        if (!flagId.equals("number-1")) {
            boolean found = false;
            for (PieceView flagPieceView : flagPieceViews) {
                String id = ((ContentValues) flagPieceView.getAttribute("config")).getString("id");

                if (id.equals(flagId)) {
                    found = true;
                    break;
                }
            }
            if (!found) flagId = "number-1";
        }

        Vector3 aabbCenter = new Vector3();
        controllableVehicle.aabb.getCenter(aabbCenter);
        // Zeroing y leaves only the horizontal offset of the AABB center to compensate for.
        aabbCenter.y = 0;
        // Walks backwards through the list. If several flags share the chosen id, the one earliest
        // in the list is processed last and its transform wins.
        for (int i = flagPieceViews.size() - 1; i >= 0; --i) {
            PieceView pieceView = flagPieceViews.get(i);
            String id = ((ContentValues) pieceView.getAttribute("config")).getString("id");

            if (id.equals(flagId)) {
                startPosition.copy(pieceView.colliderMesh.position);
                // Moves from the collider position down by half the flag's height to reach its
                // base.
                startPosition.y -= pieceView.height / 2;
                // The flag's local +X axis, rotated into world space, is the direction the vehicle
                // faces.
                Vector3 lookAt = new Vector3(1, 0, 0).applyQuaternion(pieceView.colliderMesh.quaternion);
                startQuaternion.lookAt(lookAt);
                // The rotated center offset is subtracted, so an AABB center of (2,0,0) with no
                // rotation shifts the start position by -2 on X.
                startPosition.sub(aabbCenter.clone().applyQuaternion(startQuaternion));
            }
            eraserTool.erase(pieceView);
        }
    }

    /**
     * Places "character-1_1" at the vehicle AABB's X and Z sizes. For example, a size of (4,2,6)
     * gives (4,0,6). The character is added to the scene and objects list, its view mesh is
     * hidden, and the activity switches into character control with it.
     */
    private void startCharacterControlMode() {
        final PieceHelper pieceHelper = activity.getPieceHelper();
        final Piece characterPiece = pieceHelper.getPieceByName("character-1_1");
        final Vector3 characterPos = new Vector3(1, 0, 1).multiply(controllableVehicle.aabb.getSize());
        final PieceView characterPieceView = new PieceView(characterPiece, activity.getColors(), characterPos,
                null, null);

        activity.objects.add(characterPieceView.colliderMesh);
        pieceHelper.addToScene(characterPieceView);
        // The view mesh transform is synced before it is hidden.
        characterPieceView.updateViewMeshTransform();
        characterPieceView.viewMesh.setVisible(false);

        // Start character control
        final ControllableCharacter controllableCharacter = new ControllableCharacter(characterPieceView);
        activity.setControllableCharacter(controllableCharacter);
        activity.setCharacterControlMode(true);
    }

    // Callbacks
    // ----------------------------------------------------------------------------------------- //

    @Override
    public void onPreLoad() {
        final VehicleCreatorManager creatorManager = activity.getVehicleCreatorManager();
        // Temporary tests skip showing the preloader.
        if (!creatorManager.isTemporaryTest()) {
            activity.preloaderDialog.show();
        }
        // Stage settings are read here so that onLoad can apply them.
        stageInfo = new StageInfo(activity, creatorManager.getStageId());
    }

    @Override
    public void onLoad() {
        final VehicleCreatorManager creatorManager = activity.getVehicleCreatorManager();

        // Prepare vehicle
        controllableVehicle = new ControllableVehicle("user-vehicle-1");
        // This runs before the stage file is opened, so only the user's own pieces are marked,
        // join the vehicle and have their transforms saved for restoreAllPiecesToScene.
        for (Object3D object3D : activity.objects) {
            if (!PieceHelper.isPiece(object3D)) continue;
            PieceView pieceView = (PieceView) object3D.getTag();
            pieceView.setAttribute("isUserVehicle", true);
            pieceView.saveOriginTransform(true);
            controllableVehicle.addPiece(pieceView);
            scenePieces.add(pieceView);
        }

        // Add objects from the test stage
        try {
            String file = "stages/" + creatorManager.getStageId() + ".brk";
            // The stage is read from "stages/<id>.brk". A parse error is only printed, and the
            // test continues without stage objects.
            JSONObject data = new JSONObject(FileUtils.readString(activity, file));
            activity.fileManager.open(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set sky
        final SceneThemeHelper sceneThemeHelper = activity.getSceneThemeHelper();
        if (stageInfo.randomSky) {
            final String[] skyThemes = new String[]{"sky-1", "sky-2", "sky-3",};
            // Picks one of the three sky themes when the stage asks for a random sky.
            final int r = Mathf.randomInt(0, skyThemes.length - 1);
            sceneThemeHelper.setCurrentSceneTheme(skyThemes[r]);
        }

        // Set visual grid
        if (!activity.hasTerrain()) {
            // Without terrain, the stage uses the grid the activity had before the creator's grid;
            // onExitVehicleTestMode switches back.
            creatorManager.setOldVisualGrid();
        }

        // Set world size
        if (stageInfo.size > 0) {
            activity.setWorldSize(stageInfo.size);
        }

        // One update after the theme, grid and size changes.
        sceneThemeHelper.requestUpdate();

        // Set vehicle properties
        controllableVehicle.setVehicleClass(creatorManager.getCurrentVehicleClass().className);
        controllableVehicle.setBuoyancyFactor(creatorManager.getBuoyancyFactor());
        activity.controllableVehicles.add(controllableVehicle);

        // This must follow fileManager.open, because the start flags come from the stage file.
        setVehicleStartPosition(controllableVehicle);
    }

    @Override
    public void onPostLoad() {
        startCharacterControlMode();
    }

    /**
     * Puts each saved vehicle piece back at its original transform and clears its test attributes.
     * It re-registers the piece in objects and the scene and re-runs the piece's onCreate.
     * VehicleCreatorManager calls this right after clearing the scene, so these pieces become the
     * whole scene again.
     */
    protected void restoreAllPiecesToScene() {
        PieceHelper pieceHelper = activity.getPieceHelper();
        for (PieceView pieceView : scenePieces) {
            pieceView.restoreOriginTransform();
            pieceView.removeAttribute("originPos");
            pieceView.removeAttribute("originRot");
            pieceView.removeAttribute("isUserVehicle");
            // The collider's tag is how the scene loops cast an object back to its PieceView, so
            // it is set again.
            pieceView.colliderMesh.setTag(pieceView);
            activity.objects.add(pieceView.colliderMesh);
            pieceHelper.addToScene(pieceView);
            pieceView.piece.onCreate(pieceView);
        }
    }

    /**
     * Per-stage settings taken from the R.raw.stages JSON array, matched by "id" with the first
     * match winning. An unknown id or a parse error leaves the defaults: no random sky, size 0 and
     * zero camera vectors.
     */
    public static class StageInfo {
        public final Vector3 cameraPosition = new Vector3();
        public final Vector3 cameraRotation = new Vector3();
        public final boolean randomSky;
        public final int size;

        public StageInfo(Context context, String stageId) {
            // Locals let the final fields be assigned exactly once after the try, whatever the
            // parse outcome.
            boolean randomSky = false;
            int size = 0;

            // Initialize camera info
            try {
                JSONArray stageArray = new JSONArray(FileUtils.readString(context, R.raw.stages));
                for (int i = 0; i < stageArray.length(); ++i) {
                    final JSONObject stageJSON = stageArray.getJSONObject(i);

                    if (stageJSON.getString("id").equals(stageId)) {
                        randomSky = stageJSON.optBoolean("randomSky");
                        size = stageJSON.optInt("size", 0);
                        final JSONObject cameraJSON = stageJSON.getJSONObject("camera");
                        final JSONArray rotationArray = cameraJSON.getJSONArray("rot");
                        // Rotation is stored as whole degrees and converted to radians, so 90
                        // becomes about 1.571.
                        cameraRotation.set(Mathf.toRadians(rotationArray.getInt(0)),
                                Mathf.toRadians(rotationArray.getInt(1)), Mathf.toRadians(rotationArray.getInt(2)));
                        cameraPosition.fromJSONArray(cameraJSON.getJSONArray("pos"));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.randomSky = randomSky;
            this.size = size;
        }
    }
}
