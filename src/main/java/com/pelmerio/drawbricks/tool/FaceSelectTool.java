/*
 * Lets the user tap piece faces and gather the connected, coplanar triangles that share the tapped
 * face's colour or tilemap texture into highlighted selections. Those selections can then be
 * recoloured, turned into new raw-geometry pieces, or cut out of their piece. A tap goes from
 * onActionUp to onActionSelection, which finds the hit triangle in world space, works out its
 * colour or texture id, and calls getLinkedFaces to spread the selection recursively. Each
 * selection is a SelectedElement with its own overlay mesh, added to both the scene and the
 * outline pass. The shared selectedElements list feeds the button actions and onPickColor, and the
 * button actions end with reset. A wireframe toggle swaps piece materials and adds edge lines;
 * reset undoes it, and so does leaving the tool.
 */
package com.pelmerio.drawbricks.tool;

import android.graphics.Color;
import android.view.View;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.EdgesGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.FloorPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.piece.StickerPiece;
import com.pelmerio.drawbricks.piece.TextureBrickPiece;
import com.pelmerio.drawbricks.widget.ColorButton;

import java.util.ArrayList;
import java.util.List;

public class FaceSelectTool extends Tool implements View.OnClickListener {

    /**
     * Each entry is one spread-out selection. Order matters: onPickColor reads the last entry's
     * colour, and the piece-editing paths take their piece from the first entry's first face.
     */
    private final ArrayList<SelectedElement> selectedElements = new ArrayList<>();

    /**
     * True while piece materials are swapped; wireframeObjects then holds, per piece, {view mesh,
     * edge Line, original material} so the swap can be undone.
     */
    private boolean wireframeMode = false;
    /**
     * Created on the first toggle: index 0 is the shared translucent mesh material and index 1 is
     * the edge line material.
     */
    private Material[] wireframeMaterials;
    private ArrayList<Object[]> wireframeObjects;

    /**
     * Outlines every selection overlay; it sits in the post-process chain only while this tool is
     * active.
     */
    private final OutlinePass outlinePass = new OutlinePass(true);

    public FaceSelectTool(MainActivity activity) {
        super(activity);

        outlinePass.setLineWidth(6);

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool previousTool, Tool nextTool) {
        GLRenderer renderer = activity.getRenderer();
        // On activation, add the outline pass and route the four option buttons to onClick. On
        // deactivation, reset runs before the pass is removed, so the wireframe is restored and
        // the overlays are gone first.
        if (nextTool == this) {
            renderer.getPostProcessManager().addPass(outlinePass);

            toolOptionsView.findViewById(R.id.BTMakePiece).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTReset).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTRemoveFace).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTWireframeMode).setOnClickListener(this);
        } else if (previousTool == this) {
            reset();
            renderer.getPostProcessManager().removePass(outlinePass);
        }
    }

    /**
     * Search for linked faces.
     *
     * @param face    The face to be checked.
     * @param element The element that will store the found faces.
     */
    private void getLinkedFaces(Triangle face, SelectedElement element) {
        // Scratch objects reused for every candidate triangle. A match must be cloned before it is
        // stored, because triangle is overwritten on each iteration.
        Triangle triangle = new Triangle();
        // Bounds the current face; a piece whose bounding sphere does not touch it is skipped
        // before any per-triangle test.
        Sphere sphere1 = new Sphere().setFromPoints(face.vA, face.vB, face.vC);
        Sphere sphere2 = new Sphere();
        Object3D transform = new Object3D();

        for (Object3D object : activity.objects) {
            if (!(PieceHelper.isPiece(object))) {
                continue;
            }
            PieceView view = (PieceView) object.getTag();

            // Only configurable pieces carry a config; it is null for all other pieces.
            ContentValues config = view.piece instanceof BaseConfigurablePiece
                    ? (ContentValues) view.getAttribute("config")
                    : null;

            // Grouped raw-geometry pieces store a colour per face group, so their filtering waits
            // for the per-face check below; every other piece is accepted or rejected as a whole
            // here.
            String[] groups = view.piece instanceof RawGeometryPiece && config.containsKey("groups")
                    ? config.getStringArray("groups")
                    : null;

            if (groups == null) {
                // Built in the same form as onActionSelection, e.g. tex_id 3 gives "tilemap-3"; a
                // missing or non-positive tex_id gives "".
                String texId = config != null && config.getInt("tex_id", 0) > 0
                        ? "tilemap-" + config.getInt("tex_id") : "";
                // If neither side is textured, the piece's first colour must be almost equal to
                // the selection colour; otherwise the tilemap ids must match exactly, so a
                // textured face never links with an untextured one.
                boolean noTexture = element.texId.isEmpty() && texId.isEmpty();
                if ((noTexture && !ColorUtils.isAlmostEquals(view.colors[0], element.color))
                        || (!noTexture && !element.texId.equals(texId))) {
                    continue;
                }
            }

            if (view.useInstancedMesh) {
                InstancedGeometry instancedGeom = (InstancedGeometry) view.instancedMesh.getGeometry();
                Geometry baseGeom = instancedGeom.getBaseGeometry();

                // An instanced piece shares its base geometry, so this sub-mesh's own position,
                // rotation and scale are read and baked into a matrix applied to each base
                // triangle.
                view.instancedMesh.getSubMeshTransform(view.subMeshId, transform.position, transform.quaternion, transform.scale);
                transform.updateMatrix();

                sphere2.center.setFromMatrixPosition(transform.matrix);
                // The radius is multiplied by the largest axis scale so the sphere still encloses
                // the scaled instance.
                sphere2.radius = baseGeom.getBoundingRadius() * Matrix4.getMaxScale(transform.matrix);

                if (!sphere1.intersects(sphere2)) {
                    continue;
                }

                for (int i : baseGeom) {
                    baseGeom.getVerticesAt(i, triangle.vA, triangle.vB, triangle.vC);
                    triangle.applyMatrix4(transform.matrix);

                    Vector3 faceNormal = triangle.computeNormal();
                    // A triangle joins when it is not already listed, face.isLinkedWith accepts it
                    // within 0.0003, and its normal is within 0.0003 of the seed normal. The
                    // recursion then continues from the new triangle, so the selection spreads
                    // face by face across one plane and across touching pieces.
                    if (!element.linkedFaces.contains(triangle) && face.isLinkedWith(triangle, 0.0003f) &&
                            element.normal.isAlmostEquals(faceNormal, 0.0003f)) {
                        Triangle newTriangle = triangle.clone();
                        // The tag records the owning view, which makePiece, removeSelectedFaces
                        // and setSelectedFacesColor later read to find the piece to erase or
                        // rebuild.
                        newTriangle.setTag(view);
                        element.linkedFaces.add(newTriangle);
                        getLinkedFaces(newTriangle, element);
                    }
                }
            } else {
                // Refresh the matrix so the triangles are moved with the mesh's current transform.
                view.viewMesh.updateMatrix();

                Geometry geometry = view.viewMesh.getGeometry();
                sphere2.center.copy(view.viewMesh.position);
                sphere2.radius = view.getRadius();

                if (!sphere1.intersects(sphere2)) {
                    continue;
                }

                for (int i : geometry) {
                    if (groups != null) {
                        // group[2] holds either a "#" colour or a "tilemap-" id; a face with no
                        // group is not filtered, and a non-"#" group compares as colour 0.
                        String[] group = RawGeometryPiece.getGroupByFaceIndex(groups, i, null);
                        if (group != null) {
                            String texId = group[2].startsWith("tilemap-") ? group[2] : "";
                            int color = group[2].startsWith("#") ? Color.parseColor(group[2]) : 0;
                            boolean noTexture = element.texId.isEmpty() && texId.isEmpty();
                            if ((noTexture && !ColorUtils.isAlmostEquals(element.color, color))
                                    || (!noTexture && !element.texId.equals(texId))) {
                                continue;
                            }
                        }
                    }

                    geometry.getVerticesAt(i, triangle.vA, triangle.vB, triangle.vC);
                    triangle.applyMatrix4(view.viewMesh.matrix);

                    Vector3 faceNormal = triangle.computeNormal();
                    if (!element.linkedFaces.contains(triangle) && face.isLinkedWith(triangle, 0.0003f) &&
                            element.normal.isAlmostEquals(faceNormal, 0.0003f)) {
                        Triangle newTriangle = triangle.clone();
                        newTriangle.setTag(view);
                        element.linkedFaces.add(newTriangle);
                        getLinkedFaces(newTriangle, element);
                    }
                }
            }
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        // Only taps select. Backface culling is switched off so faces seen from behind can be
        // picked, and switched back on afterwards.
        if (activity.touchEvent.isTap()) {
            cancelActionSelection = true;
            raycaster.setBackfaceCulling(false);

            // Ray tests are limited to piece objects in activity.objects.
            ArrayList<Object3D> objects = new ArrayList<>();
            for (Object3D object : activity.objects) {
                if (PieceHelper.isPiece(object)) {
                    objects.add(object);
                }
            }

            RaycastHit<Object3D> hit = raycaster.intersectObjects(objects);
            if (hit.hasHit) {
                onActionSelection(hit);
            }

            raycaster.setBackfaceCulling(true);
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        PieceView view = (PieceView) hit.object.getTag();
        // Character, texture brick, sticker and floor pieces cannot be face-selected.
        if (view.piece instanceof CharacterPiece || view.piece instanceof TextureBrickPiece
                || view.piece instanceof StickerPiece || view.piece instanceof FloorPiece) {
            return;
        }

        // The first hit came from the piece's entry in activity.objects (the collider mesh), so
        // the ray is cast again against the rendered mesh to get a face index into its real
        // geometry.
        hit.reset();

        SelectedElement element = new SelectedElement();
        Triangle face = new Triangle();
        face.setTag(view);

        if (view.useInstancedMesh) {
            activity.raycaster.intersectObject(view.instancedMesh, hit);
            if (hit.hasHit) {
                InstancedGeometry instancedGeom = (InstancedGeometry) view.instancedMesh.getGeometry();
                Object3D transform = new Object3D();
                // The transforms buffer is read for instance hit.objectIndex, with position at
                // offset 0, quaternion at offset 4 and scale at offset 8.
                transform.position.fromArrayBuffer(instancedGeom.transforms, hit.objectIndex, 0);
                transform.quaternion.fromArrayBuffer(instancedGeom.transforms, hit.objectIndex, 4);
                transform.scale.fromArrayBuffer(instancedGeom.transforms, hit.objectIndex, 8);
                transform.updateMatrix();

                instancedGeom.getVerticesAt(hit.faceIndex, face.vA, face.vB, face.vC);
                face.applyMatrix4(transform.matrix);
            }
        } else {
            activity.raycaster.intersectObject(view.viewMesh, hit);
            if (hit.hasHit) {
                view.viewMesh.updateMatrix();

                Geometry geometry = view.viewMesh.getGeometry();
                geometry.getVerticesAt(hit.faceIndex, face.vA, face.vB, face.vC);
                face.applyMatrix4(view.viewMesh.matrix);
            }
        }

        // Tapping a face that is already selected deselects its whole selection, because
        // isFaceSelected removes it, and no new one is made.
        if (!hit.hasHit || isFaceSelected(face)) {
            return;
        }

        ContentValues config = view.piece instanceof BaseConfigurablePiece
                ? (ContentValues) view.getAttribute("config")
                : null;

        // For grouped raw pieces, the face's colour or texture comes from its group; other pieces
        // use their configured tex_id.
        if (view.piece instanceof RawGeometryPiece && config.containsKey("groups")) {
            String[] groups = config.getStringArray("groups");
            String[] group = RawGeometryPiece.getGroupByFaceIndex(groups, hit.faceIndex, null);
            if (group != null) {
                if (group[2].startsWith("#")) {
                    element.color = Color.parseColor(group[2]);
                } else if (group[2].startsWith("tilemap-")) {
                    element.texId = group[2];
                }
            }
        } else {
            element.texId = config != null && config.getInt("tex_id", 0) > 0
                    ? "tilemap-" + config.getInt("tex_id") : "";
        }

        // Zero means no "#" group colour was found, including textured faces, so the piece's first
        // colour is used.
        if (element.color == 0) {
            element.color = view.colors[0];
        }

        // The picker and the colour button start from the selection's colour, so the next pick
        // replaces it.
        ColorPicker colorPicker = activity.getColorPicker();
        colorPicker.reset();
        colorPicker.setCurrentColor(element.color);

        ColorButton colorButton = activity.findViewById(R.id.ColorButton);
        colorButton.setInnerColor(colorPicker.getCurrentColor());

        // The tapped face seeds the list, and its normal becomes the reference every linked face
        // must match.
        element.linkedFaces.add(face);
        face.computeNormal(element.normal);

        getLinkedFaces(face, element);

        // Translucent overlay. The negative polygon offset pulls it toward the viewer so it draws
        // over the coplanar piece surface.
        MeshMaterial material = new MeshMaterial(0xFFFF00);
        material.setPolygonOffset(true);
        material.setPolygonOffsetUnits(-1);
        material.setPolygonOffsetFactor(-8);
        material.setOpacity(0.4f);

        element.mesh = new Mesh(element.toGeometry(), material);
        activity.getScene().addChild(element.mesh);

        outlinePass.addSelectedObject(element.mesh, 0xFFFF00);

        selectedElements.add(element);
        activity.render();
    }

    private void reset() {
        // Wireframe mode is left first, so the original piece materials come back before the
        // selections are dropped.
        if (wireframeMode) {
            toggleWireframeMode();
        }

        outlinePass.removeAllSelectedObjects();

        for (SelectedElement element : selectedElements) {
            element.destroy();
        }

        selectedElements.clear();
        activity.render();
    }

    /**
     * Not a pure check: when a selection already contains an equal triangle, that selection is
     * removed and destroyed, and the method returns straight away, so the removal never disturbs
     * the loop index.
     */
    private boolean isFaceSelected(Triangle face) {
        for (int i = 0; i < selectedElements.size(); i++) {
            SelectedElement element = selectedElements.get(i);
            if (element.linkedFaces.contains(face)) {
                selectedElements.remove(i);
                element.destroy();
                activity.render();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPickColor(int color) {
        if (selectedElements.isEmpty()) {
            return;
        }

        // First try to recolour the faces inside their piece. If that cannot apply (faces span
        // several pieces, or nothing is filtered), every selection almost matching the newest
        // selection's colour takes the new colour, and makePiece will use it later.
        if (!setSelectedFacesColor(color)) {
            int currentColor = selectedElements.get(selectedElements.size() - 1).color;
            for (SelectedElement element : selectedElements) {
                if (ColorUtils.isAlmostEquals(element.color, currentColor)) {
                    element.color = color;
                }
            }
        }
    }

    /**
     * Merges selected elements that have the same color.
     */
    private void mergeSelectedElements() {
        // After a merge, i is set to the new size, so the loop's decrement restarts from the last
        // entry. For colours [A, B, A], entry 2 absorbs entry 0, leaving [B, A], and no further
        // pair matches.
        for (int i = selectedElements.size() - 1; i >= 0; i--) {
            SelectedElement element1 = selectedElements.get(i);
            for (int j = 0; j < selectedElements.size(); j++) {
                if (i != j) {
                    SelectedElement element2 = selectedElements.get(j);
                    if (ColorUtils.isAlmostEquals(element1.color, element2.color)) {
                        element1.merge(element2);
                        selectedElements.remove(element2);
                        i = selectedElements.size();
                        break;
                    }
                }
            }
        }
    }

    private void makePiece() {
        if (selectedElements.isEmpty()) {
            return;
        }

        // 10000 is the id makePiece, removeSelectedFaces and setSelectedFacesColor all use to
        // fetch the raw-geometry piece type.
        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        PieceHelper pieceHelper = activity.getPieceHelper();
        RawGeometryPiece piece = (RawGeometryPiece) pieceHelper.getPieceById(10000);

        // Same-coloured selections become one geometry, so each colour yields one new piece.
        mergeSelectedElements();

        for (SelectedElement element : selectedElements) {
            Geometry geometry = element.mesh.getGeometry();
            Vector3 position = new Vector3();
            // geometry.center fills position, which becomes the new piece's position.
            geometry.center(position);

            ContentValues config = new ContentValues();
            // The selection's triangles are packed into the raw piece's "geo" config.
            config.put("geo", RawGeometryPiece.packGeometry(geometry));

            PieceView view = new PieceView(piece, new int[]{element.color}, position, null, config);
            // The collider is registered in activity.objects so the new piece can be hit by later
            // raycasts.
            activity.objects.add(view.colliderMesh);
            pieceHelper.addToScene(view);

            view.updateViewMeshTransform();
            view.piece.onCreate(view);

            // Each source piece named by a face tag is erased. The tag is then cleared so the
            // triangle no longer refers to the removed view.
            for (Triangle linkedFace : element.linkedFaces) {
                PieceView viewToErase = (PieceView) linkedFace.getTag();
                eraserTool.erase(viewToErase);
                linkedFace.setTag(null);
            }
        }

        // reset removes the overlays before the change is saved to history.
        reset();
        activity.historyManager.save(R.string.face_select_tool);
        activity.render();
    }

    private void toggleWireframeMode() {
        // Materials and the bookkeeping list are created on the first toggle only.
        if (wireframeMaterials == null || wireframeObjects == null) {
            wireframeObjects = new ArrayList<>();
            wireframeMaterials = new Material[]{
                    new MeshLambertMaterial(0x575757)
                            .setOpacity(0.5f)
                            .setTransparency(Material.Transparency.WEIGHTED_BLENDED)
                            .setFaceCulling(Material.FaceCulling.NONE),
                    new LineMaterial(0, 1)
            };
        }

        Scene scene = activity.getScene();

        // Turning off: restore each saved material and remove each edge line. Edge geometries are
        // destroyed inside a queued GL-thread event, since their GL resources belong to that
        // thread.
        if (wireframeMode) {
            EventListeners.OnDestroyListener[] listeners = new EventListeners.OnDestroyListener[wireframeObjects.size()];

            for (int i = 0; i < wireframeObjects.size(); i++) {
                Object[] objects = wireframeObjects.get(i);
                ((Mesh) objects[0]).setMaterial((Material) objects[2]);

                Line line = (Line) objects[1];
                listeners[i] = line.getGeometry();
                scene.removeChild(line);
            }

            activity.getGLView().queueEvent(() -> {
                for (int i = 0; i < listeners.length; i++) {
                    listeners[i].onDestroy();
                    listeners[i] = null;
                }
            });

            wireframeObjects.clear();

            wireframeMode = false;
        } else {
            // Turning on: each piece with a view mesh keeps its material in wireframeObjects,
            // takes the shared translucent material, and gets an edge line placed at its position
            // and rotation.
            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object)) {
                    continue;
                }

                PieceView view = (PieceView) object.getTag();
                if (view.viewMesh == null) {
                    continue;
                }

                Material material = view.viewMesh.getMaterial();
                if (view.viewMesh instanceof Mesh) {
                    ((Mesh) view.viewMesh).setMaterial(wireframeMaterials[0]);
                }

                Geometry geometry = view.viewMesh.getGeometry();
                Line line = new Line(new EdgesGeometry(geometry), (LineMaterial) wireframeMaterials[1]);
                line.position.copy(view.viewMesh.position);
                line.quaternion.copy(view.viewMesh.quaternion);
                scene.addChild(line);

                wireframeObjects.add(new Object[]{view.viewMesh, line, material});
            }

            wireframeMode = true;
        }

        toolOptionsView.findViewById(R.id.BTWireframeMode).setSelected(wireframeMode);
        activity.render();
    }

    private void removeSelectedFaces() {
        ArrayList<Triangle> faces = new ArrayList<>();
        // Requires at least one selection; onClick checks this before calling. Every selected face
        // must belong to the piece of the first one, otherwise nothing changes.
        PieceView view = (PieceView) selectedElements.get(0).linkedFaces.get(0).getTag();

        for (SelectedElement element : selectedElements) {
            boolean sameView = true;
            for (Triangle linkedFace : element.linkedFaces) {
                if (linkedFace.getTag() != view) {
                    sameView = false;
                    break;
                }
            }
            if (sameView) {
                faces.addAll(element.linkedFaces);
            } else {
                return; // Only removes faces of the same piece.
            }
        }

        // The piece is rebuilt from the geometries toGeometries returns for this view and these
        // faces; an empty result leaves the piece as it is.
        List<Geometry> geometries = RawGeometryPiece.toGeometries(view, faces);
        if (geometries.isEmpty()) {
            return;
        }

        Vector3 position = view.viewMesh.position.clone();
        Quaternion quaternion = view.viewMesh.quaternion.clone();
        // The old piece is erased and replaced by a raw-geometry piece at the same position and
        // rotation.
        ContentValues config = RawGeometryPiece.fromGeometries(geometries, null);

        ((EraserTool) activity.tools.get("eraser")).erase(view);

        PieceHelper pieceHelper = activity.getPieceHelper();
        RawGeometryPiece piece = (RawGeometryPiece) pieceHelper.getPieceById(10000);

        view = new PieceView(piece, new int[]{0}, position, quaternion, config);
        activity.objects.add(view.colliderMesh);
        pieceHelper.addToScene(view);

        view.updateViewMeshTransform();
        view.piece.onCreate(view);

        reset();
        activity.historyManager.save(R.string.face_select_tool);
        activity.render();
    }

    /**
     * Changes the selected faces colour.
     *
     * @param color Color.
     * @return Whether the color applied or not.
     */
    private boolean setSelectedFacesColor(int color) {
        ArrayList<Triangle> faces = new ArrayList<>();
        // Requires at least one selection; onPickColor checks this. Like removeSelectedFaces, it
        // only works when every face belongs to one piece.
        PieceView view = (PieceView) selectedElements.get(0).linkedFaces.get(0).getTag();

        for (SelectedElement element : selectedElements) {
            boolean sameView = true;
            for (Triangle linkedFace : element.linkedFaces) {
                if (linkedFace.getTag() != view) {
                    sameView = false;
                    break;
                }
            }
            if (sameView) {
                faces.addAll(element.linkedFaces);
            } else {
                return false; // Only applies the color to faces of the same piece.
            }
        }

        if (faces.isEmpty()) {
            return false;
        }

        Geometry filteredGeometry = new Geometry();
        // toGeometries fills filteredGeometry through its third argument; with no vertices there,
        // there is nothing to recolour, and false tells onPickColor to fall back.
        List<Geometry> geometries = RawGeometryPiece.toGeometries(view, faces, filteredGeometry);
        if (filteredGeometry.vertices.isEmpty()) {
            return false;
        }

        // The "#" tag has the same form that getLinkedFaces and onActionSelection parse back from
        // group[2].
        filteredGeometry.setTag("#" + ColorUtils.toHexString(color));
        geometries.add(filteredGeometry);

        Vector3 position = view.viewMesh.position.clone();
        Quaternion quaternion = view.viewMesh.quaternion.clone();
        ContentValues config = RawGeometryPiece.fromGeometries(geometries, null);

        ((EraserTool) activity.tools.get("eraser")).erase(view);

        PieceHelper pieceHelper = activity.getPieceHelper();
        RawGeometryPiece piece = (RawGeometryPiece) pieceHelper.getPieceById(10000);

        view = new PieceView(piece, new int[]{0}, position, quaternion, config);
        activity.objects.add(view.colliderMesh);
        pieceHelper.addToScene(view);

        view.updateViewMeshTransform();
        view.piece.onCreate(view);

        reset();
        activity.historyManager.save(R.string.face_select_tool);
        activity.render();

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BTMakePiece:
                makePiece();
                break;
            case R.id.BTReset:
                reset();
                break;
            case R.id.BTRemoveFace:
                if (!selectedElements.isEmpty()) {
                    // Removal asks for confirmation, and only when something is selected.
                    ContentDialog.show(activity, ContentDialog.Type.CONFIRM, "Remove the selected faces?", data -> {
                        removeSelectedFaces();
                        return true;
                    });
                }
                break;
            case R.id.BTWireframeMode:
                toggleWireframeMode();
                break;
        }
    }

    /**
     * One selection: an overlay mesh, its colour or tilemap id, the seed face's normal, and its
     * world-space triangles.
     */
    private class SelectedElement {

        protected Mesh mesh;
        /**
         * Zero means no colour yet; onActionSelection then falls back to the piece's first colour.
         */
        protected int color = 0;
        protected String texId = "";

        protected final Vector3 normal = new Vector3();
        protected final ArrayList<Triangle> linkedFaces = new ArrayList<>();

        protected Geometry toGeometry() {
            // Flattens each triangle into nine floats, so two faces give 18, and then computes
            // normals for the overlay.
            FloatList vertices = new FloatList();

            for (Triangle triangle : linkedFaces) {
                vertices.addAll(triangle.vA.x, triangle.vA.y, triangle.vA.z, triangle.vB.x,
                        triangle.vB.y, triangle.vB.z, triangle.vC.x, triangle.vC.y, triangle.vC.z);
            }

            Geometry geometry = new Geometry();
            geometry.setVertices(vertices.toArray());
            geometry.computeVertexNormals();

            return geometry;
        }

        protected void merge(SelectedElement otherElement) {
            // Faces are copied before destroy, because destroy clears the other element's list;
            // this mesh then shows the combined faces.
            this.linkedFaces.addAll(otherElement.linkedFaces);
            otherElement.destroy();

            this.mesh.setGeometry(toGeometry());
        }

        protected void destroy() {
            // Detaches the overlay, drops the faces, and takes the mesh out of the outline pass.
            this.mesh.remove();
            this.linkedFaces.clear();
            outlinePass.removeSelectedObject(this.mesh, 0xFFFF00);
        }
    }
}
