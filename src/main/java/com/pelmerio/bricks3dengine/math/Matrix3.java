package com.pelmerio.bricks3dengine.math;

/**
 * Operations on 3x3 matrices stored as float[9] in column-major order: element (row r, column c)
 * is m[c * 3 + r]. Which argument is written to is said on each method; it may also be one of the
 * inputs.
 */
public final class Matrix3 {

    /**
     * Shared all-zero matrix: read it, never change it.
     */
    public static final float[] zero = new float[9];

    private Matrix3() {
    }

    /**
     * A new identity matrix.
     */
    public static float[] getInstance() {
        float[] m = new float[9];
        m[0] = m[4] = m[8] = 1;
        return m;
    }

    /**
     * out = a * b.
     */
    public static float[] multiplyMatrices(float[] out, float[] a, float[] b) {
        float a11 = a[0], a12 = a[3], a13 = a[6];
        float a21 = a[1], a22 = a[4], a23 = a[7];
        float a31 = a[2], a32 = a[5], a33 = a[8];
        float b11 = b[0], b12 = b[3], b13 = b[6];
        float b21 = b[1], b22 = b[4], b23 = b[7];
        float b31 = b[2], b32 = b[5], b33 = b[8];

        out[0] = a11 * b11 + a12 * b21 + a13 * b31;
        out[3] = a11 * b12 + a12 * b22 + a13 * b32;
        out[6] = a11 * b13 + a12 * b23 + a13 * b33;
        out[1] = a21 * b11 + a22 * b21 + a23 * b31;
        out[4] = a21 * b12 + a22 * b22 + a23 * b32;
        out[7] = a21 * b13 + a22 * b23 + a23 * b33;
        out[2] = a31 * b11 + a32 * b21 + a33 * b31;
        out[5] = a31 * b12 + a32 * b22 + a33 * b32;
        out[8] = a31 * b13 + a32 * b23 + a33 * b33;
        return out;
    }

    /**
     * out = transpose of m (out comes last here).
     */
    public static float[] transpose(float[] m, float[] out) {
        float m1 = m[1], m2 = m[2], m3 = m[3], m5 = m[5], m6 = m[6], m7 = m[7];
        out[0] = m[0];
        out[4] = m[4];
        out[8] = m[8];
        out[1] = m3;
        out[3] = m1;
        out[2] = m6;
        out[6] = m2;
        out[5] = m7;
        out[7] = m5;
        return out;
    }

    /**
     * m = m * diag(scale): each column is multiplied by the matching component.
     */
    public static float[] scale(float[] m, Vector3 scale) {
        m[0] *= scale.x;
        m[1] *= scale.x;
        m[2] *= scale.x;
        m[3] *= scale.y;
        m[4] *= scale.y;
        m[5] *= scale.y;
        m[6] *= scale.z;
        m[7] *= scale.z;
        m[8] *= scale.z;
        return m;
    }

    /**
     * m = the rotation of q (unit length).
     */
    public static float[] setRotationFromQuaternion(float[] m, Quaternion q) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2;
        float yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;

        m[0] = 1 - (yy + zz);
        m[3] = xy - wz;
        m[6] = xz + wy;
        m[1] = xy + wz;
        m[4] = 1 - (xx + zz);
        m[7] = yz - wx;
        m[2] = xz - wy;
        m[5] = yz + wx;
        m[8] = 1 - (xx + yy);
        return m;
    }

    /**
     * out = m * v.
     */
    public static Vector3 transform(float[] m, Vector3 v, Vector3 out) {
        float x = v.x, y = v.y, z = v.z;
        return out.set(m[0] * x + m[3] * y + m[6] * z,
                m[1] * x + m[4] * y + m[7] * z,
                m[2] * x + m[5] * y + m[8] * z);
    }

    /**
     * out = m * v (same as transform).
     */
    public static Vector3 multiplyVectors(float[] m, Vector3 v, Vector3 out) {
        return transform(m, v, out);
    }

    /**
     * out = the normal matrix of the 4x4 m4: the inverse transpose of its upper 3x3, which keeps
     * normals perpendicular to surfaces under non-uniform scale. A singular m4 gives zeros.
     */
    public static float[] getNormalMatrix(float[] out, float[] m4) {
        float a11 = m4[0], a12 = m4[4], a13 = m4[8];
        float a21 = m4[1], a22 = m4[5], a23 = m4[9];
        float a31 = m4[2], a32 = m4[6], a33 = m4[10];

        float c11 = a22 * a33 - a23 * a32;
        float c12 = a23 * a31 - a21 * a33;
        float c13 = a21 * a32 - a22 * a31;
        float det = a11 * c11 + a12 * c12 + a13 * c13;
        float inv = det != 0 ? 1 / det : 0;

        // The inverse transpose equals the cofactor matrix divided by the determinant.
        out[0] = c11 * inv;
        out[3] = c12 * inv;
        out[6] = c13 * inv;
        out[1] = (a13 * a32 - a12 * a33) * inv;
        out[4] = (a11 * a33 - a13 * a31) * inv;
        out[7] = (a12 * a31 - a11 * a32) * inv;
        out[2] = (a12 * a23 - a13 * a22) * inv;
        out[5] = (a13 * a21 - a11 * a23) * inv;
        out[8] = (a11 * a22 - a12 * a21) * inv;
        return out;
    }

    /**
     * Transforms, in place, the (x, y, z) triples in length floats of array from offset, and
     * normalizes each: meant for normals with a normal matrix.
     */
    public static void applyToVector3Array(float[] m, float[] array, int offset, int length) {
        for (int i = offset, end = offset + length; i + 2 < end; i += 3) {
            float x = array[i], y = array[i + 1], z = array[i + 2];
            float nx = m[0] * x + m[3] * y + m[6] * z;
            float ny = m[1] * x + m[4] * y + m[7] * z;
            float nz = m[2] * x + m[5] * y + m[8] * z;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len > 0) {
                nx /= len;
                ny /= len;
                nz /= len;
            }
            array[i] = nx;
            array[i + 1] = ny;
            array[i + 2] = nz;
        }
    }

    /**
     * Eigenvalues of the symmetric matrix m by Jacobi rotations: they are written to the diagonal
     * of out (out[0], out[4], out[8]) and the rest of out is zeroed. m is left unchanged.
     */
    public static float[] diagonalize(float[] m, float[] out) {
        double[][] a = new double[3][3];
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 3; r++) {
                a[r][c] = m[c * 3 + r];
            }
        }
        for (int sweep = 0; sweep < 50; sweep++) {
            // The largest off-diagonal element is zeroed by one rotation per step.
            int p = 0, q = 1;
            double max = Math.abs(a[0][1]);
            if (Math.abs(a[0][2]) > max) {
                p = 0;
                q = 2;
                max = Math.abs(a[0][2]);
            }
            if (Math.abs(a[1][2]) > max) {
                p = 1;
                q = 2;
                max = Math.abs(a[1][2]);
            }
            if (max < 1e-12) {
                break;
            }
            double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
            double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
            if (theta == 0) {
                t = 1;
            }
            double c = 1 / Math.sqrt(t * t + 1);
            double s = t * c;
            for (int k = 0; k < 3; k++) {
                double akp = a[k][p], akq = a[k][q];
                a[k][p] = c * akp - s * akq;
                a[k][q] = s * akp + c * akq;
            }
            for (int k = 0; k < 3; k++) {
                double apk = a[p][k], aqk = a[q][k];
                a[p][k] = c * apk - s * aqk;
                a[q][k] = s * apk + c * aqk;
            }
        }
        for (int i = 0; i < 9; i++) {
            out[i] = 0;
        }
        out[0] = (float) a[0][0];
        out[4] = (float) a[1][1];
        out[8] = (float) a[2][2];
        return out;
    }
}
