/*
 * Looks up the standard vertex attribute locations of a shader program once, in the constructor,
 * and on each draw binds a geometry's buffers to them through the renderer; subclasses add
 * locations and override assign for their own data.
 */
package com.pelmerio.bricks3dengine.shader.attributes;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class Attributes {
    public final int position;
    public final int uv;
    public final int normal;
    public final int skinIndex;
    public final int skinWeight;

    public Attributes(int programId) {
        // glGetAttribLocation returns -1 for a name the program does not use as an active
        // attribute.
        position = GLES20.glGetAttribLocation(programId, "position");
        uv = GLES20.glGetAttribLocation(programId, "uv");
        normal = GLES20.glGetAttribLocation(programId, "normal");
        skinIndex = GLES20.glGetAttribLocation(programId, "skinIndex");
        skinWeight = GLES20.glGetAttribLocation(programId, "skinWeight");
    }

    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        renderer.setVertexAttribute(position, geometry.vertices);

        renderer.setVertexAttribute(uv, geometry.uvs);

        renderer.setVertexAttribute(normal, geometry.normals);

        // Skin indices and weights are bound only for skinning materials.
        if (material.isSkinning()) {
            renderer.setVertexAttribute(skinIndex, geometry.skinIndices);
            renderer.setVertexAttribute(skinWeight, geometry.skinWeights);
        }
    }
}
