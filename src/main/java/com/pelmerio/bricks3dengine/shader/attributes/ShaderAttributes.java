/*
 * Binds the standard attributes plus any custom attributes declared on a ShaderMaterial.
 * fetchAttributeLocations must run before assign, since assign passes each attribute's stored
 * location to the renderer unchanged.
 */
package com.pelmerio.bricks3dengine.shader.attributes;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.shader.Attribute;

import java.util.ArrayList;

public class ShaderAttributes extends Attributes {
    private final int programId;

    public ShaderAttributes(int programId) {
        super(programId);
        this.programId = programId;
    }

    public void fetchAttributeLocations(ArrayList<Attribute> attributes) {
        for (int i = 0, size = attributes.size(); i < size; i++) {
            Attribute attribute = attributes.get(i);

            // A lookup happens when the location is still unknown or the attribute was recorded
            // against another program, so a location from a different program is not reused.
            if (attribute.location == -1 || attribute.programId != programId) {
                attribute.location = GLES20.glGetAttribLocation(programId, attribute.name);
            }
        }
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        super.assign(renderer, geometry, material);

        ShaderMaterial shaderMaterial = (ShaderMaterial) material;

        // Custom attributes are bound after the standard ones, in list order.
        for (int i = 0, size = shaderMaterial.attributes.size(); i < size; i++) {
            Attribute attribute = shaderMaterial.attributes.get(i);
            renderer.setVertexAttribute(attribute.location, attribute.value);
        }
    }
}
