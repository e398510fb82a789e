/*
 * Static helpers that build, combine, invert and take apart 4x4 affine transforms held in
 * caller-owned float arrays; the class keeps no state of its own. set is the common writer behind
 * the make* builders. compose and decompose form a pair: decompose uses determinant and
 * Quaternion.setFromRotationMatrix to recover what compose packed. getInverse and determinant use
 * the same cofactor terms. multiplyMatrices, getInverse and extractRotation read all their inputs
 * into locals before the first write, which is what lets the output alias an input; only
 * getInstance and decompose allocate arrays.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * Operations on 4x4 matrices stored as float[16] in column-major order: element (row r, column c)
 * is m[c * 4 + r], so the translation is m[12], m[13], m[14]. The matrix written to comes first
 * in the arguments (copy excepted, which goes from source to target), and it may also be one of
 * the inputs.
 */
public final class Matrix4 {

    private Matrix4() {
    }

    /**
     * A new identity matrix.
     */
    public static float[] getInstance() {
        return identity(new float[16]);
    }

    /**
     * Clears every entry, not just the diagonal, so a reused array that holds an old transform
     * comes out as a clean identity; getInverse uses this for its determinant-0 fallback.
     */
    static float[] identity(float[] m) {
        for (int i = 0; i < 16; i++) {
            m[i] = 0;
        }
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    /**
     * The arguments are in row order (as the matrix is written on paper), for example
     * set(m, 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1) is a translation.
     */
    public static float[] set(float[] m,
                              float n11, float n12, float n13, float n14,
                              float n21, float n22, float n23, float n24,
                              float n31, float n32, float n33, float n34,
                              float n41, float n42, float n43, float n44) {
        // Each source line fills one row. Because columns are contiguous, a row's four entries sit
        // 4 apart (r, r + 4, r + 8, r + 12). For example, n14 (row 1, column 4) lands in m[12],
        // the x translation.
        m[0] = n11; m[4] = n12; m[8] = n13; m[12] = n14;
        m[1] = n21; m[5] = n22; m[9] = n23; m[13] = n24;
        m[2] = n31; m[6] = n32; m[10] = n33; m[14] = n34;
        m[3] = n41; m[7] = n42; m[11] = n43; m[15] = n44;
        return m;
    }

    /**
     * Copies source into target and returns target.
     */
    public static float[] copy(float[] source, float[] target) {
        System.arraycopy(source, 0, target, 0, 16);
        return target;
    }

    /**
     * Writes m into array at offset (16 floats).
     */
    public static float[] toArray(float[] m, float[] array, int offset) {
        System.arraycopy(m, 0, array, offset, 16);
        return array;
    }

    /**
     * out = a * b: b is applied first, then a.
     */
    public static float[] multiplyMatrices(float[] out, float[] a, float[] b) {
        // All 32 inputs are read before any write, so out may be a or b; writing into out while
        // reading would corrupt later terms. Example: if a is a translation with a14 = 5 and b is
        // the identity, out[12] = a11*0 + a12*0 + a13*0 + a14*1 = 5.
        float a11 = a[0], a12 = a[4], a13 = a[8], a14 = a[12];
        float a21 = a[1], a22 = a[5], a23 = a[9], a24 = a[13];
        float a31 = a[2], a32 = a[6], a33 = a[10], a34 = a[14];
        float a41 = a[3], a42 = a[7], a43 = a[11], a44 = a[15];

        float b11 = b[0], b12 = b[4], b13 = b[8], b14 = b[12];
        float b21 = b[1], b22 = b[5], b23 = b[9], b24 = b[13];
        float b31 = b[2], b32 = b[6], b33 = b[10], b34 = b[14];
        float b41 = b[3], b42 = b[7], b43 = b[11], b44 = b[15];

        out[0] = a11 * b11 + a12 * b21 + a13 * b31 + a14 * b41;
        out[4] = a11 * b12 + a12 * b22 + a13 * b32 + a14 * b42;
        out[8] = a11 * b13 + a12 * b23 + a13 * b33 + a14 * b43;
        out[12] = a11 * b14 + a12 * b24 + a13 * b34 + a14 * b44;

        out[1] = a21 * b11 + a22 * b21 + a23 * b31 + a24 * b41;
        out[5] = a21 * b12 + a22 * b22 + a23 * b32 + a24 * b42;
        out[9] = a21 * b13 + a22 * b23 + a23 * b33 + a24 * b43;
        out[13] = a21 * b14 + a22 * b24 + a23 * b34 + a24 * b44;

        out[2] = a31 * b11 + a32 * b21 + a33 * b31 + a34 * b41;
        out[6] = a31 * b12 + a32 * b22 + a33 * b32 + a34 * b42;
        out[10] = a31 * b13 + a32 * b23 + a33 * b33 + a34 * b43;
        out[14] = a31 * b14 + a32 * b24 + a33 * b34 + a34 * b44;

        out[3] = a41 * b11 + a42 * b21 + a43 * b31 + a44 * b41;
        out[7] = a41 * b12 + a42 * b22 + a43 * b32 + a44 * b42;
        out[11] = a41 * b13 + a42 * b23 + a43 * b33 + a44 * b43;
        out[15] = a41 * b14 + a42 * b24 + a43 * b34 + a44 * b44;
        return out;
    }

    /**
     * out = inverse of m. A singular m (determinant 0) gives the identity.
     */
    public static float[] getInverse(float[] out, float[] m) {
        float n11 = m[0], n21 = m[1], n31 = m[2], n41 = m[3];
        float n12 = m[4], n22 = m[5], n32 = m[6], n42 = m[7];
        float n13 = m[8], n23 = m[9], n33 = m[10], n43 = m[11];
        float n14 = m[12], n24 = m[13], n34 = m[14], n44 = m[15];

        // t11..t14 are the cofactors of n11, n21, n31, n41. det below is the Laplace expansion
        // down the first column, and the same four terms become out[0], out[4], out[8], out[12].
        float t11 = n23 * n34 * n42 - n24 * n33 * n42 + n24 * n32 * n43 - n22 * n34 * n43 - n23 * n32 * n44 + n22 * n33 * n44;
        float t12 = n14 * n33 * n42 - n13 * n34 * n42 - n14 * n32 * n43 + n12 * n34 * n43 + n13 * n32 * n44 - n12 * n33 * n44;
        float t13 = n13 * n24 * n42 - n14 * n23 * n42 + n14 * n22 * n43 - n12 * n24 * n43 - n13 * n22 * n44 + n12 * n23 * n44;
        float t14 = n14 * n23 * n32 - n13 * n24 * n32 - n14 * n22 * n33 + n12 * n24 * n33 + n13 * n22 * n34 - n12 * n23 * n34;

        float det = n11 * t11 + n21 * t12 + n31 * t13 + n41 * t14;
        // Only an exact 0 takes this branch. In that case out is overwritten with the identity
        // rather than left as it was.
        if (det == 0) {
            return identity(out);
        }
        // One reciprocal, then sixteen multiplications.
        float detInv = 1 / det;

        out[0] = t11 * detInv;
        out[1] = (n24 * n33 * n41 - n23 * n34 * n41 - n24 * n31 * n43 + n21 * n34 * n43 + n23 * n31 * n44 - n21 * n33 * n44) * detInv;
        out[2] = (n22 * n34 * n41 - n24 * n32 * n41 + n24 * n31 * n42 - n21 * n34 * n42 - n22 * n31 * n44 + n21 * n32 * n44) * detInv;
        out[3] = (n23 * n32 * n41 - n22 * n33 * n41 - n23 * n31 * n42 + n21 * n33 * n42 + n22 * n31 * n43 - n21 * n32 * n43) * detInv;

        out[4] = t12 * detInv;
        out[5] = (n13 * n34 * n41 - n14 * n33 * n41 + n14 * n31 * n43 - n11 * n34 * n43 - n13 * n31 * n44 + n11 * n33 * n44) * detInv;
        out[6] = (n14 * n32 * n41 - n12 * n34 * n41 - n14 * n31 * n42 + n11 * n34 * n42 + n12 * n31 * n44 - n11 * n32 * n44) * detInv;
        out[7] = (n12 * n33 * n41 - n13 * n32 * n41 + n13 * n31 * n42 - n11 * n33 * n42 - n12 * n31 * n43 + n11 * n32 * n43) * detInv;

        out[8] = t13 * detInv;
        out[9] = (n14 * n23 * n41 - n13 * n24 * n41 - n14 * n21 * n43 + n11 * n24 * n43 + n13 * n21 * n44 - n11 * n23 * n44) * detInv;
        out[10] = (n12 * n24 * n41 - n14 * n22 * n41 + n14 * n21 * n42 - n11 * n24 * n42 - n12 * n21 * n44 + n11 * n22 * n44) * detInv;
        out[11] = (n13 * n22 * n41 - n12 * n23 * n41 - n13 * n21 * n42 + n11 * n23 * n42 + n12 * n21 * n43 - n11 * n22 * n43) * detInv;

        out[12] = t14 * detInv;
        out[13] = (n13 * n24 * n31 - n14 * n23 * n31 + n14 * n21 * n33 - n11 * n24 * n33 - n13 * n21 * n34 + n11 * n23 * n34) * detInv;
        out[14] = (n14 * n22 * n31 - n12 * n24 * n31 - n14 * n21 * n32 + n11 * n24 * n32 + n12 * n21 * n34 - n11 * n22 * n34) * detInv;
        out[15] = (n12 * n23 * n31 - n13 * n22 * n31 + n13 * n21 * n32 - n11 * n23 * n32 - n12 * n21 * n33 + n11 * n22 * n33) * detInv;
        return out;
    }

    /**
     * m = translation(position) * rotation(quaternion) * scale(scale).
     */
    public static float[] compose(float[] m, Vector3 position, Quaternion quaternion, Vector3 scale) {
        // These are the same doubled products as Matrix3.setRotationFromQuaternion; the quaternion
        // must be unit length for the 3x3 to be a pure rotation. Multiplying each rotation column
        // by its own scale component gives R * S. Example: the identity quaternion with scale (2,
        // 3, 4) yields diagonal 2, 3, 4.
        float x = quaternion.x, y = quaternion.y, z = quaternion.z, w = quaternion.w;
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2;
        float yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;
        float sx = scale.x, sy = scale.y, sz = scale.z;

        m[0] = (1 - (yy + zz)) * sx;
        m[1] = (xy + wz) * sx;
        m[2] = (xz - wy) * sx;
        // Row 4 is fixed at 0, 0, 0, 1 so the result stays affine, as decompose expects.
        m[3] = 0;

        m[4] = (xy - wz) * sy;
        m[5] = (1 - (xx + zz)) * sy;
        m[6] = (yz + wx) * sy;
        m[7] = 0;

        m[8] = (xz + wy) * sz;
        m[9] = (yz - wx) * sz;
        m[10] = (1 - (xx + yy)) * sz;
        m[11] = 0;

        m[12] = position.x;
        m[13] = position.y;
        m[14] = position.z;
        m[15] = 1;
        return m;
    }

    /**
     * Splits an affine m into position, rotation and scale (the reverse of compose). A mirrored m
     * (negative determinant) gets a negative x scale.
     */
    public static void decompose(float[] m, Vector3 position, Quaternion quaternion, Vector3 scale) {
        // The column lengths are the scale magnitudes because rotation columns have unit length.
        // Lengths alone cannot show a mirror, so the determinant's sign decides, and the minus is
        // put on x. Example: compose with scale (1, -1, 1) comes back as scale (-1, 1, 1) with a
        // rotation turned an extra half turn about z.
        float sx = length(m[0], m[1], m[2]);
        float sy = length(m[4], m[5], m[6]);
        float sz = length(m[8], m[9], m[10]);
        if (determinant(m) < 0) {
            sx = -sx;
        }

        position.set(m[12], m[13], m[14]);

        // The work is done on a copy, so m is left unchanged. An axis of zero length leaves its
        // column zero instead of dividing by 0.
        float[] rotation = new float[16];
        System.arraycopy(m, 0, rotation, 0, 16);
        float isx = sx != 0 ? 1 / sx : 0, isy = sy != 0 ? 1 / sy : 0, isz = sz != 0 ? 1 / sz : 0;
        rotation[0] *= isx;
        rotation[1] *= isx;
        rotation[2] *= isx;
        rotation[4] *= isy;
        rotation[5] *= isy;
        rotation[6] *= isy;
        rotation[8] *= isz;
        rotation[9] *= isz;
        rotation[10] *= isz;
        quaternion.setFromRotationMatrix(rotation);

        scale.set(sx, sy, sz);
    }

    /**
     * Laplace expansion along the bottom row. For an affine m, n41..n43 are 0, so only the n44
     * term remains, and that term is the determinant of the upper 3x3.
     */
    static float determinant(float[] m) {
        float n11 = m[0], n12 = m[4], n13 = m[8], n14 = m[12];
        float n21 = m[1], n22 = m[5], n23 = m[9], n24 = m[13];
        float n31 = m[2], n32 = m[6], n33 = m[10], n34 = m[14];
        float n41 = m[3], n42 = m[7], n43 = m[11], n44 = m[15];
        return n41 * (n14 * n23 * n32 - n13 * n24 * n32 - n14 * n22 * n33 + n12 * n24 * n33 + n13 * n22 * n34 - n12 * n23 * n34)
                + n42 * (n11 * n23 * n34 - n11 * n24 * n33 + n14 * n21 * n33 - n13 * n21 * n34 + n13 * n24 * n31 - n14 * n23 * n31)
                + n43 * (n11 * n24 * n32 - n11 * n22 * n34 - n14 * n21 * n32 + n12 * n21 * n34 + n14 * n22 * n31 - n12 * n24 * n31)
                + n44 * (-n13 * n22 * n31 - n11 * n23 * n32 + n11 * n22 * n33 + n13 * n21 * n32 - n12 * n21 * n33 + n12 * n23 * n31);
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * out = the rotation of m: its upper 3x3 with each axis scaled back to unit length, and no
     * translation.
     */
    public static float[] extractRotation(float[] out, float[] m) {
        // As in decompose, zero-length axes stay zero. Unlike decompose there is no determinant
        // check, so a mirrored m stays mirrored in out. All nine entries are read first, so out
        // may be m.
        float lx = length(m[0], m[1], m[2]);
        float ly = length(m[4], m[5], m[6]);
        float lz = length(m[8], m[9], m[10]);
        float sx = lx != 0 ? 1 / lx : 0, sy = ly != 0 ? 1 / ly : 0, sz = lz != 0 ? 1 / lz : 0;
        float m0 = m[0], m1 = m[1], m2 = m[2], m4 = m[4], m5 = m[5], m6 = m[6], m8 = m[8], m9 = m[9], m10 = m[10];

        out[0] = m0 * sx;
        out[1] = m1 * sx;
        out[2] = m2 * sx;
        out[3] = 0;
        out[4] = m4 * sy;
        out[5] = m5 * sy;
        out[6] = m6 * sy;
        out[7] = 0;
        out[8] = m8 * sz;
        out[9] = m9 * sz;
        out[10] = m10 * sz;
        out[11] = 0;
        out[12] = 0;
        out[13] = 0;
        out[14] = 0;
        out[15] = 1;
        return out;
    }

    /**
     * The largest scale along the three axes of m.
     */
    public static float getMaxScale(float[] m) {
        // Compares squared lengths and takes a single sqrt at the end; sqrt keeps the order.
        // Example: column lengths 2, 3, 1 give squares 4, 9, 1 and a result of 3.
        float sx = m[0] * m[0] + m[1] * m[1] + m[2] * m[2];
        float sy = m[4] * m[4] + m[5] * m[5] + m[6] * m[6];
        float sz = m[8] * m[8] + m[9] * m[9] + m[10] * m[10];
        return (float) Math.sqrt(Math.max(sx, Math.max(sy, sz)));
    }

    /**
     * All 16 entries are overwritten, so any earlier rotation or scale in m is lost; setPosition
     * keeps them.
     */
    public static float[] makeTranslation(float[] m, float x, float y, float z) {
        return set(m,
                1, 0, 0, x,
                0, 1, 0, y,
                0, 0, 1, z,
                0, 0, 0, 1);
    }

    public static float[] makeScale(float[] m, float x, float y, float z) {
        return set(m,
                x, 0, 0, 0,
                0, y, 0, 0,
                0, 0, z, 0,
                0, 0, 0, 1);
    }

    /**
     * Angle in radians. A positive angle turns +Y toward +Z: at PI/2 the second column becomes (0,
     * 0, 1).
     */
    public static float[] makeRotationX(float[] m, float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return set(m,
                1, 0, 0, 0,
                0, c, -s, 0,
                0, s, c, 0,
                0, 0, 0, 1);
    }

    /**
     * A positive angle turns +Z toward +X: at PI/2 the third column becomes (1, 0, 0).
     */
    public static float[] makeRotationY(float[] m, float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return set(m,
                c, 0, s, 0,
                0, 1, 0, 0,
                -s, 0, c, 0,
                0, 0, 0, 1);
    }

    /**
     * A positive angle turns +X toward +Y: at PI/2 the first column becomes (0, 1, 0).
     */
    public static float[] makeRotationZ(float[] m, float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return set(m,
                c, -s, 0, 0,
                s, c, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1);
    }

    /**
     * The three axes become the first three columns; no translation.
     */
    public static float[] makeBasis(float[] m, Vector3 xAxis, Vector3 yAxis, Vector3 zAxis) {
        // Quaternion.lookAt passes orthonormal axes here; any other axes are stored exactly as
        // given.
        return set(m,
                xAxis.x, yAxis.x, zAxis.x, 0,
                xAxis.y, yAxis.y, zAxis.y, 0,
                xAxis.z, yAxis.z, zAxis.z, 0,
                0, 0, 0, 1);
    }

    /**
     * Replaces the translation of m and keeps the rest.
     */
    public static float[] setPosition(float[] m, Vector3 position) {
        // Only m[12..14] change; the upper 3x3 and the bottom row stay as they were.
        m[12] = position.x;
        m[13] = position.y;
        m[14] = position.z;
        return m;
    }

    /**
     * Transforms, in place, the points (x, y, z triples) in length floats of array from offset,
     * as positions (translation included).
     */
    public static void applyToVector3Array(float[] m, float[] array, int offset, int length) {
        // The bound i + 2 < end skips a trailing partial triple. Example: with offset 0 and length
        // 7, the points at 0 and 3 are transformed and array[6] is left unchanged. Row 4 is never
        // read, so w is taken as 1 and there is no perspective divide.
        for (int i = offset, end = offset + length; i + 2 < end; i += 3) {
            float x = array[i], y = array[i + 1], z = array[i + 2];
            // x, y and z are held in locals because array[i] is overwritten before the y and z
            // rows are computed.
            array[i] = m[0] * x + m[4] * y + m[8] * z + m[12];
            array[i + 1] = m[1] * x + m[5] * y + m[9] * z + m[13];
            array[i + 2] = m[2] * x + m[6] * y + m[10] * z + m[14];
        }
    }
}
