/*
 * Stamps image patterns as decals onto pieces. onChange resets the options and calls init, which
 * builds the pattern-choice dialog once per activation. On a tap, onActionUp either clears decals
 * from every piece (remove mode) or raycasts against a cached list of eligible meshes and projects
 * a decal onto the hit piece. The selected pattern, color, blend mode and remove flag are shared
 * with the options view and the colorize popup. Leaving the tool calls destroy, which drops the
 * dialog and the cache so the next activation rebuilds them.
 */
package com.pelmerio.drawbricks.tool;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.DecalGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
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

public class PatternTool extends Tool implements View.OnClickListener {
    private int selectedPosition = 0;
    private int color = Color.WHITE;
    private boolean removeMode = false;
    private Material.TextureCombine textureCombine = Material.TextureCombine.MULTIPLY;
    /**
     * Size of the projection box passed to decal generation: 64 * 64 = 4096 on x and y, and 1 on
     * z.
     */
    private final Vector3 size = new Vector3(64 * 64, 64 * 64, 1);
    private ContentDialog dialog;
    /**
     * Built lazily on the first tap and kept until destroy, so pieces added while the tool stays
     * active are not included.
     */
    private ArrayList<Object3D> collectedObjects;
    /**
     * Guards init against rebuilding and keeps onActionUp inactive until the dialog exists.
     */
    private boolean initialized = false;

    public PatternTool(MainActivity activity) {
        super(activity);

        useToolOptions = true;
    }

    private void init() {
        if (initialized) return;

        dialog = new ContentDialog(activity, R.layout.simple_grid_4_columns_dialog);

        ImageAdapter adapter = new ImageAdapter(activity, DecalUtils.getPatterns(activity), "textures/pattern/");
        GridView gridView = dialog.findViewById(R.id.GridView);
        // Picking a pattern leaves remove mode, moves the grid highlight, refreshes the preview
        // and closes the dialog.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            View removeButton = toolOptionsView.findViewById(R.id.BTRemove);
            removeButton.setSelected(false);
            removeMode = false;

            adapter.setSelectedPosition(position);

            selectedPosition = position;
            updateImageView();

            dialog.dismiss();
        });
        // The highlight starts on the current selection, which onChange resets to 0 just before
        // init.
        adapter.setSelectedPosition(selectedPosition);
        gridView.setAdapter(adapter);

        initialized = true;
    }

    private void addDecalMesh(PieceView pieceView, RaycastHit<Object3D> raycastHit) {
        // Any decal on this piece that the same call used by remove mode finds is cleared before
        // the new one is added.
        DecalUtils.removeIfIntersection(activity, pieceView);

        Vector3 direction = new Vector3();
        Quaternion rotation = new Quaternion();

        // The hit normal is rounded to 5 decimals and rotated by the collider's orientation. The
        // projector rotation then looks along that direction.
        direction.copy(raycastHit.normal).round(5).applyQuaternion(pieceView.colliderMesh.quaternion);
        rotation.lookAt(direction);

        String name = DecalUtils.getPatternAt(activity, selectedPosition);

        Mesh decalMesh = DecalUtils.createMesh(activity, activity.getScene(), name, color, textureCombine, 64F);
        // An instanced piece has no mesh of its own, so its decal is added to the scene root. Any
        // other decal becomes a child of the view mesh.
        if (pieceView.useInstancedMesh) {
            activity.getScene().addChild(decalMesh);
        } else
            pieceView.viewMesh.addChild(decalMesh);

        // The decal is recorded in the piece's "decals" attribute list, the list the piece keeps
        // its decals in.
        ArrayList<Mesh> decals = (ArrayList<Mesh>) pieceView.getAttribute("decals", new ArrayList<>());
        decals.add(decalMesh);

        pieceView.updateViewMeshTransform();

        MeshMaterial material = (MeshMaterial) decalMesh.getMaterial();
        material.setColor(color);
        material.setTextureCombine(textureCombine);

        DecalGeometry decalGeometry = (DecalGeometry) decalMesh.getGeometry();

        // The decal is projected onto all collected objects, not only the hit piece, around a
        // center derived from the hit point and direction. The geometry is then moved into the
        // collider mesh's local space.
        Vector3 position = Box3.getCenter(raycastHit.point, direction, collectedObjects);
        decalGeometry.generate(collectedObjects, position, rotation, size, 5);

        Transform.geometryToLocalSpace(pieceView.colliderMesh, decalGeometry);

        activity.render();
    }

    private void collectObjects() {
        collectedObjects = new ArrayList<>();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;

            PieceView pieceView = (PieceView) object.getTag();
            // Pieces narrower or shallower than 16 units, characters and vehicle wheels can't take
            // patterns.
            if (pieceView.width < 16 || pieceView.depth < 16) continue;
            if (pieceView.piece instanceof CharacterPiece || pieceView.piece instanceof VehicleWheelPiece)
                continue;

            // Several pieces can share one instanced mesh, so that mesh is added only once.
            if (pieceView.instancedMesh != null) {
                if (!collectedObjects.contains(pieceView.instancedMesh))
                    collectedObjects.add(pieceView.instancedMesh);
            } else
                collectedObjects.add(pieceView.viewMesh);
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        // Only taps count, and only after init, while selection hasn't been cancelled.
        if (!initialized || !activity.touchEvent.isTap() || cancelActionSelection) return;
        if (removeMode) {
            // Remove mode does no raycast: every piece is checked for decals to clear.
            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object)) continue;
                PieceView pieceView = (PieceView) object.getTag();
                DecalUtils.removeIfIntersection(activity, pieceView);
            }
            return;
        }

        if (collectedObjects == null) collectObjects();
        RaycastHit<Object3D> raycastHit = raycaster.intersectObjects(collectedObjects);

        if (raycastHit.hasHit) {
            PieceView pieceView = null;
            // An instanced hit only gives a sub-mesh index. The owning piece is the one whose
            // subMeshId maps to raycastHit.objectIndex.
            if (raycastHit.object instanceof InstancedMesh) {
                InstancedMesh instancedMesh = (InstancedMesh) raycastHit.object;
                for (Object3D object3D : activity.objects) {
                    if (!PieceHelper.isPiece(object3D)) continue;

                    PieceView otherPieceView = (PieceView) object3D.getTag();
                    if (raycastHit.object != instancedMesh || instancedMesh.indexOfSubMeshId(otherPieceView.subMeshId) != raycastHit.objectIndex)
                        continue;

                    pieceView = otherPieceView;
                    break;
                }
            } else pieceView = (PieceView) raycastHit.object.getTag();

            addDecalMesh(pieceView, raycastHit);
        }

        // This is set whether or not anything was hit, so later calls return early until the flag
        // is cleared.
        cancelActionSelection = true;
    }

    private void updateImageView() {
        // The preview loads from the same asset folder the grid adapter uses, with a .png suffix.
        String path = "textures/pattern/" + DecalUtils.getPatternAt(activity, selectedPosition) + ".png";
        Bitmap bitmap = ImageUtils.getBitmapFromAsset(activity, path);
        ((ImageView) toolOptionsView.findViewById(R.id.ImageView)).setImageBitmap(bitmap);
    }

    /**
     * Clearing initialized makes the next activation rebuild the dialog. Clearing the cache makes
     * the next tap collect objects again.
     */
    private synchronized void destroy() {
        dialog = null;

        if (collectedObjects != null) {
            collectedObjects.clear();
            collectedObjects = null;
        }

        initialized = false;
        activity.render();
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (newTool == this) {
            // Each activation starts from the first pattern, white, multiply blending and stamp
            // mode.
            selectedPosition = 0;
            color = Color.rgb(255, 255, 255);
            removeMode = false;
            textureCombine = Material.TextureCombine.MULTIPLY;

            // init must run before the preview's click listener is set, because that click shows
            // the dialog.
            init();

            toolOptionsView.findViewById(R.id.ImageView).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTColorize).setOnClickListener(this);

            View removeButton = toolOptionsView.findViewById(R.id.BTRemove);
            removeButton.setSelected(removeMode);
            removeButton.setOnClickListener(this);

            updateImageView();
        } else if (oldTool == this) {
            destroy();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The colorize popup edits the shared color and blend mode. A color is stored only when
        // the picker confirms it.
        if (id == R.id.BTColorize) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View popupView = inflater.inflate(R.layout.colorize_popup_window, null);

            View vColor = popupView.findViewById(R.id.VColor);
            vColor.setBackgroundColor(color);
            popupView.findViewById(R.id.RLColor).setOnClickListener(v -> {
                ColorPicker colorPicker = new ColorPicker(activity);
                colorPicker.setCurrentColor(color);
                colorPicker.setOnConfirmListener(newColor -> {
                    color = newColor;
                    vColor.setBackgroundColor(color);
                });
                colorPicker.show();
            });

            SelectableButtonGroup sbgBlending = popupView.findViewById(R.id.SBGBlending);
            sbgBlending.selectViewWithTag(textureCombine.name());
            sbgBlending.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Button tags are parsed with TextureCombine.valueOf, so each tag must exactly
                    // match an enum constant name.
                    textureCombine = Material.TextureCombine.valueOf(sbgBlending.getSelectedTag());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            AppUtils.showPopupWindow(view, popupView, 0, 64);
        } else if (id == R.id.BTRemove) {
            // The button's selected state is toggled first and then copied into removeMode, so the
            // two stay in step.
            view.setSelected(!removeMode);
            removeMode = view.isSelected();
        } else if (id == R.id.ImageView) {
            dialog.show();
        }
    }
}
