/*
 * Tests whether two triangle meshes touch by checking every triangle of one against every triangle
 * of the other. For each pair, the vertices of each triangle are classified by signed distance to
 * the other triangle's plane. The pair is rejected if either triangle lies wholly on one side;
 * otherwise both are reduced to intervals on the line where the planes meet, and the intervals are
 * tested for overlap. Pairs that share a plane go to a 2D test of edge crossings and containment.
 * Scratch vectors are fields reused by every call, so one instance serves one call at a time.
 */
package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

public class TrianglesIntersection {
    /**
     * Scaled interval ends of the two triangles along the planes' intersection line; after
     * sorting, [0] is the lower end.
     */
    private final float[] isect1 = new float[2];
    private final float[] isect2 = new float[2];
    private final Vector3 e1 = new Vector3();
    private final Vector3 e2 = new Vector3();
    private final Vector3 n1 = new Vector3();
    private final Vector3 n2 = new Vector3();
    private final Vector3 d = new Vector3();
    private final Vector3 abc = new Vector3();
    private final Vector2 x0x1 = new Vector2();
    private final Vector3 def = new Vector3();
    private final Vector2 y0y1 = new Vector2();

    /**
     * Fast triangle-triangle intersection test.
     */

    public boolean intersectionTest(Geometry geometryA, Geometry geometryB, float[] processA, float[] processB) {
        if (geometryA == null || geometryB == null) {
            return false;
        }

        Vector3 a0 = new Vector3();
        Vector3 a1 = new Vector3();
        Vector3 a2 = new Vector3();
        Vector3 b0 = new Vector3();
        Vector3 b1 = new Vector3();
        Vector3 b2 = new Vector3();

        // An indexed geometry is walked three index entries per triangle; otherwise the vertex
        // buffer is walked nine entries per triangle, three vertices of three coordinates each.
        int lengthA = geometryA.isIndexed() ? geometryA.indices.length() : geometryA.vertices.length();
        int lengthB = geometryB.isIndexed() ? geometryB.indices.length() : geometryB.vertices.length();
        int triangleStrideA = geometryA.isIndexed() ? 3 : 9;
        int triangleStrideB = geometryB.isIndexed() ? 3 : 9;

        // Tests every triangle pair and returns at the first pair that intersects; an empty
        // geometry gives false.
        for (int i = 0; i < lengthA; i += triangleStrideA) {
            geometryA.getTriangleAt(i, a0, a1, a2, processA);

            for (int j = 0; j < lengthB; j += triangleStrideB) {
                geometryB.getTriangleAt(j, b0, b1, b2, processB);

                if (this.intersectionTest(a0, a1, a2, b0, b1, b2)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean intersectionTest(Vector3 a0, Vector3 a1, Vector3 a2, Vector3 b0, Vector3 b1, Vector3 b2) {
        final float EPSILON = 0.00001f;

        // from triangle one
        a1.sub(a0, this.e1);
        a2.sub(a0, this.e2);

        this.e1.cross(this.e2, this.n1);

        // Triangle A's plane is n1·p + d1 = 0, so dB0 to dB2 are B's signed vertex distances,
        // scaled by the length of n1.
        float d1 = -this.n1.dot(a0);
        float dB0 = this.n1.dot(b0) + d1;
        float dB1 = this.n1.dot(b1) + d1;
        float dB2 = this.n1.dot(b2) + d1;

        // Distances within EPSILON snap to zero, so a vertex lying almost on the plane counts as
        // on it and cannot cause a spurious rejection.
        if (Math.abs(dB0) < EPSILON) {
            dB0 = 0;
        }

        if (Math.abs(dB1) < EPSILON) {
            dB1 = 0;
        }

        if (Math.abs(dB2) < EPSILON) {
            dB2 = 0;
        }

        float prod01B = dB0 * dB1;
        float prod02B = dB0 * dB2;

        // Both products are positive only when all three distances share a nonzero sign. Distances
        // 1, 2, 3 put B wholly on one side of A's plane, so the triangles cannot meet. Distances
        // 1, -1, 2 give a negative product, and the test continues.
        if (prod01B > 0 && prod02B > 0) {
            return false;
        }

        // from triangle two
        b1.sub(b0, this.e1);
        b2.sub(b0, this.e2);

        this.e1.cross(this.e2, this.n2);

        float d2 = -this.n2.dot(b0);
        float dA0 = this.n2.dot(a0) + d2;
        float dA1 = this.n2.dot(a1) + d2;
        float dA2 = this.n2.dot(a2) + d2;

        if (Math.abs(dA0) < EPSILON) {
            dA0 = 0;
        }

        if (Math.abs(dA1) < EPSILON) {
            dA1 = 0;
        }

        if (Math.abs(dA2) < EPSILON) {
            dA2 = 0;
        }

        float prodA01 = dA0 * dA1;
        float prodA02 = dA0 * dA2;

        if (prodA01 > 0 && prodA02 > 0) {
            return false;
        }

        // direction of the intersection line; project onto its largest axis

        this.n1.cross(this.n2, this.d);

        float max = Math.abs(this.d.x);
        // index holds the character code of the chosen axis letter, which is cast to char for
        // Vector3.get.
        float index = 0x78; // x
        float b = Math.abs(this.d.y);
        float c = Math.abs(this.d.z);

        if (b > max) {
            max = b;
            index = 0x79; // y
        }

        if (c > max) {
            max = c;
            index = 0x7A; // z
        }

        float vpA0 = a0.get((char) index);
        float vpA1 = a1.get((char) index);
        float vpA2 = a2.get((char) index);
        float vpB0 = b0.get((char) index);
        float vpB1 = b1.get((char) index);
        float vpB2 = b2.get((char) index);

        this.x0x1.setZero();
        this.abc.setZero();
        this.def.setZero();
        this.y0y1.setZero();

        // computeIntervals returns true only when all three of a triangle's distances are zero,
        // meaning the triangles share a plane.
        if (this.computeIntervals(vpA0, vpA1, vpA2, dA0, dA1, dA2, prodA01, prodA02, this.abc, this.x0x1)) {
            return this.coplanarTrianglesTest(this.n1, a0, a1, a2, b0, b1, b2);
        }

        if (this.computeIntervals(vpB0, vpB1, vpB2, dB0, dB1, dB2, prod01B, prod02B, this.def, this.y0y1)) {
            return this.coplanarTrianglesTest(this.n1, a0, a1, a2, b0, b1, b2);
        }

        // Each interval end is a base plus a numerator over a denominator. Instead of dividing,
        // every end is multiplied by the product of all four denominators, so both intervals share
        // one scale.
        float xX0X1_yY0Y1 = (this.x0x1.x * this.x0x1.y) * (this.y0y1.x * this.y0y1.y);
        float aA_B_C_xX0X1_yY0Y1 = this.abc.x * xX0X1_yY0Y1;
        this.isect1[0] = aA_B_C_xX0X1_yY0Y1 + this.abc.y * this.x0x1.y * (this.y0y1.x * this.y0y1.y);
        this.isect1[1] = aA_B_C_xX0X1_yY0Y1 + this.abc.z * this.x0x1.x * (this.y0y1.x * this.y0y1.y);
        float dD_E_F_xX0X1_yY0Y1 = this.def.x * xX0X1_yY0Y1;
        this.isect2[0] = dD_E_F_xX0X1_yY0Y1 + this.def.y * (this.x0x1.x * this.x0x1.y) * this.y0y1.y;
        this.isect2[1] = dD_E_F_xX0X1_yY0Y1 + this.def.z * (this.x0x1.x * this.x0x1.y) * this.y0y1.x;

        // Scaling by a negative product, or the vertex order, can reverse an interval, so each one
        // is sorted before the overlap check.
        this.sort(this.isect1);
        this.sort(this.isect2);

        // Disjoint intervals mean the triangles do not meet; ends that only touch count as
        // intersecting.
        if (this.isect1[1] < this.isect2[0] || this.isect2[1] < this.isect1[0]) {
            return false;
        }

        return true;
    }

    // Function for sorting
    private void sort(float[] values) {
        if (values[0] > values[1]) {
            float tmp = values[0];
            values[0] = values[1];
            values[1] = tmp;
        }
    }

    /**
     * Picks the vertex that lies alone on one side of the plane. Its projection goes in abc.x, the
     * numerators in abc.y and abc.z, and the denominators in x0x1, so the ends are abc.x +
     * abc.y/x0x1.x and abc.x + abc.z/x0x1.y. For example, projections 0, 4, 2 with distances 1, 1,
     * -1 leave C alone: abc is (2, 2, -2), x0x1 is (-2, -2), and the ends are 1 and 3.
     */
    private boolean computeIntervals(float vertexA, float vertexB, float vertexC, float dA, float dB, float dC, float dAdB, float dAdC, Vector3 abc, Vector2 x0x1) {
        if (dAdB > 0) {
            abc.x = vertexC;
            abc.y = (vertexA - vertexC) * dC;
            abc.z = (vertexB - vertexC) * dC;
            x0x1.x = dC - dA;
            x0x1.y = dC - dB;
        } else if (dAdC > 0) {
            abc.x = vertexB;
            abc.y = (vertexA - vertexB) * dB;
            abc.z = (vertexC - vertexB) * dB;
            x0x1.x = dB - dA;
            x0x1.y = dB - dC;
        } else if (dB * dC > 0 || dA != 0) {
            abc.x = vertexA;
            abc.y = (vertexB - vertexA) * dA;
            abc.z = (vertexC - vertexA) * dA;
            x0x1.x = dA - dB;
            x0x1.y = dA - dC;
        } else if (dB != 0) {
            abc.x = vertexB;
            abc.y = (vertexA - vertexB) * dB;
            abc.z = (vertexC - vertexB) * dB;
            x0x1.x = dB - dA;
            x0x1.y = dB - dC;
        } else if (dC != 0) {
            abc.x = vertexC;
            abc.y = (vertexA - vertexC) * dC;
            abc.z = (vertexB - vertexC) * dC;
            x0x1.x = dC - dA;
            x0x1.y = dC - dB;
        } else {
            // triangles are coplanar
            return true;
        }
        return false;
    }

    /**
     * Projects both triangles onto the coordinate plane that drops the normal's largest component.
     * For example, normal (0, 0, 5) drops z and keeps x and y. The triangles overlap if any edge
     * of A crosses any edge of B, or if one triangle contains a vertex of the other.
     */
    public boolean coplanarTrianglesTest(Vector3 normal, Vector3 a0, Vector3 a1, Vector3 a2, Vector3 b0, Vector3 b1, Vector3 b2) {
        float index0;
        float index1;
        float A = Math.abs(normal.x);
        float B = Math.abs(normal.y);
        float C = Math.abs(normal.z);

        if (A > B) {
            if (A > C) // A is greatest
            {
                index0 = 0x79; // y
                index1 = 0x7A; // z
            } else {
                index0 = 0x78; // x
                index1 = 0x79; // y
            }
        } else // A <= B
        {
            if (C > B) {
                index0 = 0x78; // x
                index1 = 0x79; // y
            } else {
                index0 = 0x78; // x
                index1 = 0x7A; // z
            }
        }

        if (edgeAgainstTriangleEdges(a1, a2, b0, b1, b2, (char) index0, (char) index1)) {
            return true;
        }

        if (edgeAgainstTriangleEdges(a2, a0, b0, b1, b2, (char) index0, (char) index1)) {
            return true;
        }

        if (edgeAgainstTriangleEdges(a0, a1, b0, b1, b2, (char) index0, (char) index1)) {
            return true;
        }

        // The edge tests miss the case where one triangle lies wholly inside the other, so one
        // vertex of each is tested for containment.
        if (this.isPointInTriangle(a0, b0, b1, b2, (char) index0, (char) index1)) {
            return true;
        }

        if (this.isPointInTriangle(b0, a0, a1, a2, (char) index0, (char) index1)) {
            return true;
        }

        return false;
    }

    /**
     * Builds a line equation a·u + b·v + c for each edge over the two kept coordinates. The point
     * is inside only when all three values share a strict sign, so a point exactly on an edge
     * returns false here and is left to the edge tests.
     */
    private boolean isPointInTriangle(Vector3 point, Vector3 a0, Vector3 a1, Vector3 a2, char index0, char index1) {
        float a, b, c, d0, d1, d2;

        a = a1.get(index1) - a0.get(index1);
        b = -(a1.get(index0) - a0.get(index0));
        c = -a * a0.get(index0) - b * a0.get(index1);
        d0 = a * point.get(index0) + b * point.get(index1) + c;

        a = a2.get(index1) - a1.get(index1);
        b = -(a2.get(index0) - a1.get(index0));
        c = -a * a1.get(index0) - b * a1.get(index1);
        d1 = a * point.get(index0) + b * point.get(index1) + c;

        a = a0.get(index1) - a2.get(index1);
        b = -(a0.get(index0) - a2.get(index0));
        c = -a * a2.get(index0) - b * a2.get(index1);
        d2 = a * point.get(index0) + b * point.get(index1) + c;

        if (d0 * d1 > 0) {
            if (d0 * d2 > 0) {
                return true;
            }
        }

        return false;
    }

    private static boolean edgeAgainstTriangleEdges(Vector3 v0, Vector3 v1, Vector3 b0, Vector3 b1, Vector3 b2, char index0, char index1) {
        float Ax = v1.get(index0) - v0.get(index0);
        float Ay = v1.get(index1) - v0.get(index1);

        if (edgeEdgeTest(v0, b0, b1, index0, index1, Ax, Ay)) {
            return true;
        }

        if (edgeEdgeTest(v0, b1, b2, index0, index1, Ax, Ay)) {
            return true;
        }

        if (edgeEdgeTest(v0, b2, b0, index0, index1, Ax, Ay)) {
            return true;
        }

        return false;
    }

    /**
     * Tests whether the segment from v0 along (Ax, Ay) crosses segment u0–u1. It accepts only when
     * both ratios d/f and e/f lie in [0, 1], comparing against the sign of f instead of dividing.
     * Parallel edges give f = 0 and return false.
     */
    private static boolean edgeEdgeTest(Vector3 v0, Vector3 u0, Vector3 u1, char index0, char index1, float Ax, float Ay) {
        float Bx = u0.get(index0) - u1.get(index0);
        float By = u0.get(index1) - u1.get(index1);
        float Cx = v0.get(index0) - u0.get(index0);
        float Cy = v0.get(index1) - u0.get(index1);
        float f = Ay * Bx - Ax * By;
        float d = By * Cx - Bx * Cy;

        if ((f > 0 && d >= 0 && d <= f) || (f < 0 && d <= 0 && d >= f)) {
            float e = Ax * Cy - Ay * Cx;

            if (f > 0) {
                return e >= 0 && e <= f;
            } else {
                return e <= 0 && e >= f;
            }
        }

        return false;
    }


}
