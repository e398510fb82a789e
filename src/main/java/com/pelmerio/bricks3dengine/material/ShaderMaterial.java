package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.shader.Attribute;
import com.pelmerio.bricks3dengine.shader.Uniform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A material with its own GLSL: vertex and fragment source (from strings or res/raw), named
 * uniforms and attributes, and defines put before the source as #define lines. The name
 * identifies the shader program, so materials with other sources or defines need other names.
 * Clones share the uniforms, attributes and defines.
 */
public class ShaderMaterial extends Material {

    public final ArrayList<Uniform> uniforms = new ArrayList<>();
    public final ArrayList<Attribute> attributes = new ArrayList<>();
    /**
     * Name to value, e.g. "USE_MAP" to "1".
     */
    public final LinkedHashMap<String, String> defines = new LinkedHashMap<>();
    private final String name;
    private String vertexShader = "";
    private String fragmentShader = "";

    public ShaderMaterial(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The source, given whole or as lines joined with new lines.
     */
    public ShaderMaterial setVertexShader(String... lines) {
        this.vertexShader = StringUtils.join(lines);
        return this;
    }

    /**
     * The source read from a raw resource, e.g. R.raw.common_pass_vert.
     */
    public ShaderMaterial setVertexShader(Context context, int resourceId) {
        this.vertexShader = readRawText(context, resourceId);
        return this;
    }

    public ShaderMaterial setFragmentShader(String... lines) {
        this.fragmentShader = StringUtils.join(lines);
        return this;
    }

    public ShaderMaterial setFragmentShader(Context context, int resourceId) {
        this.fragmentShader = readRawText(context, resourceId);
        return this;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    public Uniform addUniform(String name, Uniform.Type type) {
        return addUniform(name, type, null);
    }

    /**
     * A uniform of the same name is replaced.
     */
    public Uniform addUniform(String name, Uniform.Type type, Object value) {
        Uniform old = uniform(name);
        if (old != null) {
            uniforms.remove(old);
        }
        Uniform uniform = new Uniform(name, type, value);
        uniforms.add(uniform);
        return uniform;
    }

    /**
     * The uniform of that name, null when there is none.
     */
    public Uniform uniform(String name) {
        for (int i = 0, size = uniforms.size(); i < size; i++) {
            Uniform uniform = uniforms.get(i);
            if (uniform.name.equals(name)) {
                return uniform;
            }
        }
        return null;
    }

    private static String readRawText(Context context, int resourceId) {
        try (InputStream input = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read shader resource " + resourceId, e);
        }
    }
}
