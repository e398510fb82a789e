/*
 * Builds an indexed mesh for a tube of constant radius around a curve. The constructor samples a
 * point and a tangent at evenly spaced parameters along the curve. It then carries a normal and
 * binormal frame from ring to ring and places one ring of vertices, with normals and UVs, in each
 * frame. Finally it joins each pair of neighbouring rings with two triangles per quad and passes
 * the four arrays to the Geometry setters.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A tube of the given radius along a curve (2D curves lie in the xy plane). The rings follow the
 * curve with frames carried along it without twisting; arcStart and arcLength choose the part of
 * each ring that is built, a full turn by default.
 */
public class TubeGeometry extends Geometry {

    /**
     * Builds a full ring, from 0 to 2π, with an open tube.
     */
    public TubeGeometry(Curve path, float radius, int tubularSegments, int radialSegments) {
        this(path, radius, tubularSegments, radialSegments, 0, (float) Math.PI * 2, false);
    }

    public TubeGeometry(Curve path, float radius, int tubularSegments, int radialSegments,
                        float arcStart, float arcLength, boolean closed) {
        // Both ends get a ring, so tubularSegments 4 gives 5 rings. Each ring has one more vertex
        // than it has segments, so the seam column has its own UV value of 1.
        final int rings = tubularSegments + 1;
        final int ringSize = radialSegments + 1;
        final Vector3[] points = new Vector3[rings];
        final Vector3[] tangents = new Vector3[rings];
        final Vector3[] normals = new Vector3[rings];
        final Vector3[] binormals = new Vector3[rings];

        for (int i = 0; i < rings; i++) {
            float t = (float) i / tubularSegments;
            // On a closed tube the last ring reuses the point at t = 0, so both ends meet at the
            // same place.
            points[i] = pointAt(path, closed && i == tubularSegments ? 0 : t);
            // The tangent is a difference over ±0.0001 in t, clamped to 0..1. At the two ends it
            // becomes one-sided.
            float t0 = Math.max(0, t - 0.0001f);
            float t1 = Math.min(1, t + 0.0001f);
            tangents[i] = new Vector3().subVectors(pointAt(path, t1), pointAt(path, t0)).normalize();
        }

        // The first normal is any direction across the first tangent; each next one is the last
        // turned by the rotation between the two tangents.
        Vector3 first = tangents[0];
        // The helper is the axis on which the tangent has its smallest component, which keeps the
        // cross product away from zero. For example, tangent (0,0,1) picks (1,0,0), which gives
        // the normal (0,1,0).
        Vector3 helper = Math.abs(first.x) <= Math.abs(first.y) && Math.abs(first.x) <= Math.abs(first.z)
                ? new Vector3(1, 0, 0) : Math.abs(first.y) <= Math.abs(first.z) ? new Vector3(0, 1, 0) : new Vector3(0, 0, 1);
        normals[0] = new Vector3().crossVectors(first, helper).normalize();
        binormals[0] = new Vector3().crossVectors(first, normals[0]);
        for (int i = 1; i < rings; i++) {
            normals[i] = normals[i - 1].clone();
            Vector3 axis = new Vector3().crossVectors(tangents[i - 1], tangents[i]);
            float sinAngle = axis.length();
            // If two tangents are nearly parallel, the normal is copied unchanged. This avoids
            // dividing by a length close to zero.
            if (sinAngle > 1e-6f) {
                axis.multiplyScalar(1 / sinAngle);
                float cosAngle = Math.max(-1, Math.min(1, tangents[i - 1].dot(tangents[i])));
                // atan2 of the cross length and the clamped dot gives the bend angle in 0..π.
                rotate(normals[i], axis, (float) Math.atan2(sinAngle, cosAngle));
            }
            binormals[i] = new Vector3().crossVectors(tangents[i], normals[i]);
        }

        final float[] vertices = new float[rings * ringSize * 3];
        final float[] vertexNormals = new float[rings * ringSize * 3];
        final float[] uvs = new float[rings * ringSize * 2];
        for (int i = 0, v = 0; i < rings; i++) {
            Vector3 n = normals[i];
            Vector3 b = binormals[i];
            for (int j = 0; j < ringSize; j++, v++) {
                // j = radialSegments reaches arcStart + arcLength. The offset is −cos·normal +
                // sin·binormal, so angle 0 points along the negative normal.
                float angle = arcStart + (float) j / radialSegments * arcLength;
                float sin = (float) Math.sin(angle);
                float cos = -(float) Math.cos(angle);
                float nx = cos * n.x + sin * b.x;
                float ny = cos * n.y + sin * b.y;
                float nz = cos * n.z + sin * b.z;
                vertexNormals[v * 3] = nx;
                vertexNormals[v * 3 + 1] = ny;
                vertexNormals[v * 3 + 2] = nz;
                vertices[v * 3] = points[i].x + radius * nx;
                vertices[v * 3 + 1] = points[i].y + radius * ny;
                vertices[v * 3 + 2] = points[i].z + radius * nz;
                uvs[v * 2] = (float) i / tubularSegments;
                uvs[v * 2 + 1] = (float) j / radialSegments;
            }
        }

        // Each quad between two rings takes six indices: triangles a, b, d and b, c, d.
        final short[] indices = new short[tubularSegments * radialSegments * 6];
        for (int j = 1, n = 0; j <= tubularSegments; j++) {
            for (int i = 1; i <= radialSegments; i++) {
                // a and d lie on the previous ring, and b and c on the current one. For example,
                // with ringSize 9, j = 1 and i = 1, the indices are a = 0, b = 9, c = 10 and d =
                // 1.
                int a = ringSize * (j - 1) + (i - 1);
                int b = ringSize * j + (i - 1);
                int c = ringSize * j + i;
                int d = ringSize * (j - 1) + i;
                indices[n++] = (short) a;
                indices[n++] = (short) b;
                indices[n++] = (short) d;
                indices[n++] = (short) b;
                indices[n++] = (short) c;
                indices[n++] = (short) d;
            }
        }

        setVertices(vertices);
        setNormals(vertexNormals);
        setUVs(uvs);
        setIndices(indices);
    }

    private static Vector3 pointAt(Curve curve, float t) {
        // getPoint returns either a Vector3 or a Vector2; 2D points are placed at z = 0.
        Object point = curve.getPoint(t);
        if (point instanceof Vector3) {
            return ((Vector3) point).clone();
        }
        Vector2 point2 = (Vector2) point;
        return new Vector3(point2.x, point2.y, 0);
    }

    /**
     * Rodrigues' rotation of v about a unit axis.
     */
    private static void rotate(Vector3 v, Vector3 axis, float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // Computes v·cos + (axis × v)·sin + axis·(axis·v)·(1 − cos), where cx, cy and cz are axis
        // × v.
        float dot = axis.dot(v);
        float cx = axis.y * v.z - axis.z * v.y;
        float cy = axis.z * v.x - axis.x * v.z;
        float cz = axis.x * v.y - axis.y * v.x;
        v.set(v.x * cos + cx * sin + axis.x * dot * (1 - cos),
                v.y * cos + cy * sin + axis.y * dot * (1 - cos),
                v.z * cos + cz * sin + axis.z * dot * (1 - cos));
    }
}
