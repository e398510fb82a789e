/*
 * Caches the uniform locations shared by every program once at construction, so draws never query
 * names; -1 marks a name the program does not declare. Three flags record whether the complete
 * light, fog and shadow sets exist. onProgramChanged is an empty per-program hook and assign
 * uploads colour and opacity per object. Subclasses extend both and call super.assign first.
 */
package com.pelmerio.bricks3dengine.shader.uniforms;

import static android.opengl.GLES20.*;
import static com.pelmerio.bricks3dengine.core.ColorUtils.setUniformColor;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class Uniforms {

    public final int projectionMatrix;
    public final int modelViewMatrix;
    public final int modelMatrix;
    public final int color;
    public final int opacity;
    public final int fogColor;
    public final int fogParameters;
    public final int lightColor;
    public final int lightDirection;
    public final int ambientLightColor;
    public final int shadowMatrix;
    public final int shadowMap;
    public final int bindMatrixInverse;
    public final int boneGlobalMatrices;

    public final boolean lightDefined;
    public final boolean fogDefined;
    public final boolean shadowDefined;

    /**
     * A GL context with this linked program must be current, since each lookup queries it.
     */
    public Uniforms(int program) {
        projectionMatrix = glGetUniformLocation(program, "projectionMatrix");
        modelViewMatrix = glGetUniformLocation(program, "modelViewMatrix");
        modelMatrix = glGetUniformLocation(program, "modelMatrix");
        color = glGetUniformLocation(program, "color");
        opacity = glGetUniformLocation(program, "opacity");
        fogColor = glGetUniformLocation(program, "fogColor");
        fogParameters = glGetUniformLocation(program, "fogParameters");
        lightColor = glGetUniformLocation(program, "lightColor");
        lightDirection = glGetUniformLocation(program, "lightDirection");
        ambientLightColor = glGetUniformLocation(program, "ambientLightColor");
        shadowMatrix = glGetUniformLocation(program, "shadowMatrix");
        shadowMap = glGetUniformLocation(program, "shadowMap");
        bindMatrixInverse = glGetUniformLocation(program, "bindMatrixInverse");
        boneGlobalMatrices = glGetUniformLocation(program, "boneGlobalMatrices");

        // Each flag is true only when every location in its group exists; e.g. light colour and
        // direction found but ambient -1 gives lightDefined false.
        lightDefined = lightColor != -1 && lightDirection != -1 && ambientLightColor != -1;
        fogDefined = fogColor != -1 && fogParameters != -1;
        shadowDefined = shadowMatrix != -1 && shadowMap != -1;
    }

    /**
     * Does nothing by default; PointsUniforms and ShaderUniforms override it.
     */
    public void onProgramChanged(Camera camera, Vector4 viewport) {

    }

    public void assign(GLRenderer renderer, Object3D object, Material material) {
        // Each upload is guarded, so a shader without color or opacity never reads the material's
        // value.
        if (color != -1) {
            setUniformColor(color, material.getColor());
        }
        if (opacity != -1) {
            glUniform1f(opacity, material.getOpacity());
        }
    }
}
