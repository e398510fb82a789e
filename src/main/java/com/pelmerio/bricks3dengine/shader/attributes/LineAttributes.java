/*
 * Adds a per-vertex colors attribute for line shaders on top of the standard bindings.
 */
package com.pelmerio.bricks3dengine.shader.attributes;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class LineAttributes extends Attributes {
    public final int colors;

    public LineAttributes(int programId) {
        super(programId);
        colors = GLES20.glGetAttribLocation(programId, "colors");
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        super.assign(renderer, geometry, material);

        // Colors come from the LineMaterial, not the geometry; any other material type fails the
        // cast.
        renderer.setVertexAttribute(colors, ((LineMaterial) material).colors);
    }
}
