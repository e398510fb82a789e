/*
 * Extends the standard bindings with a per-vertex sizes attribute for point shaders.
 */
package com.pelmerio.bricks3dengine.shader.attributes;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class PointsAttributes extends Attributes {
    public final int sizes;

    public PointsAttributes(int programId) {
        super(programId);
        sizes = GLES20.glGetAttribLocation(programId, "sizes");
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        super.assign(renderer, geometry, material);

        // Sizes are read from the PointsMaterial after the base bindings, so a non-points material
        // throws ClassCastException here.
        renderer.setVertexAttribute(sizes, ((PointsMaterial) material).sizes);
    }
}
