/*
 * Wraps a base geometry for instanced drawing: the draw count and triangle queries come from the
 * base, while this object holds per-instance buffers and the number of instances to draw. Offsets
 * and orientations are marked with divisor 1 and as dynamic at construction. copy also deep-copies
 * these per-instance arrays and the count when the source is itself instanced.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Vector3;

public class InstancedGeometry extends Geometry {
    /**
     * Four floats per instance in both offsets and orientations.
     */
    public final FloatArrayBuffer offsets = new FloatArrayBuffer(4);
    public final FloatArrayBuffer orientations = new FloatArrayBuffer(4);
    /**
     * 12 floats per instance: position at 0, quaternion at 4 and scale at 8 (x, y, z each, the 4th
     * float unused).
     */
    public final FloatArrayBuffer transforms = new FloatArrayBuffer(12);
    private int instancedCount = 0;
    /**
     * Held by reference; clone shares it rather than copying it.
     */
    private final Geometry baseGeometry;

    public InstancedGeometry(Geometry geometry) {
        this.baseGeometry = geometry;
        this.offsets.setDivisor(1);
        this.orientations.setDivisor(1);
        this.offsets.setDynamic(true);
        this.orientations.setDynamic(true);
    }

    public Geometry getBaseGeometry() {
        return this.baseGeometry;
    }

    public int getInstancedCount() {
        return this.instancedCount;
    }

    public void setInstancedCount(int instancedCount) {
        this.instancedCount = instancedCount;
    }

    @Override
    public int getDrawCount() {
        // Counts the base geometry's vertices, not this object's own buffers, which may be empty.
        return this.baseGeometry.getDrawCount();
    }

    /**
     * Triangles are those of the base geometry.
     */
    @Override
    public void getVerticesAt(int index, Vector3 a, Vector3 b, Vector3 c) {
        this.baseGeometry.getVerticesAt(index, a, b, c);
    }

    @Override
    public Geometry clone() {
        // Shares the base geometry; copy then duplicates the inherited buffers, the instance
        // buffers and the instance count.
        return new InstancedGeometry(this.baseGeometry).copy(this);
    }

    @Override
    public Geometry copy(Geometry source) {
        // Inherited buffers first; a source that is not instanced stops after them.
        super.copy(source);

        if (!(source instanceof InstancedGeometry)) {
            return this;
        }

        InstancedGeometry instanced = (InstancedGeometry) source;

        if (!instanced.offsets.isEmpty()) {
            this.offsets.put(instanced.offsets.array().clone());
        }

        if (!instanced.orientations.isEmpty()) {
            this.orientations.put(instanced.orientations.array().clone());
        }

        if (!instanced.transforms.isEmpty()) {
            this.transforms.put(instanced.transforms.array().clone());
        }

        // Flags are set even when the source arrays were empty.
        this.offsets.setNeedsUpdate(true);
        this.orientations.setNeedsUpdate(true);
        this.instancedCount = instanced.getInstancedCount();
        return this;
    }
}
