/*
 * Generates a terrain, shows it in an orbitable 3D view with a 2D map image beside it, lets the
 * user change generation and scatter settings, and returns the result to the caller. Click
 * handlers do not generate or scatter directly; they set the volatile flags requestGenerateTerrain
 * and requestScatterMeshes. onDrawFrame then does the work on a later frame and clears the flags.
 * The first onSurfaceChanged creates the camera, orbit controls and TerrainManager and queues the
 * first generation, and onDrawFrame and the buttons rely on those objects. The map image is built
 * on a single background executor and shown on the UI thread.
 */
package com.pelmerio.drawbricks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelmerio.bricks3dengine.animation.CubicBezierInterpolator;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.terrain.ColorOptionsPopup;
import com.pelmerio.drawbricks.terrain.ScatterElement;
import com.pelmerio.drawbricks.terrain.ScatterElementAdapter;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.widget.CubicBezierView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class TerrainGeneratorActivity extends BaseActivity implements View.OnTouchListener, GLRenderer.OnSurfaceChangedListener, GLRenderer.OnDrawFrameListener {
    private PerspectiveCamera camera;
    private OrbitControls orbitControls;
    private TerrainManager terrainManager;
    private boolean initialized = false;
    /**
     * Written by click handlers and read and cleared in onDrawFrame. volatile makes a change made
     * on one thread visible on the other.
     */
    private volatile boolean requestGenerateTerrain = false;
    private volatile boolean requestScatterMeshes = false;
    /**
     * One thread, so map bitmaps are built one at a time in the order they were requested.
     */
    private final ExecutorService mapViewExecutor = Executors.newSingleThreadExecutor();
    /**
     * Handed to the map generator before every generate call. The settings popup edits this same
     * instance, so a new curve is used from the next generation onward.
     */
    private final CubicBezierInterpolator cubicBezierInterpolator = new CubicBezierInterpolator(0.66f, 0.28f, 0.69f, 0.16f);
    /**
     * These bounds map the 0 to 100 sliders to roughness and smoothness. A roughness slider at 50
     * gives lerp(2, 32, 0.5) = 17, and a smoothness slider at 50 gives 5.
     */
    private final byte minRoughness = 2;
    private final byte maxRoughness = 32;
    private final byte minSmoothness = 0;
    private final byte maxSmoothness = 10;
    /**
     * Shown by the scatter options list and passed to every scatterMeshes call.
     */
    private final ScatterElement[] scatterElements = new ScatterElement[] {
            new ScatterElement("tree", 1264, false, true),
            new ScatterElement("tree2", 7924, false, true),
            new ScatterElement("tree3", 5733, false, true),
            new ScatterElement("tree4", 5231, false, true),
            new ScatterElement("tree5", 6043, true, true),
            new ScatterElement("tree6", 7136, true, true),
            new ScatterElement("cactus", 7741, true, true),
            new ScatterElement("grass", 3648, true, false),
            new ScatterElement("rock", 7151, true, true, 0xFF9E9D98),
            new ScatterElement("rock2", 6193, true, true, 0xFF9E9D98)
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terrain_generator_activity);

        glView = findViewById(R.id.GLView);
        glView.setAntialias(true);
        glView.setAntialiasSamples(2);
        renderer = glView.getRenderer();
        renderer.setClearColor(0xFFFFFFFF);
        Scene scene = renderer.getScene();
        // The fog's last argument, 80000, equals the far plane set in onSurfaceChanged.
        scene.setFog(new Fog(0xFFFFFF, 60000, 80000));

        // Create lights
        SceneUtils.createLights(scene);
        glView.setOnTouchListener(this);
        renderer.setOnDrawFrameListener(this);
        renderer.setOnSurfaceChangedListener(this);
        glView.init();
        SceneThemeHelper sceneThemeHelper = new SceneThemeHelper(this);
        sceneThemeHelper.setCurrentSceneTheme("sky-1");
        sceneThemeHelper.requestUpdate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (orbitControls != null) {
            orbitControls.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        // Later surface changes only update the aspect ratio, so the camera position and the
        // terrain stay as they were.
        if (initialized) {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
        } else {
            float near = 16.0f;
            float far = 80000.0f;
            float fov = 45.0f;
            camera = new PerspectiveCamera(fov, viewport.aspect(), near, far);
            // The start position is SceneUtils.cameraPosition scaled by 30.
            camera.position.copy(SceneUtils.cameraPosition).multiply(30);
            orbitControls = new OrbitControls(camera);
            orbitControls.setMinDistance(250);
            orbitControls.setMaxDistance(50000.0f);
            orbitControls.update();
            terrainManager = new TerrainManager(this, renderer, new int[] {0xECD07B, 0x7E9624, 0xA1A94A, 0xC89750, 0xFEEBC9, 0x25AEE4}, true);
            // This only queues the request; the terrain is generated on the first frame that
            // onDrawFrame handles.
            generateTerrain();
            renderer.setCamera(camera);
            // Set last, so that a later surface change updates the aspect instead of rebuilding
            // everything.
            initialized = true;
        }
    }

    @Override
    public void onDrawFrame(Clock clock) {
        // Order per frame: controls, any requested generation, any requested scattering, closing
        // the dialog, then the terrain update with the frame's delta time.
        orbitControls.update();
        if (requestGenerateTerrain) {
            terrainManager.mapGenerator.setInterpolator(cubicBezierInterpolator);
            terrainManager.generate();
            // Regeneration always schedules scattering, and the block below runs it on the same
            // frame.
            requestScatterMeshes = true;
            requestGenerateTerrain = false;
            updateMapView();
        }
        if (requestScatterMeshes) {
            terrainManager.scatterMeshes(scatterElements);
            requestScatterMeshes = false;
        }
        // The dialog opened by generateTerrain is closed on the first frame that finds it showing.
        if(simplePreloaderDialog.isShowing()){
            simplePreloaderDialog.closeOnUiThread();
        }
        terrainManager.update(clock.getDeltaTime());
    }

    private void generateTerrain() {
        // A second request before the pending one is handled is ignored, so the dialog is not
        // shown twice.
        if (requestGenerateTerrain) {
            return;
        }
        simplePreloaderDialog.showOnUiThread();
        requestGenerateTerrain = true;
    }

    private void updateMapView() {
        // The map bitmap is built on a shared background thread. Only the final
        // setImageBitmap runs on the UI thread.
        mapViewExecutor.execute(() -> {
            HeightfieldGeometry heightfieldGeometry = (HeightfieldGeometry) terrainManager.getTerrainMesh().getGeometry();
            Bitmap bitmap = terrainManager.getTerrainMaterial().generateBitmap(heightfieldGeometry, false);
            runOnUiThread(() -> ((ImageView) findViewById(R.id.IVMapView)).setImageBitmap(bitmap));
        });
    }

    /**
     * shutdown stops new map tasks from being accepted, but a task already queued can still run.
     */
    @Override
    protected void onDestroy() {
        mapViewExecutor.shutdown();
        super.onDestroy();
    }

    public void onBTBackClick(View v) {
        finish();
    }

    public void onBTGenerateClick(View v) {
        generateTerrain();
    }

    public void onBTColorOptionsClick(View v) {
        // updateMapView is the popup's callback, so color changes redraw the map image.
        ColorOptionsPopup.show(terrainManager, v, this::updateMapView);
    }

    public void onBTScatterOptionsClick(View v) {
        // The popup is not opened while generation or scattering is pending.
        if (requestGenerateTerrain || requestScatterMeshes) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.terrain_generator_scatter_options, null);
        ListView listView = contentView.findViewById(R.id.ListView);
        listView.setAdapter(new ScatterElementAdapter(this, scatterElements));
        // A one-element array lets the button lambdas reach a window that is only created after
        // they are defined.
        PopupWindow[] popupWindow = new PopupWindow[1];
        View btGenerate = contentView.findViewById(R.id.BTGenerate);
        btGenerate.setOnClickListener(view -> {
            // Only sets the flag; the scattering itself runs on the next frame.
            if (requestScatterMeshes) return;
            requestScatterMeshes = true;
            popupWindow[0].dismiss();
        });
        View btCancel = contentView.findViewById(R.id.BTCancel);
        btCancel.setOnClickListener(view -> popupWindow[0].dismiss());
        popupWindow[0] = AppUtils.showPopupWindow(v, contentView, 384, 290);
    }

    public void onBTDoneClick(View v) {
        // If there is no height map, the activity stays open and returns nothing.
        int[] heightMap = terrainManager.getHeightMapAsIntArray();
        if (heightMap == null) {
            return;
        }
        // The launching intent is reused as the result, with the terrain data added to its extras.
        Intent intent = getIntent();
        intent.putExtra("heightMap", heightMap);
        intent.putExtra("colors", terrainManager.getColors());
        intent.putExtra("elementSize", terrainManager.getElementSize());
        intent.putExtra("maxHeight", terrainManager.getMaxHeight());
        WaterMesh waterMesh = terrainManager.getWaterMesh();
        intent.putExtra("showWater", waterMesh.isVisible());
        JSONArray scatterMeshesJSONArray = terrainManager.getScatterMeshesAsJSONArray();
        // The "scatterMeshes" extra is added only when the manager returns an array.
        if (scatterMeshesJSONArray != null) {
            intent.putExtra("scatterMeshes", scatterMeshesJSONArray.toString());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onBTSettings(View v) {
        if (requestGenerateTerrain || requestScatterMeshes) {
            return;
        }
        LayoutInflater li = LayoutInflater.from(this);
        View contentView = li.inflate(R.layout.terrain_generator_settings, null);
        PopupWindow[] popupWindow = new PopupWindow[1];
        CubicBezierView cubicBezierView = contentView.findViewById(R.id.CubicBezierView);
        // Every control is first filled from the current settings, so cancelling leaves everything
        // unchanged.
        cubicBezierView.setPoints(cubicBezierInterpolator.start.x, cubicBezierInterpolator.start.y, cubicBezierInterpolator.end.x, cubicBezierInterpolator.end.y);
        NumberPicker npScaleX = contentView.findViewById(R.id.NPScaleX);
        // Scales are shown as ratios to the default constants. An element size twice ELEMENT_SIZE
        // shows as 2.
        npScaleX.setValue(terrainManager.getElementSize() / (float) TerrainManager.ELEMENT_SIZE);
        NumberPicker npScaleY = contentView.findViewById(R.id.NPScaleY);
        npScaleY.setValue(terrainManager.getMaxHeight() / (float) TerrainManager.MAX_HEIGHT);
        WaterMesh waterMesh = terrainManager.getWaterMesh();
        CheckBox cbShowWater = contentView.findViewById(R.id.CBShowWater);
        cbShowWater.setChecked(waterMesh.isVisible());
        SeekBar sbRoughness = contentView.findViewById(R.id.SBRoughness);
        // The current value is turned into a 0 to 100 percentage. Roughness 17 gives (17 - 2) / 30
        // × 100 = 50.
        sbRoughness.setValue(Mathf.inverseLerp(minRoughness, maxRoughness, terrainManager.mapGenerator.getRoughness()) * 100);
        SeekBar sbSmoothness = contentView.findViewById(R.id.SBSmoothness);
        sbSmoothness.setValue(Mathf.inverseLerp(minSmoothness, maxSmoothness, terrainManager.mapGenerator.getSmoothness()) * 100);
        SelectableButtonGroup sbgEasing = contentView.findViewById(R.id.SBGEasing);
        // Button tags are matched against the Easing constant names, and the confirm handler reads
        // them back with valueOf. Each tag must therefore be a valid constant name.
        sbgEasing.selectViewWithTag(terrainManager.mapGenerator.getEasing().name());
        View btDone = contentView.findViewById(R.id.BTConfirm);
        // This handler only stores the new values and does not request a generation. They take
        // effect at the next Generate.
        btDone.setOnClickListener(view -> {
            float[] points = cubicBezierView.getPoints();
            cubicBezierInterpolator.set(points[0], points[1], points[2], points[3]);
            // The scale times the constant is cut to an int, so any fractional part is dropped.
            terrainManager.setElementSize((int) (npScaleX.getValue() * TerrainManager.ELEMENT_SIZE));
            terrainManager.setMaxHeight((int) (npScaleY.getValue() * TerrainManager.MAX_HEIGHT));
            terrainManager.mapGenerator.setRoughness(Mathf.lerp(minRoughness, maxRoughness, sbRoughness.getValue() / 100f));
            terrainManager.mapGenerator.setSmoothness(Mathf.lerp(minSmoothness, maxSmoothness, sbSmoothness.getValue() / 100f));
            terrainManager.mapGenerator.setEasing(Easing.valueOf(sbgEasing.getSelectedTag()));
            waterMesh.setVisible(cbShowWater.isChecked());
            popupWindow[0].dismiss();
        });
        View btCancel = contentView.findViewById(R.id.BTCancel);
        btCancel.setOnClickListener(view -> popupWindow[0].dismiss());
        popupWindow[0] = AppUtils.showPopupWindow(v, contentView, 410, 300);
    }
}
