/*
 * Extends the base uniforms with mesh texturing. The constructor caches four locations. After
 * colour and opacity, assign uploads the texture's UV transform and flip flag, then binds the
 * texture to the cube sampler or the 2D sampler. Subclasses reach this through super.assign.
 */
package com.pelmerio.bricks3dengine.shader.uniforms;

import static android.opengl.GLES20.*;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.CubeRenderTarget;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Texture;

public class MeshUniforms extends Uniforms {

    public final int map;
    public final int cubeMap;
    public final int uvOffsetScale;
    public final int uvFlipY;

    public MeshUniforms(int program) {
        super(program);
        map = glGetUniformLocation(program, "map");
        cubeMap = glGetUniformLocation(program, "cubeMap");
        uvOffsetScale = glGetUniformLocation(program, "uvOffsetScale");
        uvFlipY = glGetUniformLocation(program, "uvFlipY");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        // Requires a MeshMaterial, otherwise it throws ClassCastException.
        MeshMaterial meshMaterial = (MeshMaterial) material;

        // Without a texture none of these four uniforms are written, so they keep the last values
        // set on this program.
        if (meshMaterial.getTexture() != null) {
            Texture texture = meshMaterial.getTexture();

            // Offset goes in xy and scale in zw, e.g. offset (0.5, 0) with scale (2, 1) uploads
            // (0.5, 0, 2, 1).
            glUniform4f(uvOffsetScale, texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y);
            glUniform1i(uvFlipY, texture.isFlipY() ? 1 : 0);

            // Cube textures and cube render targets go to the cubeMap sampler and every other
            // texture goes to map; in each case the renderer reserves a unit before binding to it.
            if (texture instanceof CubeTexture || texture instanceof CubeRenderTarget) {
                int textureUnit = renderer.setTextureUnit(cubeMap, "cubeMap");
                renderer.bindTexture(texture, textureUnit);
            }
            else {
                int textureUnit = renderer.setTextureUnit(map, "map");
                renderer.bindTexture(texture, textureUnit);
            }
        }
    }
}
