/*
 * Holds a triangle mesh as parallel per-vertex float buffers (positions, normals, UVs, groups,
 * bone indices, skin data) plus an optional short index buffer, and edits it in place through
 * chainable setters and transforms. A triangle is named by one integer that the iterator yields
 * and that the triangle, normal, UV and bone accessors all read the same way: an offset into the
 * indices when indexed, a float offset into the positions otherwise. Edits flag the buffers they
 * touch with setNeedsUpdate(true). Conversions between indexed and plain triangle-list form
 * underpin merge and remove.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;

/**
 * Being Iterable lets callers write for (int index : geometry) and pass each index straight to
 * getTriangleAt, as getVolume does.
 */
public class Geometry implements Iterable<Integer>, EventListeners.OnDestroyListener {
    /**
     * Cached bounding volumes, null until first computed; applyMatrix4 refreshes only the ones
     * that already exist, so a volume nobody asked for is never built.
     */
    protected Box3 boundingBox;
    protected Sphere boundingSphere;
    /**
     * Taken from the shared static counter at construction: the first Geometry created gets 1, the
     * next 2, and so on.
     */
    public final int id = ++instanceCount;
    public final FloatArrayBuffer vertices = new FloatArrayBuffer(3);
    public final FloatArrayBuffer normals = new FloatArrayBuffer(3);
    public final FloatArrayBuffer uvs = new FloatArrayBuffer(2);
    public final ElementArrayBuffer indices = new ElementArrayBuffer();
    /**
     * Two floats per vertex each; copied, expanded, flipped and split along with the other
     * per-vertex buffers, but merge does not append them.
     */
    public final FloatArrayBuffer skinIndices = new FloatArrayBuffer(2);
    public final FloatArrayBuffer skinWeights = new FloatArrayBuffer(2);
    /**
     * One value per vertex: the group (material or colour index) the vertex belongs to.
     */
    public final FloatArrayBuffer groups = new FloatArrayBuffer(1);
    /**
     * One value per vertex: the index of the bone that moves the vertex, -1 for none.
     */
    public final FloatArrayBuffer boneIndices = new FloatArrayBuffer(1);
    /**
     * Opaque caller value carried over by copy, toNonIndexed, toIndexed, expanded and remove.
     */
    private Object tag;
    private static int instanceCount = 0;
    /**
     * Bones and animations are held by reference; copy and the conversion methods share the same
     * arrays instead of duplicating them.
     */
    private Animation[] animations;
    private Bone[] bones;

    /**
     * Replaces the positions (three floats per vertex) and flags them for upload; cached bounding
     * volumes are not recomputed, so call computeBoundingBox or computeBoundingSphere afterwards
     * if they are in use.
     */
    public Geometry setVertices(float... vertices) {
        this.vertices.put(vertices);
        this.vertices.setNeedsUpdate(true);
        return this;
    }

    public Geometry setUVs(float[] uvs) {
        this.uvs.put(uvs);
        this.uvs.setNeedsUpdate(true);
        return this;
    }

    public Geometry setNormals(float[] normals) {
        this.normals.put(normals);
        this.normals.setNeedsUpdate(true);
        return this;
    }

    public Geometry setIndices(short[] indices) {
        this.indices.put(indices);
        this.indices.setNeedsUpdate(true);
        return this;
    }

    public Geometry setSkinWeights(float[] skinWeights) {
        this.skinWeights.put(skinWeights);
        this.skinWeights.setNeedsUpdate(true);
        return this;
    }

    public Geometry setSkinIndices(float[] skinIndices) {
        this.skinIndices.put(skinIndices);
        this.skinIndices.setNeedsUpdate(true);
        return this;
    }

    /**
     * Each transform helper fills a matrix obtained from Matrix4.getInstance() and routes it
     * through applyMatrix4, so positions, normals and cached volumes all follow.
     */
    public Geometry rotateX(float angleRad) {
        return applyMatrix4(Matrix4.makeRotationX(Matrix4.getInstance(), angleRad));
    }

    public Geometry rotateY(float angleRad) {
        return applyMatrix4(Matrix4.makeRotationY(Matrix4.getInstance(), angleRad));
    }

    public Geometry rotateZ(float angleRad) {
        return applyMatrix4(Matrix4.makeRotationZ(Matrix4.getInstance(), angleRad));
    }

    /**
     * A mirror reverses triangle winding; flipArrayBuffers swaps it back.
     */
    public Geometry mirrorX() {
        return applyMatrix4(Matrix4.makeScale(Matrix4.getInstance(), -1, 1, 1));
    }

    public Geometry mirrorY() {
        return applyMatrix4(Matrix4.makeScale(Matrix4.getInstance(), 1, -1, 1));
    }

    public Geometry mirrorZ() {
        return applyMatrix4(Matrix4.makeScale(Matrix4.getInstance(), 1, 1, -1));
    }

    /**
     * translate(2, 0, 0) adds 2 to every x position; normals go through the normal matrix, which
     * ignores translation, so they stay unchanged.
     */
    public Geometry translate(float x, float y, float z) {
        return applyMatrix4(Matrix4.makeTranslation(Matrix4.getInstance(), x, y, z));
    }

    public Geometry translateX(float x) {
        return translate(x, 0, 0);
    }

    public Geometry translateY(float y) {
        return translate(0, y, 0);
    }

    public Geometry translateZ(float z) {
        return translate(0, 0, z);
    }

    public Geometry scale(float x, float y, float z) {
        return applyMatrix4(Matrix4.makeScale(Matrix4.getInstance(), x, y, z));
    }

    /**
     * Positions get the full 4x4 transform while normals get the normal matrix derived from it,
     * which keeps them perpendicular to surfaces under non-uniform scale.
     */
    public Geometry applyMatrix4(float[] matrix) {
        Matrix4.applyToVector3Array(matrix, this.vertices.array(), 0, this.vertices.length());
        if (!this.normals.isEmpty()) {
            float[] normalMatrix = Matrix3.getInstance();
            Matrix3.getNormalMatrix(normalMatrix, matrix);
            Matrix3.applyToVector3Array(normalMatrix, this.normals.array(), 0, this.normals.length());
            this.normals.setNeedsUpdate(true);
        }
        // Only volumes computed earlier are rebuilt from the moved positions.
        if (this.boundingBox != null) {
            this.computeBoundingBox();
        }
        if (this.boundingSphere != null) {
            this.computeBoundingSphere();
        }
        this.vertices.setNeedsUpdate(true);
        return this;
    }

    public Bone[] getBones() {
        return bones;
    }

    public void setBones(Bone... bones) {
        this.bones = bones;
    }

    public Animation[] getAnimations() {
        return this.animations;
    }

    public void setAnimations(Animation[] animations) {
        this.animations = animations;
    }

    public boolean isIndexed() {
        return !this.indices.isEmpty();
    }

    /**
     * index is a triangle start as the iterator yields it. Indexed, it points at the first of
     * three index entries (0, 3, 6...), and each entry times 3 is the float offset of a corner.
     * Plain, it is the float offset of the first corner (0, 9, 18...), with the corners 3 floats
     * apart: index 9 reads floats 9, 12 and 15. A non-null matrix transforms only the three output
     * vectors, never the buffer.
     */
    public void getTriangleAt(int index, Vector3 a, Vector3 b, Vector3 c, float[] matrix) {
        if (this.isIndexed()) {
            a.fromArray(this.vertices.array(), this.indices.get(index + 0) * 3);
            b.fromArray(this.vertices.array(), this.indices.get(index + 1) * 3);
            c.fromArray(this.vertices.array(), this.indices.get(index + 2) * 3);
        } else {
            a.fromArray(this.vertices.array(), index + 0);
            b.fromArray(this.vertices.array(), index + 3);
            c.fromArray(this.vertices.array(), index + 6);
        }
        if (matrix != null) {
            a.applyMatrix4(matrix);
            b.applyMatrix4(matrix);
            c.applyMatrix4(matrix);
        }
    }

    public void getTriangleAt(int index, Vector3 a, Vector3 b, Vector3 c) {
        this.getTriangleAt(index, a, b, c, null);
    }

    /**
     * Indexed meshes get smooth normals: each face's unnormalized normal, whose length is twice
     * the triangle's area, is added to all three of its vertices and the sums are normalized, so
     * larger faces weigh more. Plain meshes get flat normals, the face normal from
     * Triangle.computeNormal written to each corner.
     */
    public Geometry computeVertexNormals() {
        // Starts from zeros sized like the positions, because the indexed branch adds onto
        // whatever is already stored.
        this.normals.put(new float[this.vertices.length()]);

        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();

        if (this.isIndexed()) {
            Vector3 cb = new Vector3();
            Vector3 ab = new Vector3();

            for (int i = 0; i < this.indices.length(); i += 3) {
                int vA = this.indices.get(i + 0);
                int vB = this.indices.get(i + 1);
                int vC = this.indices.get(i + 2);
                this.getTriangleAt(i, a, b, c);
                // (c - b) x (a - b): for a = (0,0,0), b = (1,0,0), c = (0,1,0) this gives (0,0,1),
                // pointing toward the side from which the corners run counter-clockwise.
                cb.subVectors(c, b);
                ab.subVectors(a, b);
                cb.cross(ab);

                // Adding onto the stored value accumulates the contributions of every triangle
                // that shares the vertex.
                this.normals.setValue(vA, cb.x + this.normals.getX(vA), cb.y + this.normals.getY(vA), cb.z + this.normals.getZ(vA));
                this.normals.setValue(vB, cb.x + this.normals.getX(vB), cb.y + this.normals.getY(vB), cb.z + this.normals.getZ(vB));
                this.normals.setValue(vC, cb.x + this.normals.getX(vC), cb.y + this.normals.getY(vC), cb.z + this.normals.getZ(vC));
            }

            this.normalizeNormals();
        } else {
            // Steps 9 floats, one triangle of three xyz corners, and writes the normal at the same
            // offsets because normals mirror the position layout.
            for (int i = 0; i < this.vertices.length(); i += 9) {
                this.getTriangleAt(i, a, b, c);
                Vector3 normal = Triangle.computeNormal(a, b, c);
                normal.toArray(this.normals.array(), i + 0);
                normal.toArray(this.normals.array(), i + 3);
                normal.toArray(this.normals.array(), i + 6);
            }
        }
        this.normals.setNeedsUpdate(true);
        return this;
    }

    private void normalizeNormals() {
        Vector3 normal = new Vector3();
        for (int i = 0; i < this.normals.count(); i++) {
            normal.x = this.normals.getX(i);
            normal.y = this.normals.getY(i);
            normal.z = this.normals.getZ(i);
            normal.normalize();
            this.normals.setValue(i, normal.x, normal.y, normal.z);
        }
        this.normals.setNeedsUpdate(true);
    }

    /**
     * Creates the box on the first call and reuses it afterwards; with no positions the box keeps
     * whatever extents it already had.
     */
    public Box3 computeBoundingBox() {
        if (this.boundingBox == null) {
            this.boundingBox = new Box3();
        }
        if (!this.vertices.isEmpty()) {
            this.boundingBox.setFromArray(this.vertices.array());
        }
        return this.boundingBox;
    }

    /**
     * Centres the sphere on the positions' bounding-box centre, not on a minimal enclosing centre,
     * and takes the radius from the farthest vertex: vertices (0,0,0) and (2,0,0) give centre
     * (1,0,0) and radius 1. Returns null without positions and leaves any cached sphere as it was.
     */
    public Sphere computeBoundingSphere() {
        if (this.vertices.isEmpty()) {
            return null;
        }

        if (this.boundingSphere == null) {
            this.boundingSphere = new Sphere();
        }

        // A local box, so the cached boundingBox is neither created nor changed here.
        Box3 box = new Box3();
        Vector3 vector = new Vector3();

        box.setFromArray(this.vertices.array());
        box.getCenter(this.boundingSphere.center);

        // Distances are compared as squares, so only one square root is taken at the end.
        float maxRadiusSq = 0;
        for (int i = 0; i < this.vertices.length(); i += 3) {
            vector.fromArray(this.vertices.array(), i);
            maxRadiusSq = Math.max(maxRadiusSq, this.boundingSphere.center.distanceToSquared(vector));
        }

        this.boundingSphere.radius = (float) Math.sqrt(maxRadiusSq);
        return this.boundingSphere;
    }

    /**
     * Computed on the first call only; later calls return the cache, which applyMatrix4 keeps
     * current but setVertices and direct buffer edits do not.
     */
    public Sphere getBoundingSphere() {
        if (this.boundingSphere == null) this.computeBoundingSphere();
        return this.boundingSphere;
    }

    public Box3 getBoundingBox() {
        if (this.boundingBox == null) this.computeBoundingBox();
        return this.boundingBox;
    }

    /**
     * Shifts the geometry so its bounding-box centre sits on the origin: a box from (0,0,0) to
     * (4,2,0) moves by (-2,-1,0). The cached box is created if missing and then rebuilt by the
     * translation.
     */
    public Geometry center() {
        this.computeBoundingBox();
        Vector3 offset = this.boundingBox.getCenter().negate();
        return this.translate(offset.x, offset.y, offset.z);
    }

    /**
     * Returns this unchanged when already plain. Otherwise it builds a new geometry with
     * positions, normals and UVs read through each index entry, so a vertex used by three
     * triangles appears three times. Groups and bone indices are expanded too; skin data, bones
     * and animations are not carried over.
     */
    public Geometry toNonIndexed() {
        if (!this.isIndexed()) return this;

        final Geometry result = new Geometry();

        // Sized one item per index entry: 6 entries give 18 position floats and 12 UV floats.
        final float[] vertices = !this.vertices.isEmpty()
                ? new float[this.indices.length() * 3] : null;

        final float[] normals = !this.normals.isEmpty()
                ? new float[this.indices.length() * 3] : null;

        final float[] uvs = !this.uvs.isEmpty()
                ? new float[this.indices.length() * 2] : null;

        // i walks the index entries; i3 and i2 are the matching float offsets for 3- and 2-float
        // items.
        for (int i = 0, i3 = 0, i2 = 0, length = indices.length(); i < length; i++, i3 += 3, i2 += 2) {
            int index = indices.get(i);

            if (vertices != null) {
                vertices[i3] = this.vertices.getX(index);
                vertices[i3 + 1] = this.vertices.getY(index);
                vertices[i3 + 2] = this.vertices.getZ(index);
            }

            if (normals != null) {
                normals[i3] = this.normals.getX(index);
                normals[i3 + 1] = this.normals.getY(index);
                normals[i3 + 2] = this.normals.getZ(index);
            }

            if (uvs != null) {
                uvs[i2] = this.uvs.getX(index);
                uvs[i2 + 1] = this.uvs.getY(index);
            }
        }

        result.setVertices(vertices);
        result.setNormals(normals);
        result.setUVs(uvs);
        if (!this.groups.isEmpty()) {
            result.groups.put(expand(this.groups, 1));
        }
        if (!this.boneIndices.isEmpty()) {
            result.boneIndices.put(expand(this.boneIndices, 1));
        }
        result.tag = this.tag;

        return result;
    }

    /**
     * Appends the other geometry's positions, normals and UVs to this one in place and returns
     * this. The other's indices are shifted by this geometry's vertex count: with 4 vertices here,
     * its index 0 becomes 4. Missing groups are filled with 0 and missing bone indices with -1.
     * The argument itself is never changed; when it is the indexed side, an expanded copy is
     * merged instead.
     */
    public Geometry merge(Geometry geometry) {
        if (geometry == null) {
            return this;
        }

        // Indices only make sense when both sides have them. Mixing an indexed and a non-indexed
        // geometry expands the indexed one first, so the result is a plain triangle list.
        if (!this.vertices.isEmpty() && !geometry.vertices.isEmpty() && this.isIndexed() != geometry.isIndexed()) {
            if (this.isIndexed()) {
                this.deindex();
            } else {
                geometry = geometry.expanded();
            }
        }
        // Runs after the indexed side has been expanded, so both vertex counts are already in
        // triangle-list form and line up with the arrays appended below.
        mergeVertexValues(this.groups, geometry.groups, this.vertices.count(), geometry.vertices.count(), 0);
        mergeVertexValues(this.boneIndices, geometry.boneIndices, this.vertices.count(), geometry.vertices.count(), -1);

        float[] geoVertices = geometry.vertices.array();
        float[] geoNormals = geometry.normals.array();
        float[] geoUVs = geometry.uvs.array();
        short[] geoIndices = geometry.indices.array();

        float[] myVertices = this.vertices.array();
        float[] myNormals = this.normals.array();
        float[] myUVs = this.uvs.array();
        short[] myIndices = this.indices.array();

        // When only the other side has an attribute, an empty array here lets its data be appended
        // on its own.
        if (geoVertices != null && myVertices == null) {
            myVertices = new float[0];
        }

        if (geoNormals != null && myNormals == null) {
            myNormals = new float[0];
        }

        if (geoUVs != null && myUVs == null) {
            myUVs = new float[0];
        }

        if (geoIndices != null && myIndices == null) {
            myIndices = new short[0];
        }

        float[] newVertices = null;
        float[] newNormals = null;
        float[] newUVs = null;
        short[] newIndices = null;

        // merge vertices

        if (geoVertices != null) {
            newVertices = Arrays.copyOf(myVertices, myVertices.length + geoVertices.length);
            System.arraycopy(geoVertices, 0, newVertices, myVertices.length, geoVertices.length);
        }

        // merge normals

        if (geoNormals != null) {
            newNormals = Arrays.copyOf(myNormals, myNormals.length + geoNormals.length);
            System.arraycopy(geoNormals, 0, newNormals, myNormals.length, geoNormals.length);

        }

        // merge uvs

        if (geoUVs != null) {
            newUVs = Arrays.copyOf(myUVs, myUVs.length + geoUVs.length);
            System.arraycopy(geoUVs, 0, newUVs, myUVs.length, geoUVs.length);
        }

        // merge indices

        if (geoIndices != null) {
            // This side's vertex count before merging, from its position floats / 3.
            final int vertexOffset = myVertices.length / 3;
            final int length = geoIndices.length;

            newIndices = Arrays.copyOf(myIndices, myIndices.length + geoIndices.length);

            for (int i = 0; i < length; i++) {
                int geoIndex = geoIndices[i];
                newIndices[myIndices.length + i] = (short) (geoIndex + vertexOffset);
            }
        }

        // update geometry

        this.setVertices(newVertices);
        this.setNormals(newNormals);
        this.setUVs(newUVs);
        this.setIndices(newIndices);

        return this;
    }

    /**
     * Counts vertices (position items), not triangles or index entries.
     */
    public int getDrawCount() {
        return this.vertices.count();
    }

    @Override
    public Geometry clone() {
        return new Geometry().copy(this);
    }

    /**
     * Each buffer that is non-empty in the source is replaced by a clone of its array; a buffer
     * that is empty in the source leaves this geometry's own data in place. Bones, animations and
     * tag are shared by reference, and cached bounding volumes are not copied.
     */
    public Geometry copy(Geometry source) {
        if (!source.vertices.isEmpty()) {
            this.vertices.put(source.vertices.array().clone());
        }

        if (!source.normals.isEmpty()) {
            this.normals.put(source.normals.array().clone());
        }

        if (!source.uvs.isEmpty()) {
            this.uvs.put(source.uvs.array().clone());
        }

        if (!source.indices.isEmpty()) {
            this.indices.put(source.indices.array().clone());
        }

        if (!source.skinIndices.isEmpty()) {
            this.skinIndices.put(source.skinIndices.array().clone());
        }

        if (!source.skinWeights.isEmpty()) {
            this.skinWeights.put(source.skinWeights.array().clone());
        }

        if (!source.groups.isEmpty()) {
            this.groups.put(source.groups.array().clone());
            this.groups.setNeedsUpdate(true);
        }

        if (!source.boneIndices.isEmpty()) {
            this.boneIndices.put(source.boneIndices.array().clone());
            this.boneIndices.setNeedsUpdate(true);
        }

        this.tag = source.tag;
        this.bones = source.getBones();
        this.animations = source.getAnimations();

        this.vertices.setNeedsUpdate(true);
        this.normals.setNeedsUpdate(true);
        this.uvs.setNeedsUpdate(true);
        this.indices.setNeedsUpdate(true);
        return this;
    }

    /**
     * Gives every vertex the same group.
     */
    public Geometry setGroups(float group) {
        // The array length comes from the current vertex count, so set the positions first.
        float[] values = new float[this.vertices.count()];
        Arrays.fill(values, group);
        return this.setGroups(values);
    }

    public Geometry setGroups(float[] groups) {
        this.groups.put(groups);
        this.groups.setNeedsUpdate(true);
        return this;
    }

    /**
     * Binds every vertex to the same bone.
     */
    public Geometry setBoneIndices(float boneIndex) {
        // The array length comes from the current vertex count, so set the positions first.
        float[] values = new float[this.vertices.count()];
        Arrays.fill(values, boneIndex);
        return this.setBoneIndices(values);
    }

    public Geometry setBoneIndices(float[] boneIndices) {
        this.boneIndices.put(boneIndices);
        this.boneIndices.setNeedsUpdate(true);
        return this;
    }

    /**
     * The bone indices of the three corners of a triangle, index taken as in getTriangleAt.
     */
    public void getBoneIndicesAt(int index, float[] out) {
        // Reads one bone index per corner through vertexIndexAt; out needs at least three slots.
        for (int corner = 0; corner < 3; corner++) {
            out[corner] = this.boneIndices.get(this.vertexIndexAt(index, corner));
        }
    }

    public Object getTag() {
        return tag;
    }

    public Geometry setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public ElementArrayBuffer getIndices() {
        return this.indices;
    }

    /**
     * The corners of a triangle, index taken as in getTriangleAt: the values of iterating this
     * geometry.
     */
    public void getVerticesAt(int index, Vector3 a, Vector3 b, Vector3 c) {
        this.getTriangleAt(index, a, b, c);
    }

    public void getNormalsAt(int index, Vector3 a, Vector3 b, Vector3 c) {
        // Each corner is mapped to its vertex and then multiplied by 3 to reach its floats: on a
        // plain list, index 9 reads normal floats 9, 12 and 15.
        a.fromArray(this.normals.array(), this.vertexIndexAt(index, 0) * 3);
        b.fromArray(this.normals.array(), this.vertexIndexAt(index, 1) * 3);
        c.fromArray(this.normals.array(), this.vertexIndexAt(index, 2) * 3);
    }

    public void getUVsAt(int index, Vector2 a, Vector2 b, Vector2 c) {
        float[] array = this.uvs.array();
        // UVs take two floats per vertex, so vertex 5 starts at float 10.
        int ia = this.vertexIndexAt(index, 0) * 2;
        int ib = this.vertexIndexAt(index, 1) * 2;
        int ic = this.vertexIndexAt(index, 2) * 2;
        a.set(array[ia], array[ia + 1]);
        b.set(array[ib], array[ib + 1]);
        c.set(array[ic], array[ic + 1]);
    }

    /**
     * The vertex a triangle corner (0..2) refers to.
     */
    private int vertexIndexAt(int index, int corner) {
        // On a plain list index is a float offset, so index / 3 is the first corner's vertex:
        // index 9 gives vertices 3, 4 and 5.
        return this.isIndexed() ? this.indices.get(index + corner) : index / 3 + corner;
    }

    /**
     * Walks the triangles, giving the index getTriangleAt and getVerticesAt take: 0, 3, 6... into
     * the indices when indexed, 0, 9, 18... into the positions otherwise.
     */
    @Override
    public Iterator<Integer> iterator() {
        // Indexing, step and end are fixed when the iterator is made, so later changes to the
        // buffers are not seen by an iteration already running.
        final boolean indexed = this.isIndexed();
        final int step = indexed ? 3 : 9;
        final int end = indexed ? this.indices.length() : this.vertices.length();
        return new Iterator<Integer>() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                // Stops before an incomplete trailing triangle: 10 index entries yield 0, 3 and 6
                // only.
                return next + step <= end;
            }

            @Override
            public Integer next() {
                if (!hasNext()) throw new NoSuchElementException();
                int index = next;
                next += step;
                return index;
            }
        };
    }

    /**
     * Same as applyMatrix4.
     */
    public Geometry applyMatrix(float[] matrix) {
        return this.applyMatrix4(matrix);
    }

    /**
     * Like center(), and also gives the center the geometry had before it was moved.
     */
    public Geometry center(Vector3 target) {
        this.computeBoundingBox().getCenter(target);
        return this.translate(-target.x, -target.y, -target.z);
    }

    /**
     * Moves the geometry so that, on each axis with a mode, it lies on that side of the point:
     * POSITIVE puts its minimum on the point, NEGATIVE its maximum. A null mode centres it on the
     * point on that axis.
     */
    public Geometry alignTo(Vector3 point, AlignMode x, AlignMode y, AlignMode z) {
        return this.alignTo(point.x, point.y, point.z, point.x, point.y, point.z, x, y, z);
    }

    /**
     * Puts the geometry beside the other one's bounding box: POSITIVE after its maximum, NEGATIVE
     * before its minimum; a null mode centres it on the box on that axis.
     */
    public Geometry alignTo(Geometry geometry, AlignMode x, AlignMode y, AlignMode z) {
        Box3 box = geometry.computeBoundingBox();
        return this.alignTo(box.min.x, box.min.y, box.min.z, box.max.x, box.max.y, box.max.z, x, y, z);
    }

    private Geometry alignTo(float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                             AlignMode x, AlignMode y, AlignMode z) {
        // Without positions there is no box to align, so nothing moves.
        if (this.vertices.isEmpty()) return this;
        Box3 box = this.computeBoundingBox();
        return this.translate(
                alignOffset(box.min.x, box.max.x, minX, maxX, x),
                alignOffset(box.min.y, box.max.y, minY, maxY, y),
                alignOffset(box.min.z, box.max.z, minZ, maxZ, z));
    }

    private static float alignOffset(float min, float max, float targetMin, float targetMax, AlignMode mode) {
        // Example: geometry spanning 1..3 on an axis, target 0..10. POSITIVE gives 10 - 1 = 9, so
        // it then spans 10..12; NEGATIVE gives 0 - 3 = -3, spanning -3..-1; null gives 5 - 2 = 3,
        // spanning 4..6. For the point overload both target bounds are the point.
        if (mode == null) return (targetMin + targetMax) / 2 - (min + max) / 2;
        return mode == AlignMode.POSITIVE ? targetMax - min : targetMin - max;
    }

    /**
     * The distance of the farthest vertex from the local origin, 0 without vertices.
     */
    public float getBoundingRadius() {
        float maxSq = 0;
        float[] array = this.vertices.isEmpty() ? new float[0] : this.vertices.array();
        // The i + 2 bound skips a trailing partial item. Distance is measured from (0,0,0), not
        // from the bounding-sphere centre: a vertex at (3,4,0) gives 5.
        for (int i = 0; i + 2 < array.length; i += 3) {
            maxSq = Math.max(maxSq, array[i] * array[i] + array[i + 1] * array[i + 1] + array[i + 2] * array[i + 2]);
        }
        return (float) Math.sqrt(maxSq);
    }

    /**
     * The enclosed volume, summed from the signed tetrahedra each triangle makes with the origin;
     * meaningful for closed meshes.
     */
    public float getVolume() {
        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();
        // Summed in double so many small terms lose less precision before the final cast.
        double volume = 0;
        for (int index : this) {
            this.getTriangleAt(index, a, b, c);
            // The determinant of rows a, b and c, i.e. a · (b x c): (1,0,0), (0,1,0), (0,0,1)
            // gives 1, a tetrahedron of volume 1/6.
            volume += a.x * (b.y * c.z - b.z * c.y)
                    - a.y * (b.x * c.z - b.z * c.x)
                    + a.z * (b.x * c.y - b.y * c.x);
        }
        // The absolute value makes the result the same whichever consistent winding the mesh uses.
        return (float) Math.abs(volume / 6.0);
    }

    /**
     * Reverses the winding of every triangle by swapping its second and third corner, e.g. after a
     * mirror. Normals are swapped with their vertices but not turned; recompute them after.
     */
    public Geometry flipArrayBuffers() {
        // Indexed: only the order of the index entries changes, since the vertex data may be
        // shared with other triangles.
        if (this.isIndexed()) {
            for (int i = 0; i + 2 < this.indices.length(); i += 3) {
                short b = (short) this.indices.get(i + 1);
                this.indices.put(i + 1, (short) this.indices.get(i + 2));
                this.indices.put(i + 2, b);
            }
            this.indices.setNeedsUpdate(true);
            return this;
        }
        FloatArrayBuffer[] buffers = this.vertexBuffers();
        for (int k = 0; k < buffers.length; k++) {
            if (buffers[k].isEmpty()) continue;
            float[] array = buffers[k].array();
            int size = VERTEX_ITEM_SIZES[k];
            // t steps one triangle of three items of size floats; for UVs (size 2) floats t+2..t+3
            // are exchanged with t+4..t+5.
            for (int t = 0; t + size * 3 <= array.length; t += size * 3) {
                for (int j = 0; j < size; j++) {
                    float value = array[t + size + j];
                    array[t + size + j] = array[t + size * 2 + j];
                    array[t + size * 2 + j] = value;
                }
            }
            buffers[k].setNeedsUpdate(true);
        }
        return this;
    }

    /**
     * Joins the vertices that are equal in every attribute, so the result draws the same
     * triangles through indices.
     */
    public IndexedGeometry toIndexed() {
        // Each triangle corner gets a key built from all non-empty per-vertex buffers. The first
        // corner with a given key takes the next new index and has its data copied; later equal
        // corners reuse that index. An indexed source is walked through its indices. A plain quad
        // of two triangles with two shared corners ends with 4 vertices and 6 indices.
        IndexedGeometry result = new IndexedGeometry();
        FloatArrayBuffer[] buffers = this.vertexBuffers();
        FloatArrayBuffer[] targets = result.vertexBuffers();
        // Corners are the index entries when indexed, the vertices otherwise.
        int corners = this.isIndexed() ? this.indices.length() : this.vertices.count();
        // With positions, normals and UVs present the key holds 3 + 3 + 2 = 8 floats.
        int keySize = 0;
        for (int k = 0; k < buffers.length; k++) {
            if (!buffers[k].isEmpty()) keySize += VERTEX_ITEM_SIZES[k];
        }

        HashMap<VertexKey, Integer> known = new HashMap<>();
        float[][] values = new float[buffers.length][];
        for (int k = 0; k < buffers.length; k++) {
            // Sized for the case where no vertex is shared, then trimmed to count items below.
            values[k] = buffers[k].isEmpty() ? null : new float[corners * VERTEX_ITEM_SIZES[k]];
        }
        short[] newIndices = new short[corners];
        int count = 0;

        for (int i = 0; i < corners; i++) {
            int vertex = this.isIndexed() ? this.indices.get(i) : i;
            float[] key = new float[keySize];
            for (int k = 0, o = 0; k < buffers.length; k++) {
                if (values[k] == null) continue;
                int size = VERTEX_ITEM_SIZES[k];
                float[] array = buffers[k].array();
                for (int j = 0; j < size; j++) {
                    // Adding 0 turns -0 into 0, so the two compare equal.
                    key[o++] = array[vertex * size + j] + 0f;
                }
            }
            // Arrays.equals compares floats by bit pattern, which is why -0 is turned into 0
            // above; two NaNs in the same place count as equal.
            VertexKey vertexKey = new VertexKey(key);
            Integer index = known.get(vertexKey);
            if (index == null) {
                index = count++;
                known.put(vertexKey, index);
                for (int k = 0; k < buffers.length; k++) {
                    if (values[k] == null) continue;
                    int size = VERTEX_ITEM_SIZES[k];
                    System.arraycopy(buffers[k].array(), vertex * size, values[k], index * size, size);
                }
            }
            // The (int) unboxes the Integer before narrowing, since an Integer cannot be cast to
            // short directly.
            newIndices[i] = (short) (int) index;
        }

        for (int k = 0; k < buffers.length; k++) {
            if (values[k] == null) continue;
            targets[k].put(Arrays.copyOf(values[k], count * VERTEX_ITEM_SIZES[k]));
            targets[k].setNeedsUpdate(true);
        }
        result.setIndices(newIndices);
        // Assigned through a Geometry-typed variable because tag, bones and animations are private
        // to Geometry and cannot be reached through the subclass type.
        Geometry base = result;
        base.tag = this.tag;
        base.bones = this.bones;
        base.animations = this.animations;
        return result;
    }

    /**
     * Moves the triangles of the given groups into target (appended to what it holds) and returns
     * a new geometry with the others; this geometry is left as it is. A triangle's group is its
     * first vertex's.
     */
    public Geometry remove(Geometry target, int... groups) {
        // An indexed geometry is first expanded into a plain copy, so triangle t owns itemSize * 3
        // floats starting at t * itemSize * 3 in every buffer. Without groups nothing is removed:
        // kept gets every triangle and target is merged with an empty geometry.
        Geometry source = this.isIndexed() ? this.expanded() : this;
        Geometry kept = new Geometry();
        Geometry removed = new Geometry();
        FloatArrayBuffer[] buffers = source.vertexBuffers();
        int triangles = source.vertices.count() / 3;

        boolean[] remove = new boolean[triangles];
        int removedCount = 0;
        for (int t = 0; t < triangles; t++) {
            if (source.groups.isEmpty()) break;
            // Rounded, so a group stored as 2.0001 still matches 2; read at the triangle's first
            // corner.
            int group = Math.round(source.groups.get(t * 3));
            for (int g : groups) {
                if (g == group) {
                    remove[t] = true;
                    removedCount++;
                    break;
                }
            }
        }

        FloatArrayBuffer[] keptBuffers = kept.vertexBuffers();
        FloatArrayBuffer[] removedBuffers = removed.vertexBuffers();
        for (int k = 0; k < buffers.length; k++) {
            if (buffers[k].isEmpty()) continue;
            // Floats per triangle in this buffer: three items.
            int size = VERTEX_ITEM_SIZES[k] * 3;
            float[] array = buffers[k].array();
            float[] keptArray = new float[(triangles - removedCount) * size];
            float[] removedArray = new float[removedCount * size];
            for (int t = 0, ik = 0, ir = 0; t < triangles; t++) {
                if (remove[t]) {
                    System.arraycopy(array, t * size, removedArray, ir, size);
                    ir += size;
                } else {
                    System.arraycopy(array, t * size, keptArray, ik, size);
                    ik += size;
                }
            }
            keptBuffers[k].put(keptArray);
            keptBuffers[k].setNeedsUpdate(true);
            removedBuffers[k].put(removedArray);
            removedBuffers[k].setNeedsUpdate(true);
        }

        // target is changed in place through merge.
        target.merge(removed);
        kept.tag = this.tag;
        kept.bones = this.bones;
        kept.animations = this.animations;
        return kept;
    }

    /**
     * Drops the data of every buffer; the geometry draws nothing afterwards.
     */
    @Override
    public void onDestroy() {
        // Bones, animations and tag are left as they are.
        for (FloatArrayBuffer buffer : this.vertexBuffers()) {
            buffer.clear();
        }
        this.indices.clear();
        this.boundingBox = null;
        this.boundingSphere = null;
    }

    /**
     * Item sizes of the buffers in vertexBuffers(), in the same order.
     */
    private static final int[] VERTEX_ITEM_SIZES = {3, 3, 2, 1, 1, 2, 2};

    /**
     * The buffers holding one item per vertex.
     */
    FloatArrayBuffer[] vertexBuffers() {
        // A new array on each call, in the order VERTEX_ITEM_SIZES follows; a new per-vertex
        // buffer needs its size added there at the same position.
        return new FloatArrayBuffer[]{this.vertices, this.normals, this.uvs, this.groups, this.boneIndices,
                this.skinIndices, this.skinWeights};
    }

    /**
     * Lets classes in the same package look up an item size by position in vertexBuffers().
     */
    static int vertexItemSize(int bufferIndex) {
        return VERTEX_ITEM_SIZES[bufferIndex];
    }

    /**
     * A non-indexed copy; unlike toNonIndexed it carries every per-vertex buffer and leaves this
     * geometry untouched.
     */
    Geometry expanded() {
        // The copy's indices stay empty, so it is a plain list even when this geometry is indexed.
        Geometry result = new Geometry();
        FloatArrayBuffer[] buffers = this.vertexBuffers();
        FloatArrayBuffer[] targets = result.vertexBuffers();
        for (int k = 0; k < buffers.length; k++) {
            if (buffers[k].isEmpty()) continue;
            targets[k].put(this.expand(buffers[k], VERTEX_ITEM_SIZES[k]));
            targets[k].setNeedsUpdate(true);
        }
        result.tag = this.tag;
        result.bones = this.bones;
        result.animations = this.animations;
        return result;
    }

    /**
     * Turns this geometry into a plain triangle list in place.
     */
    private void deindex() {
        // Every buffer is expanded before the indices are cleared, because expand reads them.
        if (!this.isIndexed()) return;
        FloatArrayBuffer[] buffers = this.vertexBuffers();
        for (int k = 0; k < buffers.length; k++) {
            if (buffers[k].isEmpty()) continue;
            buffers[k].put(this.expand(buffers[k], VERTEX_ITEM_SIZES[k]));
            buffers[k].setNeedsUpdate(true);
        }
        this.indices.clear();
        this.indices.setNeedsUpdate(true);
    }

    /**
     * The buffer's items in triangle-corner order: through the indices when indexed, a plain copy
     * otherwise.
     */
    private float[] expand(FloatArrayBuffer buffer, int itemSize) {
        // Index entry i copies itemSize floats of vertex indices[i] to slot i: with indices
        // 0,1,2,2,1,3 and itemSize 2, vertex 2's pair lands in slots 2 and 3.
        float[] array = buffer.array();
        // A clone, so callers can put the result into another buffer without sharing the array.
        if (!this.isIndexed()) return array.clone();
        float[] result = new float[this.indices.length() * itemSize];
        for (int i = 0, length = this.indices.length(); i < length; i++) {
            System.arraycopy(array, this.indices.get(i) * itemSize, result, i * itemSize, itemSize);
        }
        return result;
    }

    /**
     * Appends the other geometry's one-per-vertex values to target. When only one side has them,
     * the other side's vertices get fill.
     */
    private static void mergeVertexValues(FloatArrayBuffer target, FloatArrayBuffer source, int targetVertices,
                                          int sourceVertices, float fill) {
        // Nothing is done when neither side has values. Otherwise the result is sized for both
        // vertex counts: 4 here plus 3 there gives 7 slots, such as [g,g,g,g,fill,fill,fill] when
        // only this side had values.
        if (target.isEmpty() && source.isEmpty()) return;
        float[] result = new float[targetVertices + sourceVertices];
        Arrays.fill(result, fill);
        if (!target.isEmpty()) {
            float[] array = target.array();
            // Math.min keeps a value array that is longer than its vertex count from spilling
            // over; slots it does not reach keep fill.
            System.arraycopy(array, 0, result, 0, Math.min(array.length, targetVertices));
        }
        if (!source.isEmpty()) {
            float[] array = source.array();
            System.arraycopy(array, 0, result, targetVertices, Math.min(array.length, sourceVertices));
        }
        target.put(result);
        target.setNeedsUpdate(true);
    }

    /**
     * A vertex's attribute values as a hash key.
     */
    private static final class VertexKey {
        private final float[] values;
        private final int hash;

        /**
         * The hash is taken once at construction and the array is kept without copying, so it must
         * not change afterwards.
         */
        VertexKey(float[] values) {
            this.values = values;
            this.hash = Arrays.hashCode(values);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof VertexKey && Arrays.equals(values, ((VertexKey) o).values);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Which side of a point or box alignTo puts the geometry on.
     */
    public enum AlignMode {
        NEGATIVE,
        POSITIVE
    }
}
