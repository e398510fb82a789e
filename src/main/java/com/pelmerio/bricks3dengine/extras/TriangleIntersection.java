package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.core.TrianglesIntersection;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Triangle-triangle intersection tests, with a tolerance threshold.
 */
public class TriangleIntersection {
    /**
     * Scratch vectors and planes are shared by every call, so two calls running at once on one
     * instance overwrite each other's values.
     */
    private final Vector3 d = new Vector3();
    private final Plane plane1 = new Plane();
    private final Plane plane2 = new Plane();

    private final Vector3 v0 = new Vector3();
    private final Vector3 v1 = new Vector3();
    private final Vector3 v2 = new Vector3();

    private final Vector3 u0 = new Vector3();
    private final Vector3 u1 = new Vector3();
    private final Vector3 u2 = new Vector3();

    private final TrianglesIntersection coplanarTest = new TrianglesIntersection();

    /**
     * Distances below this count as zero, so points this close to a plane are treated as lying on
     * it. Interval ends are also widened by this amount.
     */
    private float threshold = 0.01f;

    /**
     * Tests if two geometries have an intersection.
     */
    public boolean test(Geometry geometry0, Vector3 position0, Quaternion quaternion0,
                        Geometry geometry1, Vector3 position1, Quaternion quaternion1) {
        // A null geometry gives false. Otherwise every triangle of one geometry is tested against
        // every triangle of the other, stopping at the first hit.
        if (geometry0 != null && geometry1 != null) {
            for (Integer index0 : geometry0) {
                geometry0.getVerticesAt(index0, v0, v1, v2);

                // Vertices are moved into world space so that triangles from the two bodies are
                // compared in one frame.
                v0.transform(position0, quaternion0);
                v1.transform(position0, quaternion0);
                v2.transform(position0, quaternion0);

                for (Integer index1 : geometry1) {
                    geometry1.getVerticesAt(index1, u0, u1, u2);

                    u0.transform(position1, quaternion1);
                    u1.transform(position1, quaternion1);
                    u2.transform(position1, quaternion1);

                    if (test(v0, v1, v2, u0, u1, u2)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    /**
     * Tests for triangle intersection.
     */
    public boolean test(Vector3 v0, Vector3 v1, Vector3 v2, Vector3 u0, Vector3 u1, Vector3 u2) {
        // Compute signed distances of v0, v1 and v2 to the plane of u0, u1, u2.
        plane2.setFromCoplanarPoints(u0, u1, u2);
        float du0 = plane2.distanceToPoint(v0);
        float du1 = plane2.distanceToPoint(v1);
        float du2 = plane2.distanceToPoint(v2);

        // Snapping to zero lets triangles that just touch pass the sign test below instead of
        // being rejected.
        if (Math.abs(du0) < threshold) du0 = 0f;
        if (Math.abs(du1) < threshold) du1 = 0f;
        if (Math.abs(du2) < threshold) du2 = 0f;

        // A product is positive only when both distances are nonzero and have the same sign.
        float du01 = du0 * du1;
        float du02 = du0 * du2;

        // Signs are of the same sign and not zero; no intersection.
        if (du01 > 0f && du02 > 0f) { // same sign on all of them?
            return false;
        }

        // Coplanar triangles have no line of intersection, so they are tested in their plane.
        if (du0 == 0f && du1 == 0f && du2 == 0f) {
            return coplanarTest.coplanarTrianglesTest(plane2.normal, v0, v1, v2, u0, u1, u2);
        }

        // Compute plane of v0, v1, v2.
        plane1.setFromCoplanarPoints(v0, v1, v2);

        // Compute signed distances of u0, u1 and u2 to the plane of v0, v1, v2.
        float dv0 = plane1.distanceToPoint(u0);
        float dv1 = plane1.distanceToPoint(u1);
        float dv2 = plane1.distanceToPoint(u2);

        if (Math.abs(dv0) < threshold) dv0 = 0f;
        if (Math.abs(dv1) < threshold) dv1 = 0f;
        if (Math.abs(dv2) < threshold) dv2 = 0f;

        float dv01 = dv0 * dv1;
        float dv02 = dv0 * dv2;

        // Signs are of the same sign; no intersection.
        if (dv01 > 0f && dv02 > 0f) { // same sign on all of them?
            return false;
        }

        // Compute direction of intersection line.
        d.crossVectors(plane1.normal, plane2.normal).normalize();

        // Project the vertices onto the intersection line.
        float vp0 = d.dot(v0);
        float vp1 = d.dot(v1);
        float vp2 = d.dot(v2);
        float up0 = d.dot(u0);
        float up1 = d.dot(u1);
        float up2 = d.dot(u2);

        // Puts the vertex that lies alone on its side of the other plane at index 0, so edges 0-1
        // and 0-2 both cross that plane.
        if (Mathf.sign(du0) == Mathf.sign(du1)) { // v2 is the single one, make it the first
            float aux = vp2;
            vp2 = vp0;
            vp0 = aux;

            aux = du2;
            du2 = du0;
            du0 = aux;
        } else if (Mathf.sign(du0) == Mathf.sign(du2)
                || (du0 == 0f && du1 * du2 < 0f)) { // v1 is the single one, make it the first
            float aux = vp1;
            vp1 = vp0;
            vp0 = aux;

            aux = du1;
            du1 = du0;
            du0 = aux;
        }

        if (Mathf.sign(dv0) == Mathf.sign(dv1)) { // u2 is the single one, make it the first
            float aux = up2;
            up2 = up0;
            up0 = aux;

            aux = dv2;
            dv2 = dv0;
            dv0 = aux;
        } else if (Mathf.sign(dv0) == Mathf.sign(dv2)
                || (dv0 == 0f && dv1 * dv2 < 0f)) { // u1 is the single one, make it the first
            float aux = up1;
            up1 = up0;
            up0 = aux;

            aux = dv1;
            dv1 = dv0;
            dv0 = aux;
        }

        // Each edge crosses the plane at t = d0 / (d0 - d1) along it. For example, d0 = 2 and d1 =
        // -1 give t = 2/3, so the crossing is 2/3 of the way from vertex 0 to vertex 1.
        float isectV1 = vp0 + (vp1 - vp0) * (du0 / (du0 - du1));
        float isectV2 = vp0 + (vp2 - vp0) * (du0 / (du0 - du2));
        float isectU1 = up0 + (up1 - up0) * (dv0 / (dv0 - dv1));
        float isectU2 = up0 + (up2 - up0) * (dv0 / (dv0 - dv2));

        // Endpoints are ordered as [min, max] so the final overlap test can compare the two
        // intervals on the line.
        if (isectV1 > isectV2) {
            float aux = isectV1;
            isectV1 = isectV2;
            isectV2 = aux;
        }
        if (isectU1 > isectU2) {
            float aux = isectU1;
            isectU1 = isectU2;
            isectU2 = aux;
        }

        // Test for intersection.
        return isectV1 >= isectU1 - threshold && isectV1 <= isectU2 + threshold
                || isectV2 >= isectU1 - threshold && isectV2 <= isectU2 + threshold
                || isectU1 >= isectV1 - threshold && isectU1 <= isectV2 + threshold
                || isectU2 >= isectV1 - threshold && isectU2 <= isectV2 + threshold;
    }
}
