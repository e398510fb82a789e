/*
 * Pairs a shader attribute name with its float buffer; location and programId start at -1 until a
 * lookup fills them.
 */
package com.pelmerio.bricks3dengine.shader;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

public class Attribute {
    public final String name;
    public final FloatArrayBuffer value;
    public int location = -1;
    public int programId = -1;

    public Attribute(String name, FloatArrayBuffer value) {
        this.name = name;
        this.value = value;
    }
}
