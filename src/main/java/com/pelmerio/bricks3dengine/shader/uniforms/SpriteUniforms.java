/*
 * Looks up the sampler, rotation, UV flip, UV offset/scale, scale and fixedSize locations for a
 * sprite program. It overrides neither hook, so through them only colour and opacity are uploaded;
 * the public fields expose the other locations to callers.
 */
package com.pelmerio.bricks3dengine.shader.uniforms;

import static android.opengl.GLES20.*;

public class SpriteUniforms extends Uniforms {

    public final int map;
    public final int scale;
    public final int uvOffsetScale;
    public final int uvFlipY;
    public final int fixedSize;
    public final int rotation;

    public SpriteUniforms(int program) {
        super(program);
        map = glGetUniformLocation(program, "map");
        rotation = glGetUniformLocation(program, "rotation");
        uvFlipY = glGetUniformLocation(program, "uvFlipY");
        uvOffsetScale = glGetUniformLocation(program, "uvOffsetScale");
        scale = glGetUniformLocation(program, "scale");
        fixedSize = glGetUniformLocation(program, "fixedSize");
    }
}
