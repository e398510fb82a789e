package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * Mesh data held as flat buffers: positions, normals and skin data use 3 or 2 floats per vertex,
 * UVs use 2, and indices are shorts. Each instance gets its own id from a static counter, starting
 * at 1.
 */
public class Geometry {
    protected Box3 boundingBox;
    protected Sphere boundingSphere;
    public final int id = ++instanceCount;
    public final FloatArrayBuffer vertices = new FloatArrayBuffer(3);
    public final FloatArrayBuffer normals = new FloatArrayBuffer(3);
    public final FloatArrayBuffer uvs = new FloatArrayBuffer(2);
    public final ElementArrayBuffer indices = new ElementArrayBuffer();
    public final FloatArrayBuffer skinIndices = new FloatArrayBuffer(2);
    public final FloatArrayBuffer skinWeights = new FloatArrayBuffer(2);
    private static int instanceCount = 0;
    private JSONArray animations;
    private ArrayList<Bone> bones;

    public Geometry setVertices(float[] vertices) {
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

    public Geometry rotateX(float angleRad) {
        return applyMatrix4(Matrix4.makeRotationX(Matrix4.getInstance(), angleRad));
    }

    public Geometry rotateY(float angleRad) {
        return applyMatrix4(Matrix4.makeRotationY(Matrix4.getInstance(), angleRad));
    }

    public Geometry rotateZ(float angleRad) {
        return applyMatrix4(Matrix4.makeRotationZ(Matrix4.getInstance(), angleRad));
    }

    public Geometry mirrorX() {
        return applyMatrix4(Matrix4.makeScale(Matrix4.getInstance(), -1, 1, 1));
    }

    public Geometry mirrorY() {
        return applyMatrix4(Matrix4.makeScale(Matrix4.getInstance(), 1, -1, 1));
    }

    public Geometry mirrorZ() {
        return applyMatrix4(Matrix4.makeScale(Matrix4.getInstance(), 1, 1, -1));
    }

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
     * Positions are transformed in place. Normals go through the normal matrix derived from this
     * 4x4 rather than the 4x4 itself, so translation does not move them. Bounds are rebuilt only
     * if they were already computed, so bounds that are computed on demand stay that way.
     */
    public Geometry applyMatrix4(float[] matrix) {
        Matrix4.applyToVector3Array(matrix, this.vertices.array(), 0, this.vertices.length());
        if (!this.normals.isEmpty()) {
            float[] normalMatrix = Matrix3.getInstance();
            Matrix3.getNormalMatrix(normalMatrix, matrix);
            Matrix3.applyToVector3Array(normalMatrix, this.normals.array(), 0, this.normals.length());
            this.normals.setNeedsUpdate(true);
        }
        if (this.boundingBox != null) {
            this.computeBoundingBox();
        }
        if (this.boundingSphere != null) {
            this.computeBoundingSphere();
        }
        this.vertices.setNeedsUpdate(true);
        return this;
    }

    public ArrayList<Bone> getBones() {
        return bones;
    }

    public void setBones(ArrayList<Bone> bones) {
        this.bones = bones;
    }

    public JSONArray getAnimations() {
        return this.animations;
    }

    public void setAnimations(JSONArray animations) {
        this.animations = animations;
    }

    public boolean isIndexed() {
        return !this.indices.isEmpty();
    }

    /**
     * With indices, index is a position in the index array, and the triangle uses indices
     * index..index+2. Without indices, index is a float offset into the positions, and the corners
     * sit at +0, +3 and +6. For example, the second triangle is index 3 when indexed and index 9
     * when not.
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
        // A non-null matrix moves the corners, for example into world space. The stored positions
        // are left unchanged.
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
     * Existing normals are discarded and the buffer is resized to one normal per vertex.
     */
    public Geometry computeVertexNormals() {
        this.normals.put(new float[this.vertices.length()]);

        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();

        if (this.isIndexed()) {
            Vector3 cb = new Vector3();
            Vector3 ab = new Vector3();

            // The cross product (c-b)x(a-b) is added without being normalized. Larger faces
            // therefore weigh more in each shared vertex's sum, and a single normalize pass runs
            // at the end.
            for (int i = 0; i < this.indices.length(); i += 3) {
                int vA = this.indices.get(i + 0);
                int vB = this.indices.get(i + 1);
                int vC = this.indices.get(i + 2);
                this.getTriangleAt(i, a, b, c);
                cb.subVectors(c, b);
                ab.subVectors(a, b);
                cb.cross(ab);

                this.normals.setValue(vA, cb.x + this.normals.getX(vA), cb.y + this.normals.getY(vA), cb.z + this.normals.getZ(vA));
                this.normals.setValue(vB, cb.x + this.normals.getX(vB), cb.y + this.normals.getY(vB), cb.z + this.normals.getZ(vB));
                this.normals.setValue(vC, cb.x + this.normals.getX(vC), cb.y + this.normals.getY(vC), cb.z + this.normals.getZ(vC));
            }

            this.normalizeNormals();
        } else {
            // Each step of 9 floats is one triangle. Its face normal is written to all three
            // corners, which gives flat shading.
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
     * Empty positions leave the box as it was, either freshly created or from an earlier call.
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
     * Empty positions return null and leave any earlier sphere in place. The center is the box
     * center, and the radius is the farthest vertex from it. This always encloses every vertex but
     * is not necessarily the smallest sphere. Squared distances keep the loop to a single sqrt.
     */
    public Sphere computeBoundingSphere() {
        if (this.vertices.isEmpty()) {
            return null;
        }

        if (this.boundingSphere == null) {
            this.boundingSphere = new Sphere();
        }

        Box3 box = new Box3();
        Vector3 vector = new Vector3();

        box.setFromArray(this.vertices.array());
        box.getCenter(this.boundingSphere.center);

        float maxRadiusSq = 0;
        for (int i = 0; i < this.vertices.length(); i += 3) {
            vector.fromArray(this.vertices.array(), i);
            maxRadiusSq = Math.max(maxRadiusSq, this.boundingSphere.center.distanceToSquared(vector));
        }

        this.boundingSphere.radius = (float) Math.sqrt(maxRadiusSq);
        return this.boundingSphere;
    }

    /**
     * Can still return null when there are no positions.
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
     * The box is recomputed first so the offset reflects the current positions. For a box spanning
     * 0..4 on x, the geometry moves by -2.
     */
    public Geometry center() {
        this.computeBoundingBox();
        Vector3 offset = this.boundingBox.getCenter().negate();
        return this.translate(offset.x, offset.y, offset.z);
    }

    /**
     * Returns this itself when already non-indexed, otherwise a new geometry. Every index gets its
     * own vertex copy: 6 indices produce 18 position floats and 12 UV floats. Only positions,
     * normals and UVs are expanded.
     */
    public Geometry toNonIndexed() {
        if (!this.isIndexed()) return this;

        final Geometry result = new Geometry();

        final float[] vertices = !this.vertices.isEmpty()
                ? new float[this.indices.length() * 3] : null;

        final float[] normals = !this.normals.isEmpty()
                ? new float[this.indices.length() * 3] : null;

        final float[] uvs = !this.uvs.isEmpty()
                ? new float[this.indices.length() * 2] : null;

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

        this.indices.clear();

        return result;
    }

    /**
     * Appends the other geometry's buffers after this one's. A missing buffer on this side counts
     * as empty.
     */
    public Geometry merge(Geometry geometry) {
        if (geometry == null) {
            return this;
        }

        float[] geoVertices = geometry.vertices.array();
        float[] geoNormals = geometry.normals.array();
        float[] geoUVs = geometry.uvs.array();
        short[] geoIndices = geometry.indices.array();

        float[] myVertices = this.vertices.array();
        float[] myNormals = this.normals.array();
        float[] myUVs = this.uvs.array();
        short[] myIndices = this.indices.array();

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
            // Incoming indices are shifted by this geometry's vertex count. For example, with 4
            // existing vertices (12 floats), index 0 becomes 4. The short cast wraps if the sum
            // exceeds 32767.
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

    public int getDrawCount() {
        return this.vertices.count();
    }

    /**
     * Deep copy through copy(). The result is always a plain Geometry.
     */
    @Override
    public Geometry clone() {
        return new Geometry().copy(this);
    }

    /**
     * Buffer arrays are cloned, so the two geometries do not share storage. Bones and animations
     * are shared by reference. Empty source buffers leave this geometry's matching buffers
     * unchanged.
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

        this.bones = source.getBones();
        this.animations = source.getAnimations();

        this.vertices.setNeedsUpdate(true);
        this.normals.setNeedsUpdate(true);
        this.uvs.setNeedsUpdate(true);
        this.indices.setNeedsUpdate(true);
        return this;
    }
}
