/*
 * Binds particle shader inputs: only positions come from the geometry, while acceleration,
 * velocity, colors, sizes and parameters are per-vertex buffers held on the ParticleMaterial.
 */
package com.pelmerio.bricks3dengine.shader.attributes;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class ParticleAttributes extends Attributes {
    public final int acceleration;
    public final int velocity;
    public final int colors;
    public final int size;
    public final int parameters;

    public ParticleAttributes(int programId) {
        super(programId);
        acceleration = GLES20.glGetAttribLocation(programId, "acceleration");
        velocity = GLES20.glGetAttribLocation(programId, "velocity");
        colors = GLES20.glGetAttribLocation(programId, "colors");
        size = GLES20.glGetAttribLocation(programId, "size");
        parameters = GLES20.glGetAttribLocation(programId, "parameters");
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        // A ClassCastException here means a non-particle material was paired with a particle
        // program.
        ParticleMaterial particleMaterial = (ParticleMaterial) material;

        // The base assign is skipped, so uvs, normals and skin data are not bound even though
        // their locations were looked up.
        renderer.setVertexAttribute(position, geometry.vertices);

        renderer.setVertexAttribute(acceleration, particleMaterial.acceleration);

        renderer.setVertexAttribute(velocity, particleMaterial.velocity);

        renderer.setVertexAttribute(colors, particleMaterial.colors);

        // The shader input named size is fed from the material's sizes buffer.
        renderer.setVertexAttribute(size, particleMaterial.sizes);
        renderer.setVertexAttribute(parameters, particleMaterial.parameters);
    }
}
