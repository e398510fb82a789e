/*
 * Sets the uniforms for point rendering. onProgramChanged writes a scale once per program switch,
 * from the viewport and camera projection, and assign writes the size settings and binds the
 * optional texture for each object. Particle materials leave the size uniforms untouched.
 */
package com.pelmerio.bricks3dengine.shader.uniforms;

import static android.opengl.GLES20.*;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class PointsUniforms extends Uniforms {

    public final int map;
    public final int scale;
    public final int useSizes;
    public final int size;

    public PointsUniforms(int program) {
        super(program);
        map = glGetUniformLocation(program, "map");
        useSizes = glGetUniformLocation(program, "useSizes");
        size = glGetUniformLocation(program, "size");
        scale = glGetUniformLocation(program, "scale");
    }

    /**
     * projectionMatrix[5] is the second diagonal entry of the 4×4 matrix; e.g. viewport.w 1080
     * with entry 1.5 gives scale 1620.
     */
    @Override
    public void onProgramChanged(Camera camera, Vector4 viewport) {
        // viewport height times the vertical projection factor
        glUniform1f(scale, viewport.w * camera.projectionMatrix[5]);
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        // Requires a PointsMaterial, otherwise it throws ClassCastException.
        PointsMaterial pointsMaterial = (PointsMaterial) material;

        // ParticleMaterial skips both size uniforms, so they keep whatever this program last held.
        if (!(pointsMaterial instanceof ParticleMaterial)) {
            // useSizes is 1 whenever the sizes collection has any entry; the single size is
            // uploaded either way.
            glUniform1i(useSizes, !pointsMaterial.sizes.isEmpty() ? 1 : 0);
            glUniform1f(size, pointsMaterial.getSize());
        }
        // Points without a texture leave the map sampler unchanged.
        if (pointsMaterial.getTexture() != null) {
            int textureSlot = renderer.setTextureUnit(map, "map");
            renderer.bindTexture(pointsMaterial.getTexture(), textureSlot);
        }
    }
}
