package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Sets the uvs of a geometry: moves existing uvs into a region of a texture (transform), makes new
 * ones by projecting the vertices on a plane (planeProjection, projectFromView) or points them all
 * at one cell of a palette texture (mapToPaletteTexture).
 */
public class UVMapping {

    /**
     * Where the mapped uvs land: uv 0..1 becomes offset .. offset + scale, after the optional
     * flips and after padding is cut from each edge (as a fraction of the region, against texture
     * bleeding). Only the vertices from vertexStart on are changed, vertexCount of them (0: all up
     * to the last).
     */
    public static class Options {
        public final Vector2 offset = new Vector2(0, 0);
        public final Vector2 scale = new Vector2(1, 1);
        public float padding = 0;
        public boolean flipX = false;
        public boolean flipY = false;
        public int vertexStart = 0;
        public int vertexCount = 0;

        /**
         * Back to the defaults: the identity mapping of all vertices.
         */
        public Options reset() {
            offset.set(0, 0);
            scale.set(1, 1);
            padding = 0;
            flipX = false;
            flipY = false;
            vertexStart = 0;
            vertexCount = 0;
            return this;
        }
    }

    /**
     * A normal counts as facing a direction when their dot product is above this.
     */
    private static final float FACING_DOT = 0.99f;

    private static int vertexEnd(Geometry geometry, Options options) {
        int count = geometry.vertices.count();
        return options.vertexCount > 0 ? Math.min(count, options.vertexStart + options.vertexCount) : count;
    }

    private static void map(Geometry geometry, int vertex, float u, float v, Options options) {
        if (options.flipX) u = 1 - u;
        if (options.flipY) v = 1 - v;
        float usable = 1 - 2 * options.padding;
        u = options.offset.x + (options.padding + u * usable) * options.scale.x;
        v = options.offset.y + (options.padding + v * usable) * options.scale.y;
        geometry.uvs.setValue(vertex, u, v);
    }

    private static boolean isFacing(Geometry geometry, int vertex, Vector3 direction) {
        if (geometry.normals.count() <= vertex) {
            return false;
        }
        float dot = geometry.normals.getX(vertex) * direction.x
                + geometry.normals.getY(vertex) * direction.y
                + geometry.normals.getZ(vertex) * direction.z;
        float length = (float) Math.sqrt(direction.x * direction.x + direction.y * direction.y + direction.z * direction.z);
        return dot > FACING_DOT * length;
    }

    private static void ensureUVs(Geometry geometry) {
        if (geometry.uvs.count() != geometry.vertices.count()) {
            geometry.uvs.put(new float[geometry.vertices.count() * 2]);
        }
    }

    /**
     * Moves the existing uvs of the option's vertices into the option's region.
     */
    public static void transform(Geometry geometry, Options options) {
        transform(geometry, null, options);
    }

    /**
     * Like transform(geometry, options), for the vertices whose normal faces direction only, e.g.
     * one face of a box.
     */
    public static void transform(Geometry geometry, Vector3 direction, Options options) {
        int end = Math.min(vertexEnd(geometry, options), geometry.uvs.count());
        for (int i = options.vertexStart; i < end; i++) {
            if (direction == null || isFacing(geometry, i, direction)) {
                map(geometry, i, geometry.uvs.getX(i), geometry.uvs.getY(i), options);
            }
        }
        geometry.uvs.setNeedsUpdate(true);
    }

    /**
     * New uvs for the option's vertices from their position on a plane with the given normal. The
     * faces that face the normal get 0..1 across their extent (all vertices when none do), and the
     * other vertices are projected with the same scale.
     */
    public static void planeProjection(Geometry geometry, Vector3 normal, Options options) {
        project(geometry, normal, options, true);
    }

    /**
     * New uvs for the option's vertices as seen from viewDirection (e.g. Vector3.up: from above,
     * with u along x and v along -z); the whole projected extent gets 0..1.
     */
    public static void projectFromView(Geometry geometry, Vector3 viewDirection, Options options) {
        project(geometry, viewDirection, options, false);
    }

    private static void project(Geometry geometry, Vector3 direction, Options options, boolean fitToFacing) {
        ensureUVs(geometry);
        float nx = direction.x, ny = direction.y, nz = direction.z;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= length;
        ny /= length;
        nz /= length;
        // Tangent = up x n, or the x axis when n is (anti)parallel to up; bitangent = n x tangent.
        // For n = +z this gives u along +x and v along +y.
        float tx = nz, ty = 0, tz = -nx;
        float tangentLength = (float) Math.sqrt(tx * tx + tz * tz);
        if (tangentLength < 1e-4f) {
            tx = 1;
            tz = 0;
        } else {
            tx /= tangentLength;
            tz /= tangentLength;
        }
        float bx = ny * tz - nz * ty, by = nz * tx - nx * tz, bz = nx * ty - ny * tx;

        int start = options.vertexStart;
        int end = vertexEnd(geometry, options);
        float minU = Float.POSITIVE_INFINITY, maxU = Float.NEGATIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
        for (int pass = 0; pass < 2 && minU == Float.POSITIVE_INFINITY; pass++) {
            boolean facingOnly = fitToFacing && pass == 0;
            for (int i = start; i < end; i++) {
                if (facingOnly && !isFacing(geometry, i, direction)) continue;
                float x = geometry.vertices.getX(i), y = geometry.vertices.getY(i), z = geometry.vertices.getZ(i);
                float u = x * tx + y * ty + z * tz;
                float v = x * bx + y * by + z * bz;
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
        }
        float sizeU = maxU > minU ? maxU - minU : 1;
        float sizeV = maxV > minV ? maxV - minV : 1;
        for (int i = start; i < end; i++) {
            float x = geometry.vertices.getX(i), y = geometry.vertices.getY(i), z = geometry.vertices.getZ(i);
            float u = (x * tx + y * ty + z * tz - minU) / sizeU;
            float v = (x * bx + y * by + z * bz - minV) / sizeV;
            map(geometry, i, u, v, options);
        }
        geometry.uvs.setNeedsUpdate(true);
    }

    /**
     * Points every uv at the centre of cell index of a one-row palette texture paletteSize cells
     * wide, so the whole geometry takes that cell's color.
     */
    public static void mapToPaletteTexture(Geometry geometry, int paletteSize, int index) {
        ensureUVs(geometry);
        float u = (index + 0.5f) / paletteSize;
        for (int i = 0, count = geometry.uvs.count(); i < count; i++) {
            geometry.uvs.setValue(i, u, 0.5f);
        }
        geometry.uvs.setNeedsUpdate(true);
    }
}
