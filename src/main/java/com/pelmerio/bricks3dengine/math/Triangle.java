package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Cloneable;

/**
 * A triangle a, b, c (vA, vB, vC); the front face is the one from which they run
 * counter-clockwise, and the normal points out of it. Two triangles are equal when their
 * vertices are, in the same order; the tag does not count.
 */
public class Triangle implements Cloneable<Triangle> {

    public final Vector3 vA = new Vector3();
    public final Vector3 vB = new Vector3();
    public final Vector3 vC = new Vector3();

    private Object tag;

    /**
     * Vertex 0, 1 or 2 (vA, vB, vC), the live vector.
     */
    public Vector3 get(int index) {
        switch (index) {
            case 0:
                return vA;
            case 1:
                return vB;
            case 2:
                return vC;
            default:
                throw new IndexOutOfBoundsException("index " + index);
        }
    }

    /**
     * Nine floats from offset: a, b, c as x, y, z triples.
     */
    public Triangle setFromArray(float[] vertices, int offset) {
        vA.fromArray(vertices, offset);
        vB.fromArray(vertices, offset + 3);
        vC.fromArray(vertices, offset + 6);
        return this;
    }

    /**
     * The triangle of indices[i], indices[i + 1], indices[i + 2], each the number of an x, y, z
     * triple in vertices.
     */
    public Triangle setFromArray(float[] vertices, short[] indices, int i) {
        vA.fromArray(vertices, (indices[i] & 0xFFFF) * 3);
        vB.fromArray(vertices, (indices[i + 1] & 0xFFFF) * 3);
        vC.fromArray(vertices, (indices[i + 2] & 0xFFFF) * 3);
        return this;
    }

    public Triangle applyMatrix4(float[] m) {
        vA.applyMatrix4(m);
        vB.applyMatrix4(m);
        vC.applyMatrix4(m);
        return this;
    }

    public Vector3 computeNormal() {
        return computeNormal(vA, vB, vC, new Vector3());
    }

    public Vector3 computeNormal(Vector3 out) {
        return computeNormal(vA, vB, vC, out);
    }

    public static Vector3 computeNormal(Vector3 a, Vector3 b, Vector3 c) {
        return computeNormal(a, b, c, new Vector3());
    }

    /**
     * Unit normal of the front face; zero for a degenerate triangle.
     */
    public static Vector3 computeNormal(Vector3 a, Vector3 b, Vector3 c, Vector3 out) {
        float abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
        float acx = c.x - a.x, acy = c.y - a.y, acz = c.z - a.z;
        return out.set(aby * acz - abz * acy, abz * acx - abx * acz, abx * acy - aby * acx).normalize();
    }

    /**
     * The centroid (a + b + c) / 3, as a new vector.
     */
    public static Vector3 midpoint(Vector3 a, Vector3 b, Vector3 c) {
        return new Vector3((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3, (a.z + b.z + c.z) / 3);
    }

    /**
     * Signed volume of the tetrahedron origin, a, b, c: positive when the origin lies behind the
     * front face. Summed over the faces of a closed mesh it gives the mesh's volume.
     */
    public static float signedVolume(Vector3 a, Vector3 b, Vector3 c) {
        return (a.x * (b.y * c.z - b.z * c.y) + a.y * (b.z * c.x - b.x * c.z) + a.z * (b.x * c.y - b.y * c.x)) / 6;
    }

    /**
     * True when point, projected onto the triangle's plane, lies inside the triangle or on its
     * edges. The winding does not matter.
     */
    public static boolean containsPoint(Vector3 point, Vector3 a, Vector3 b, Vector3 c) {
        float v0x = c.x - a.x, v0y = c.y - a.y, v0z = c.z - a.z;
        float v1x = b.x - a.x, v1y = b.y - a.y, v1z = b.z - a.z;
        float v2x = point.x - a.x, v2y = point.y - a.y, v2z = point.z - a.z;

        float dot00 = v0x * v0x + v0y * v0y + v0z * v0z;
        float dot01 = v0x * v1x + v0y * v1y + v0z * v1z;
        float dot02 = v0x * v2x + v0y * v2y + v0z * v2z;
        float dot11 = v1x * v1x + v1y * v1y + v1z * v1z;
        float dot12 = v1x * v2x + v1y * v2y + v1z * v2z;

        float denominator = dot00 * dot11 - dot01 * dot01;
        if (denominator == 0) {
            return false;
        }
        float inv = 1 / denominator;
        float u = (dot11 * dot02 - dot01 * dot12) * inv;
        float v = (dot00 * dot12 - dot01 * dot02) * inv;
        return u >= 0 && v >= 0 && u + v <= 1;
    }

    public boolean isLinkedWith(Triangle triangle) {
        return isLinkedWith(triangle, Mathf.EPSILON);
    }

    /**
     * True when the two triangles touch: a vertex of one lies within tolerance of the other
     * triangle (a shared vertex, or a vertex on the other's edge or face).
     */
    public boolean isLinkedWith(Triangle triangle, float tolerance) {
        float toleranceSq = tolerance * tolerance;
        Vector3 closest = new Vector3();
        for (int i = 0; i < 3; i++) {
            Vector3 p = triangle.get(i);
            if (closestPoint(p, vA, vB, vC, closest).distanceToSq(p) <= toleranceSq) return true;
            Vector3 q = get(i);
            if (closestPoint(q, triangle.vA, triangle.vB, triangle.vC, closest).distanceToSq(q) <= toleranceSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * The point of triangle a, b, c nearest to p (Ericson, Real-Time Collision Detection 5.1.5).
     */
    private static Vector3 closestPoint(Vector3 p, Vector3 a, Vector3 b, Vector3 c, Vector3 out) {
        Vector3 ab = new Vector3().subVectors(b, a);
        Vector3 ac = new Vector3().subVectors(c, a);
        Vector3 ap = new Vector3().subVectors(p, a);
        float d1 = ab.dot(ap), d2 = ac.dot(ap);
        if (d1 <= 0 && d2 <= 0) return out.copy(a);

        Vector3 bp = new Vector3().subVectors(p, b);
        float d3 = ab.dot(bp), d4 = ac.dot(bp);
        if (d3 >= 0 && d4 <= d3) return out.copy(b);

        float vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) {
            return out.copy(a).addScaledVector(d1 / (d1 - d3), ab);
        }

        Vector3 cp = new Vector3().subVectors(p, c);
        float d5 = ab.dot(cp), d6 = ac.dot(cp);
        if (d6 >= 0 && d5 <= d6) return out.copy(c);

        float vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) {
            return out.copy(a).addScaledVector(d2 / (d2 - d6), ac);
        }

        float va = d3 * d6 - d5 * d4;
        if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
            float w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            return out.copy(b).addScaledVector(w, new Vector3().subVectors(c, b));
        }

        float denominator = va + vb + vc;
        if (denominator == 0) {
            // Degenerate triangle whose vertex regions did not claim p: the nearest vertex.
            return out.copy(a);
        }
        float v = vb / denominator, w = vc / denominator;
        return out.copy(a).addScaledVector(v, ab).addScaledVector(w, ac);
    }

    /**
     * True when the triangles overlap or touch (separating axis test).
     */
    public boolean intersects(Triangle triangle) {
        Vector3[] t1 = {vA, vB, vC};
        Vector3[] t2 = {triangle.vA, triangle.vB, triangle.vC};
        Vector3[] edges1 = edges(t1);
        Vector3[] edges2 = edges(t2);
        Vector3 n1 = new Vector3().crossVectors(edges1[0], edges1[1]);
        Vector3 n2 = new Vector3().crossVectors(edges2[0], edges2[1]);

        if (separates(n1, t1, t2) || separates(n2, t1, t2)) return false;

        Vector3 axis = new Vector3();
        boolean parallel = new Vector3().crossVectors(n1, n2).lengthSq() <= 1e-12f * n1.lengthSq() * n2.lengthSq();
        if (!parallel) {
            for (Vector3 e1 : edges1) {
                for (Vector3 e2 : edges2) {
                    axis.crossVectors(e1, e2);
                    if (!axis.isZero() && separates(axis, t1, t2)) return false;
                }
            }
        } else {
            // Coplanar (or parallel planes, already ruled out by the normal test): the edge
            // normals within the plane separate.
            for (Vector3 e : edges1) {
                if (separates(axis.crossVectors(n1, e), t1, t2)) return false;
            }
            for (Vector3 e : edges2) {
                if (separates(axis.crossVectors(n2, e), t1, t2)) return false;
            }
        }
        return true;
    }

    private static Vector3[] edges(Vector3[] t) {
        return new Vector3[]{
                new Vector3().subVectors(t[1], t[0]),
                new Vector3().subVectors(t[2], t[1]),
                new Vector3().subVectors(t[0], t[2])};
    }

    private static boolean separates(Vector3 axis, Vector3[] t1, Vector3[] t2) {
        float min1 = Float.POSITIVE_INFINITY, max1 = Float.NEGATIVE_INFINITY;
        float min2 = Float.POSITIVE_INFINITY, max2 = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            float p1 = axis.dot(t1[i]);
            float p2 = axis.dot(t2[i]);
            min1 = Math.min(min1, p1);
            max1 = Math.max(max1, p1);
            min2 = Math.min(min2, p2);
            max2 = Math.max(max2, p2);
        }
        return max1 < min2 || max2 < min1;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The tag is copied too.
     */
    @Override
    public Triangle copy(Triangle triangle) {
        vA.copy(triangle.vA);
        vB.copy(triangle.vB);
        vC.copy(triangle.vC);
        tag = triangle.tag;
        return this;
    }

    @Override
    public Triangle clone() {
        return new Triangle().copy(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Triangle)) return false;
        Triangle t = (Triangle) o;
        return vA.equals(t.vA) && vB.equals(t.vB) && vC.equals(t.vC);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * vA.hashCode() + vB.hashCode()) + vC.hashCode();
    }
}
