/*
 * Runs the brick-building editor screen. onCreate builds the tools, color picker, menus and GL
 * view. The first surface change then sets up the camera, orbit controls and textures, and opens
 * any file or download named in the launching intent; most button handlers return early until that
 * has happened. Touches on the GL view go by mode: character play takes all of them, then an open
 * building manager; otherwise the vehicle creator, the orbit controls and the active tool each see
 * the event, and a tap that hits an object within 10000 units becomes a selection for the tool.
 * Frames are drawn on demand through render(), while onDrawFrame advances the controls, tool,
 * character, terrain and building, and closes the preloader once a requested frame ends. Purchases
 * reported by the billing manager reset and refill the billing provider, whose flags decide ads
 * and premium extras.
 */
package com.pelmerio.drawbricks;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.app.HistoryManager;
import com.pelmerio.drawbricks.app.InterstitialAdManager;
import com.pelmerio.drawbricks.app.PreloaderDialog;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.app.SimpleCollisionDetector;
import com.pelmerio.drawbricks.app.VisualGrid;
import com.pelmerio.drawbricks.billing.BillingManager;
import com.pelmerio.drawbricks.billing.BillingProvider;
import com.pelmerio.drawbricks.building.Building;
import com.pelmerio.drawbricks.building.BuildingManager;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.contentdialog.MainMenu;
import com.pelmerio.drawbricks.contentdialog.PauseMenu;
import com.pelmerio.drawbricks.contentdialog.PieceMenu;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.tool.BoneSelectTool;
import com.pelmerio.drawbricks.tool.CharacterControlTool;
import com.pelmerio.drawbricks.tool.CloneTool;
import com.pelmerio.drawbricks.tool.Cursor3DTool;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.tool.EyedropperTool;
import com.pelmerio.drawbricks.tool.FaceSelectTool;
import com.pelmerio.drawbricks.tool.HideTool;
import com.pelmerio.drawbricks.tool.MergeTool;
import com.pelmerio.drawbricks.tool.MoveTool;
import com.pelmerio.drawbricks.tool.PaintBucketTool;
import com.pelmerio.drawbricks.tool.PatternTool;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.tool.RotateTool;
import com.pelmerio.drawbricks.tool.ScaleTool;
import com.pelmerio.drawbricks.tool.SettingsTool;
import com.pelmerio.drawbricks.tool.StickerTool;
import com.pelmerio.drawbricks.tool.TerrainSculptTool;
import com.pelmerio.drawbricks.tool.Tool;
import com.pelmerio.drawbricks.tool.TransformControlsTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;
import com.pelmerio.drawbricks.widget.ColorButton;
import com.pelmerio.drawbricks.widget.CrossfadeView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own touch listener, billing listener and renderer listener; onCreate
 * registers it for each of these.
 */
public class MainActivity extends BaseActivity implements View.OnTouchListener, BillingManager.BillingUpdatesListener, GLRenderer.OnSurfaceChangedListener, GLRenderer.OnDrawFrameListener {
    /*
     * CUSTOM SETTINGS
     */
    public static final boolean DEVELOPMENT_MODE = false;
    public static final int DEBUG_MODE = 0;
    public static final String AUTO_OPEN_FILENAME = null;
    /**
     * Matched in onRequestPermissionsResult against the request made by requestAppPermissions.
     */
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    /**
     * Compared with the action of the result intent from the buildings screen in
     * onBTBuildingsClick. Any action other than start, download or test, ACTION_NONE included,
     * falls to the empty default branch and changes nothing.
     */
    public static final String ACTION_NONE = "NONE", ACTION_START_BUILDING = "START_BUILDING", ACTION_TEST_VEHICLE = "TEST_VEHICLE", ACTION_DOWNLOAD_BUILDING = "DOWNLOAD_BUILDING";
    /**
     * Shown before a vehicle test loads. It is closed by onStop, or after a drawn frame once
     * requestClosePreloaderDialog is set.
     */
    public final PreloaderDialog preloaderDialog = new PreloaderDialog(this);
    /**
     * Tools are keyed by the toolbar button tag minus "tool_". For example, the tag "tool_pencil"
     * selects the "pencil" entry, so new toolbar buttons need a matching key here.
     */
    public final ArrayAssoc<Tool> tools = new ArrayAssoc<>();
    /**
     * Searched by uniqueId in getControllableVehicleById and emptied by clear.
     */
    public final ArrayList<ControllableVehicle> controllableVehicles = new ArrayList<>();
    /**
     * The list that taps are raycast against and that clear walks to remove pieces.
     * PieceHelper.isPiece tells pieces apart from other entries.
     */
    public final List<Object3D> objects = Collections.synchronizedList(new ArrayList<>());
    public final Raycaster raycaster = new Raycaster();
    public final BillingProvider billingProvider = new BillingProvider();
    /**
     * Updated on down, move and up so that isTap can tell a tap from a drag.
     */
    public final TouchEvent touchEvent = new TouchEvent<>();
    public final SimpleCollisionDetector simpleCollisionDetector = new SimpleCollisionDetector(this);
    public final HistoryManager historyManager = new HistoryManager(this);
    public final FileManager fileManager = new FileManager(this);
    private BillingManager billingManager;
    /**
     * Set only at the end of the first onSurfaceChanged, after the camera and orbit controls
     * exist. Handlers that use them check this first.
     */
    private boolean initialized = false;
    private PerspectiveCamera camera;
    private OrbitControls orbitControls;
    private boolean characterControlMode = false;
    private CharacterControl characterControl;
    private Scene scene;
    private ColorPicker colorPicker;
    private PieceHelper pieceHelper;
    private VisualGrid visualGrid;
    private VehicleCreatorManager vehicleCreatorManager;
    private BuildingManager buildingManager;
    private ControllableCharacter controllableCharacter;
    private TerrainManager terrainManager;
    private Tool activeTool;
    private Piece currentPiece;
    private PieceMenu pieceMenu;
    private MainMenu mainMenu;
    private PauseMenu pauseMenu;
    private SceneThemeHelper sceneThemeHelper;
    private SharedPreferences preferences;
    /**
     * Reset to 1 by clear; other code reads and advances it through the getter and setter.
     */
    private int nextBuildingID = 1;
    private InterstitialAdManager interstitialAdManager;
    /**
     * Bundle handed back by the buildings screen and sent to it again on the next open.
     */
    private Bundle buildingsActivityCachedData;
    private OutlinePass outlinePass;
    /**
     * Set by loaders and by leaving play mode, and cleared in onDrawFrame. onDrawFrame then closes
     * the preloader only after that frame has finished drawing.
     */
    private boolean requestClosePreloaderDialog = false;
    private CrossfadeView crossfadeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Ads SDK start-up; the completion callback is left empty.
        MobileAds.initialize(this, initializationStatus -> {
        });
        // The names must match the ones passed to AppUtils.startActivityForResult, such as
        // "SELECT_BUILDING" in onBTBuildingsClick. onDestroy unregisters the same six names.
        AppUtils.registerActivityResultLaunchers(this, "OPEN_FILE",
                "APPEND_FILE", "GENERATE_TERRAIN",
                "SELECT_BUILDING", "SELECT_PHOTO",
                "LOGIN");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        crossfadeView = findViewById(R.id.CrossfadeView);
        visualGrid = new VisualGrid(this);
        // All tools must be registered before setDefaultToolSelected, which looks up "pencil"
        // through the toolbar tag.
        tools.put("character_control", new CharacterControlTool(this));
        tools.put("terrain_sculpt", new TerrainSculptTool(this));
        tools.put("cursor_3d", new Cursor3DTool(this));
        tools.put("pencil", new PencilTool(this));
        tools.put("eraser", new EraserTool(this));
        tools.put("paint_bucket", new PaintBucketTool(this));
        tools.put("eyedropper", new EyedropperTool(this));
        tools.put("move", new MoveTool(this));
        tools.put("rotate", new RotateTool(this));
        tools.put("scale", new ScaleTool(this));
        tools.put("sticker", new StickerTool(this));
        tools.put("pattern", new PatternTool(this));
        tools.put("settings", new SettingsTool(this));
        tools.put("clone", new CloneTool(this));
        tools.put("hide", new HideTool(this));
        tools.put("bone_select", new BoneSelectTool(this));
        tools.put("face_select", new FaceSelectTool(this));
        tools.put("merge", new MergeTool(this));
        (colorPicker = new ColorPicker(this)).setOnCopyColorListener(() -> {
            setEnableRotate(true);
            EyedropperTool eyedropperTool = (EyedropperTool) tools.get("eyedropper");
            eyedropperTool.init();
            activeTool = eyedropperTool;
        });
        colorPicker.setOnConfirmListener(color -> {
            // The eraser cannot take a color, so picking one switches back to the pencil before
            // the color is handed to the tool.
            if (activeTool instanceof EraserTool) {
                setDefaultToolSelected();
            }
            if (activeTool != null) {
                activeTool.onPickColor(color);
            }
            // Refreshes the color swatch with the new color.
            updateCurrentPiece(false);
        });
        billingManager = new BillingManager(this, this);
        pieceMenu = new PieceMenu(this);
        pieceHelper = new PieceHelper(this);
        (outlinePass = new OutlinePass(false)).setLineWidth(6f);
        // These two calls must follow the creation of the piece menu, piece helper and color
        // picker. Selecting a piece resets the piece menu and reads the picker's color.
        setDefaultToolSelected();
        setDefaultPieceSelected();
        glView = findViewById(R.id.GLView);
        glView.setAntialias(true);
        glView.setAntialiasSamples(2);
        // Frames are drawn only when render() asks for one.
        glView.setRenderContinuously(false);
        renderer = glView.getRenderer();
        // setWorldSize later resets the frustums at index 1 and 2 to these same 60000 and 20000
        // distances, then tightens them for small worlds.
        renderer.addCullDistance(60000f);
        renderer.addCullDistance(20000f);
        scene = renderer.getScene();
        SceneUtils.createLights(scene);
        scene.setBackground(new ColorBackground(0xd3d3d3));
        // The fog ends at 80000, the same value as the camera's far plane set in onSurfaceChanged.
        scene.setFog(new Fog(0xffffff, 60000f, 80000f));
        pieceHelper.setScene(scene);
        glView.setOnTouchListener(this);
        renderer.setOnDrawFrameListener(this);
        renderer.setOnSurfaceChangedListener(this);
        // Initialized after the touch, draw and surface listeners are attached, so the first
        // callbacks reach this activity.
        glView.init();
        sceneThemeHelper = new SceneThemeHelper(this);
        sceneThemeHelper.setCurrentSceneTheme(preferences.getString("scene_theme", "color-1"));
        sceneThemeHelper.requestUpdate();
        // The count goes up on each launch until it passes 100 and is then left alone. A stored
        // 100 becomes 101, and later launches skip the write.
        int appUsedCount = preferences.getInt("app_used_count", 0);
        if (appUsedCount <= 100) {
            appUsedCount++;
            preferences.edit()
                    .putInt("app_used_count", appUsedCount)
                    .apply();
        }
        // The rating prompt appears only on launches 10, 50 and 100, and only when no permission
        // request was started on that launch.
        if (!requestAppPermissions() && (appUsedCount == 10 || appUsedCount == 50 || appUsedCount == 100)) {
            ContentDialog.show(this, ContentDialog.Type.APP_RATING, R.string.msg_ask_to_rate_the_app);
        }
    }

    private boolean requestAppPermissions() {
        // Storage permissions are requested only below API 33 (TIRAMISU) and only if either one is
        // missing. The return value tells onCreate that a system dialog is pending.
        if ((!hasWriteExternalStoragePermission() || !hasReadExternalStoragePermission()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            return true;
        }
        return false;
    }

    private boolean hasWriteExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Menus are built once, on the first start, and kept across later stops and starts.
        if (pauseMenu == null) {
            pauseMenu = new PauseMenu(this);
        }
        if (mainMenu == null) {
            mainMenu = new MainMenu(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The field is copied to a local and null-checked, since play mode creates it and clears
        // it again.
        CharacterControl characterControl = this.characterControl;
        if (characterControl != null) {
            characterControl.resume(true);
        }
        BillingManager billingManager = this.billingManager;
        if (billingManager != null) {
            // Asks for the current purchases on each resume; the billing manager reports them back
            // through onPurchasesUpdated.
            billingManager.queryPurchases();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CharacterControl characterControl = this.characterControl;
        if (characterControl != null) {
            characterControl.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps the loading dialog from staying attached while the screen is not visible.
        preloaderDialog.close();
    }

    @Override
    protected void onDestroy() {
        // Billing and the result launchers are released before the activity itself is torn down.
        BillingManager billingManager = this.billingManager;
        if (billingManager != null) {
            billingManager.onDestroy();
        }
        AppUtils.unregisterActivityResultLaunchers(this, "OPEN_FILE",
                "APPEND_FILE", "GENERATE_TERRAIN",
                "SELECT_BUILDING", "SELECT_PHOTO",
                "LOGIN");
        super.onDestroy();
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        // Later surface changes, such as a rotation, only update the aspect ratio of the editor
        // camera and of play mode, then redraw.
        if (initialized) {
            CharacterControl characterControl = this.characterControl;
            if (characterControl != null) {
                characterControl.onSurfaceChanged(viewport);
            }
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
            render();
            return;
        }
        (camera = new PerspectiveCamera(45, viewport.aspect(), 16f, 80000f)).position.copy(SceneUtils.cameraPosition);
        (orbitControls = new OrbitControls(camera)).setMinDistance(250f);
        orbitControls.setMaxDistance(10000f);
        // Both textures are uploaded here because this is the first callback where the GL surface
        // is available.
        GLTextures.uploadTexture(pieceHelper.bricksTexture, 0);
        GLTextures.uploadTexture(pieceHelper.tilemapTexture, 0);
        renderer.setCamera(camera);
        // Set before the grid and file loading so that render() and the handlers treat the editor
        // as ready.
        initialized = true;
        visualGrid.addToScene();
        final Intent intent;
        // A "filename" extra opens that file, and "building_url" downloads one instead. Both are
        // posted to the UI thread from this surface callback.
        if ((intent = getIntent()).hasExtra("filename")) {
            runOnUiThread(() -> {
                fileManager.openAsync(intent.getStringExtra("filename"), success -> {
                    // Closes the preloader after the next frame so the loaded scene is visible
                    // when the dialog goes.
                    requestClosePreloaderDialog = true;
                    render();
                });
            });
        } else if (intent.hasExtra("building_url")) {
            runOnUiThread(() -> fileManager.download(intent.getStringExtra("building_url")));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Only the first result is checked, which is the write permission because it comes
            // first in the requested array.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                AppUtils.showToast(this, R.string.msg_permission_denied_write_external_storage);
            }
        }
    }

    @SuppressWarnings({"unchecked", "SwitchIntDef"})
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Before the first surface change, and during play mode, every touch goes to the character
        // control. The event is still consumed even if no control exists yet.
        if (orbitControls == null || characterControlMode) {
            if (characterControl != null) {
                characterControl.onTouchEvent(event);
            }
            return true;
        } else if (buildingManager != null) {
            buildingManager.onTouchEvent(event);
            render();
            return true;
        }
        // The vehicle creator sees the touch first, then the orbit controls and the tool.
        if (vehicleCreatorManager != null) {
            vehicleCreatorManager.onTouchEvent(event);
        }
        // A tool can turn off orbiting for the rest of a gesture, for example while dragging. Each
        // down or up turns it back on.
        if (null == activeTool || activeTool.isEnableOrbitControls()) {
            orbitControls.onTouchEvent(event);
        }
        // With no tool, touches only move the camera.
        if (activeTool == null) {
            render();
            return true;
        }
        // The tool gets the raw event first, then the phase callbacks below with a ray from the
        // touch point.
        activeTool.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchEvent.update(event);
                activeTool.setEnableOrbitControls(true);
                activeTool.setCancelActionSelection(false);
                // Only transform tools, terrain sculpting and cloning need the ray at touch down.
                if (activeTool instanceof TransformControlsTool || activeTool instanceof TerrainSculptTool || activeTool instanceof CloneTool) {
                    raycaster.setFromMotionEventAndCamera(event, camera);
                    activeTool.onActionDown(raycaster);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchEvent.update(event);
                if (activeTool instanceof MoveTool || activeTool instanceof RotateTool || activeTool instanceof TerrainSculptTool) {
                    // Move, rotate and sculpt act on drags only. While the touch still counts as a
                    // tap the move is ignored, and the frame is drawn early here.
                    if (!touchEvent.isTap()) {
                        raycaster.setFromMotionEventAndCamera(event, camera);
                        activeTool.onActionMove(raycaster);
                        render();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            // The first finger lifting from a multi-touch gesture is handled like a full release.
            case MotionEvent.ACTION_POINTER_UP:
                activeTool.setEnableOrbitControls(true);
                touchEvent.update(event);
                raycaster.setFromMotionEventAndCamera(event, camera);
                activeTool.onActionUp(raycaster);
                // A tool can cancel selection during onActionUp, for example after handling a
                // drag, so the tap test below is skipped.
                if (!activeTool.isCancelActionSelection()) {
                    if (touchEvent.isTap()) {
                        RaycastHit raycastHit = raycaster.intersectObjects(objects);
                        // Hits farther than 10000 units, the same as the maximum orbit distance,
                        // are not selected.
                        if (raycastHit.hasHit && raycastHit.distance <= 10000f) {
                            activeTool.onActionSelection(raycastHit);
                        }
                    }
                }
                break;
        }
        render();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes to the first of these that applies: building manager, cancelling the
        // eyedropper, the vehicle creator (if it handled the press), the pause menu, and last the
        // default close.
        if (buildingManager != null) {
            buildingManager.onBackPressed();
        } else if (activeTool instanceof EyedropperTool) {
            ((EyedropperTool) activeTool).cancel();
        } else if (vehicleCreatorManager != null && vehicleCreatorManager.onBackPressed()) {
            // already processed
        } else if (pauseMenu != null) {
            pauseMenu.show();
        } else {
            super.onBackPressed();
        }
    }

    public SceneThemeHelper getSceneThemeHelper() {
        return sceneThemeHelper;
    }

    public void render() {
        // Skipped while all buildings are being saved, while drawing runs continuously, and in
        // play mode, which draws on its own schedule.
        if (!fileManager.isSavingAllBuildings() && !glView.isRenderContinuously() && !characterControlMode) {
            glView.requestRender();
        }
    }

    public synchronized void clear() {
        clear(true);
    }

    /**
     * With resetView false, the history, current file, grid size and camera are kept, and only the
     * scene contents are emptied.
     */
    public synchronized void clear(boolean resetView) {
        nextBuildingID = 1;
        if (resetView) {
            historyManager.clear();
        }
        controllableVehicles.clear();
        // Each tool is told first so it can drop any references to the pieces being removed.
        for (int i = 0, sizei = tools.size(); i < sizei; i++) {
            tools.valueAt(i).onClear();
        }
        if (hasTerrain()) {
            terrainManager.destroy();
            terrainManager = null;
        }
        PieceView pieceView;
        // The list is walked from the end so that removing index i does not shift entries not yet
        // visited.
        for (int i = objects.size() - 1; i >= 0; i--) {
            if (PieceHelper.isPiece(objects.get(i))) {
                pieceView = (PieceView) objects.get(i).getTag();
                DecalUtils.removeAll(pieceView);
                // Pieces drawn through instanced meshes have no mesh of their own in the scene;
                // they go all at once with clearInstancedMeshes below.
                if (!pieceView.useInstancedMesh) {
                    scene.removeChild(pieceView.viewMesh);
                }
                objects.remove(i);
                // While a vehicle test runs in creator mode, pieces are removed from the scene
                // without their destroy hook.
                if (!isVehicleCreatorMode() || !vehicleCreatorManager.isTestingVehicle()) {
                    pieceView.piece.onDestroy(pieceView);
                }
            }
        }
        pieceHelper.clearInstancedMeshes();
        if (resetView) {
            fileManager.setCurrentFile(null);
            visualGrid.expand();
            if (orbitControls != null) {
                orbitControls.reset();
            }
            render();
        }
    }

    public ControllableVehicle getControllableVehicleById(String id) {
        // Linear search by uniqueId; returns null when no vehicle matches.
        for (ControllableVehicle controllableVehicle : controllableVehicles) {
            if (controllableVehicle.uniqueId.equals(id)) {
                return controllableVehicle;
            }
        }
        return null;
    }

    public void setDefaultToolSelected() {
        LinearLayout linearLayout = findViewById(R.id.LLToolbar);
        // Reuses the toolbar click path with the pencil button, so the button highlight, tool
        // options and tool change notices all match a real tap.
        onBTToolClick(linearLayout.findViewWithTag("tool_pencil"));
    }

    public void setDefaultPieceSelected() {
        // The default piece is looked up by its name "brick-2x2x2". updateCurrentPiece then shows
        // its icon without opening a settings dialog.
        currentPiece = pieceHelper.getPieceByName("brick-2x2x2");
        pieceMenu.reset();
        updateCurrentPiece(false);
    }

    /*
     * ACTIVITY EVENTS
     */
    public void onBTMenuClick(View view) {
        if (!initialized || characterControlMode) {
            return;
        }
        // In vehicle creator mode the creator's own menu replaces the main menu.
        if (isVehicleCreatorMode()) {
            vehicleCreatorManager.getMenu().show();
        } else {
            mainMenu.show();
        }
    }

    public void onBTBuildingsClick(View view) {
        if (!initialized || characterControlMode) {
            return;
        }
        // Leaves the 3D cursor active, since appended buildings can be placed with it; any other
        // tool falls back to the pencil.
        if (!(activeTool instanceof Cursor3DTool)) {
            setDefaultToolSelected();
        }
        Intent intent = new Intent(this, BuildingsActivity.class);
        // The buildings screen gets the purchase flags and its own cached bundle from the last
        // visit.
        intent.putExtra("no_ads_purchased", billingProvider.isNoAdsPurchased());
        intent.putExtra("premium_pack1_purchased", billingProvider.isPremiumPack1Purchased());
        intent.putExtra("premium_pack2_purchased", billingProvider.isPremiumPack2Purchased());
        intent.putExtra("cached_data", buildingsActivityCachedData);
        AppUtils.startActivityForResult(this, "SELECT_BUILDING", intent, result -> {
            // Returning false reports that the result was not used. This happens when nothing came
            // back, or when a building is already open.
            if (result == null) return false;
            buildingsActivityCachedData = result.getBundleExtra("cached_data");
            switch (result.getAction()) {
                // Starting a building is ignored while another building manager exists, so only
                // one runs at a time.
                case ACTION_START_BUILDING -> {
                    if (buildingManager != null) return false;
                    int buildingId = result.getIntExtra("id", 0);
                    Building building = new Building(buildingId, result.getStringExtra("category"));
                    buildingManager = new BuildingManager(this, building);
                    AsyncLoader.load(buildingManager);
                }
                case ACTION_DOWNLOAD_BUILDING -> fileManager.download(result.getStringExtra("building_url"));
                case ACTION_TEST_VEHICLE -> {
                    preloaderDialog.show();
                    VehicleCreatorManager vehicleCreatorManager = new VehicleCreatorManager(this);
                    vehicleCreatorManager.setFilename(result.getStringExtra("filename"));
                    vehicleCreatorManager.setStageId(result.getStringExtra("stage_id"));
                    // A temporary test: when the creator is later cleared with
                    // setVehicleCreatorManager(null), the buildings screen is opened again.
                    vehicleCreatorManager.setTemporaryTest(true);
                    setVehicleCreatorManager(vehicleCreatorManager);
                }
                default -> {
                }
            }
            return true;
        });
    }

    public void onBTTestVehicleClick(View view) {
        if (!initialized) {
            return;
        }
        if (vehicleCreatorManager != null) {
            // Has an effect only in vehicle creator mode.
            vehicleCreatorManager.showStageSelectDialog();
        }
    }

    public void onBTBuoyancyClick(View view) {
        if (vehicleCreatorManager == null) {
            return;
        }
        vehicleCreatorManager.showBuoyancyPopupWindow(view);
    }

    private void deselectAllTools(ViewGroup groupView) {
        // Walks the toolbar tree and clears the selected state of every view whose tag starts with
        // "tool_", however deeply nested.
        for (int i = 0; i < groupView.getChildCount(); i++) {
            View view = groupView.getChildAt(i);
            if (view instanceof ViewGroup) {
                deselectAllTools((ViewGroup) view);
            } else if (view.getTag() != null && view.getTag().toString().startsWith("tool_")) {
                view.setSelected(false);
            }
        }
    }

    public void onBTToolClick(View view) {
        final LinearLayout linearLayout = findViewById(R.id.LLToolbar);
        deselectAllTools(linearLayout);
        view.setSelected(true);
        // Every "tool_" in the tag is removed; "tool_move" gives the key "move". A tag with no
        // matching tool yields null and fails on the next call.
        String toolName = view.getTag().toString().replace("tool_", "");
        Tool previousTool = activeTool;
        activeTool = tools.get(toolName);
        activeTool.setupToolOptions(toolName);
        // Every registered tool, including the new one, is told about the switch. On the first
        // call previousTool is null.
        for (int i = 0, sizei = tools.size(); i < sizei; i++) {
            tools.valueAt(i).onChange(previousTool, activeTool);
        }
    }

    public void onBTZoomInClick(View view) {
        if (!initialized || characterControlMode) {
            return;
        }
        orbitControls.zoomIn();
        render();
    }

    public void onBTZoomOutClick(View view) {
        if (!initialized || characterControlMode) {
            return;
        }
        orbitControls.zoomOut();
        render();
    }

    public void onBTEnablePanClick(View view) {
        // The button's selected state means pan is on. A click while selected turns rotate on and
        // pan off, and the reverse, so the button toggles.
        setEnableRotate(view.isSelected());
        view.setSelected(orbitControls.isEnablePan());
    }

    public void onBTPieceMenuClick(View view) {
        if (!initialized || characterControlMode) {
            return;
        }
        pieceMenu.show();
    }

    public void onBTShowColorPickerClick(View view) {
        if (!initialized || characterControlMode) {
            return;
        }
        colorPicker.show();
    }

    public void setEnableRotate(boolean enableRotate) {
        if (orbitControls == null) {
            return;
        }
        // Pan and rotate are always set opposite to each other, so one finger does one of them.
        orbitControls.setEnablePan(!enableRotate);
        orbitControls.setEnableRotate(enableRotate);
        View buttonView = findViewById(R.id.BTEnablePan);
        if (buttonView != null) {
            buttonView.setSelected(orbitControls.isEnablePan());
        }
    }

    public boolean isCharacterControlMode() {
        return characterControlMode;
    }

    public void setCharacterControlMode(boolean characterControlMode) {
        if (characterControlMode) {
            // Entering twice has no effect. The character loader starts only after the crossfade
            // has covered the screen.
            if (this.characterControlMode) {
                return;
            }
            mainMenu.hide();
            characterControl = new CharacterControl(this);
            crossfadeView.animateIn(() -> AsyncLoader.load(characterControl));
            this.characterControlMode = true;
        } else {
            // Leaving play mode restores the editor toolbars, camera and grid. It needs
            // controllableCharacter to have been set through setControllableCharacter, since its
            // mesh is shown again.
            findViewById(R.id.LLToolbarLeft).setVisibility(View.VISIBLE);
            findViewById(R.id.LLToolbarRight).setVisibility(View.VISIBLE);
            findViewById(R.id.FLCharacterControlHUD).setVisibility(View.GONE);
            visualGrid.expand();
            renderer.setCamera(camera);
            orbitControls.reset();
            controllableCharacter.mesh.setVisible(true);
            characterControl = null;
            controllableCharacter = null;
            this.characterControlMode = false;
            if (isVehicleCreatorMode()) {
                boolean temporaryTest = vehicleCreatorManager.isTemporaryTest();
                vehicleCreatorManager.onExitVehicleTestMode();
                // dismiss temporary vehicle creator manager
                if (!temporaryTest) {
                    requestClosePreloaderDialog = true;
                } else {
                    setVehicleCreatorManager(null);
                }
            }
            // Rebuilds the character tool's target buttons for the scene as it is after play mode.
            if (activeTool instanceof CharacterControlTool) {
                CharacterControlTool characterControlTool = (CharacterControlTool) activeTool;
                characterControlTool.createTargetButtons();
            }
            render();
        }
    }

    public void setVehicleCreatorManager(VehicleCreatorManager vehicleCreatorManager) {
        // A new manager is initialized when set. Passing null needs a current manager, because its
        // temporary flag is read before it is destroyed.
        if (vehicleCreatorManager != null) {
            this.vehicleCreatorManager = vehicleCreatorManager;
            this.vehicleCreatorManager.init();
        } else {
            boolean temporaryTest = this.vehicleCreatorManager.isTemporaryTest();
            this.vehicleCreatorManager.destroy();
            this.vehicleCreatorManager = null;
            render();
            // reopen the buildings activity
            if (temporaryTest) {
                onBTBuildingsClick(null);
            }
        }
    }

    @Override
    public List<Object3D> getObjects() {
        return objects;
    }

    public VehicleCreatorManager getVehicleCreatorManager() {
        return vehicleCreatorManager;
    }

    public CrossfadeView getCrossfadeView() {
        return crossfadeView;
    }

    public ControllableCharacter getControllableCharacter() {
        return controllableCharacter;
    }

    public CharacterControl getCharacterControl() {
        return characterControl;
    }

    public void setControllableCharacter(ControllableCharacter controllableCharacter) {
        this.controllableCharacter = controllableCharacter;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public int getNextBuildingID() {
        return nextBuildingID;
    }

    public void setNextBuildingID(int nextBuildingID) {
        this.nextBuildingID = nextBuildingID;
    }

    public void setBuildingManager(BuildingManager buildingManager) {
        this.buildingManager = buildingManager;
    }

    public boolean hasObjects() {
        // True when a terrain manager exists or the object list holds more than one entry.
        return terrainManager != null || objects.size() > 1;
    }

    public void setTerrainManager(TerrainManager terrainManager) {
        this.terrainManager = terrainManager;
    }

    public TerrainManager getTerrainManager() {
        return terrainManager;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public PauseMenu getPauseMenu() {
        return pauseMenu;
    }

    public PerspectiveCamera getCamera() {
        return camera;
    }

    /**
     * The camera the scene is drawn with now: the editor camera, or the play-mode camera while a
     * character or vehicle is controlled.
     */
    public Camera getActiveCamera() {
        return renderer.getCamera();
    }

    public Scene getScene() {
        return scene;
    }

    public OrbitControls getOrbitControls() {
        return orbitControls;
    }

    public ColorPicker getColorPicker() {
        return colorPicker;
    }

    public PieceHelper getPieceHelper() {
        return pieceHelper;
    }

    public void setCurrentPiece(Piece currentPiece) {
        this.currentPiece = currentPiece;
    }

    public Piece getCurrentPiece() {
        return currentPiece;
    }

    public void setVisualGrid(VisualGrid visualGrid) {
        this.visualGrid = visualGrid;
    }

    public VisualGrid getVisualGrid() {
        return visualGrid;
    }

    public Tool getActiveTool() {
        return activeTool;
    }

    public synchronized void setActiveTool(Tool activeTool) {
        this.activeTool = activeTool;
    }

    public PieceMenu getPieceMenu() {
        return pieceMenu;
    }

    public boolean hasTerrain() {
        // A terrain manager that was destroyed but is still referenced does not count.
        return terrainManager != null && !terrainManager.isDestroyed();
    }

    public boolean isVehicleCreatorMode() {
        return vehicleCreatorManager != null;
    }

    public synchronized void setRequestClosePreloaderDialog(boolean requestClosePreloaderDialog) {
        this.requestClosePreloaderDialog = requestClosePreloaderDialog;
    }

    public int getPieceCount() {
        int count = 0;
        for (Object3D object : objects) {
            if (!PieceHelper.isPiece(object)) continue;
            count++;
        }
        return count;
    }

    public void updateCurrentPiece(boolean forceShowContentDialog) {
        ImageView imageView = findViewById(R.id.IVPiece);
        // Refreshes the toolbar icon of the current piece and the color swatch.
        imageView.setImageBitmap(currentPiece.getImage());
        ColorButton colorButton = findViewById(R.id.ColorButton);
        colorButton.setInnerColor(colorPicker.getCurrentColor());
        if (forceShowContentDialog && currentPiece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = (ConfigurablePiece) currentPiece;
            // Settings-driven pieces that open no dialog are reset to their defaults each time
            // they are picked from the menu.
            if (configurablePiece.isUseSettingsTool() && !configurablePiece.isShowContentDialogOnPieceSelection()) {
                configurablePiece.reset();
            }
            if (configurablePiece.isShowContentDialogOnPieceSelection()) {
                configurablePiece.createContentDialog(this, null, null).show();
            }
        }
    }

    public int[] getColors() {
        int primaryColor = colorPicker.getPrimaryColor();
        int secondaryColor = colorPicker.getSecondaryColor();
        // A secondary color of 0 is treated as unset. For example, primary 0xff0000 with secondary
        // 0 gives a one-element array.
        return secondaryColor != 0 ? new int[]{primaryColor, secondaryColor} : new int[]{primaryColor};
    }

    public void loadInterstitialAdManager() {
        // Created and loaded once. Whether ads are enabled comes from the purchase flags at that
        // moment.
        if (interstitialAdManager == null) {
            interstitialAdManager = new InterstitialAdManager(this);
            interstitialAdManager.setEnabled(!billingProvider.isNoAdsPurchased());
            interstitialAdManager.load();
        }
    }

    public InterstitialAdManager getInterstitialAdManager() {
        // The getter loads on first use, so callers always get a manager.
        loadInterstitialAdManager();
        return interstitialAdManager;
    }

    public void setWorldSize(int size) {
        Fog fog = scene.getFog();
        // Defaults are restored first, so a bigger or cleared size does not keep the limits of an
        // earlier small world.
        fog.setStart(60000f);
        fog.setEnd(80000f);
        renderer.getFrustumAt(1).setCullDistance(60000f);
        renderer.getFrustumAt(2).setCullDistance(20000f);
        // The grid is rebuilt only when the size changes. Fog and culling get tighter only for
        // sizes below 60000.
        if (size > 0) {
            if (visualGrid.getSize() != size) {
                visualGrid.setSize(size);
                visualGrid.update();
            }
            if (size < 60000) {
                // Example: a size of 20000 gives fog from 20000 to 27000, a frustum 1 cull of
                // 20000, and a frustum 2 cull of 20000 * 0.25 = 5000.
                fog.setStart(size);
                fog.setEnd(size * 1.35f);
                renderer.getFrustumAt(1).setCullDistance((float) size);
                renderer.getFrustumAt(2).setCullDistance((int) (size * .25f));
            }
        } else {
            // A size of 0 or less picks a grid of 116608 with terrain and 512 without, and keeps
            // the default fog and culling.
            visualGrid.setSize(hasTerrain() ? 116608 : 512);
            visualGrid.update();
        }
    }

    /**
     * Synchronized with clear, setActiveTool and the highlight methods, so a frame does not run
     * while those change shared state.
     */
    @Override
    public synchronized void onDrawFrame(Clock clock) {
        float deltaTime = clock.getDeltaTime();
        orbitControls.update();
        // Tools get their per-frame hook only in on-demand mode.
        if (!glView.isRenderContinuously() && null != activeTool) {
            activeTool.onRender();
        }
        if (characterControlMode && characterControl != null) {
            // Scene theme animation advances only while play mode is not paused; the character
            // still updates either way.
            if (!characterControl.isPaused()) {
                sceneThemeHelper.animate(deltaTime);
            }
            characterControl.update(deltaTime);
        }
        if (hasTerrain()) {
            terrainManager.update(deltaTime);
        }
        if (buildingManager != null) {
            buildingManager.update(deltaTime);
        }
        if (requestClosePreloaderDialog) {
            requestClosePreloaderDialog = false;
            // The close runs once this frame has finished drawing, so the dialog is removed only
            // after the scene is on screen.
            renderer.runOnEndDrawFrame(preloaderDialog::closeOnUiThread);
        }
    }

    @Override
    public void onPurchaseCompleted() {
        // Tells the piece menu to refresh so newly unlocked pieces appear.
        pieceMenu.setNeedsUpdate(true);
        AppUtils.showToast(this, R.string.thank_you_for_your_purchase);
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // All flags are cleared first, so a product missing from this list ends up unpurchased.
        billingProvider.reset();
        for (Purchase purchase : purchases) {
            // One purchase can hold several products. Each known id stores its flag, the purchase
            // JSON and its signature, and unknown ids are skipped.
            for (String productId : purchase.getProducts()) {
                switch (productId) {
                    case "no_ads" -> {
                        billingProvider.setNoAdsPurchased(true);
                        billingProvider.setNoAdsSignedData(purchase.getOriginalJson());
                        billingProvider.setNoAdsSignature(purchase.getSignature());
                    }
                    case "premium_pack_1" -> {
                        billingProvider.setPremiumPack1Purchased(true);
                        billingProvider.setPremiumPack1SignedData(purchase.getOriginalJson());
                        billingProvider.setPremiumPack1Signature(purchase.getSignature());
                    }
                    case "premium_pack_2" -> {
                        billingProvider.setPremiumPack2Purchased(true);
                        billingProvider.setPremiumPack2SignedData(purchase.getOriginalJson());
                        billingProvider.setPremiumPack2Signature(purchase.getSignature());
                    }
                    default -> {
                    }
                }
            }
        }
    }

    public synchronized void setObjectHighlight(Object3D object3D, int instanceId) {
        setObjectHighlight(object3D, instanceId, true);
    }

    public synchronized void setObjectHighlight(Object3D object3D, int instanceId, boolean replaceSelectedObject) {
        // Does nothing before the first surface change. With replaceSelectedObject true, earlier
        // outlines are cleared before this one is added.
        if (!initialized) return;
        if (replaceSelectedObject) {
            outlinePass.removeAllSelectedObjects();
        }
        outlinePass.addSelectedObject(object3D, instanceId);
        renderer.getPostProcessManager().addPass(outlinePass);
    }

    public synchronized void setObjectHighlight(InstancedMesh instancedMesh, int materialIndex, int instanceId) {
        setObjectHighlight(instancedMesh, materialIndex, instanceId, true);
    }

    /**
     * Same as the object overload, but picks one instance in one material slot of an instanced
     * mesh.
     */
    public synchronized void setObjectHighlight(InstancedMesh instancedMesh, int materialIndex, int instanceId, boolean replaceSelectedObject) {
        if (!initialized) return;
        if (replaceSelectedObject) {
            outlinePass.removeAllSelectedObjects();
        }
        outlinePass.addSelectedObject(instancedMesh, materialIndex, instanceId);
        renderer.getPostProcessManager().addPass(outlinePass);
    }

    public synchronized void removeObjectHighlight() {
        if (!initialized) {
            return;
        }
        outlinePass.removeAllSelectedObjects();
        // Takes the outline pass out of the post-process chain, so no outline work is done until
        // something is highlighted again.
        renderer.getPostProcessManager().removePass(outlinePass);
    }

    public void openFile(String filename, boolean openVehicleAdapter) {
        openFile(filename, openVehicleAdapter, null);
    }

    public void openFile(String filename, boolean openVehicleAdapter, Runnable openCallback) {
        // The pencil is selected again before any file loads.
        setDefaultToolSelected();
        // Vehicle files are opened by a new vehicle creator, which also gets the callback. Other
        // files load asynchronously.
        if (openVehicleAdapter) {
            VehicleCreatorManager vehicleCreatorManager = new VehicleCreatorManager(this);
            vehicleCreatorManager.setOpenFileCallback(openCallback);
            vehicleCreatorManager.setFilename(filename);
            setVehicleCreatorManager(vehicleCreatorManager);
        } else {
            fileManager.openAsync(filename, success -> {
                if (openCallback != null) {
                    openCallback.run();
                }
                // The callback runs first, then a history entry labelled "open" is saved, and the
                // preloader closes after the next frame.
                historyManager.save(R.string.open);
                requestClosePreloaderDialog = true;
                render();
            });
        }
    }

    public void appendFile(String filename, boolean isVehicle) {
        // As in onBTBuildingsClick, only the 3D cursor is kept active.
        if (!(activeTool instanceof Cursor3DTool)) {
            setDefaultToolSelected();
        }
        // Appending is ignored while a building manager is already open.
        if (buildingManager != null) return;
        // The category is "user-vehicle" or "user-building", and the building is flagged as the
        // user's own.
        Building building = new Building("user-" + (isVehicle ? "vehicle" : "building"));
        building.setFilename(filename);
        building.setBelongsToUser(true);
        buildingManager = new BuildingManager(this, building);
        AsyncLoader.load(buildingManager);
    }

    public void createTerrainManager(Intent intent) {
        setDefaultToolSelected();
        // The full clear also empties the history and resets the view, so the terrain starts a
        // fresh scene.
        clear();
        int[] heightmapData = intent.getIntArrayExtra("heightMap");
        int[] colorMapData = intent.getIntArrayExtra("colors");
        // Missing extras fall back to the TerrainManager defaults, and water is shown unless
        // turned off.
        int elementSize = intent.getIntExtra("elementSize", TerrainManager.ELEMENT_SIZE);
        int elementHeight = intent.getIntExtra("maxHeight", TerrainManager.MAX_HEIGHT);
        boolean showWater = intent.getBooleanExtra("showWater", true);
        JSONArray scatterMeshes = null;
        try {
            if (intent.hasExtra("scatterMeshes")) {
                scatterMeshes = new JSONArray(intent.getStringExtra("scatterMeshes"));
            }
        } catch (JSONException e) {
            // invalid scatter meshes are ignored
        }
        terrainManager = new TerrainManager(this, heightmapData, colorMapData, elementSize, elementHeight, showWater, scatterMeshes);
        // Saved after the terrain exists, so this history entry holds the new terrain.
        historyManager.save(R.string.terrain_generator);
    }
}
