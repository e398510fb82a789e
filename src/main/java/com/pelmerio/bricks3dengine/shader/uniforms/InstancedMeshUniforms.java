/*
 * Uploads the per-draw uniforms for instanced meshes. It first writes the mesh texture, colour and
 * opacity values, then the six planes of a frustum picked from the renderer by the object's cull
 * distance index, and then the bounding-sphere radius of the base geometry that each instance
 * shares. The plane packing uses a scratch array owned by this instance.
 */
package com.pelmerio.bricks3dengine.shader.uniforms;

import static android.opengl.GLES20.*;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Frustum;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class InstancedMeshUniforms extends MeshUniforms {

    public final int radius;
    public final int frustumPlanes;
    /**
     * Scratch buffer reused on every call: 6 planes × 4 floats = 24, so no array is allocated per
     * draw.
     */
    private final float[] floatArray = new float[24];

    public InstancedMeshUniforms(int program) {
        super(program);
        frustumPlanes = glGetUniformLocation(program, "frustumPlanes");
        radius = glGetUniformLocation(program, "radius");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        // The object's cull distance index selects the frustum, so that index must lie inside the
        // renderer's frustum list or get() throws.
        Frustum frustum = renderer.frustumList.get(object.getCullDistanceIndex());
        // each plane is packed as (normal.x, normal.y, normal.z, constant)
        for (int p = 0, ofs = 0; p < 6; p++, ofs += 4) {
            frustum.planes[p].normal.toArray(floatArray, ofs);
            floatArray[ofs + 3] = frustum.planes[p].constant;
        }
        // Count 6 uploads the whole buffer as a vec4[6] array.
        glUniform4fv(frustumPlanes, 6, floatArray, 0);

        // The cast requires an InstancedGeometry, otherwise it throws ClassCastException.
        Geometry geometry = ((InstancedGeometry) object.getGeometry()).getBaseGeometry();
        // The sphere is built lazily, and the next line relies on computeBoundingSphere having
        // filled it.
        if (geometry.getBoundingSphere() == null) geometry.computeBoundingSphere();
        glUniform1f(radius, geometry.getBoundingSphere().radius);
    }
}
