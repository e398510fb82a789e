/*
 * Lets the user pick floor, raw-geometry and transformable pieces by tapping them or by choosing a
 * piece type, outlines them in yellow, and replaces them with one raw-geometry piece built from
 * their combined geometry. Selection lives in two places, selectedPieces and the outline pass.
 * Every add and remove updates both, and reset clears both. makePiece bakes each selected piece's
 * world transform into a non-indexed copy of its geometry and tags that copy with a texture or
 * color key. It then erases the source piece, builds one new piece from all tagged geometries, and
 * saves a history step. The outline pass is attached to the renderer only while this tool is
 * active.
 */
package com.pelmerio.drawbricks.tool;

import android.view.View;
import android.widget.ListPopupWindow;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.widget.MenuAdapter;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.FloorPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.piece.TransformablePiece;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MergeTool extends Tool {
    /**
     * Pieces in the order they were selected. makePiece walks this list, so it must always match
     * what the outline pass highlights.
     */
    private final ArrayList<PieceView> selectedPieces = new ArrayList<>();
    private final OutlinePass outlinePass;

    public MergeTool(MainActivity activity) {
        super(activity);

        outlinePass = new OutlinePass(false);
        outlinePass.setLineWidth(6);

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        GLRenderer renderer = activity.getRenderer();

        // Button listeners are rebound each time the tool becomes active. On leaving, the
        // selection is cleared before the pass is removed so no outlined objects linger.
        if (newTool == this) {
            renderer.getPostProcessManager().addPass(outlinePass);

            toolOptionsView.findViewById(R.id.BTMakePiece).setOnClickListener((v) -> makePiece());
            toolOptionsView.findViewById(R.id.BTReset).setOnClickListener((v) -> reset());
            toolOptionsView.findViewById(R.id.BTSelectAllByType).setOnClickListener(this::selectAllByType);
        } else if (oldTool == this) {
            reset();
            renderer.getPostProcessManager().removePass(outlinePass);
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) return;

        PieceView pieceView = (PieceView) hit.object.getTag();

        // Only these three piece kinds can be merged. Taps on any other piece are ignored.
        if (pieceView.piece instanceof FloorPiece
                || pieceView.piece instanceof RawGeometryPiece
                || pieceView.piece instanceof TransformablePiece) {
            boolean added;
            // Pieces with their own view mesh are outlined by that mesh. The others are outlined
            // by their sub-mesh id inside the shared instanced mesh.
            if (pieceView.viewMesh != null) { // useViewMeshes - path
                added = outlinePass.addSelectedObject(pieceView.viewMesh, 0xFFFF00);
            } else { // useInstancedMesh - path
                added = outlinePass.addSelectedObject(
                        pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);
            }
            // A false result is treated as the piece already being outlined, so tapping a selected
            // piece deselects it from both the list and the pass.
            if (!added) {
                selectedPieces.remove(pieceView);

                if (pieceView.viewMesh != null) { // useViewMeshes - path
                    outlinePass.removeSelectedObject(pieceView.viewMesh, 0xFFFF00);
                } else { // useInstancedMesh - path
                    outlinePass.removeSelectedObject(
                            pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);
                }
            } else {
                selectedPieces.add(pieceView);
            }
        }
    }

    private void reset() {
        outlinePass.removeAllSelectedObjects();
        selectedPieces.clear();
        // Renders right away so the cleared outlines disappear without waiting for another redraw.
        activity.render();
    }

    /**
     * Same toggle as onActionSelection, used for type-based selection, except that floor pieces
     * are only taken when their config "shape" equals 1.
     */
    private void selectPiece(PieceView pieceView) {
        if (pieceView.piece instanceof FloorPiece
                || pieceView.piece instanceof RawGeometryPiece
                || pieceView.piece instanceof TransformablePiece) {

            if (pieceView.piece instanceof FloorPiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                if (config.getInt("shape") != 1) return;
            }

            boolean added;
            if (pieceView.viewMesh != null) { // useViewMeshes - path
                added = outlinePass.addSelectedObject(pieceView.viewMesh, 0xFFFF00);
            } else { // useInstancedMesh - path
                added = outlinePass.addSelectedObject(
                        pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);
            }

            if (!added) {
                selectedPieces.remove(pieceView);

                if (pieceView.viewMesh != null) { // useViewMeshes - path
                    outlinePass.removeSelectedObject(pieceView.viewMesh, 0xFFFF00);
                } else { // useInstancedMesh - path
                    outlinePass.removeSelectedObject(
                            pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);
                }
            } else {
                selectedPieces.add(pieceView);
            }
        }
    }

    private void makePiece() {
        // An empty selection leaves the scene and history untouched.
        if (selectedPieces.isEmpty()) {
            return;
        }
        outlinePass.removeAllSelectedObjects();

        // The eraser tool removes each source piece once its geometry has been captured.
        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");

        ArrayList<Geometry> geometries = new ArrayList<>();
        Geometry geometryClone;
        float[] matrix;

        // One scratch object is reused to rebuild each instanced piece's world matrix from its
        // sub-mesh position, rotation and scale.
        Object3D object3D = new Object3D();
        String[] groups;
        String[] groupData;
        int groupStart;
        int groupEnd;
        Geometry groupGeometry;

        for (PieceView pieceView : selectedPieces) {
            if (pieceView.useInstancedMesh) {
                pieceView.instancedMesh.getSubMeshTransform(pieceView.subMeshId,
                        object3D.position, object3D.quaternion, object3D.scale);
                object3D.updateMatrix();

                InstancedGeometry instancedGeometry = (InstancedGeometry) pieceView.instancedMesh.getGeometry();
                // The base geometry is cloned so that baking this instance's transform does not
                // alter the geometry every instance shares.
                geometryClone = instancedGeometry.getBaseGeometry().clone();
                matrix = object3D.matrix;
            } else {
                pieceView.viewMesh.updateMatrix();

                Geometry source = pieceView.viewMesh.getGeometry();

                if (pieceView.piece instanceof RawGeometryPiece) {
                    ContentValues config = (ContentValues) pieceView.getAttribute("config");
                    // Raw pieces with groups unpack their stored "geo" data instead of cloning the
                    // view mesh, because the group vertex ranges below index into that stored
                    // geometry.
                    if (config.containsKey("groups")) {
                        geometryClone = RawGeometryPiece.unpackGeometry(config.getString("geo"));
                    } else {
                        geometryClone = source.clone();
                    }
                } else {
                    geometryClone = source.clone();
                }

                matrix = pieceView.viewMesh.matrix;
            }

            // After this line each triangle owns its vertices and positions are in world space, so
            // geometries from different pieces can be combined directly.
            geometryClone = geometryClone.toNonIndexed().applyMatrix4(matrix);

            if (pieceView.piece instanceof FloorPiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                geometryClone.setTag("floor-" + config.getString("id"));

                geometries.add(geometryClone);
            } else if (pieceView.piece instanceof TransformablePiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                int tex_id = config.getInt("tex_id");

                // For example, tex_id 3 gives the tag "tilemap-3", while tex_id 0 gives "#" plus
                // the hex of the piece's first color.
                geometryClone.setTag(tex_id > 0 ? "tilemap-" + tex_id :
                        "#" + ColorUtils.toHexString(pieceView.colors[0]));
                // Untextured pieces get constant UVs so every merged geometry carries a UV
                // attribute.
                if (tex_id == 0) {
                    fillGeometryUVs(geometryClone);
                }
                // Instanced transformable pieces get their UVs regenerated from config after the
                // bake.
                if (pieceView.useInstancedMesh) {
                    TransformablePiece.generateUVs(geometryClone, config);
                }

                geometries.add(geometryClone);
            } else if (pieceView.piece instanceof RawGeometryPiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                if (config.containsKey("groups")) {
                    groups = config.getStringArray("groups");

                    for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
                        // Each group string reads "start,count,tag". For example "0,36,#..."
                        // slices vertices 0 up to 36, and because the tag starts with "#" it gets
                        // filled UVs instead of copied ones.
                        groupData = groups[groupIndex].split(",");
                        groupStart = Integer.parseInt(groupData[0]);
                        groupEnd = groupStart + Integer.parseInt(groupData[1]);

                        groupGeometry = new Geometry();
                        groupGeometry.setVertices(geometryClone.vertices.array(groupStart, groupEnd));
                        groupGeometry.setNormals(geometryClone.normals.array(groupStart, groupEnd));

                        if (groupData[2].startsWith("#")) {
                            fillGeometryUVs(groupGeometry);
                        } else {
                            groupGeometry.setUVs(geometryClone.uvs.array(groupStart, groupEnd));
                        }

                        groupGeometry.setTag(groupData[2]);

                        geometries.add(groupGeometry);
                    }
                } else {
                    fillGeometryUVs(geometryClone);

                    int color = pieceView.colors[0];
                    geometryClone.setTag("#" + ColorUtils.toHexString(color));

                    geometries.add(geometryClone);
                }
            }

            // Erased only after its geometry was copied, since the copy reads the piece's mesh and
            // transform.
            eraserTool.erase(pieceView);
        }

        PieceHelper pieceHelper = activity.getPieceHelper();
        RawGeometryPiece rawGeometryPiece = (RawGeometryPiece) pieceHelper.getPieceById(10000);

        // The same origin vector is passed to fromGeometries and then used as the new piece's
        // position.
        Vector3 origin = new Vector3();

        ContentValues config = RawGeometryPiece.fromGeometries(geometries, origin);

        PieceView pieceView = new PieceView(rawGeometryPiece, new int[]{0x0}, origin, null, config);
        // Registering the collider puts the new piece among the objects that selection and type
        // listing iterate.
        activity.objects.add(pieceView.colliderMesh);

        pieceHelper.addToScene(pieceView);
        pieceView.updateViewMeshTransform();
        pieceView.piece.onCreate(pieceView);

        // Clears the list, which still holds the erased pieces, and re-renders.
        reset();

        activity.historyManager.save(R.string.merge_tool);
        activity.render();
    }

    /**
     * Two UV components per vertex, all set to 0.5. For example, 6 vertices give 12 floats.
     */
    private static void fillGeometryUVs(Geometry geometry) {
        float[] uvs = new float[geometry.vertices.count() * 2];
        Arrays.fill(uvs, 0.5f);
        geometry.setUVs(uvs);
    }

    /**
     * Builds a popup menu with one entry per distinct piece type found in the scene. Choosing an
     * entry clears the current selection and runs selectPiece on every piece of that type.
     */
    private void selectAllByType(View view) {
        List<MenuAdapter.MenuItem> items = new ArrayList<>();

        for (Object3D object3D : activity.objects) {
            if (!PieceHelper.isPiece(object3D)) continue;

            PieceView pieceView = (PieceView) object3D.getTag();
            String type = pieceView.piece.getType();

            boolean isAdded = false;
            // Linear scan keeps each type listed once, in first-seen order.
            for (MenuAdapter.MenuItem item : items) {
                if (item.text.equals(type)) {
                    isAdded = true;
                    break;
                }
            }

            if (!isAdded) {
                items.add(new MenuAdapter.MenuItem(type));
            }
        }

        // No pieces means no popup.
        if (items.isEmpty()) return;

        MenuAdapter menuAdapter = new MenuAdapter(activity, items.toArray(new MenuAdapter.MenuItem[0]));

        ListPopupWindow listPopupWindow = new ListPopupWindow(activity);
        listPopupWindow.setAnchorView(view);
        listPopupWindow.setContentWidth((int) UnitUtils.dpToPx(180));
        listPopupWindow.setAdapter(menuAdapter);

        listPopupWindow.setOnItemClickListener((parent, v, position, id) -> {
            reset();

            MenuAdapter.MenuItem menuItem = items.get(position);
            for (Object3D object3D : activity.objects) {
                if (!PieceHelper.isPiece(object3D)) continue;
                //noinspection ConstantConditions
                PieceView pieceView = (PieceView) object3D.getTag();

                if (menuItem.text.equals(pieceView.piece.getType())) {
                    selectPiece(pieceView);
                }

                activity.render();
                listPopupWindow.dismiss();
            }
        });

        listPopupWindow.show();
    }
}
