package com.pelmerio.bricks3dengine.shader;

/**
 * A named uniform of a custom shader. The type says how ShaderUniforms uploads value, and value
 * must hold the Java type of that case (Float for f, Texture for t, float[] for fv*, Vector2 for
 * v2, int color for c...). location -1 means no location is known yet.
 */
public class Uniform {

    public enum Type {
        /** int */
        i,
        /** float */
        f,
        /** boolean */
        b,
        /** float[], one float each */
        fv1,
        /** float[], two floats each */
        fv2,
        /** float[], three floats each */
        fv3,
        /** float[], four floats each */
        fv4,
        /** Vector2 */
        v2,
        /** Vector3 */
        v3,
        /** Vector4 */
        v4,
        /** int color, uploaded as a vec3 */
        c,
        /** float[9], column-major */
        m3,
        /** float[16], column-major */
        m4,
        /** Texture */
        t,
        /** Texture[] */
        tv
    }

    public final String name;
    public final Type type;
    public Object value;
    public int location = -1;
    public int programId = -1;

    public Uniform(String name, Type type) {
        this(name, type, null);
    }

    public Uniform(String name, Type type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /**
     * type is the name of a Type constant, e.g. "f" or "t".
     */
    public Uniform(String name, String type, Object value) {
        this(name, Type.valueOf(type), value);
    }
}
