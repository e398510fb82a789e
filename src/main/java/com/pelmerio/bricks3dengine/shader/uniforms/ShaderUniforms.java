/*
 * Uploads the uniforms of user-defined shader materials. fetchUniformLocations resolves each
 * Uniform's location in this program, plus two optional built-ins, and has to run before assign,
 * which skips any uniform still at -1. onProgramChanged writes near/far and viewport size only
 * when the shader declares them. assign walks the material's uniform list, switches on each
 * uniform's type tag to the matching GL upload, and binds textures through the renderer.
 */
package com.pelmerio.bricks3dengine.shader.uniforms;

import static android.opengl.GLES20.*;
import static com.pelmerio.bricks3dengine.core.ColorUtils.setUniformColor;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;

public class ShaderUniforms extends Uniforms {

    /**
     * Kept to compare against the program id each Uniform records.
     */
    private final int programId;
    /**
     * -1 means not yet found; fetchUniformLocations queries again while the value stays -1.
     */
    private int cameraNearFar = -1;
    private int resolution = -1;

    public ShaderUniforms(int program) {
        super(program);
        this.programId = program;
    }

    public void fetchUniformLocations(ArrayList<Uniform> uniforms) {
        for (int i = 0, l = uniforms.size(); i < l; i++) {
            Uniform uniform = uniforms.get(i);
            // Locations are per program, so a Uniform is queried again when it was never found or
            // when its recorded program differs from this one.
            if (uniform.location == -1 || uniform.programId != programId) {
                uniform.location = glGetUniformLocation(programId, uniform.name);
            }
        }
        // Once found the location is kept; a shader lacking the name is queried again on every
        // call.
        if (cameraNearFar == -1) cameraNearFar = glGetUniformLocation(programId, "cameraNearFar");
        if (resolution == -1) resolution = glGetUniformLocation(programId, "resolution");
    }

    @Override
    public void onProgramChanged(Camera camera, Vector4 viewport) {
        if (cameraNearFar != -1) {
            glUniform2f(cameraNearFar, camera.getNear(), camera.getFar());
        }
        if (resolution != -1) {
            // Viewport z and w are uploaded as the resolution vec2, the same w that PointsUniforms
            // treats as height.
            glUniform2f(resolution, viewport.z, viewport.w);
        }
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        ShaderMaterial shaderMaterial = (ShaderMaterial) material;

        // Index loop over the material's list; the order only matters for which texture units get
        // reserved first.
        for (int i = 0, l = shaderMaterial.uniforms.size(); i < l; i++) {
            Uniform uniform = shaderMaterial.uniforms.get(i);

            // A uniform with a null value or an unresolved location is skipped and keeps its
            // previous value.
            if (uniform.value != null && uniform.location != -1) {
                switch (uniform.type) {
                    // The value must be a single Texture; the renderer reserves a unit for the
                    // sampler and binds to it.
                    case t:
                        int textureUnit = renderer.setTextureUnit(uniform.location, uniform.name);
                        renderer.bindTexture((Texture) uniform.value, textureUnit);
                        break;
                    case tv:
                        Texture[] textures = (Texture[]) uniform.value;
                        // One unit comes back per texture, and textures and units are paired by
                        // index.
                        int[] textureUnits = renderer.setTextureUnits(uniform.location, uniform.name, textures.length);
                        for (int tu = 0; tu < textures.length; tu++) {
                            renderer.bindTexture(textures[tu], textureUnits[tu]);
                        }
                        break;
                    // The value must be a boxed Integer, since the cast from Object unboxes and
                    // throws on any other type.
                    case i:
                        glUniform1i(uniform.location, (int) uniform.value);
                        break;
                    case f:
                        glUniform1f(uniform.location, (float) uniform.value);
                        break;
                    case fv1:
                        float[] values1 = (float[]) uniform.value;
                        glUniform1fv(uniform.location, values1.length, values1, 0);
                        break;
                    // Count is length / 2 with integer division, e.g. 7 floats upload 3 vec2
                    // values and the last float is left out.
                    case fv2:
                        float[] values2 = (float[]) uniform.value;
                        glUniform2fv(uniform.location, values2.length / 2, values2, 0);
                        break;
                    case fv3:
                        float[] values3 = (float[]) uniform.value;
                        // Likewise 9 floats give 3 vec3 values, and any remainder is dropped.
                        glUniform3fv(uniform.location, values3.length / 3, values3, 0);
                        break;
                    case fv4:
                        float[] values4 = (float[]) uniform.value;
                        glUniform4fv(uniform.location, values4.length / 4, values4, 0);
                        break;
                    // Booleans are sent as int 1 or 0.
                    case b:
                        glUniform1i(uniform.location, (boolean) uniform.value ? 1 : 0);
                        break;
                    case v2:
                        Vector2 v2 = (Vector2) uniform.value;
                        glUniform2f(uniform.location, v2.x, v2.y);
                        break;
                    case v3:
                        Vector3 v3 = (Vector3) uniform.value;
                        glUniform3f(uniform.location, v3.x, v3.y, v3.z);
                        break;
                    case v4:
                        Vector4 v4 = (Vector4) uniform.value;
                        glUniform4f(uniform.location, v4.x, v4.y, v4.z, v4.w);
                        break;
                    case c:
                        // The value must be a packed int colour, which setUniformColor converts.
                        setUniformColor(uniform.location, (int) uniform.value);
                        break;
                    case m3:
                        // Uploads one matrix from offset 0 with transpose false, so the array is
                        // read column-major.
                        glUniformMatrix3fv(uniform.location, 1, false, (float[]) uniform.value, 0);
                        break;
                    case m4:
                        glUniformMatrix4fv(uniform.location, 1, false, (float[]) uniform.value, 0);
                        break;
                }
            }
        }
    }
}
