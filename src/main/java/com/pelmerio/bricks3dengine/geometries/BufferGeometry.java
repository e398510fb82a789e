/*
 * Keeps a mesh as flat arrays of positions, normals and texture coordinates, with optional short
 * indices, and copies them into native-order direct buffers on request. Every method that changes
 * the arrays sets buffersNeedUpdate; updateDataBuffers rebuilds the buffers but leaves the flag as
 * it is, so only setBuffersNeedUpdate clears it. fromGeometry flattens a face-based Geometry into
 * one vertex per face corner and derives material groups from runs of faces. toNonIndexed expands
 * indices into plain per-vertex arrays, and merge appends another geometry's arrays and groups
 * onto this one.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.Face3;
import com.pelmerio.bricks3dengine.Matrix3;
import com.pelmerio.bricks3dengine.Matrix4;
import com.pelmerio.bricks3dengine.Vector2;
import com.pelmerio.bricks3dengine.Vector3;
import com.pelmerio.bricks3dengine.objects.Group;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Geometry stored as flat arrays of vertices, normals, uvs and indices, which are
 * copied into direct buffers for rendering.<br/>
 * For a non-indexed BufferGeometry, vertices are just a list of floats: [ x, y, z, x, y, z, ... ].
 * An indexed geometry also has a list of indices. For example: [ 0, 1, 2, 0, 2, 3, ... ].
 */
public class BufferGeometry {

    /**
     * Positions and normals are xyz triples and uvs are uv pairs, so vertex k starts at float 3k
     * in the first two arrays and at 2k in uvs.
     */
    protected float[] vertices, normals, uvs;
    /**
     * Entries are vertex numbers, not float offsets; toNonIndexed reads them as unsigned, so up to
     * 65535 vertices can be addressed.
     */
    protected short[] indices;
    protected ShortBuffer indicesBuffer;
    /**
     * Built only by updateDataBuffers; they stay null until its first call and do not follow later
     * array edits until it runs again.
     */
    protected FloatBuffer verticesBuffer, normalsBuffer, uvsBuffer;
    /**
     * Stored and returned as given; no method in this class reads them.
     */
    protected int verticesBufferIdx, normalsBufferIdx, uvsBufferIdx, indicesBufferIdx;
    /**
     * False after construction and raised by each method that replaces or edits an array.
     */
    protected boolean buffersNeedUpdate;

    /**
     * List of the groups of vertices by the material index.
     */
    protected ArrayList<Group> groups;

    public BufferGeometry() {
        buffersNeedUpdate = false;
        groups = new ArrayList<>();
    }

    /**
     * The array is kept by reference, so later edits made through the caller's array reach this
     * geometry without raising the flag.
     */
    public void setVertices(float[] _vertices) {
        vertices = _vertices;
        buffersNeedUpdate = true;
    }

    public void setUVs(float[] _uvs) {
        uvs = _uvs;
        buffersNeedUpdate = true;
    }

    public void setNormals(float[] _normals) {
        normals = _normals;
        buffersNeedUpdate = true;
    }

    public void setIndices(short[] _indices) {
        indices = _indices;
        buffersNeedUpdate = true;
    }

    public float[] getVertices() {
        return vertices;
    }

    public float[] getUVs() {
        return uvs;
    }

    public float[] getNormals() {
        return normals;
    }

    public short[] getIndices() {
        return indices;
    }

    public FloatBuffer getVerticesBuffer() {
        return verticesBuffer;
    }

    public FloatBuffer getUVsBuffer() {
        return uvsBuffer;
    }

    public FloatBuffer getNormalsBuffer() {
        return normalsBuffer;
    }

    public ShortBuffer getIndicesBuffer() {
        return indicesBuffer;
    }

    /**
     * Each rotate or translate call builds a fresh Matrix4 and goes through applyMatrix, so the
     * same null rules hold.
     */
    public BufferGeometry rotateX(float angle) {
        Matrix4 m1 = new Matrix4();
        m1.makeRotationX(angle);
        this.applyMatrix(m1);

        return this;
    }

    public BufferGeometry rotateY(float angle) {
        Matrix4 m1 = new Matrix4();
        m1.makeRotationY(angle);
        this.applyMatrix(m1);

        return this;
    }

    public BufferGeometry rotateZ(float angle) {
        Matrix4 m1 = new Matrix4();
        m1.makeRotationZ(angle);
        this.applyMatrix(m1);

        return this;
    }

    public BufferGeometry translate(float x, float y, float z) {
        Matrix4 m1 = new Matrix4();
        m1.makeTranslation(x, y, z);
        this.applyMatrix(m1);

        return this;
    }

    /**
     * Positions take the full matrix; normals take the Matrix3 from getNormalMatrix instead and
     * are skipped when absent. vertices must not be null.
     */
    public BufferGeometry applyMatrix(Matrix4 matrix) {
        matrix.applyToVector3Array(vertices, 0, vertices.length);

        if (normals != null) {
            Matrix3 matrix3 = new Matrix3().getNormalMatrix(matrix);
            matrix3.applyToVector3Array(normals, 0, normals.length);
        }

        buffersNeedUpdate = true;

        return this;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    public void addGroup(Group group) {
        groups.add(group);
    }

    /**
     * Returns true if the geometry is an indexed buffer geometry.
     */
    public boolean isIndexed() {
        // An empty index array counts as non-indexed.
        return indices != null && indices.length > 0;
    }

    /**
     * Creates a new Geometry instance with data from this BufferGeometry instance.
     */
    public Geometry toGeometry() {
        return new Geometry().fromBufferGeometry(this);
    }

    /**
     * Returns a new instance of BufferGeometry in which the geometry is not indexed.
     */
    public BufferGeometry toNonIndexed() {
        // When there are no indices, the result is this same object, so changes to it change this
        // geometry.
        BufferGeometry bufferGeometry = this;
        
        if (isIndexed()) {
            bufferGeometry = new BufferGeometry();
            
            // Each index becomes one output vertex: 6 indices give 18 position floats, 18 normal
            // floats and 12 uv floats. normals and uvs must both be present. The new geometry gets
            // no indices and no groups.
            float[] vertices = new float[indices.length * 3];
            float[] normals = new float[indices.length * 3];
            float[] uvs = new float[indices.length * 2];
            
            int vo = 0;
            int uvo = 0;
            for (int i = 0; i < indices.length; i++) {
                // Masking reads the short as unsigned: index 40000 is stored as -25536, and the
                // mask turns it back into 40000, giving float offset 120000.
                int idx = (indices[i] & 0xFFFF) * 3;

                vertices[vo] = this.vertices[idx];
                vertices[vo+1] = this.vertices[idx+1];
                vertices[vo+2] = this.vertices[idx+2];

                normals[vo] = this.normals[idx];
                normals[vo+1] = this.normals[idx+1];
                normals[vo+2] = this.normals[idx+2];

                idx = (indices[i] & 0xFFFF) * 2;
                uvs[uvo] = this.uvs[idx];
                uvs[uvo+1] = this.uvs[idx+1];
                
                vo += 3;
                uvo += 2;
            }
            
            bufferGeometry.setVertices(vertices);
            bufferGeometry.setNormals(normals);
            bufferGeometry.setUVs(uvs);
        }

        return bufferGeometry;
    }

    /**
     * Computes groups derived from the material indexes arranged in the faces list of the geometry.
     */
    private void computeGroups(Geometry geometry) {
        // Each run of consecutive faces with the same material index becomes one group, with start
        // and count counted in vertices at 3 per face. Materials [0, 0, 1] give (start 0, count 6,
        // material 0) and (6, 3, 1). Starting at -1 makes the first face open a group unless its
        // own index is -1. No faces give an empty list. The previous groups are replaced.
        ArrayList<Face3> faces = geometry.getFaces();
        int materialIndex = -1;

        ArrayList<Group> groups = new ArrayList<>();
        Group group = null;
        int i = 0;
        for (; i < faces.size(); i++) {
            Face3 face = faces.get(i);
            if (face.materialIndex != materialIndex) {
                materialIndex = face.materialIndex;

                if (group != null) {
                    group.count = (i * 3) - group.start;
                    groups.add(group);
                }

                group = new Group(i * 3, 0, materialIndex);
            }
        }

        // After the loop, i equals the face count, which closes the last open run.
        if (group != null) {
            group.count = (i * 3) - group.start;
            groups.add(group);
        }

        this.groups = groups;
    }

    /**
     * Fills this BufferGeometry instance with data from the geometry object passed by parameter.
     */
    public BufferGeometry fromGeometry(Geometry geometry) {
        ArrayList<Vector3> vertices = geometry.getVertices();
        ArrayList<Face3> faces = geometry.getFaces();
        ArrayList<Vector2[]> faceVertexUVs = geometry.getFaceVertexUVs();

        // Nine floats per face, three corners of xyz. faceVertexUVs needs an entry for every face,
        // because each face reads its uvs by the same position.
        this.vertices = new float[faces.size() * 3 * 3];
        this.normals = new float[faces.size() * 3 * 3];
        this.uvs = new float[faceVertexUVs.size() * 2 * 3];

        for (int i = 0, vo = 0, uvo = 0; i < faces.size(); i++) {
            Face3 face = faces.get(i);

            Vector3 v1 = vertices.get(face.a);
            Vector3 v2 = vertices.get(face.b);
            Vector3 v3 = vertices.get(face.c);

            Vector3 faceNormal = face.getNormal();
            // Per-corner normals are used when the face has them; otherwise the face normal is
            // copied to all three corners, which gives flat shading.
            Vector3[] faceVertexNormals = face.getVertexNormals();
            Vector2[] vertexUVs = faceVertexUVs.get(i);

            this.vertices[vo] = v1.x;
            this.vertices[vo + 1] = v1.y;
            this.vertices[vo + 2] = v1.z;
            this.vertices[vo + 3] = v2.x;
            this.vertices[vo + 4] = v2.y;
            this.vertices[vo + 5] = v2.z;
            this.vertices[vo + 6] = v3.x;
            this.vertices[vo + 7] = v3.y;
            this.vertices[vo + 8] = v3.z;

            if (faceVertexNormals != null) {
                Vector3 n1 = faceVertexNormals[0];
                Vector3 n2 = faceVertexNormals[1];
                Vector3 n3 = faceVertexNormals[2];

                this.normals[vo] = n1.x;
                this.normals[vo + 1] = n1.y;
                this.normals[vo + 2] = n1.z;
                this.normals[vo + 3] = n2.x;
                this.normals[vo + 4] = n2.y;
                this.normals[vo + 5] = n2.z;
                this.normals[vo + 6] = n3.x;
                this.normals[vo + 7] = n3.y;
                this.normals[vo + 8] = n3.z;

            } else {
                this.normals[vo] = faceNormal.x;
                this.normals[vo + 1] = faceNormal.y;
                this.normals[vo + 2] = faceNormal.z;
                this.normals[vo + 3] = faceNormal.x;
                this.normals[vo + 4] = faceNormal.y;
                this.normals[vo + 5] = faceNormal.z;
                this.normals[vo + 6] = faceNormal.x;
                this.normals[vo + 7] = faceNormal.y;
                this.normals[vo + 8] = faceNormal.z;
            }

            this.uvs[uvo] = vertexUVs[0].x;
            this.uvs[uvo + 1] = vertexUVs[0].y;
            this.uvs[uvo + 2] = vertexUVs[1].x;
            this.uvs[uvo + 3] = vertexUVs[1].y;
            this.uvs[uvo + 4] = vertexUVs[2].x;
            this.uvs[uvo + 5] = vertexUVs[2].y;

            vo += 9;
            uvo += 6;

        }

        // Groups are rebuilt from the faces, and any groups added earlier are discarded.
        computeGroups(geometry);

        buffersNeedUpdate = true;

        return this;
    }
    
    public int getVerticesBufferIdx(){
        return verticesBufferIdx;
    }
    
    public void setVerticesBufferIdx(int idx){
        verticesBufferIdx = idx;
    }
    
    public int getNormalsBufferIdx(){
        return normalsBufferIdx;
    }
    
    public void setNormalsBufferIdx(int idx){
        normalsBufferIdx = idx;
    }
    
    public int getUVsBufferIdx(){
        return uvsBufferIdx;
    }
    
    public void setUVsBufferIdx(int idx){
        uvsBufferIdx = idx;
    }
    
    public int getIndicesBufferIdx(){
        return indicesBufferIdx;
    }
    
    public void setIndicesBufferIdx(int idx){
        indicesBufferIdx = idx;
    }
    
    public boolean isBuffersNeedUpdate(){
        return buffersNeedUpdate;
    }
    
    public void setBuffersNeedUpdate(boolean needUpdate){
        buffersNeedUpdate = needUpdate;
    }
    
    /**
     * Appends the other geometry's data after this one's. Any attribute missing on either side
     * becomes null in the result. this.vertices must not be null, because the index offset is
     * taken from its length.
     */
    public BufferGeometry merge(BufferGeometry geometry, int materialOffset) {
        float[] vertices = geometry.getVertices();
        float[] normals = geometry.getNormals();
        short[] indices = geometry.getIndices();
        float[] uvs = geometry.getUVs();
        ArrayList<Group> groups = geometry.getGroups();
        
        float[] thisVertices = this.getVertices();
        float[] thisNormals = this.getNormals();
        short[] thisIndices = this.getIndices();
        float[] thisUVs = this.getUVs();
        ArrayList<Group> thisGroups = this.getGroups();
        
        // an attribute missing on either side is dropped from the result
        if(vertices != null && thisVertices != null){
            float[] vertices2 = Arrays.copyOf(thisVertices, thisVertices.length + vertices.length);
            System.arraycopy(vertices, 0, vertices2, thisVertices.length, vertices.length);
            vertices = vertices2;
        } else {
            vertices = null;
        }
        
        if(normals != null && thisNormals != null){
            float[] normals2 = Arrays.copyOf(thisNormals, thisNormals.length + normals.length);
            System.arraycopy(normals, 0, normals2, thisNormals.length, normals.length);
            normals = normals2;
        } else {
            normals = null;
        }
        
        // The vertex count before the merge. Incoming indices and group starts are shifted by it
        // so that they still point at their own vertices.
        int offset = thisVertices.length / 3;
        
        if(indices != null && thisIndices != null){
            short[] indices2 = Arrays.copyOf(thisIndices, thisIndices.length + indices.length);
            for(int i = 0; i < indices.length; i++){
                // With 4 existing vertices, an incoming index 2 becomes 6. The sum is cast back to
                // short.
                indices2[thisIndices.length + i] = (short) (indices[i] + offset);
            }
            
            indices = indices2;
        } else {
            indices = null;
        }
        
        if(uvs != null && thisUVs != null){
            float[] uvs2 = Arrays.copyOf(thisUVs, thisUVs.length + uvs.length);
            System.arraycopy(uvs, 0, uvs2, thisUVs.length, uvs.length);
            uvs = uvs2;
        } else {
            uvs = null;
        }
        
        // Incoming group starts are shifted by the existing vertex count, and material indices by
        // materialOffset. Example: 9 existing vertices turn an incoming start 3 into 12. If
        // either side has no groups, none are added.
        if(groups.size() > 0 && thisGroups.size() > 0){
            for(Group group : groups){
                addGroup(new Group(group.start + offset, group.count, group.materialIndex + materialOffset));
            }
        }
        
        // Arrays are replaced here; groups were already appended to the existing list above.
        this.vertices = vertices;
        this.normals = normals;
        this.indices = indices;
        this.uvs = uvs;
        
        buffersNeedUpdate = true;
        
        return this;
    }
    
    public BufferGeometry merge(BufferGeometry geometry) {
        return merge(geometry, 0);
    }
    
    /**
     * Allocates a fresh direct buffer for each non-null array: 4 bytes per float, 2 per short, in
     * native byte order. A null array leaves its previous buffer in place.
     */
    public void updateDataBuffers(){
        if(vertices != null){
            verticesBuffer = null;
            ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
            bb.order(ByteOrder.nativeOrder());
            // On the next line the buffer is filled and rewound to position 0, so readers start at
            // its first element. The cast makes the call go through Buffer.position.
            verticesBuffer = bb.asFloatBuffer();
            ((Buffer) verticesBuffer.put(vertices)).position(0);
        }
        
        if(normals != null){
            normalsBuffer = null;
            ByteBuffer bb = ByteBuffer.allocateDirect(normals.length * 4);
            bb.order(ByteOrder.nativeOrder());
            normalsBuffer = bb.asFloatBuffer();
            ((Buffer) normalsBuffer.put(normals)).position(0);
        }
        
        if(uvs != null){
            uvsBuffer = null;
            ByteBuffer bb = ByteBuffer.allocateDirect(uvs.length * 4);
            bb.order(ByteOrder.nativeOrder());
            uvsBuffer = bb.asFloatBuffer();
            ((Buffer) uvsBuffer.put(uvs)).position(0);
        }
        
        if(indices != null){
            indicesBuffer = null;
            ByteBuffer bb = ByteBuffer.allocateDirect(indices.length * 2);
            bb.order(ByteOrder.nativeOrder());
            indicesBuffer = bb.asShortBuffer();
            ((Buffer) indicesBuffer.put(indices)).position(0);
        }
    }
    
    /**
     * Mirrors each v coordinate, so 0.25 becomes 0.75. uvs must not be null.
     */
    public BufferGeometry flipUVsY(){
        for(int i = 0; i < uvs.length; i+=2){
            uvs[i+1] = 1 - uvs[i+1];
        }
        
        buffersNeedUpdate = true;
        
        return this;
    }
    
    /**
     * Adds x to every u and y to every v; 0.2 with x 0.5 becomes 0.7.
     */
    public BufferGeometry setUVsOffset(float x, float y){
        for(int i = 0; i < uvs.length; i += 2){
            uvs[i] += x;
            uvs[i+1] += y;
        }
        
        buffersNeedUpdate = true;
        
        return this;
    }
    
    /**
     * start and end are offsets into the uv float array, not vertex numbers. With an even start,
     * the loop visits u values only. Each u above 0.5 becomes value2, and the others become
     * value1; u 0.7 becomes value2.
     */
    public BufferGeometry setUVsOffsetX(int start, int end, float value1, float value2){
        for(int i = start; i < end; i+=2){
            uvs[i] = uvs[i] > 0.5f? value2 : value1;
        }
        
        buffersNeedUpdate = true;
        
        return this;
    }
    
    /**
     * Scales every u by s and every v by t; with s 2, u 0.5 becomes 1.0.
     */
    public BufferGeometry setUVsRepeat(float s, float t){
        for(int i = 0; i < uvs.length; i+=2){
            uvs[i] *= s;
            uvs[i+1] *= t;
        }
        
        buffersNeedUpdate = true;
        
        return this;
    }
}
