/*
 * Binds mask shader attributes for either an instanced geometry or an ordinary one, choosing by
 * the geometry's runtime type.
 */
package com.pelmerio.bricks3dengine.shader.attributes;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class MaskAttributes extends Attributes {
    public final int offset;
    public final int orientation;
    public final int visible;

    public MaskAttributes(int programId) {
        super(programId);
        offset = GLES20.glGetAttribLocation(programId, "offset");
        orientation = GLES20.glGetAttribLocation(programId, "orientation");
        visible = GLES20.glGetAttribLocation(programId, "visible");
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        // Instanced input takes vertices, uvs and normals from its base geometry plus per-instance
        // offsets and orientations; unlike InstancedMeshAttributes, no material parameters are
        // bound, so any material type is accepted.
        if (geometry instanceof InstancedGeometry) {
            InstancedGeometry instancedGeometry = (InstancedGeometry) geometry;

            Geometry baseGeometry = instancedGeometry.getBaseGeometry();

            renderer.setVertexAttribute(position, baseGeometry.vertices);

            renderer.setVertexAttribute(uv, baseGeometry.uvs);

            renderer.setVertexAttribute(normal, baseGeometry.normals);

            renderer.setVertexAttribute(offset, instancedGeometry.offsets);
            renderer.setVertexAttribute(orientation, instancedGeometry.orientations);

        } else {
            // Plain geometry falls back to the standard bindings, including skin data when the
            // material skins.
            super.assign(renderer, geometry, material);
        }
    }
}
