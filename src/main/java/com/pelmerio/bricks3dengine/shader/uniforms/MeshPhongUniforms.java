/*
 * Adds Phong specular terms to the mesh uniforms. The constructor looks up two more locations, and
 * assign runs the base and mesh steps first before uploading the material's specular colour and
 * shininess.
 */
package com.pelmerio.bricks3dengine.shader.uniforms;

import static android.opengl.GLES20.*;
import static com.pelmerio.bricks3dengine.core.ColorUtils.setUniformColor;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class MeshPhongUniforms extends MeshUniforms {

    public final int specularColor;
    public final int shininess;

    public MeshPhongUniforms(int program) {
        super(program);
        specularColor = glGetUniformLocation(program, "specularColor");
        shininess = glGetUniformLocation(program, "shininess");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        // Any material that is not a MeshPhongMaterial throws ClassCastException here.
        MeshPhongMaterial meshPhongMaterial = (MeshPhongMaterial) material;

        // These uploads have no -1 check, and GL ignores writes to location -1.
        setUniformColor(specularColor, meshPhongMaterial.getSpecularColor());
        glUniform1f(shininess, meshPhongMaterial.getShininess());
    }
}
