/*
 * Turns a mesh into OBJ text: export opens a buffered UTF-8 file writer and hands it to write,
 * which does all the work and can take any Writer. write bakes the world transform into the
 * positions and normals, emits the v, vt and vn lines, then walks the triangles in order, writing
 * f lines and a usemtl line whenever the group of a triangle's first corner changes. Position, uv
 * and normal share one index per vertex, so each face corner repeats the same number.
 */
package com.pelmerio.bricks3dengine.exporters;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.objects.Mesh;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a mesh as a Wavefront OBJ file that OBJLoader reads back: one object named after the
 * mesh, its vertices moved by the mesh's world transform, uvs and normals when the geometry has
 * them, and a "usemtl N" before the faces of each group N.
 */
public class OBJExporter {

    public void export(Mesh mesh, File file) throws IOException {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            write(mesh, writer);
        }
    }

    void write(Mesh mesh, Writer writer) throws IOException {
        Geometry geometry = mesh.getGeometry();
        // The world matrix is refreshed first so the baked positions use the mesh's current
        // transform.
        mesh.updateMatrixWorld();

        float[] vertices = geometry.vertices.toArray();
        Matrix4.applyToVector3Array(mesh.matrixWorld, vertices, 0, vertices.length);
        int vertexCount = vertices.length / 3;
        float[] normals = geometry.normals.toArray();
        // Normals and uvs are written only when they cover every vertex exactly, e.g. 4 vertices
        // need 12 normal floats and 8 uv floats; normals go through the normal matrix of the world
        // transform rather than the matrix itself.
        boolean hasNormals = normals.length == vertices.length;
        if (hasNormals) {
            Matrix3.applyToVector3Array(Matrix3.getNormalMatrix(Matrix3.getInstance(), mesh.matrixWorld), normals, 0, normals.length);
        }
        float[] uvs = geometry.uvs.toArray();
        boolean hasUVs = uvs.length == vertexCount * 2;
        // groups must hold one value per vertex; a face's group is read from its first corner
        // only.
        boolean hasGroups = geometry.groups.length() == vertexCount;

        // A null or empty name falls back to "Mesh".
        writer.write("o " + (mesh.getName() != null && !mesh.getName().isEmpty() ? mesh.getName() : "Mesh") + "\n");
        for (int i = 0; i < vertices.length; i += 3) {
            writer.write("v " + vertices[i] + " " + vertices[i + 1] + " " + vertices[i + 2] + "\n");
        }
        if (hasUVs) {
            for (int i = 0; i < uvs.length; i += 2) {
                writer.write("vt " + uvs[i] + " " + uvs[i + 1] + "\n");
            }
        }
        if (hasNormals) {
            for (int i = 0; i < normals.length; i += 3) {
                writer.write("vn " + normals[i] + " " + normals[i + 1] + " " + normals[i + 2] + "\n");
            }
        }

        boolean indexed = !geometry.indices.isEmpty();
        // Unindexed geometry treats each run of three vertices as a triangle; the loop skips
        // trailing corners that do not fill one, so 7 corners give 2 faces.
        int cornerCount = indexed ? geometry.indices.length() : vertexCount;
        // Starts at Integer.MIN_VALUE so the first face's group, unless it rounds to that extreme,
        // differs and opens a usemtl line; groups that alternate produce a line per change.
        int group = Integer.MIN_VALUE;
        for (int corner = 0; corner + 2 < cornerCount; corner += 3) {
            int a = indexed ? geometry.indices.get(corner) : corner;
            if (hasGroups) {
                // Group values are floats and are rounded to the nearest integer material number.
                int faceGroup = Math.round(geometry.groups.get(a));
                if (faceGroup != group) {
                    group = faceGroup;
                    writer.write("usemtl " + group + "\n");
                }
            }
            StringBuilder face = new StringBuilder("f");
            for (int k = 0; k < 3; k++) {
                // OBJ indices start at 1, hence the +1.
                int index = (indexed ? geometry.indices.get(corner + k) : corner + k) + 1;
                face.append(' ').append(index);
                // Corners take the form v, v/vt, v//vn or v/vt/vn; vertex 0 with normals but no
                // uvs writes 1//1.
                if (hasUVs || hasNormals) {
                    face.append('/');
                    if (hasUVs) {
                        face.append(index);
                    }
                    if (hasNormals) {
                        face.append('/').append(index);
                    }
                }
            }
            writer.write(face.append('\n').toString());
        }
    }
}
