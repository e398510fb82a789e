/*
 * Shows the buildings bundled in a raw JSON resource in a grid filtered by category, and renders
 * the selected building in 3D with an orbiting camera. A grid tap only changes the adapter's
 * selection. The next update frame notices the change and loads the building on a worker thread,
 * and the loadingBuilding flag blocks overlapping loads and keeps the model hidden until it
 * finishes. The camera turns slowly on its own until the user touches the view. The Build and Test
 * Vehicle buttons put an action and extras into activity.result and finish the activity.
 */
package com.pelmerio.drawbricks;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.controls.SphericalControls;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.drawbricks.building.Building;
import com.pelmerio.drawbricks.building.BuildingAdapter;
import com.pelmerio.drawbricks.contentdialog.StageSelectDialog;
import com.pelmerio.drawbricks.piece.PieceHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralBuildingsTab extends BuildingsTab {
    /**
     * Center of the loaded building's bounding box. Each frame, the camera is placed relative to
     * it and aimed at it.
     */
    private final Vector3 center = new Vector3();
    /**
     * Scene node holding the loaded pieces. It is hidden while a building loads and shown again by
     * update.
     */
    private final Object3D container;

    private BuildingAdapter adapter;
    private PieceHelper pieceHelper;
    /**
     * Set before the worker starts and cleared by the worker when it finishes. While true, update
     * starts no new load.
     */
    private boolean loadingBuilding;
    /**
     * Position of the building last loaded, or -1 for none. update reloads whenever it differs
     * from the adapter's selection.
     */
    private int selectedPosition = -1;
    /**
     * Sum of update deltas since the last load, used to drive the automatic turn.
     */
    private float elapsedTime = 0;
    private boolean autoRotation = true;
    private SphericalControls sphericalControls;
    private SharedPreferences preferences;

    public GeneralBuildingsTab(BuildingsActivity activity) {
        super(activity);
        loadingBuilding = false;
        container = new Object3D();
    }

    private void createCBCategory(JSONArray buildingsData) {
        // Counts buildings per category. For example, three "vehicle" entries end with a count of
        // 3: the first sighting stores 0 and each entry then adds 1.
        ArrayAssoc<Integer> categoryCount = new ArrayAssoc<>();
        int length = buildingsData.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject buildingData = buildingsData.getJSONObject(i);
                String category = buildingData.getString("category");
                if (!categoryCount.containsKey(category))
                    categoryCount.put(category, 0);
                categoryCount.put(category, categoryCount.get(category) + 1);
            } catch (JSONException e) {
                // An entry without a readable category is skipped and counted nowhere.
                e.printStackTrace();
            }
        }

        ComboBox cbCategory = activity.findViewById(R.id.CBCategory);
        cbCategory.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(R.string.category_all), "all", activity.getString(R.string.category)),
                new ComboBox.DropdownItem(activity.getString(R.string.category_building) + " (" + categoryCount.get("building") + ")", "building"),
                new ComboBox.DropdownItem(activity.getString(R.string.category_vehicle) + " (" + categoryCount.get("vehicle") + ")", "vehicle"),
                new ComboBox.DropdownItem(activity.getString(R.string.category_character) + " (" + categoryCount.get("character") + ")", "character"),
        });
        cbCategory.setSelectedItem(adapter.getSelectedCategory());
        cbCategory.setOnItemSelectedListener(dropdownItem -> {
            adapter.setSelectedCategory(dropdownItem.value);
            selectedPosition = -1;
            // Saved under "building_category", which init reads back with "all" as the default.
            // Resetting selectedPosition makes the next update reload unless the adapter reports
            // -1.
            preferences.edit().putString("building_category", dropdownItem.value).apply();
        });
    }

    @Override
    public void init() {
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        pieceHelper = new PieceHelper(activity);
        pieceHelper.setUseInstancedMesh(true);
        pieceHelper.setScene(container);
        activity.scene.addChild(container);

        // Uploads the textures from the piece helper.
        activity.renderer.runOnBeginDrawFrame(() -> {
            GLTextures.uploadTexture(pieceHelper.bricksTexture, 0);
            GLTextures.uploadTexture(pieceHelper.tilemapTexture, 0);
        });

        JSONArray data = null;
        try {
            data = new JSONArray(FileUtils.readString(activity, R.raw.buildings));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter = new BuildingAdapter(activity, data);
        // Set before createCBCategory so that the combo shows the saved category.
        adapter.setSelectedCategory(preferences.getString("building_category", "all"));
        createCBCategory(data);

        GridView gridView = activity.findViewById(R.id.GVGeneralBuildings);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The selection is only recorded here. The next update frame sees the changed position
            // and loads the building.
            adapter.setSelectedPosition(i);
            adapter.setClearViews(false);
            adapter.notifyDataSetChanged();
            // Clear-views is off for this refresh only. The posted task turns it back on after the
            // current UI message has run.
            gridView.post(() -> adapter.setClearViews(true));
        });

        Button btBuild = activity.findViewById(R.id.BTBuild);
        btBuild.setOnClickListener(view -> {
            Building building = adapter.getSelectedItem();
            // Does nothing when the building needs a premium pack that has not been bought. The
            // same test hides this button in loadBuilding.
            if ((building.isHasPremiumPack1Pieces() && !activity.premiumPack1Purchased) || (building.isHasPremiumPack2Pieces() && !activity.premiumPack2Purchased))
                return;

            activity.result.setAction("START_BUILDING");
            activity.result.putExtra("id", building.getId());
            activity.result.putExtra("category", building.getCategory());
            activity.finish();
        });

        Button btTestVehicle = activity.findViewById(R.id.BTTestVehicle);
        btTestVehicle.setOnClickListener(view -> {
            StageSelectDialog stageSelectDialog = new StageSelectDialog(activity);
            stageSelectDialog.setOnConfirmListener(stageId -> {
                Building building = adapter.getSelectedItem();
                activity.result.setAction("TEST_VEHICLE");
                activity.result.putExtra("filename", building.getFilename());
                activity.result.putExtra("stage_id", stageId.toString());
                activity.finish();
                return true;
            });
            stageSelectDialog.show();
        });
    }

    private void loadBuildingAsync() {
        if (loadingBuilding)
            return;

        loadingBuilding = true;
        activity.simplePreloaderDialog.showOnUiThread();
        container.setVisible(false);

        // A fresh single-thread executor per load. Shutting it down right after submitting still
        // lets the task run, and then its thread ends.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            loadBuilding();
            // Reached even when loading fails, because loadBuilding catches every Exception.
            loadingBuilding = false;
        });
        executorService.shutdown();
    }

    private void loadBuilding() {
        try {
            // Each new building restarts the automatic turn from its starting angle.
            elapsedTime = 0.0f;
            autoRotation = true;

            activity.simplePreloaderDialog.showOnUiThread();
            // Removes the previous building's meshes and children before the new one is added.
            pieceHelper.clearInstancedMeshes(true);
            container.removeAllChildren();

            Building building = adapter.getItem(selectedPosition);
            Box3 boundingBox = new Box3();
            building.load(pieceHelper, boundingBox);

            boundingBox.getCenter(center);
            // The horizontal offset returned from fitting the camera to the container is passed on
            // to the orbit controls.
            float horizontalOffset = activity.camera.fitToObject(container, 0.75f, 16);
            sphericalControls.setHorizontalOffset(horizontalOffset);

            // Worked out on the worker thread, but applied to the views on the UI thread.
            int buildButtonVisibility = (building.isHasPremiumPack1Pieces() && !activity.premiumPack1Purchased) || (building.isHasPremiumPack2Pieces() && !activity.premiumPack2Purchased) ? View.GONE : View.VISIBLE;
            int testVehicleVisibility = building.isVehicle() ? View.VISIBLE : View.GONE;
            activity.runOnUiThread(() -> {
                activity.findViewById(R.id.BTBuild).setVisibility(buildButtonVisibility);
                activity.findViewById(R.id.BTTestVehicle).setVisibility(testVehicleVisibility);
                activity.simplePreloaderDialog.close();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(float delta) {
        // Created on the first frame. The starting pose has a 16° tilt, a -45° turn and tilting
        // disabled. onTouchEvent checks for null because a touch can come before this.
        if (sphericalControls == null) {
            sphericalControls = new SphericalControls(activity.camera);
            sphericalControls.setCurrentRotationX(Mathf.toRadians(16));
            sphericalControls.setCurrentRotationY(-Mathf.toRadians(45));
            sphericalControls.setEnableRotationX(false);
        }

        // A selection changed during a load is picked up on the first frame after loadingBuilding
        // clears, since selectedPosition still holds the old value.
        if (activity.initialized && !loadingBuilding && selectedPosition != adapter.getSelectedPosition()) {
            selectedPosition = adapter.getSelectedPosition();
            loadBuildingAsync();
        }

        if (autoRotation)
            sphericalControls.setCurrentRotationY(-Mathf.toRadians(45) + elapsedTime * 0.2f);

        sphericalControls.update();
        // Places the camera at the building's center plus the orbit offset from the controls.
        activity.camera.position.copy(center).add(sphericalControls.offset);
        activity.camera.lookAt(center);

        elapsedTime += delta;
        // The model reappears on the first frame after the worker clears loadingBuilding.
        if (!loadingBuilding)
            container.setVisible(true);
    }

    @Override
    public void onTouchEvent(MotionEvent motionEvent) {
        if (sphericalControls != null)
            sphericalControls.onTouchEvent(motionEvent);

        // Any touch stops the automatic turn until the next building load turns it back on.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            autoRotation = false;
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        container.setVisible(visible);
    }
}
