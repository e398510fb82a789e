/*
 * Lets the user project sticker images as decals onto the surfaces of pieces, and later remove
 * existing decals or flip their UVs. Activation through onChange resets the options and calls
 * init, which builds the sticker picker dialog and the Transform2DControls once. In placement mode
 * a tap raycasts against the collected piece meshes, moves the controls to the grid-snapped hit
 * point and creates or reuses a pending decal mesh, which updateDecalMesh regenerates from the
 * shared size, orientation, color, blending and maximum angle. Control button 1 attaches the
 * pending decal to the piece's "decals" list, and the other modes act on those lists. Switching to
 * another tool runs destroy, which discards any pending decal and clears initialized.
 */
package com.pelmerio.drawbricks.tool;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.controls.Transform2DControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.DecalGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.loaders.ImageLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleWheelPiece;
import com.pelmerio.drawbricks.widget.ImageAdapter;

import java.util.ArrayList;

public class StickerTool extends Tool implements View.OnClickListener {

    /**
     * Decides what a tap does: NONE places a new sticker, while the other values act on decals
     * already attached to pieces.
     */
    private enum Mode {NONE, REMOVE, FLIP_X, FLIP_Y}

    private Transform2DControls transform2DControls;
    private PieceView selectedPiece;
    /**
     * Meshes that decals are projected onto and that placement taps raycast against; built lazily
     * on the first placement tap and dropped by destroy.
     */
    private ArrayList<Object3D> collectedObjects;
    private ContentDialog dialog;
    /**
     * The decal being edited and not yet attached; null when none is pending.
     */
    private Mesh decalMesh;

    /**
     * Index into the sticker list from DecalUtils; reset to 0 on each activation.
     */
    private int selectedPosition = 0;
    /**
     * x and y are copied from the controls' size before each regeneration; z is the projection
     * depth, 16 by default and set by the depth slider.
     */
    private final Vector3 size = new Vector3(0, 0, 16);
    /**
     * Maximum angle in degrees handed to decal generation; the slider keeps it between 5 and 180.
     */
    private short maxAngle = 90;
    private int color = Color.WHITE;
    private boolean showGrid = false;
    private Material.TextureCombine textureCombine = Material.TextureCombine.MULTIPLY;

    /**
     * Makes init build the dialog and controls only once per activation; destroy clears it so the
     * next activation rebuilds them.
     */
    private boolean initialized = false;
    /**
     * Rotation of the decal around the surface normal; recomputed with lookAt on each placement
     * tap and turned in quarter steps by the rotate button.
     */
    private final Quaternion orientation = new Quaternion();
    private Mode mode = Mode.NONE;

    public StickerTool(MainActivity activity) {
        super(activity);

        this.useToolOptions = true;
    }

    /**
     * Must run before any callback touches transform2DControls or dialog, which is why onChange
     * calls it before wiring the option buttons.
     */
    private void init() {
        if (initialized) {
            return;
        }

        dialog = new ContentDialog(activity, R.layout.simple_grid_6_columns_dialog);
        ImageAdapter imageAdapter = new ImageAdapter(activity, DecalUtils.getStickers(activity), "textures/sticker/");

        GridView gridView = dialog.findViewById(R.id.GridView);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Choosing a sticker clears the mode buttons' selection.
            SelectableButtonGroup sbgMode = toolOptionsView.findViewById(R.id.SBGMode);
            sbgMode.setSelectedPosition(-1);

            imageAdapter.setSelectedPosition(position);

            selectedPosition = position;
            // A new sticker starts again at 64 units, discarding any resize of the previous one.
            transform2DControls.size.set(64);

            updateDecalMesh();
            updateImageView();

            dialog.dismiss();
        });

        imageAdapter.setSelectedPosition(selectedPosition);
        gridView.setAdapter(imageAdapter);

        transform2DControls = new Transform2DControls(activity.getCamera());
        transform2DControls.setColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        // Sizes are limited to 16–512 units and start at 64; snapping uses the same 16-unit grid
        // that GridHelper uses elsewhere in this tool.
        transform2DControls.setSizeViewMultiplier(1f / 32f);
        transform2DControls.minSize.set(16);
        transform2DControls.maxSize.set(512);
        transform2DControls.size.set(64);
        transform2DControls.setSnapToGrid(true);
        transform2DControls.setGridSize(16);
        transform2DControls.setHandleSize(24);
        transform2DControls.setButtonSize(12);

        // Button 1 attaches the pending decal, button 2 discards it, and ids 3 to 6 only
        // regenerate it; every id is ignored when no decal is pending.
        transform2DControls.setOnButtonClickListener((buttonId) -> {
            if (decalMesh == null) {
                return;
            }
            switch (buttonId) {
                case 1:
                    // Attach the decal to the selected piece
                    Transform.geometryToLocalSpace(selectedPiece.colliderMesh, decalMesh.getGeometry());
                    // Pieces drawn through an instanced mesh get the decal added to the scene
                    // root; other pieces take it as a child of their view mesh.
                    if (selectedPiece.useInstancedMesh) {
                        activity.getScene().addChild(decalMesh);
                    } else {
                        selectedPiece.viewMesh.addChild(decalMesh);
                    }
                    // This per-piece list is what remove and flip taps search in onActionUp.
                    ArrayList decalMeshes = (ArrayList) selectedPiece.getAttribute("decals", new ArrayList());
                    decalMeshes.add(decalMesh);

                    // Refreshes the piece's view transform after its new child has been added.
                    selectedPiece.updateViewMeshTransform();

                    transform2DControls.removeFromScene();
                    // Dropping the reference hands the mesh over to the piece, so the next
                    // placement tap creates a fresh decal instead of moving this one.
                    decalMesh = null;

                    break;
                case 2:
                    removeDecalMesh();

                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    updateDecalMesh();

                    break;
            }
        });

        initialized = true;
    }

    /**
     * Builds a temporary grid helper over the surface under the controls to measure that face,
     * then moves the controls so the sticker touches one edge of the face or centres on it,
     * keeping its position on the other axis. Example: with a face half-width of 48 and a sticker
     * 32 wide (mw 16), HORIZONTAL_LEFT gives x = -48 + 16 = -32, so the sticker's left edge lands
     * at -48.
     */
    private void alignDecalMesh(String align) {
        if (!transform2DControls.isInitialized()) {
            return;
        }
        // This helper is never added to the scene; only its first child's bounds are read.
        Object3D gridHelper = GridHelper.create(transform2DControls.getPosition(),
                transform2DControls.direction, 16, collectedObjects);

        Object3D helperMesh = gridHelper.getChildAt(0);
        Box3 bounds = helperMesh.getGeometry().computeBoundingBox();

        float mw = transform2DControls.size.x * 0.5f;
        float mh = transform2DControls.size.y * 0.5f;

        // Half extents of the face, so offsets are measured from the face centre.
        Vector3 boundSize = bounds.getSize().multiply(0.5f);
        Vector3 center = new Vector3();
        // Mesh center in the grid helper local space coordinates.
        Transform.worldPointToLocal(gridHelper.position, gridHelper.quaternion, transform2DControls.getPosition(), center);

        Vector3 offset = new Vector3();

        switch (align) {
            case "HORIZONTAL_LEFT":
                offset.set(-boundSize.x + mw, center.y, 0);
                break;
            case "HORIZONTAL_CENTER":
                offset.set(0, center.y, 0);
                break;
            case "HORIZONTAL_RIGHT":
                offset.set(boundSize.x - mw, center.y, 0);
                break;
            case "VERTICAL_TOP":
                offset.set(center.x, boundSize.y - mh, 0);
                break;
            case "VERTICAL_BOTTOM":
                offset.set(center.x, -boundSize.y + mh, 0);
                break;
            case "VERTICAL_CENTER":
                offset.set(center.x, 0, 0);
                break;
        }

        // Convert the grid local space offset back to world space.
        transform2DControls.getPosition().copy(offset.transform(gridHelper.position, gridHelper.quaternion));

        updateDecalMesh();
    }

    /**
     * Pushes the current color, blending, size, orientation and maximum angle into the pending
     * decal and rebuilds its geometry by projecting onto collectedObjects at the controls'
     * position. Does nothing when no decal is pending. Shares the object lock with
     * removeDecalMesh, destroy and onRender, so a regeneration and a removal cannot interleave.
     */
    private synchronized void updateDecalMesh() {
        if (decalMesh == null) {
            return;
        }
        MeshMaterial meshMaterial = (MeshMaterial) decalMesh.getMaterial();
        meshMaterial.setColor(color);
        meshMaterial.setTextureCombine(textureCombine);

        DecalGeometry geometry = (DecalGeometry) decalMesh.getGeometry();
        size.x = transform2DControls.size.x;
        size.y = transform2DControls.size.y;
        geometry.generate(collectedObjects, transform2DControls.getPosition(), orientation, size, maxAngle);

        activity.render();
    }

    private synchronized void removeDecalMesh() {
        // The controls are taken out of the scene even when there is no decal to remove.
        transform2DControls.removeFromScene();

        if (decalMesh != null) {
            decalMesh.remove();
            decalMesh = null;
        }

        activity.render();
    }

    /**
     * Skips anything that is not a piece, pieces narrower or shallower than the smallest sticker,
     * and character and wheel pieces. Example: with a 16-unit minimum, a piece 8 units wide is
     * never a target.
     */
    private void collectObjects() {
        this.collectedObjects = new ArrayList<>();

        // The smaller of the two minimum side lengths, which init sets to 16.
        float stickerSize = Math.min(transform2DControls.minSize.x, transform2DControls.minSize.y);
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView.width < stickerSize || pieceView.depth < stickerSize
                    || pieceView.piece instanceof CharacterPiece
                    || pieceView.piece instanceof VehicleWheelPiece) {
                continue;
            }
            if (pieceView.instancedMesh != null) {
                // Many pieces can share one instanced mesh, so it is added only once.
                if (!collectedObjects.contains(pieceView.instancedMesh)) {
                    collectedObjects.add(pieceView.instancedMesh);
                }
            } else {
                collectedObjects.add(pieceView.viewMesh);
            }
        }
    }

    /**
     * Acts only on taps, and only when initialized; cancelActionSelection, which this method and
     * onTouchEvent set, blocks a second action on the same gesture.
     */
    @Override
    public void onActionUp(Raycaster raycaster) {
        if (!initialized || !activity.touchEvent.isTap() || cancelActionSelection) {
            return;
        }
        if (this.mode != Mode.NONE) {
            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object)) {
                    continue;
                }
                PieceView pieceView = (PieceView) object.getTag();
                if (!pieceView.hasAttribute("decals")) {
                    continue;
                }
                ArrayList decalMeshes = (ArrayList) pieceView.getAttribute("decals");

                // Every piece with decals is tested and the loop never breaks, so each piece whose
                // decals the ray meets is affected.
                RaycastHit raycastHit = activity.raycaster.intersectObjects(decalMeshes);
                if (raycastHit.hasHit) {
                    if (this.mode == Mode.REMOVE) {
                        ((Object3D) raycastHit.object).remove();
                        decalMeshes.remove(raycastHit.object);
                    } else if (this.mode == Mode.FLIP_X || this.mode == Mode.FLIP_Y) {
                        UVMapping.Options options = new UVMapping.Options();
                        options.flipX = this.mode == Mode.FLIP_X;
                        options.flipY = this.mode == Mode.FLIP_Y;
                        UVMapping.transform(((Object3D) raycastHit.object).getGeometry(), options);
                    }
                    // Dropping the empty list makes the hasAttribute check skip this piece on
                    // later taps.
                    if (decalMeshes.isEmpty()) {
                        pieceView.removeAttribute("decals");
                    }
                    activity.render();
                }
            }
        } else {
            // The target list is built on the first placement tap and reused until destroy clears
            // it.
            if (collectedObjects == null) {
                collectObjects();
            }
            RaycastHit raycastHit = raycaster.intersectObjects(this.collectedObjects);
            if (raycastHit.hasHit) {
                // An instanced hit only gives a sub-instance index, so the piece is found by
                // matching its sub mesh index against objectIndex.
                if (raycastHit.object instanceof InstancedMesh) {
                    InstancedMesh instancedMesh = (InstancedMesh) raycastHit.object;
                    for (Object3D object : activity.objects) {
                        if (!PieceHelper.isPiece(object)) {
                            continue;
                        }
                        PieceView pieceView = (PieceView) object.getTag();
                        if (raycastHit.object != instancedMesh
                                || instancedMesh.indexOfSubMeshId(pieceView.subMeshId) != raycastHit.objectIndex) {
                            continue;
                        }
                        selectedPiece = pieceView;
                        break;
                    }
                } else {
                    selectedPiece = (PieceView) ((Object3D) raycastHit.object).getTag();
                }
                transform2DControls.addToScene(activity, activity.getScene());
                // The hit normal is rounded to 5 decimals and then rotated by the collider's
                // quaternion to get the projection direction.
                transform2DControls.direction.copy(raycastHit.normal)
                        .round(5)
                        .applyQuaternion(selectedPiece.colliderMesh.quaternion);
                // Each placement tap resets the orientation from the normal, discarding earlier
                // quarter turns.
                orientation.lookAt(transform2DControls.direction);

                // Snaps the hit point in place to the 16-unit grid on the plane given by the
                // normal, before it becomes the controls' position.
                GridHelper.snapToGrid(raycastHit.point, transform2DControls.direction, 16);
                transform2DControls.setPosition(raycastHit.point);

                // A decal that is already pending is moved to the new spot rather than replaced.
                if (decalMesh == null) {
                    String sticker = DecalUtils.getStickerAt(activity, selectedPosition);
                    decalMesh = DecalUtils.createMesh(activity, activity.getScene(), sticker, color, textureCombine, 1f);
                }

                updateDecalMesh();

                if (showGrid) {
                    buildGrid();
                } else {
                    removeGrid();
                }
            } else {
                // Tapping empty space discards the pending decal and hides the controls.
                removeDecalMesh();
            }
            cancelActionSelection = true;
        }
    }

    /**
     * Every touch is forwarded to the controls; when they return false, orbiting is switched off,
     * the pending tap action is cancelled and the decal is regenerated to follow the new position
     * or size.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        if (!initialized) {
            return;
        }
        transform2DControls.setNeedsUpdate(true);
        if (!transform2DControls.onTouchEvent(event)) {
            enableOrbitControls = false;
            cancelActionSelection = true;
            updateDecalMesh();
        }
    }

    /**
     * Shows the selected sticker in the options panel, and for a pending decal swaps its texture
     * source only when the asset path changed, invalidating the texture so it is reloaded.
     */
    private void updateImageView() {
        String sticker = DecalUtils.getStickerAt(activity, selectedPosition);
        String asset = "textures/sticker/" + sticker + ".png";
        Bitmap bitmap = ImageUtils.getBitmapFromAsset(activity, asset);

        ImageView imageView = toolOptionsView.findViewById(R.id.ImageView);
        imageView.setImageBitmap(bitmap);

        if (decalMesh != null) {
            // The tag records the sticker name on the mesh.
            decalMesh.setTag(sticker);
            MeshLambertMaterial material = (MeshLambertMaterial) decalMesh.getMaterial();
            Texture texture = material.getTexture();

            ImageLoader imageLoader = texture.getImageLoader();

            if (!imageLoader.getSource().toString().equals(asset)) {
                imageLoader.setSource(asset);
                texture.invalidate();

                activity.render();
            }
        }
    }

    /**
     * Only the pending, unattached decal is removed; decals already attached stay with their
     * pieces.
     */
    private synchronized void destroy() {
        removeDecalMesh();
        removeGrid();

        // The dialog and target list are rebuilt on the next activation.
        dialog = null;
        selectedPiece = null;
        if (this.collectedObjects != null) {
            this.collectedObjects.clear();
            this.collectedObjects = null;
        }

        this.initialized = false;

        activity.render();
    }

    /**
     * Every activation resets the options to their defaults and rebinds the option listeners;
     * leaving the tool tears its state down.
     */
    @Override
    public void onChange(Tool previousTool, Tool currentTool) {
        if (currentTool == this) {
            this.selectedPosition = 0;
            this.mode = Mode.NONE;
            this.color = Color.WHITE;
            this.showGrid = false;
            this.textureCombine = Material.TextureCombine.MULTIPLY;
            init();

            toolOptionsView.findViewById(R.id.ImageView).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTRotate).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTAlign).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTDepth).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTMaxAngle).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTColorize).setOnClickListener(this);
            View btShowGrid = toolOptionsView.findViewById(R.id.BTShowGrid);
            btShowGrid.setSelected(showGrid);
            btShowGrid.setOnClickListener(this);
            SelectableButtonGroup sbgMode = toolOptionsView.findViewById(R.id.SBGMode);
            sbgMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected button's tag must spell a Mode constant, or valueOf throws
                    // IllegalArgumentException.
                    StickerTool.this.mode = StickerTool.Mode.valueOf(sbgMode.getSelectedTag());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    StickerTool.this.mode = Mode.NONE;
                }
            });
            sbgMode.deselectAll();

            // Refreshes the preview for the reset selection of sticker 0.
            updateImageView();
        } else if (previousTool == this) {
            destroy();
        }
    }

    /**
     * Once initialized, updates the controls on every frame under the object lock.
     */
    @Override
    public synchronized void onRender() {
        if (!initialized) {
            return;
        }
        transform2DControls.update(true);
    }

    /**
     * Frees the geometry of each child of the named grid before detaching it, so repeated rebuilds
     * do not keep old geometry.
     */
    private void removeGrid() {
        Object3D gridHelper = activity.getScene().getChildByName("stickerGrid");
        if (gridHelper != null) {
            gridHelper.forEach((child) -> {
                Geometry geometry = child.getGeometry();
                if (geometry != null) {
                    geometry.onDestroy();
                }
                return true;
            });
            gridHelper.remove();
        }
    }

    /**
     * Replaces any existing "stickerGrid", so the scene holds at most one, laid over
     * collectedObjects at the controls' position with 16-unit spacing.
     */
    private void buildGrid() {
        removeGrid();

        GridHelper.Options options = new GridHelper.Options();
        // Colors are given as 0xRRGGBB without an alpha byte.
        options.lineColor = 0xffffff;
        options.centerLineColor = 0xff0000;
        options.lineWidth = 2;
        options.centerLineWidth = 2;
        Object3D gridHelper = GridHelper.create(transform2DControls.getPosition(), transform2DControls.direction,
                16, collectedObjects, options);
        gridHelper.setName("stickerGrid");
        activity.getScene().addChild(gridHelper);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ImageView:
                dialog.show();
                break;
            case R.id.BTRotate:
                // Adds a quarter turn of -π/2 about the surface normal; four presses bring the
                // sticker back to its starting rotation.
                orientation.premultiply(new Quaternion().setFromAxisAngle(transform2DControls.direction, -((float) Math.PI) * 0.5f));

                updateDecalMesh();
                break;
            case R.id.BTAlign:
                View alignPopupWindow = LayoutInflater.from(activity).inflate(R.layout.align_popup_window, null);
                LinearLayout layout = alignPopupWindow.findViewById(R.id.LLAlignButtons);
                for (int i = 0; i < layout.getChildCount(); i++) {
                    final View v = layout.getChildAt(i);
                    // Each child button's tag is the alignment name passed to alignDecalMesh.
                    v.setOnClickListener((view2) -> {
                        String align = view2.getTag().toString();
                        alignDecalMesh(align);
                    });
                }
                AppUtils.showPopupWindow(view, alignPopupWindow, 0, 64);
                break;
            case R.id.BTDepth: {
                View seekBarPopupWindow = LayoutInflater.from(activity).inflate(R.layout.seekbar_popup_window, null);

                TextView textView = seekBarPopupWindow.findViewById(R.id.TextView);
                textView.setText(R.string.depth);

                SeekBar seekBar = seekBarPopupWindow.findViewById(R.id.SeekBar);
                seekBar.setMinValue(5);
                seekBar.setMaxValue(100);
                seekBar.setStep(5);
                seekBar.setSuffix("%");
                // Depth is a percentage of 160 units, so 25% gives 40. The reverse formula sets
                // the slider, so the default 16 shows as 10%. The new depth is used at the next
                // regeneration.
                seekBar.setOnValueChangeListener((seekBar2, progress) -> size.z = (progress / 100f) * 160f);
                seekBar.setValue(size.z / 160f * 100f);

                AppUtils.showPopupWindow(view, seekBarPopupWindow);
                break;
            }
            case R.id.BTMaxAngle:
                View seekBarPopupWindow = LayoutInflater.from(activity).inflate(R.layout.seekbar_popup_window, null);

                TextView textView = seekBarPopupWindow.findViewById(R.id.TextView);
                textView.setText(R.string.maximum_angle);

                SeekBar seekBar = seekBarPopupWindow.findViewById(R.id.SeekBar);
                seekBar.setMinValue(5);
                seekBar.setMaxValue(180);
                seekBar.setStep(5);
                seekBar.setSuffix("º");
                // Like depth, the new angle is used only at the next regeneration.
                seekBar.setOnValueChangeListener((seekBar2, progress) -> maxAngle = (short) progress);
                seekBar.setValue(maxAngle);

                AppUtils.showPopupWindow(view, seekBarPopupWindow);
                break;
            case R.id.BTColorize:
                View colorizePopupWindow = LayoutInflater.from(activity).inflate(R.layout.colorize_popup_window, null);
                View colorView = colorizePopupWindow.findViewById(R.id.VColor);
                colorView.setBackgroundColor(color);

                View colorPickerButton = colorizePopupWindow.findViewById(R.id.RLColor);
                colorPickerButton.setOnClickListener((view2) -> {
                    ColorPicker picker = new ColorPicker(activity);
                    picker.setCurrentColor(color);
                    picker.setOnConfirmListener((pickedColor) -> {
                        color = pickedColor;
                        colorView.setBackgroundColor(pickedColor);
                        updateDecalMesh();
                    });

                    picker.show();
                });

                SelectableButtonGroup sbgBlending = colorizePopupWindow.findViewById(R.id.SBGBlending);
                sbgBlending.selectViewWithTag(textureCombine.name());
                sbgBlending.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The button tag must match a TextureCombine name.
                        textureCombine = Material.TextureCombine.valueOf(sbgBlending.getSelectedTag());
                        updateDecalMesh();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                AppUtils.showPopupWindow(view, colorizePopupWindow, 0, 64);
                break;
            case R.id.BTShowGrid:
                // Flips the button state and stores it as the new showGrid value.
                view.setSelected(!showGrid);
                showGrid = view.isSelected();

                // The grid change is queued to run at the start of the next frame; a grid is built
                // only while a decal is pending.
                activity.getRenderer().runOnBeginDrawFrame(() -> {
                    removeGrid();

                    if (showGrid && decalMesh != null) {
                        buildGrid();
                    }
                });

                activity.render();
                break;
        }
    }
}
