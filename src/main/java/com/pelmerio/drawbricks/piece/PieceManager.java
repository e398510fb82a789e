/*
 * Places PieceViews into a scene in one of two ways. Pieces that report instancing become
 * sub-meshes of a shared InstancedMesh, one per key, created on first use and added to the scene.
 * Other pieces add their own viewMesh directly. With the queue, sub-meshes are collected per key
 * and added in bulk by addPendingMeshesToScene. setScene must be called before any piece is added,
 * because new instanced meshes and plain view meshes are attached to that object. removeFromScene
 * and clear undo these additions without discarding the InstancedMesh objects.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;

public class PieceManager {
    public static final boolean INSTANCED_MESH_ENABLED = true;
    private final ArrayMap<String, InstancedMesh> instancedMeshes = new ArrayMap<>();
    /**
     * Queued sub-meshes per instancing key, held until addPendingMeshesToScene flushes them.
     */
    private final ArrayMap<String, ArrayList<InstancedMesh.SubMesh>> pendingMeshes = new ArrayMap<>();
    /**
     * Starts from GLES3 support. addToScene, however, decides by each piece's own
     * isUseInstancedMesh, not by this field.
     */
    private boolean useInstancedMesh = false;
    private Object3D scene;
    /**
     * Applied only to instanced meshes created after it is set.
     */
    private int cullDistanceIndex = 0;

    public PieceManager(final Context context) {
        useInstancedMesh = GLCapabilities.supportsGLES3(context);
    }

    public boolean isUseInstancedMesh() {
        return useInstancedMesh;
    }

    public void setUseInstancedMesh(final boolean value) {
        useInstancedMesh = value;
    }

    private void createInstancedMesh(final String type, final Piece piece) {
        final InstancedMeshMaterial material = new InstancedMeshMaterial();

        // The material depends on the piece class: texture bricks share the builder's bricks
        // texture and their transparency, model pieces use the colormap with nearest filtering,
        // and other pieces keep a default material.
        if (piece instanceof TextureBrickPiece) {
            final TextureBrickPiece tb = (TextureBrickPiece) piece;
            material.setTransparent(tb.isTransparent());
            material.setTexture(tb.getBuilder().getBricksTexture());
        } else if (piece instanceof ModelPiece) {
            final Texture texture = new Texture(piece.getBuilder().getContext(), "textures/colormap.png");
            texture.setFilter(Texture.Filter.NEAREST);
            material.setTextureAlphaMix(true);
            material.setTexture(texture);
        }

        // The first piece seen for a key supplies the geometry that every instance under that key
        // shares.
        final InstancedGeometry instancedGeometry = new InstancedGeometry(piece.getGeometry());
        final InstancedMesh instancedMesh = new InstancedMesh(instancedGeometry, material);
        instancedMesh.setCullDistanceIndex(cullDistanceIndex);
        instancedMeshes.put(type, instancedMesh);
        scene.addChild(instancedMesh);
    }

    public void setCullDistanceIndex(final int cullDistanceIndex) {
        this.cullDistanceIndex = cullDistanceIndex;
    }

    public int getCullDistanceIndex() {
        return cullDistanceIndex;
    }

    public void addToScene(final PieceView pieceView, final boolean useQueue) {
        final Piece piece = pieceView.piece;

        if (piece.isUseInstancedMesh()) {
            final Object3D mesh = pieceView.colliderMesh;
            String type = piece.getType();

            // Builds the instancing key. Transparent texture bricks get a separate key, for
            // example "brick" becomes "brick-transparent", so they get a transparent material.
            // Model pieces are keyed by name instead of type.
            if (piece instanceof TextureBrickPiece && ((TextureBrickPiece) piece).isTransparent()) {
                type += "-transparent";
            } else if (piece instanceof ModelPiece) {
                type = piece.getName();
            }

            if (!instancedMeshes.containsKey(type)) {
                createInstancedMesh(type, piece);
            }

            final InstancedMesh instancedMesh = instancedMeshes.get(type);
            // -1 marks pieces that have no tile offset.
            float tileOffset = -1;
            if (piece instanceof TextureBrickPiece) {
                tileOffset = ((TextureBrickPiece) piece).getTileOffset();
            }

            if (!useQueue) {
                // The collider mesh supplies the instance's position and rotation.
                pieceView.meshIndex = instancedMesh.addMesh(pieceView.color, tileOffset, mesh.position, mesh.quaternion);
            } else {
                if (!pendingMeshes.containsKey(type)) {
                    pendingMeshes.put(type, new ArrayList<InstancedMesh.SubMesh>());
                }

                final InstancedMesh.SubMesh subMesh = new InstancedMesh.SubMesh(pieceView.color, tileOffset,
                        mesh.position, mesh.quaternion);

                // In queue mode, meshIndex is the sub-mesh's position in its key's pending list at
                // the time it is queued.
                pieceView.meshIndex = pendingMeshes.get(type).size();
                pendingMeshes.get(type).add(subMesh);
            }

            pieceView.instancedMesh = instancedMesh;

            // An instanced piece no longer draws its own viewMesh, so it is detached from its
            // parent and dropped.
            if (pieceView.viewMesh != null) {
                final Object3D parent = pieceView.viewMesh.getParent();
                if (parent != null) {
                    parent.removeChild(pieceView.viewMesh);
                }
                pieceView.viewMesh = null;
            }
        } else {
            scene.addChild(pieceView.viewMesh);
        }
    }

    public void addToScene(final PieceView pieceView) {
        addToScene(pieceView, false);
    }

    public void removeFromScene(final PieceView pieceView) {
        if (pieceView.piece.isUseInstancedMesh()) {
            // Uses the meshIndex stored when the piece was added.
            pieceView.instancedMesh.removeMesh(pieceView.meshIndex);
        } else {
            pieceView.viewMesh.getParent().removeChild(pieceView.viewMesh);
            pieceView.colliderMesh.setTag(null);
        }
    }

    public void addPendingMeshesToScene() {
        // Every pending key already has an InstancedMesh, because addToScene creates it before
        // queuing.
        for (String key : pendingMeshes.keySet()) {
            final ArrayList<InstancedMesh.SubMesh> subMeshes = pendingMeshes.get(key);
            final InstancedMesh instancedMesh = instancedMeshes.get(key);
            instancedMesh.addMeshes(subMeshes);
        }

        // Clearing afterwards stops the same sub-meshes from being added twice on the next flush.
        pendingMeshes.clear();
    }

    /**
     * Empties the pending queue and all instances, but keeps each InstancedMesh in the map and in
     * the scene for reuse.
     */
    public void clear() {
        pendingMeshes.clear();
        for (String key : instancedMeshes.keySet()) {
            final InstancedMesh instancedMesh = instancedMeshes.get(key);
            instancedMesh.removeAllMeshes();
        }
    }

    public Object3D getScene() {
        return scene;
    }

    public void setScene(Object3D scene) {
        this.scene = scene;
    }
}
