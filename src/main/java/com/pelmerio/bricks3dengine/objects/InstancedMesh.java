package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the base geometry of its InstancedGeometry once per sub-mesh. Sub-meshes are known by an
 * id that stays valid while others are added or removed; their index (the instance's slot in the
 * buffers, and a raycast hit's objectIndex) shifts down when an earlier one is removed.
 * Per-instance data is written to the geometry's transforms, TRANSFORM_SIZE floats each (position
 * and a visibility flag, quaternion, scale), and to the material's parameters, PARAMETERS_SIZE
 * floats each (red, green, blue in 0..1 for a colour, or the tile offset u, v).
 */
public class InstancedMesh extends Mesh {

    public static final int TRANSFORM_SIZE = 12;
    public static final int PARAMETERS_SIZE = 4;

    private final ArrayList<SubMesh> subMeshes = new ArrayList<>();
    private int nextId = 0;

    public InstancedMesh(InstancedGeometry geometry, InstancedMeshMaterial material) {
        super(geometry, material);
    }

    /**
     * Adds an untextured instance; returns its id.
     */
    public int addSubMesh(int color, Vector3 position, Quaternion quaternion, Vector3 scale) {
        return addSubMesh(new SubMesh(color, position, quaternion, scale));
    }

    /**
     * Adds an untextured instance at its natural scale; returns its id.
     */
    public int addMesh(int color, Vector3 position, Quaternion quaternion) {
        return addSubMesh(color, position, quaternion, null);
    }

    /**
     * Adds a textured instance showing the tile at tileOffset; returns its id.
     */
    public int addSubMesh(Vector2 tileOffset, Vector3 position, Quaternion quaternion, Vector3 scale) {
        return addSubMesh(new SubMesh(tileOffset, position, quaternion, scale));
    }

    private int addSubMesh(SubMesh subMesh) {
        synchronized (subMeshes) {
            subMesh.setId(nextId++);
            subMeshes.add(subMesh);
            updateBuffers();
            return subMesh.getId();
        }
    }

    /**
     * Adds all in one buffer update; each sub-mesh gets its id (getId()).
     */
    public void addSubMeshes(List<SubMesh> list) {
        synchronized (subMeshes) {
            for (SubMesh subMesh : list) {
                subMesh.setId(nextId++);
                subMeshes.add(subMesh);
            }
            updateBuffers();
        }
    }

    /**
     * An unknown id is ignored.
     */
    public void removeSubMesh(int id) {
        synchronized (subMeshes) {
            int index = indexOfSubMeshId(id);
            if (index < 0) return;
            subMeshes.remove(index);
            updateBuffers();
        }
    }

    /**
     * Removes every instance; ids keep counting up, so old ids never come back.
     */
    public void clear() {
        synchronized (subMeshes) {
            subMeshes.clear();
            updateBuffers();
        }
    }

    /**
     * The instance's current index, or -1.
     */
    public int indexOfSubMeshId(int id) {
        synchronized (subMeshes) {
            for (int i = 0, size = subMeshes.size(); i < size; i++) {
                if (subMeshes.get(i).getId() == id) return i;
            }
            return -1;
        }
    }

    public int getSubMeshCount() {
        synchronized (subMeshes) {
            return subMeshes.size();
        }
    }

    public SubMesh getSubMeshAt(int index) {
        synchronized (subMeshes) {
            return subMeshes.get(index);
        }
    }

    private SubMesh getSubMesh(int id) {
        int index = indexOfSubMeshId(id);
        return index >= 0 ? subMeshes.get(index) : null;
    }

    public void updateSubMesh(int id, boolean visible) {
        synchronized (subMeshes) {
            SubMesh subMesh = getSubMesh(id);
            if (subMesh == null) return;
            subMesh.setVisible(visible);
            updateBuffers();
        }
    }

    /**
     * Shows or hides every instance (OutlinePass masks its selection with it).
     */
    public void updateMeshes(boolean visible) {
        synchronized (subMeshes) {
            for (SubMesh subMesh : subMeshes) {
                subMesh.setVisible(visible);
            }
            updateBuffers();
        }
    }

    /**
     * The same as updateSubMesh(id, visible).
     */
    public void updateMesh(int id, boolean visible) {
        updateSubMesh(id, visible);
    }

    public void updateSubMesh(int id, int color) {
        synchronized (subMeshes) {
            SubMesh subMesh = getSubMesh(id);
            if (subMesh == null) return;
            subMesh.setColor(color);
            updateBuffers();
        }
    }

    /**
     * Null arguments keep their current values.
     */
    public void updateSubMesh(int id, Vector3 position, Quaternion quaternion, Vector3 scale) {
        synchronized (subMeshes) {
            SubMesh subMesh = getSubMesh(id);
            if (subMesh == null) return;
            subMesh.setTransform(position, quaternion, scale);
            updateBuffers();
        }
    }

    /**
     * Copies the instance's transform into the given objects; nothing happens for an unknown id.
     */
    public void getSubMeshTransform(int id, Vector3 position, Quaternion quaternion, Vector3 scale) {
        synchronized (subMeshes) {
            SubMesh subMesh = getSubMesh(id);
            if (subMesh == null) return;
            if (position != null) position.copy(subMesh.position);
            if (quaternion != null) quaternion.copy(subMesh.quaternion);
            if (scale != null) scale.copy(subMesh.scale);
        }
    }

    /**
     * Rewrites the per-instance buffers from the sub-meshes.
     */
    private void updateBuffers() {
        int count = subMeshes.size();
        float[] transforms = new float[count * TRANSFORM_SIZE];
        float[] parameters = new float[count * PARAMETERS_SIZE];
        for (int i = 0; i < count; i++) {
            SubMesh subMesh = subMeshes.get(i);
            int t = i * TRANSFORM_SIZE;
            transforms[t] = subMesh.position.x;
            transforms[t + 1] = subMesh.position.y;
            transforms[t + 2] = subMesh.position.z;
            transforms[t + 3] = subMesh.isVisible() ? 1 : 0;
            transforms[t + 4] = subMesh.quaternion.x;
            transforms[t + 5] = subMesh.quaternion.y;
            transforms[t + 6] = subMesh.quaternion.z;
            transforms[t + 7] = subMesh.quaternion.w;
            transforms[t + 8] = subMesh.scale.x;
            transforms[t + 9] = subMesh.scale.y;
            transforms[t + 10] = subMesh.scale.z;

            int p = i * PARAMETERS_SIZE;
            if (isTextured()) {
                parameters[p] = subMesh.tileOffset.x;
                parameters[p + 1] = subMesh.tileOffset.y;
            } else {
                int color = subMesh.getColor();
                parameters[p] = ((color >> 16) & 0xFF) / 255f;
                parameters[p + 1] = ((color >> 8) & 0xFF) / 255f;
                parameters[p + 2] = (color & 0xFF) / 255f;
            }
            parameters[p + 3] = 1;
        }

        InstancedGeometry instancedGeometry = (InstancedGeometry) geometry;
        instancedGeometry.transforms.put(transforms);
        instancedGeometry.transforms.setNeedsUpdate(true);
        instancedGeometry.setInstancedCount(count);

        if (material instanceof InstancedMeshMaterial) {
            InstancedMeshMaterial instancedMaterial = (InstancedMeshMaterial) material;
            instancedMaterial.parameters.put(parameters);
            instancedMaterial.parameters.setNeedsUpdate(true);
        }
    }

    private boolean isTextured() {
        return material instanceof InstancedMeshMaterial && ((InstancedMeshMaterial) material).getTexture() != null;
    }
}
