/*
 * Adds only the location of a vertex attribute; binding is inherited unchanged from the base
 * assign.
 */
package com.pelmerio.bricks3dengine.shader.attributes;

import android.opengl.GLES20;

public class SpriteAttributes extends Attributes {
    public final int vertex;

    public SpriteAttributes(int programId) {
        super(programId);
        vertex = GLES20.glGetAttribLocation(programId, "vertex");
    }
}
