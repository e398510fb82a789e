/*
 * Loads a building's pieces into one container object, lets the user place it with a d-pad, taps,
 * quarter turns and mirroring, and then assembles it piece by piece or all at once. The
 * AsyncLoader callbacks onPreLoad, onLoad and onPostLoad build the container, snap it to the grid
 * and switch to PLACING. From then on update(dt) applies queued actions and steers the camera.
 * play() moves to PLAYING, where tapping a pending piece completes it. Once no pieces are pending,
 * updateProgressInfo marks the building COMPLETED and destroy tears it down. The list of pending
 * pieces, the bounding box scratch values and the terrain snapshot are shared across these steps,
 * and onLoad must run before update or onTouchEvent because it creates the container.
 */
package com.pelmerio.drawbricks.building;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.controls.SphericalControls;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.helpers.BoxHelper;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.contentdialog.MessageDialog;
import com.pelmerio.drawbricks.file.FileImageLoadTask;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.tool.Cursor3DTool;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the HUD buttons and as the load listener that builds the
 * placement scene off the UI flow.
 */
public class BuildingManager implements View.OnClickListener, AsyncLoader.OnLoadListener {

    /**
     * LOADING makes onClick ignore buttons, PLACING drives the spherical camera and d-pad, PLAYING
     * uses the orbit camera and tap-to-complete, and COMPLETED is set once no pending pieces
     * remain.
     */
    private enum State {
        LOADING,
        PLACING,
        PLAYING,
        COMPLETED
    }

    /**
     * Transformations requested by buttons or a short d-pad press; update() runs the request on
     * its next call and resets it to NONE.
     */
    private enum Action {
        NONE,
        MOVE,
        ROTATE,
        MIRROR_X
    }

    private final MainActivity activity;

    private final Building building;

    /**
     * Parent of every pending piece's collider mesh, plus the basis plane, helper box and outline.
     * Its tag holds the building's original center height, which updateLocation restores before
     * each collision pass.
     */
    private Object3D container;

    private View view;

    private DPadControls dPadControls;

    private NumberPicker npStep;

    /**
     * Collider meshes of pieces not yet completed; completePiece removes entries, so the list
     * shrinks to empty when the building is done.
     */
    private final ArrayList<Object3D> objects = new ArrayList<>();

    /**
     * Pieces already moved into the scene during this session, kept so a cancel can remove them
     * again.
     */
    private final ArrayList<PieceView> completedPieces = new ArrayList<>();

    private final SphericalControls sphericalControls;

    /**
     * Shared ghost material for pending pieces: 30% opacity with depth writing and testing off, so
     * ghosts draw through other geometry.
     */
    private final MeshLambertMaterial transparentMaterial;

    /**
     * Original materials of ghosted view meshes, keyed by object id so restoreOriginMaterial can
     * put them back.
     */
    private final SparseArray<Material> originMaterials = new SparseArray<>();

    private final TouchEvent touchEvent = new TouchEvent();

    /**
     * Scratch box and its rounded size, reused by many methods; size drives camera distance, grid
     * snapping, the basis mesh and layer visibility.
     */
    private final Box3 boundingBox = new Box3();
    private final Vector3 size = new Vector3();

    /**
     * Target position the camera is interpolated toward each frame while placing.
     */
    private final Vector3 cameraPosition = new Vector3();

    /**
     * Set on touch down and cleared by any move, so the camera keeps looking at the building only
     * until the building moves.
     */
    private boolean updateCameraRotation = false;

    /**
     * Number of pieces at load time, the denominator of the progress text.
     */
    private int pieceCount = 0;

    /**
     * Seconds since the last repeated d-pad move; reset on key down so the repeat timing starts
     * fresh for each press.
     */
    private float moveTime = 0;

    /**
     * Height in container-local coordinates below which a pending piece's bottom must lie for it
     * to be shown; it starts one 64-unit layer above the building floor and rises in 64-unit
     * steps.
     */
    private float visibilityOffset;

    /**
     * Copy of the terrain vertices taken on the first flattening, used to undo earlier flattening
     * before each new one and on cancel.
     */
    private float[] heightfieldVerts;

    private State state = State.LOADING;

    /**
     * Camera distance in percent, kept between 25 and 300 in steps of 25.
     */
    private short currentZoom = 100;

    public BuildingManager(MainActivity activity, Building building) {
        this.activity = activity;
        this.building = building;

        // Limits the placing camera's pitch to between level and 60 degrees above the building.
        sphericalControls = new SphericalControls(activity.getCamera());
        sphericalControls.setMinRotationX(0);
        sphericalControls.setMaxRotationX(Mathf.toRadians(60));

        transparentMaterial = new MeshLambertMaterial();
        transparentMaterial.setOpacity(0.3f);
        transparentMaterial.setDepthWrite(false);
        transparentMaterial.setDepthTest(false);
        transparentMaterial.setColor(0xCFD8DC);
    }

    /**
     * Swaps a view mesh to a see-through material and records the original. Objects without a
     * material are left unchanged and unrecorded, so restoring them later does nothing.
     */
    private void saveOriginMaterial(Object3D object) {
        Material originMaterial = object.getMaterial();
        if (originMaterial == null) {
            return;
        }

        // Render order 1 keeps ghosts after normally ordered objects; restoreOriginMaterial sets
        // it back to 0.
        object.setRenderOrder(1);
        this.originMaterials.put(object.id, originMaterial);

        // Skinned meshes each receive their own clone of the ghost material, while plain meshes
        // share the single instance.
        if (object instanceof Mesh) {
            ((Mesh) object).setMaterial(object instanceof SkinnedMesh ? transparentMaterial.clone() : transparentMaterial);
        } else if (object instanceof Sprite) {
            // Sprites keep their own material settings but with the same 30% opacity and no depth
            // use as the mesh ghosts.
            Material transparentSpriteMaterial = originMaterial.clone()
                    .setOpacity(0.3f)
                    .setDepthWrite(false)
                    .setDepthTest(false);
            ((Sprite) object).setMaterial((SpriteMaterial) transparentSpriteMaterial);
        }
    }

    /**
     * Reverses saveOriginMaterial only for ids it recorded, then drops the entry so a second call
     * has no effect.
     */
    private void restoreOriginMaterial(Object3D object) {
        if (!originMaterials.containsKey(object.id)) {
            return;
        }

        object.setRenderOrder(0);
        Material originMaterial = originMaterials.get(object.id);

        if (object instanceof Mesh) {
            ((Mesh) object).setMaterial(originMaterial);
        } else if (object instanceof Sprite) {
            ((Sprite) object).setMaterial((SpriteMaterial) originMaterial);
        }

        originMaterials.remove(object.id);
    }

    private void updateCameraPosition() {
        // The horizontal distance is the larger footprint side plus 800, scaled by zoom: a 320 by
        // 640 footprint gives 1440 at 100% and 2160 at 150%.
        sphericalControls.setHorizontalOffset((Math.max(size.x, size.z) + 800) * (currentZoom / 100f));
        sphericalControls.update();
        cameraPosition.copy(container.position).add(sphericalControls.offset);
    }

    /**
     * Brings back pieces that flattenTerrain hid. Both the hidden collider and the "invisible"
     * flag are required, so pieces hidden for other reasons stay hidden.
     */
    private void restoreInvisiblePieces() {
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }

            PieceView pieceView = (PieceView) object.getTag();
            if (!pieceView.colliderMesh.isVisible() && pieceView.hasAttribute("invisible")) {
                pieceView.removeAttribute("invisible");
                pieceView.setVisible(true);
            }
        }
    }

    /**
     * Permanently erases pieces that stayed hidden under flattened terrain when the building is
     * kept. It walks backwards so indices stay valid should erasing remove entries from the list.
     */
    private void eraseInvisiblePieces() {
        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        for (int i = activity.objects.size() - 1; i >= 0; i--) {
            Object3D object = activity.objects.get(i);
            if (!PieceHelper.isPiece(object)) {
                continue;
            }

            PieceView pieceView = (PieceView) object.getTag();
            if (!pieceView.colliderMesh.isVisible() && pieceView.hasAttribute("invisible")) {
                eraserTool.erase(pieceView);
            }
        }
    }

    /**
     * Levels the terrain under the building's footprint to the building's floor height and hides
     * outside pieces that overlap the flattened cells. Earlier flattening is undone from
     * heightfieldVerts first, so repeated moves never stack their changes.
     */
    private void flattenTerrain() {
        // Get the size of the building
        boundingBox.setFromObject(container);
        // Hidden pieces are restored before the size check, so even an early return shows
        // everything that a previous placement hid.
        Vector3 buildingSize = boundingBox.getSize().round();
        // Restore pieces that have been previously hidden
        restoreInvisiblePieces();
        // Get the terrain element size
        TerrainManager terrainManager = activity.getTerrainManager();
        float elemSize = terrainManager.getElementSize();
        // Check if the size of the building is greater than or equal to the size of the terrain element
        if (buildingSize.x < elemSize || buildingSize.z < elemSize) {
            return;
        }
        // Get terrain geometry and region
        HeightfieldGeometry terrainGeometry = (HeightfieldGeometry) terrainManager.getTerrainMesh().getGeometry();
        // Filled as x start, x end, z start, z end; the loops treat each end as exclusive and read
        // cell corners up to end plus one.
        short[] region = new short[4];
        terrainGeometry.helper.getRegionAt(boundingBox.min.x, boundingBox.min.z, boundingBox.max.x, boundingBox.max.z, region);
        // Save the terrain vertices
        if (heightfieldVerts == null) {
            heightfieldVerts = terrainGeometry.vertices.array().clone();
        } else {
            System.arraycopy(heightfieldVerts, 0, terrainGeometry.vertices.array(), 0, heightfieldVerts.length);
        }
        terrainGeometry.vertices.setNeedsUpdate(true);
        // Get the tallest height in the terrain region
        float maxHeight = terrainGeometry.helper.getMinHeight();
        for (int x = region[0]; x < region[1]; x++) {
            for (int z = region[2]; z < region[3]; z++) {
                float height1 = terrainGeometry.getHeightAt(x, z);
                float height2 = terrainGeometry.getHeightAt(x + 1, z);
                float height3 = terrainGeometry.getHeightAt(x, z + 1);
                float height4 = terrainGeometry.getHeightAt(x + 1, z + 1);
                maxHeight = Mathf.max(maxHeight, height1, height2, height3, height4);
            }
        }
        // If the floor of the building is above the tallest terrain height then the terrain should not be affected
        float height = boundingBox.min.y;
        // A floor more than one unit above the highest corner leaves the terrain as restored. For
        // example, a floor at 50 over a peak of 48 returns, while a floor at 48.5 flattens.
        if (height - 1f > maxHeight) {
            return;
        }
        // Compute bounding box for all pieces
        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();
            pieceView.setAttribute("boundingBox", pieceView.computeBoundingBox(true));
        }
        // Flatten the terrain in the region of the building
        List<Box3> invisibleBoxes = new ArrayList<>();
        for (int x = region[0]; x < region[1]; x++) {
            for (int z = region[2]; z < region[3]; z++) {
                // Compute terrain bounding box
                terrainGeometry.helper.getAABB(x, z, boundingBox).expand(32f);
                boundingBox.min.y = -Float.MAX_VALUE;
                boundingBox.max.y = Float.MAX_VALUE;
                // Check if any object is inside it
                for (Object3D object : objects) {
                    PieceView pieceView = (PieceView) object.getTag();
                    Box3 pieceBoundingBox = (Box3) pieceView.getAttribute("boundingBox");
                    if (pieceBoundingBox.intersects(boundingBox)) {
                        // Flatten the terrain
                        terrainGeometry.setHeightAt(x, z, height);
                        terrainGeometry.setHeightAt(x + 1, z, height);
                        terrainGeometry.setHeightAt(x, z + 1, height);
                        terrainGeometry.setHeightAt(x + 1, z + 1, height);
                        // Save the terrain bounding box to compare with the pieces
                        invisibleBoxes.add(boundingBox.clone());
                        break;
                    }
                }
            }
        }
        // Clear the building pieces bounding box
        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();
            pieceView.removeAttribute("boundingBox");
        }
        // Check if there are pieces outside the building that are intersecting with the flattened terrain. If yes, hide them
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }
            PieceView pieceView = (PieceView) object.getTag();
            pieceView.computeBoundingBox(boundingBox);
            for (Box3 invisibleBound : invisibleBoxes) {
                if (boundingBox.intersects(invisibleBound)) {
                    pieceView.setAttribute("invisible", null);
                    pieceView.setVisible(false);
                }
            }
        }
    }

    /**
     * Reapplies the building's position after any move, rotation or mirror. The steps are: reset
     * height, resolve collisions, update the matrix, flatten terrain, sync piece views, then
     * remeasure.
     */
    private void updateLocation() {
        // Restore the original height
        container.position.y = (float) container.getTag();
        // Solve collisions
        activity.simpleCollisionDetector.detectCollision(container, objects);
        // Update matrix
        container.updateMatrix();
        // Flatten the terrain (if it exists)
        if (activity.hasTerrain()) {
            flattenTerrain();
        }
        // Update the transform of all pieces
        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();
            pieceView.updateViewMeshTransform(true);
        }
        // Compute the bounding box of the building
        boundingBox.setFromObject(container).getSize(size).round();
        // Expand the visual grid in case the building is larger than the size of this
        activity.getVisualGrid().expand(boundingBox);
    }

    private final Vector3 moveOffset = new Vector3();

    /**
     * Converts the held d-pad direction into a world offset relative to the camera's heading.
     * Right or left gives x of plus or minus one, and up or down gives z of minus or plus one.
     */
    private void updateMoveOffset() {
        // Compute the final offset considering the camera angle
        moveOffset.x = dPadControls.isActionRight() ? 1 : dPadControls.isActionLeft() ? -1 : 0;
        moveOffset.z = dPadControls.isActionUp() ? -1 : dPadControls.isActionDown() ? 1 : 0;
        moveOffset.y = 0f;

        PerspectiveCamera camera = activity.getCamera();
        // The picker value is in 32-unit grid steps, so the default value 2 moves 64 units per
        // step.
        float finalStep = npStep.getValue() * 32f;
        float cameraAngleY = camera.quaternion.getAngle(Vector3.up);
        Quaternion cameraRotY = new Quaternion().setFromAxisAngle(Vector3.up, cameraAngleY);

        // The direction is turned by the camera's yaw, scaled to the step, and each axis is
        // rounded to a multiple of the step so the building stays on the grid at non-right-angle
        // views. With yaw 0, pressing right at step 64 gives (64, 0, 0).
        moveOffset.applyQuaternion(cameraRotY).multiply(finalStep).roundTo(finalStep);
        moveOffset.y = 0f;
    }

    /**
     * Single pending request consumed by update(); a newer click before the next frame replaces an
     * older one.
     */
    private Action requestAction = Action.NONE;

    /**
     * Reuses the HUD if it was already inflated, otherwise inflates the stub once, then resets
     * every control for placing mode and wires the buttons to onClick.
     */
    private void setupViews() {
        view = activity.findViewById(R.id.FLBuildingHUD);
        if (view == null) {
            view = ((ViewStub) activity.findViewById(R.id.VSBuildingHUD)).inflate();
        }

        dPadControls = view.findViewById(R.id.DPadControls);
        dPadControls.setOnKeyListener(new DPadControls.OnKeyListener() {
            @Override
            public void onKeyUp(DPadControls dpadControls) {
                // Presses of 250 ms or less count as one step on release; longer presses are
                // repeated by update() while the key is held.
                if (dpadControls.getTotalTime() <= 250L) {
                    updateMoveOffset();
                    requestAction = Action.MOVE;
                }
            }

            @Override
            public void onKeyDown(DPadControls dpadControls) {
                moveTime = 0f;
            }
        });

        View BTConfirm = view.findViewById(R.id.BTConfirm);
        BTConfirm.setVisibility(View.VISIBLE);
        BTConfirm.setOnClickListener(this);

        view.findViewById(R.id.BTRotate).setOnClickListener(this);
        view.findViewById(R.id.BTMirrorX).setOnClickListener(this);
        view.findViewById(R.id.BTCancel).setOnClickListener(this);
        view.findViewById(R.id.BTFinish).setOnClickListener(this);
        view.findViewById(R.id.BTZoomIn).setOnClickListener(this);
        view.findViewById(R.id.BTZoomOut).setOnClickListener(this);

        view.findViewById(R.id.LLBottomBar).setVisibility(View.VISIBLE);
        view.findViewById(R.id.DPadControls).setVisibility(View.VISIBLE);
        view.findViewById(R.id.TVProgressInfo).setVisibility(View.GONE);
        view.findViewById(R.id.BTFinish).setVisibility(View.GONE);

        View BTEnablePan = view.findViewById(R.id.BTEnablePan);
        BTEnablePan.setVisibility(View.GONE);
        BTEnablePan.setSelected(false);

        view.findViewById(R.id.BTMirrorX).setVisibility(View.GONE);
        // Mirroring is offered only for the user's own buildings that are not vehicles.
        if (building.isBelongsToUser() && !building.isVehicle()) {
            view.findViewById(R.id.BTMirrorX).setVisibility(View.VISIBLE);
        }

        npStep = view.findViewById(R.id.NPStep);
        npStep.setValue(2f);

        view.setVisibility(View.VISIBLE);

        // Buildings not owned by the user show their preview image as a guide while assembling.
        if (!building.isBelongsToUser()) {
            ImageView imagePreview = view.findViewById(R.id.IVPreview);
            FileImageLoadTask loadTask = new FileImageLoadTask(imagePreview);
            loadTask.load(building.getFilename());
            view.findViewById(R.id.FLPreview).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.FLPreview).setVisibility(View.GONE);
        }
    }

    /**
     * Adds the placement visuals to the container: a textured floor plane, a helper box of the
     * building's size, and an outline in the accent color.
     */
    private void createBasisMesh() {
        // Create mesh with the plane geometry
        PlaneGeometry basisGeometry = new PlaneGeometry(size.x, size.z);
        // A quarter turn about x lays the plane flat in the xz plane.
        basisGeometry.rotateX(-1.5707964f);

        // Create material with base texture
        Texture basisTexture = new Texture(activity, R.drawable.building_basis);
        basisTexture.setWrapMode(WrapMode.REPEAT);
        // The texture repeats once per 64 units, so a 640 by 320 footprint tiles it 10 by 5 times.
        basisTexture.scale.set(size.x / 64, size.z / 64);
        MeshMaterial basisMaterial = new MeshMaterial(basisTexture);
        basisMaterial.setTransparent(true);
        basisMaterial.setPremultipliedAlpha(true);
        // Negative polygon offset pulls the plane toward the camera so it wins over coplanar
        // ground surfaces.
        basisMaterial.setPolygonOffset(true);
        basisMaterial.setPolygonOffsetUnits(-1f);
        basisMaterial.setPolygonOffsetFactor(-2f);
        Mesh basisMesh = new Mesh(basisGeometry, basisMaterial);
        basisMesh.layers.set(25);
        // The plane sits one unit above the bottom of the building, measured from the container's
        // center.
        basisMesh.position.y = -size.y / 2f + 1f;
        // Starts the visibility threshold one 64-unit layer above the floor, so only pieces
        // starting in the lowest layer are shown at first.
        visibilityOffset  = -size.y / 2f + 64f;
        container.addChild(basisMesh);

        // Create a box to help the player to place other objects
        Mesh helpMesh = new Mesh(new BoxGeometry(size.x, size.y, size.z), null);
        container.addChild(helpMesh);

        // Create bounding box line
        Box3 boundingBox = new Box3().setFromSize(size.x, size.y, size.z);
        Line boundingLine = new BoxHelper()
                .create(boundingBox, ContextCompat.getColor(activity, R.color.colorAccent), 2f);
        boundingLine.layers.set(27);
        boundingLine.layers.set(25);
        container.addChild(boundingLine);
    }

    /**
     * Aims the orbit camera at the center of the building's base. It moves back along the app's
     * default camera direction by 1.75 times the building's diagonal, clamped between a quarter of
     * the default offset and the full default offset.
     */
    private void resetCameraPosition() {
        OrbitControls orbitControls = activity.getOrbitControls();
        orbitControls.reset();
        PerspectiveCamera camera = activity.getCamera();
        orbitControls.target.set(container.position.x, container.position.y - size.y / 2f, container.position.z);
        Vector3 cameraOffset = SceneUtils.cameraPosition.clone().setLength(size.length() * 1.75f);
        cameraOffset.clamp(SceneUtils.cameraPosition.clone().multiply(0.25f), SceneUtils.cameraPosition);
        camera.position.copy(orbitControls.target).add(cameraOffset);
        orbitControls.update(true);
    }

    /**
     * Ends placing. Pieces of the user's own building are all completed at once, which finishes
     * and destroys the building immediately. Otherwise the assembly HUD, progress text and help
     * dialog are shown.
     */
    private void play() {
        state = State.PLAYING;
        activity.getGLView().setRenderContinuously(false);
        resetCameraPosition();
        // Sets the "0/N" text; with zero pending pieces this call alone completes the building.
        updateProgressInfo();
        view.findViewById(R.id.LLBottomBar).setVisibility(View.GONE);
        view.findViewById(R.id.DPadControls).setVisibility(View.GONE);

        if (building.isBelongsToUser()) {
            completeAllPieces();
        } else {
            view.findViewById(R.id.TVProgressInfo).setVisibility(View.VISIBLE);
            view.findViewById(R.id.BTConfirm).setVisibility(View.GONE);
            view.findViewById(R.id.BTEnablePan).setVisibility(View.VISIBLE);
            view.findViewById(R.id.BTFinish).setVisibility(View.VISIBLE);
            SharedPreferences sp = activity.getPreferences();
            // Removes the stored "completed_buildings" entry each time a foreign building starts
            // assembly.
            if (sp.contains("completed_buildings")) {
                sp.edit().remove("completed_buildings").apply();
            }
            AppHelpDialog.show(activity, "building");
            activity.render();
        }
    }

    /**
     * Mirrors every pending piece, then reapplies location so collisions, terrain and grid see the
     * new shape.
     */
    private void mirrorX() {
        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();
            PieceHelper.mirrorPiece(pieceView, 0f);
        }
        updateLocation();
    }

    private void rotate() {
        // A quarter turn about y; the size is remeasured and the position re-snapped because the
        // footprint's x and z extents may have swapped.
        container.rotateY(1.5707964f);
        boundingBox.setFromObject(container).getSize(size).round();
        GridHelper.snapToGrid(container.position, PieceHelper.getGridSize(boundingBox), size);
        updateLocation();
    }

    /**
     * Jumps the building to a tapped point snapped to the grid by its size; like move(), it stops
     * the camera from re-aiming.
     */
    private void moveTo(Vector3 point) {
        updateCameraRotation = false;
        GridHelper.snapToGrid(container.position.copy(point), size);
        updateLocation();
    }

    /**
     * Applies the offset once and clears it, so a later move without a new offset does nothing.
     */
    private void move() {
        updateCameraRotation = false;
        container.position.add(moveOffset);
        moveOffset.setZero();
        updateLocation();
    }

    /**
     * Passes gestures to the orbit controls while playing or the spherical controls while placing,
     * then handles taps. A tap in PLAYING completes the pending piece it hits; a tap in PLACING
     * moves the building to the hit point.
     */
    public void onTouchEvent(MotionEvent event) {
        if (state == State.PLAYING) {
            activity.getOrbitControls().onTouchEvent(event);
        } else if (state == State.PLACING) {
            sphericalControls.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (state == State.PLACING) {
                    touchEvent.update(event);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                touchEvent.update(event);
                // Any new touch lets the camera re-aim at the building until the next move.
                updateCameraRotation = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (state == State.PLAYING) {
                    touchEvent.update(event);
                    if (touchEvent.isTap()) {
                        activity.raycaster.setFromMotionEventAndCamera(event, activity.getCamera());
                        RaycastHit hitInfo = activity.raycaster.intersectObjects(objects);
                        if (hitInfo.hasHit) {
                            completePiece((Object3D) hitInfo.object, true);
                        }
                    }
                } else if (state == State.PLACING) {
                    touchEvent.update(event);
                    // While placing, a tap also needs a total time of at least 150 ms, and the
                    // raycast runs with layer 27 set on the container only for this call.
                    if (touchEvent.isTap() && touchEvent.getTotalTime() >= 150) {
                        activity.raycaster.setFromMotionEventAndCamera(event, activity.getCamera());
                        container.layers.set(27);
                        RaycastHit hitInfo = activity.raycaster.intersectObjects(activity.objects);
                        container.layers.unset(27);
                        // Hits farther than 10000 units are ignored.
                        if (hitInfo.hasHit && hitInfo.distance <= 10000f) {
                            moveTo(hitInfo.point);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Moves one pending piece out of the building into the scene at its current world pose and
     * gives it its final look. It then records it as completed and refreshes visibility and
     * progress.
     */
    private void completePiece(Object3D object, boolean updateVisibility) {
        PieceView pieceView = (PieceView) object.getTag();
        Scene scene = activity.getScene();

        // World position and rotation are written into the local fields before reparenting to the
        // scene, so the piece keeps its place once it leaves the container.
        pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
        pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);
        pieceView.colliderMesh.setParent(scene);

        // Instanced pieces of a foreign building lose their ghost view mesh and are re-added
        // through the piece helper to get a normal view; other pieces get their saved material
        // back.
        if (pieceView.useInstancedMesh) {
            if (!building.isBelongsToUser()) {
                scene.removeChild(pieceView.viewMesh);
                pieceView.viewMesh = null;
                activity.getPieceHelper().addToScene(pieceView);
                pieceView.updateViewMeshTransform();
            }
        } else {
            if (pieceView.viewMesh instanceof Mesh || pieceView.viewMesh instanceof Sprite) {
                restoreOriginMaterial(pieceView.viewMesh);
            }
        }
        activity.objects.add(object);
        pieceView.setVisible(true);
        // Every piece of one building gets the same tag, because the next building ID is only
        // advanced once the whole building is complete.
        pieceView.setAttribute("buildingID", building.getName() + '-' + activity.getNextBuildingID());
        completedPieces.add(pieceView);
        objects.remove(object);
        if (updateVisibility) {
            updateVisibilityOfObjects();
        }
        updateProgressInfo();
    }

    /**
     * Shows completed over total, so 10 pieces with 3 pending reads "7/10". When none are pending,
     * the method registers a vehicle if needed, advances the building ID and finishes.
     */
    private void updateProgressInfo() {
        ((TextView) view.findViewById(R.id.TVProgressInfo)).setText((pieceCount - objects.size()) + "/" + pieceCount);
        if (objects.isEmpty()) {
            int buildingID = activity.getNextBuildingID();

            if (building.isVehicle()) {
                ControllableVehicle controllableVehicle = new ControllableVehicle(building.getName() + '-' + buildingID);

                controllableVehicle.setVehicleClass(building.getVehicleClass());
                controllableVehicle.setBuoyancyFactor(building.getBuoyancyFactor());
                activity.controllableVehicles.add(controllableVehicle);
            }
            activity.setNextBuildingID(buildingID + 1);

            state = State.COMPLETED;
            if (!building.isBelongsToUser()) {
                MessageDialog messageDialog = new MessageDialog(activity);
                messageDialog.setIcon(R.drawable.icon_building_complete);
                messageDialog.setMessage(R.string.building_complete);
                // Confirming shows an interstitial ad under the "building" key and destroys the
                // manager once it is done; returning true is passed back to the dialog.
                messageDialog.setOnConfirmListener(confirmButton -> {
                    activity.getInterstitialAdManager().show("building", 3, completed -> destroy(false));
                    return true;
                });
                messageDialog.show();
            } else {
                destroy(false);
            }
        }
    }

    /**
     * Raises the visibility threshold in 64-unit layers until some pending piece starts below it
     * and shows those pieces, stopping once the threshold passes the building top plus 64. For a
     * 192-unit-high building the threshold starts at -32; if the lowest remaining piece starts at
     * 0, one step to 32 reveals it.
     */
    private void updateVisibilityOfObjects() {
        float maxY = size.y / 2f + 64f;
        for (boolean exist = false; (visibilityOffset <= maxY); exist = false) {
            for (Object3D object : objects) {
                PieceView pieceView = (PieceView) object.getTag();
                if ((pieceView.colliderMesh.position.y - pieceView.height / 2) < visibilityOffset) {
                    exist = true;
                    pieceView.setVisible(true);
                }
            }
            if (exist) {
                break;
            }
            visibilityOffset += 64f;
        }
    }

    /**
     * Runs once per frame while placing: applies a queued action, repeats d-pad moves every 30 ms
     * after a 250 ms hold, and eases the camera toward its orbit position.
     */
    public void update(float dt) {
        if (state != State.PLACING) {
            return;
        }

        switch (requestAction) {
            case MOVE:
                move();
                requestAction = Action.NONE;
                break;
            case ROTATE:
                rotate();
                requestAction = Action.NONE;
                break;
            case MIRROR_X:
                mirrorX();
                requestAction = Action.NONE;
                break;
        }

        if (dPadControls.isKeyDown() && dPadControls.getTotalTime() > 250L) {
            // The time check happens before dt is added, so the first repeat waits for one extra
            // frame after the hold threshold.
            if (moveTime >= 0.03f) {
                updateMoveOffset();
                move();
                moveTime = 0f;
            }
            moveTime += dt;
        }

        // Update camera position
        PerspectiveCamera camera = activity.getCamera();
        updateCameraPosition();
        // The interpolation factor grows with frame time: about 0.27 of the remaining distance per
        // frame at 60 frames per second.
        camera.position.lerp(cameraPosition, dt * 16f);
        // Make the camera look at the building
        if (updateCameraRotation) {
            camera.lookAt(container.position);
        }
    }

    /**
     * Tears the building down asynchronously. A cancel undoes everything this session added,
     * including terrain flattening, hidden pieces and completed pieces. A finish keeps completed
     * pieces and erases those left hidden under flattened terrain.
     */
    private void destroy(boolean canceledByUser) {
        AsyncLoader.load(new AsyncLoader.OnLoadListener() {
            @Override
            public void onPreLoad() {
                // LOADING and cleared listeners make further button presses and back presses do
                // nothing during teardown.
                state = State.LOADING;
                activity.preloaderDialog.show();
                activity.getGLView().setRenderContinuously(false);
                view.findViewById(R.id.BTConfirm).setOnClickListener(null);
                view.findViewById(R.id.BTFinish).setOnClickListener(null);
                view.findViewById(R.id.BTRotate).setOnClickListener(null);
                view.findViewById(R.id.BTMirrorX).setOnClickListener(null);
                view.findViewById(R.id.BTCancel).setOnClickListener(null);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onLoad() {
                PieceHelper pieceHelper = activity.getPieceHelper();
                Scene scene = activity.getScene();
                if (canceledByUser) {
                    restoreInvisiblePieces();
                    // The snapshot exists only if flattening reached the copy step, so unflattened
                    // terrain is not rewritten.
                    if (activity.hasTerrain() && heightfieldVerts != null) {
                        TerrainManager terrainManager = activity.getTerrainManager();
                        HeightfieldGeometry terrainGeometry = (HeightfieldGeometry) terrainManager.getTerrainMesh().getGeometry();
                        System.arraycopy(heightfieldVerts, 0, terrainGeometry.vertices.array(), 0, heightfieldVerts.length);
                        terrainGeometry.vertices.setNeedsUpdate(true);
                    }
                    for (PieceView pieceView : completedPieces) {
                        pieceHelper.removeFromScene(pieceView);
                        activity.objects.remove(pieceView.colliderMesh);
                    }
                    activity.getVisualGrid().expand();
                } else {
                    eraseInvisiblePieces();
                }
                // In both cases the container and any still-pending pieces are removed from the
                // scene.
                completedPieces.clear();
                scene.removeChild(container);
                for (Object3D object : objects) {
                    pieceHelper.removeFromScene((PieceView) object.getTag());
                }
            }

            @Override
            public void onPostLoad() {
                // Detaches this manager from the activity and restores the normal toolbars and
                // camera.
                activity.setBuildingManager(null);
                activity.findViewById(R.id.LLToolbarLeft).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.LLToolbarRight).setVisibility(View.VISIBLE);
                activity.setEnableRotate(true);
                if (canceledByUser) {
                    activity.getOrbitControls().reset();
                } else {
                    resetCameraPosition();
                }
                activity.render();
                activity.preloaderDialog.close();
            }
        });
    }

    /**
     * Completes every pending piece in reverse order, because completePiece removes entries from
     * objects. It then saves a history entry and renders.
     */
    private void completeAllPieces() {
        for (int i = objects.size() - 1; i >= 0; i--) {
            Object3D object = objects.get(i);
            // Visibility is not recalculated per piece; the final completePiece sees an empty list
            // and finishes the building.
            completePiece(object, false);
        }
        activity.historyManager.save(R.string.building);
        activity.render();
    }

    /**
     * Confirming the dialog cancels the building exactly as a cancel during placing does.
     */
    private void showLeaveDialog() {
        ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.do_you_want_to_leave_the_building, responseText -> {
            destroy(true);
            return true;
        });
    }

    /**
     * Back cancels while placing, asks first while playing, and finishes while completed; it does
     * nothing during LOADING.
     */
    public void onBackPressed() {
        switch (state) {
            case PLACING:
                destroy(true);
                break;
            case PLAYING:
                showLeaveDialog();
                break;
            case COMPLETED:
                destroy(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores every HUD button during loading and teardown.
        if (state == State.LOADING) {
            return;
        }

        switch (v.getId()) {
            case R.id.BTConfirm:
                play();
                break;
            case R.id.BTMirrorX:
                // Rotate and mirror are ignored while a d-pad key is held.
                if (!dPadControls.isKeyDown()) {
                    requestAction = Action.MIRROR_X;
                }
                break;
            case R.id.BTRotate:
                if (!dPadControls.isKeyDown()) {
                    requestAction = Action.ROTATE;
                }
                break;
            case R.id.BTFinish:
                completeAllPieces();
                break;
            case R.id.BTCancel:
                if (state == State.PLAYING) {
                    showLeaveDialog();
                } else {
                    destroy(true);
                }
                break;
            case R.id.BTZoomOut:
                // Zoom out raises the distance percentage and zoom in lowers it, clamped to 25 to
                // 300; for example, 300 plus 25 stays at 300.
                currentZoom = (short) Mathf.clamp(currentZoom + 25, 25, 300);
                break;
            case R.id.BTZoomIn:
                currentZoom = (short) Mathf.clamp(currentZoom - 25, 25, 300);
                break;
        }
    }

    /**
     * Shows the preloader, prepares the interstitial ad and hides the main tool UI before the
     * building is loaded.
     */
    @Override
    public void onPreLoad() {
        activity.preloaderDialog.show();
        activity.loadInterstitialAdManager();

        activity.findViewById(R.id.LLToolbarLeft).setVisibility(View.GONE);
        activity.findViewById(R.id.LLToolbarRight).setVisibility(View.GONE);
        activity.findViewById(R.id.LLToolOptions).setVisibility(View.GONE);

        activity.setEnableRotate(true);
    }

    /**
     * Loads the pieces, builds the container around their combined bounds, and reparents every
     * collider into it in container-local coordinates. It then places the building at the 3D
     * cursor or origin and positions the camera.
     */
    @Override
    public void onLoad() {
        Scene scene = activity.getScene();

        boundingBox.makeEmpty();
        PieceHelper pieceHelper = activity.getPieceHelper();
        // Fills objects with the pieces' collider meshes and grows boundingBox to enclose them,
        // which is why the box is emptied first.
        building.load(activity.getPieceHelper(), boundingBox, objects);
        boundingBox.getSize(size).round();

        container = new Object3D();
        boundingBox.getCenter(container.position);
        // Stores the original center height so updateLocation can restore it after the x and z
        // position is changed below.
        container.setTag(container.position.y);
        createBasisMesh();
        scene.addChild(container);

        // Every piece is pending at this point, so the count equals the list size.
        pieceCount = objects.size();
        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();
            if (building.isVehicle()) {
                pieceView.saveOriginTransform();
            }
            // Converts the collider's world position into container-local coordinates before
            // reparenting, so the pieces keep their layout relative to the container.
            Transform.worldPointToLocal(container.position, container.quaternion, pieceView.colliderMesh.position);
            pieceView.colliderMesh.setParent(container);
            // Pieces of a foreign building are drawn as ghosts and start hidden unless they begin
            // in the lowest visible layer; the user's own pieces are added as they are.
            if (!building.isBelongsToUser()) {
                if (pieceView.useInstancedMesh) {
                    pieceView.createViewMesh(transparentMaterial);
                    scene.addChild(pieceView.viewMesh);
                } else {
                    if (pieceView.viewMesh instanceof Mesh || pieceView.viewMesh instanceof Sprite) {
                        saveOriginMaterial(pieceView.viewMesh);
                    }
                    pieceHelper.addToScene(pieceView);
                }
                pieceView.setVisible(pieceView.colliderMesh.position.y - (pieceView.height / 2) < visibilityOffset);
            } else {
                pieceHelper.addToScene(pieceView);
            }
        }

        // Only x and z matter from here, since updateLocation restores the height from the tag.
        container.position.setZero();
        if (activity.getActiveTool() instanceof Cursor3DTool) {
            Cursor3DTool cursorTool = (Cursor3DTool) activity.getActiveTool();
            container.position.copy(cursorTool.getPosition());
        }
        GridHelper.snapToGrid(container.position, PieceHelper.getGridSize(boundingBox), size);
        // Starts the placing camera 30 degrees above the building before the first camera position
        // is computed.
        sphericalControls.setCurrentRotationX(Mathf.toRadians(30));
        updateLocation();
        updateCameraPosition();
        PerspectiveCamera camera = activity.getCamera();
        if (camera != null) {
            // The camera jumps straight to its target instead of easing there, then aims at the
            // building.
            camera.position.copy(cameraPosition);
            camera.lookAt(container.position);
        }
    }

    /**
     * Switches away from the 3D cursor tool if it is active, prepares the HUD and starts placing
     * with continuous rendering.
     */
    @Override
    public void onPostLoad() {
        if (activity.getActiveTool() instanceof Cursor3DTool) {
            activity.setDefaultToolSelected();
        }
        setupViews();
        state = State.PLACING;
        activity.getGLView().setRenderContinuously(true);
        activity.setRequestClosePreloaderDialog(true);
    }
}
