/*
 * Checks the column-major Matrix4 and Matrix3 helpers. These write into an output array passed as
 * the first argument and return it, except Matrix3.transpose, which takes its source first. The
 * tests compose and decompose transforms, invert and multiply matrices, build a normal matrix
 * under non-uniform scale, and diagonalize a symmetric matrix. Matrix4.getInstance is used as a
 * fresh identity.
 */
package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatrixTest {

    /**
     * A shared tolerance for float round-off in the matrix products.
     */
    private static final float EPS = 1e-4f;

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, EPS);
        assertEquals(y, v.y, EPS);
        assertEquals(z, v.z, EPS);
    }

    @Test
    public void composeAppliesScaleThenRotationThenTranslation() {
        Quaternion quarterTurnY = new Quaternion().setFromAxisAngle(Vector3.up, (float) Math.PI / 2);
        // The arguments are output, position, rotation and scale.
        float[] m = Matrix4.compose(Matrix4.getInstance(), new Vector3(10, 0, 0), quarterTurnY, new Vector3(2, 1, 1));

        // (1, 0, 0) -> scaled (2, 0, 0) -> turned about +Y (0, 0, -2) -> moved (10, 0, -2).
        assertVector(10, 0, -2, new Vector3(1, 0, 0).applyMatrix4(m));
        // The largest axis scale of (2, 1, 1) is 2.
        assertEquals(2, Matrix4.getMaxScale(m), EPS);
    }

    @Test
    public void decomposeRecoversComposedParts() {
        // An off-axis rotation and distinct positive scales make every part of the result distinct
        // and recoverable.
        Quaternion rotation = new Quaternion().setFromAxisAngle(new Vector3(1, 2, 3).normalize(), 1.1f);
        float[] m = Matrix4.compose(Matrix4.getInstance(), new Vector3(4, -5, 6), rotation, new Vector3(2, 3, 4));

        Vector3 position = new Vector3();
        Quaternion quaternion = new Quaternion();
        Vector3 scale = new Vector3();
        // decompose writes into the three objects it is given.
        Matrix4.decompose(m, position, quaternion, scale);

        assertVector(4, -5, 6, position);
        assertVector(2, 3, 4, scale);
        // q and -q are the same rotation.
        float sign = Math.signum(quaternion.w * rotation.w);
        assertEquals(rotation.x, quaternion.x * sign, EPS);
        assertEquals(rotation.y, quaternion.y * sign, EPS);
        assertEquals(rotation.z, quaternion.z * sign, EPS);
        assertEquals(rotation.w, quaternion.w * sign, EPS);
    }

    @Test
    public void inverseUndoesTheMatrixAndProductOrderIsBThenA() {
        Quaternion rotation = new Quaternion().setFromAxisAngle(new Vector3(1, 2, 3).normalize(), 0.7f);
        float[] m = Matrix4.compose(Matrix4.getInstance(), new Vector3(1, 2, 3), rotation, new Vector3(2, 3, 4));
        // getInverse(out, source) leaves m unchanged for the checks that follow.
        float[] inverse = Matrix4.getInverse(Matrix4.getInstance(), m);

        // m times its inverse must give the identity.
        assertArrayEquals(Matrix4.getInstance(), Matrix4.multiplyMatrices(new float[16], m, inverse), EPS);
        assertVector(0.5f, -1, 2, new Vector3(0.5f, -1, 2).applyMatrix4(m).applyMatrix4(inverse));

        // translate * scale: the point is scaled first, then moved.
        float[] translate = Matrix4.makeTranslation(Matrix4.getInstance(), 5, 0, 0);
        float[] scale = Matrix4.makeScale(Matrix4.getInstance(), 2, 2, 2);
        // multiplyMatrices(out, a, b) forms a * b, so b acts on the point first: (1, 0, 0) is
        // scaled to (2, 0, 0), then moved to (7, 0, 0).
        float[] product = Matrix4.multiplyMatrices(Matrix4.getInstance(), translate, scale);
        assertVector(7, 0, 0, new Vector3(1, 0, 0).applyMatrix4(product));
    }

    @Test
    public void normalMatrixKeepsNormalsPerpendicularUnderNonUniformScale() {
        Quaternion rotation = new Quaternion().setFromAxisAngle(new Vector3(3, 1, 2).normalize(), 0.9f);
        float[] m = Matrix4.compose(Matrix4.getInstance(), new Vector3(7, 8, 9), rotation, new Vector3(4, 1, 0.5f));
        // The normal matrix is built from m's rotation and scale, so translation does not affect
        // normals.
        float[] normalMatrix = Matrix3.getNormalMatrix(Matrix3.getInstance(), m);

        // A surface with normal n contains the directions t1 and t2; after m moves the surface,
        // the moved normal must still be perpendicular to both moved directions.
        float[] normal = {1, 1, 1};
        // The arguments are the matrix, the array, the start offset and the number of floats, 3.
        Matrix3.applyToVector3Array(normalMatrix, normal, 0, 3);
        Vector3 n = new Vector3().fromArray(normal, 0);
        // Tangent directions take the rotation and scale without the translation.
        float[] rotationOnly = Matrix4.compose(Matrix4.getInstance(), Vector3.zero, rotation, new Vector3(4, 1, 0.5f));
        // (1, -1, 0) and (0, 1, -1) are both perpendicular to (1, 1, 1), so they lie in that
        // surface.
        Vector3 t1 = new Vector3(1, -1, 0).applyMatrix4(rotationOnly);
        Vector3 t2 = new Vector3(0, 1, -1).applyMatrix4(rotationOnly);
        // The input (1, 1, 1) has length about 1.732, yet the result must have unit length.
        assertEquals(1, n.length(), EPS);
        assertEquals(0, n.dot(t1), EPS);
        assertEquals(0, n.dot(t2), EPS);
    }

    @Test
    public void diagonalizeGivesTheEigenvalues() {
        // A rotated diag(1, 2, 5): R * D * R^T keeps the eigenvalues.
        float[] r = Matrix3.setRotationFromQuaternion(Matrix3.getInstance(),
                new Quaternion().setFromAxisAngle(new Vector3(1, 1, 0).normalize(), 0.6f));
        // Matrix3.transpose takes the source first and the output second.
        float[] rt = Matrix3.transpose(r, Matrix3.getInstance());
        // Scaling a copy of r by (1, 2, 5) forms R * D; r itself stays intact for the product.
        float[] rd = Matrix3.scale(r.clone(), new Vector3(1, 2, 5));
        float[] a = Matrix3.multiplyMatrices(Matrix3.getInstance(), rd, rt);

        // The diagonal of the result holds the eigenvalues in no fixed order, so they are sorted
        // before comparing.
        float[] d = Matrix3.diagonalize(a, new float[9]);
        float[] eigenvalues = {d[0], d[4], d[8]};
        java.util.Arrays.sort(eigenvalues);
        assertArrayEquals(new float[]{1, 2, 5}, eigenvalues, EPS);
    }
}
