/*
 * Binds attributes for instanced meshes: per-vertex data comes from the shared base geometry,
 * per-instance offsets and orientations from the instanced geometry, and parameters from the
 * material.
 */
package com.pelmerio.bricks3dengine.shader.attributes;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class InstancedMeshAttributes extends Attributes {
    public final int offset;
    public final int orientation;
    public final int parameters;

    public InstancedMeshAttributes(int programId) {
        super(programId);
        offset = GLES20.glGetAttribLocation(programId, "offset");
        orientation = GLES20.glGetAttribLocation(programId, "orientation");
        parameters = GLES20.glGetAttribLocation(programId, "parameters");
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        // Both casts throw ClassCastException unless the geometry is an InstancedGeometry and the
        // material an InstancedMeshMaterial.
        InstancedGeometry instancedGeometry = (InstancedGeometry) geometry;

        Geometry baseGeometry = instancedGeometry.getBaseGeometry();

        // The base assign is not called, because vertices, uvs and normals live on the base
        // geometry rather than on the instanced wrapper; no skinning attributes are bound here.
        renderer.setVertexAttribute(position, baseGeometry.vertices);

        renderer.setVertexAttribute(uv, baseGeometry.uvs);

        renderer.setVertexAttribute(normal, baseGeometry.normals);

        renderer.setVertexAttribute(offset, instancedGeometry.offsets);
        renderer.setVertexAttribute(orientation, instancedGeometry.orientations);

        InstancedMeshMaterial instancedMaterial = (InstancedMeshMaterial) material;
        renderer.setVertexAttribute(parameters, instancedMaterial.parameters);
    }
}
