package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

import java.util.List;

/**
 * Lines of a given width, in one colour or in a colour per vertex.
 */
public class LineMaterial extends Material {

    /**
     * Red, green and blue per vertex, in 0..1; empty to use the material colour.
     */
    public final FloatArrayBuffer colors = new FloatArrayBuffer(3);
    private float lineWidth = 1f;

    public LineMaterial() {
    }

    public LineMaterial(int color, float lineWidth) {
        setColor(color);
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public LineMaterial setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        return this;
    }

    /**
     * One colour per vertex of the line's geometry, in order.
     */
    public LineMaterial setColors(List<Integer> vertexColors) {
        float[] values = new float[vertexColors.size() * 3];
        for (int i = 0; i < vertexColors.size(); i++) {
            int color = vertexColors.get(i);
            values[i * 3] = ((color >> 16) & 0xFF) / 255f;
            values[i * 3 + 1] = ((color >> 8) & 0xFF) / 255f;
            values[i * 3 + 2] = (color & 0xFF) / 255f;
        }
        colors.put(values);
        colors.setNeedsUpdate(true);
        return this;
    }
}
