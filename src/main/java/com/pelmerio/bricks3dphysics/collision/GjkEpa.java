/*
 * Decides whether two posed shapes touch within a margin by running GJK on their Minkowski
 * difference. testCollision first rejects pairs whose bounding spheres are too far apart. It then
 * splits gears, triangle meshes and heightfields into convex parts and recurses on each, settles
 * planes with one support query, and sends every other pair to gjk. gjk grows a simplex of up to
 * four difference points. After each point, updateSimplex cuts the simplex down to the feature
 * nearest the origin and aims the next search at the origin, until the origin is enclosed or shown
 * to be unreachable. Every step shares the scratch vectors held in fields.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.GearShape;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

/**
 * Overlap test between two posed shapes with the GJK algorithm on their support points. Each shape
 * is grown by half the margin, so shapes closer than the margin count as touching. Meshes,
 * heightfields and gears are tested part by part; planes are half-spaces. The scratch state lives
 * in fields, so one instance runs one test at a time.
 */
public class GjkEpa {
    /**
     * Bounds the loop in gjk so that it always ends.
     */
    private static final int MAX_ITERATIONS = 64;

    /**
     * The full margin; each shape's support point is grown by half of it, so the two halves add up
     * to the whole.
     */
    private float margin = 0;

    /**
     * Simplex points, oldest first; slot simplexSize - 1 holds the newest.
     */
    private final Vector3[] simplex = new Vector3[]{new Vector3(), new Vector3(), new Vector3(), new Vector3()};
    private int simplexSize;
    private final Vector3 direction = new Vector3();
    private final Vector3 negated = new Vector3();
    private final Vector3 supportA = new Vector3();
    private final Vector3 supportB = new Vector3();
    private final Vector3 ab = new Vector3();
    private final Vector3 ac = new Vector3();
    private final Vector3 ad = new Vector3();
    private final Vector3 ao = new Vector3();
    private final Vector3 normal = new Vector3();
    private final Vector3 temp = new Vector3();
    private final Vector3 local = new Vector3();
    private final Quaternion inverse = new Quaternion();
    private final Vector3 partPosition = new Vector3();
    private final Quaternion partQuaternion = new Quaternion();
    private final Sphere sphere = new Sphere();
    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();
    private final int[] cells = new int[4];

    /**
     * Sets the distance under which two shapes count as touching.
     */
    public void setMargins(float margin) {
        this.margin = margin;
    }

    public float getMargins() {
        return margin;
    }

    /**
     * Whether shapeA at positionA, quaternionA and shapeB at positionB, quaternionB touch.
     */
    public boolean testCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB,
                                 Quaternion quaternionA, Quaternion quaternionB) {
        // Bounding-sphere early out: radii 1 and 2 with margin 0.1 reject centers 3.2 apart.
        if (positionA.distanceTo(positionB) > shapeA.boundingRadius + shapeB.boundingRadius + margin) {
            return false;
        }
        // Puts a lone composite first. When both are composite, A is split here, and its parts
        // then meet B, which is split in the recursive call.
        if (isComposite(shapeB) && !isComposite(shapeA)) {
            return testComposite(shapeB, shapeA, positionB, positionA, quaternionB, quaternionA);
        }
        if (isComposite(shapeA)) {
            return testComposite(shapeA, shapeB, positionA, positionB, quaternionA, quaternionB);
        }
        // Planes are checked after composites, so a mesh meets a plane one triangle at a time.
        if (shapeA.type == Shape.PLANE) {
            return testPlane(positionA, quaternionA, shapeB, positionB, quaternionB);
        }
        if (shapeB.type == Shape.PLANE) {
            return testPlane(positionB, quaternionB, shapeA, positionA, quaternionA);
        }
        return gjk(shapeA, shapeB, positionA, positionB, quaternionA, quaternionB);
    }

    private static boolean isComposite(Shape shape) {
        return shape instanceof GearShape || shape.type == Shape.TRIMESH || shape.type == Shape.HEIGHTFIELD;
    }

    /**
     * Tests the convex parts of a gear, mesh or heightfield near the other shape.
     */
    private boolean testComposite(Shape composite, Shape other, Vector3 position, Vector3 otherPosition,
                                  Quaternion quaternion, Quaternion otherQuaternion) {
        // Gear parts share the gear's pose, and each part passes through testCollision with its
        // own bounding check.
        if (composite instanceof GearShape) {
            for (PolyhedronShape part : ((GearShape) composite).parts) {
                if (testCollision(part, other, position, otherPosition, quaternion, otherQuaternion)) {
                    return true;
                }
            }
            return false;
        }

        // The other shape becomes a sphere in the composite's local frame, wide enough to hold it
        // plus the margin, and is used to pick candidate triangles.
        Transform.pointToLocalSpace(position, quaternion, otherPosition, sphere.center);
        sphere.radius = other.boundingRadius + margin;

        if (composite.type == Shape.TRIMESH) {
            ArrayList<PolyhedronShape> candidates = new ArrayList<>();
            ((TrimeshShape) composite).tree.query(sphere, candidates);
            for (PolyhedronShape triangle : candidates) {
                if (testCollision(triangle, other, position, otherPosition, quaternion, otherQuaternion)) {
                    return true;
                }
            }
            return false;
        }

        HeightfieldShape heightfield = (HeightfieldShape) composite;
        int[] range = new int[4];
        // range receives the start and exclusive end of i and then of j, as the loops below read
        // it; a false result ends the test with no contact.
        if (!heightfield.helper.getIndexOfPosition(sphere.center, sphere.radius, range)) {
            return false;
        }
        Vector3 trianglePosition = new Vector3();
        for (int i = range[0]; i < range[1]; i++) {
            for (int j = range[2]; j < range[3]; j++) {
                // Each cell yields two triangles, the lower one first and then the upper.
                for (int k = 0; k < 2; k++) {
                    PolyhedronShape triangle = k == 0 ? heightfield.getLowerTriangleAt(i, j) : heightfield.getUpperTriangleAt(i, j);
                    // The triangle's tag holds its position in the heightfield's frame, which is
                    // moved to world space for the recursive test.
                    Transform.pointToWorldSpace(position, quaternion, (Vector3) triangle.getTag(), trianglePosition);
                    if (testCollision(triangle, other, trianglePosition, otherPosition, quaternion, otherQuaternion)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A plane through position with local +Z as normal bounds a solid half-space behind it.
     */
    private boolean testPlane(Vector3 position, Quaternion quaternion, Shape other, Vector3 otherPosition, Quaternion otherQuaternion) {
        // Two planes never count as touching.
        if (other.type == Shape.PLANE) {
            return false;
        }
        // The other shape's support point against the normal is its point deepest toward the
        // plane. The shapes touch when that point lies within margin / 2 of the surface; the other
        // half of the margin comes from the grown support.
        normal.set(0, 0, 1).applyQuaternion(quaternion);
        negated.copy(normal).negate();
        support(other, otherPosition, otherQuaternion, negated, supportA);
        return normal.dot(supportA.sub(position)) <= margin / 2;
    }

    private boolean gjk(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB,
                        Quaternion quaternionA, Quaternion quaternionB) {
        // The search starts toward B's center, and takes any axis when the two centers coincide.
        direction.subVectors(positionB, positionA);
        if (direction.lengthSq() < 1e-12f) {
            direction.set(1, 0, 0);
        }

        simplexSize = 0;
        minkowskiSupport(shapeA, shapeB, positionA, positionB, quaternionA, quaternionB, direction, simplex[simplexSize++]);
        // The next search looks from the first point toward the origin.
        direction.copy(simplex[0]).negate();

        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            // A zero direction means the origin lies on the simplex.
            if (direction.lengthSq() < 1e-12f) {
                return true;
            }
            // The point is written in place, and simplexSize grows only if it is kept.
            Vector3 point = simplex[simplexSize];
            minkowskiSupport(shapeA, shapeB, positionA, positionB, quaternionA, quaternionB, direction, point);
            // The farthest difference point in this direction falls short of the origin, so the
            // origin lies outside and the shapes are apart.
            if (point.dot(direction) < 0) {
                return false;
            }
            simplexSize++;
            if (updateSimplex()) {
                return true;
            }
        }
        // Out of iterations only when the origin lies on the boundary.
        return true;
    }

    /**
     * The support point of the difference A - B in direction d.
     */
    private void minkowskiSupport(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB,
                                  Quaternion quaternionA, Quaternion quaternionB, Vector3 d, Vector3 result) {
        support(shapeA, positionA, quaternionA, d, supportA);
        negated.copy(d).negate();
        support(shapeB, positionB, quaternionB, negated, supportB);
        result.subVectors(supportA, supportB);
    }

    /**
     * The farthest point of a posed shape in direction d, grown by half the margin.
     */
    private void support(Shape shape, Vector3 position, Quaternion quaternion, Vector3 d, Vector3 result) {
        // The growth is scaled by 1 / length so that d need not be a unit vector; a zero d adds no
        // growth.
        float length = d.length();

        if (shape instanceof CapsuleShape) {
            CapsuleShape capsule = (CapsuleShape) shape;
            capsule.getCapsuleTransform(position, quaternion, partPosition, partQuaternion);
            temp.set(0, 1, 0).applyQuaternion(partQuaternion);
            // Picks the end sphere on the side that d points to; a tie picks the top.
            float end = temp.dot(d) >= 0 ? capsule.getCenterSphereTop() : capsule.getCenterSphereBottom();
            result.copy(temp).multiplyScalar(end).add(partPosition);
            result.multiplyAdd(length > 0 ? (capsule.radius + margin / 2) / length : 0, d);
        } else if (shape.type == Shape.SPHERE) {
            // The sphere's surface point toward d: the center plus (radius + margin / 2) along d.
            result.copy(position).multiplyAdd(length > 0 ? (((SphereShape) shape).radius + margin / 2) / length : 0, d);
        } else if (shape instanceof PolyhedronShape) {
            PolyhedronShape polyhedron = (PolyhedronShape) shape;
            // The direction is taken into the shape's frame, so vertices are compared unrotated.
            inverse.copy(quaternion).inverse();
            local.copy(d).applyQuaternion(inverse);
            Vector3 best = polyhedron.vertices[0];
            float bestDot = -Float.MAX_VALUE;
            // On equal dot products the first vertex found stays.
            for (Vector3 vertex : polyhedron.vertices) {
                float dot = vertex.dot(local);
                if (dot > bestDot) {
                    bestDot = dot;
                    best = vertex;
                }
            }
            result.copy(best).applyQuaternion(quaternion).add(position);
            result.multiplyAdd(length > 0 ? margin / 2 / length : 0, d);
        } else {
            // Any other shape acts as a single point at its position.
            result.copy(position);
        }
    }

    /**
     * Keeps the part of the simplex nearest the origin and points direction at the origin from it.
     * Returns true when the simplex encloses the origin. The newest point is the last one.
     */
    private boolean updateSimplex() {
        switch (simplexSize) {
            case 2:
                return line();
            case 3:
                return triangle();
            default:
                return tetrahedron();
        }
    }

    private boolean line() {
        Vector3 a = simplex[1];
        // a is the newest point and b the older one.
        Vector3 b = simplex[0];
        ab.subVectors(b, a);
        ao.copy(a).negate();
        // When this holds, the origin lies beside the segment, so the search turns perpendicular
        // to it, toward the origin. Otherwise the origin lies behind a, and only a is kept.
        if (ab.dot(ao) > 0) {
            // direction = ab × ao × ab
            temp.crossVectors(ab, ao);
            direction.crossVectors(temp, ab);
            if (direction.lengthSq() < 1e-12f) {
                // The origin lies on the segment.
                return true;
            }
        } else {
            simplex[0].copy(a);
            simplexSize = 1;
            direction.copy(ao);
        }
        return false;
    }

    private boolean triangle() {
        Vector3 a = simplex[2];
        Vector3 b = simplex[1];
        Vector3 c = simplex[0];
        ab.subVectors(b, a);
        ac.subVectors(c, a);
        ao.copy(a).negate();
        normal.crossVectors(ab, ac);

        // temp is the in-plane normal of edge ac, pointing away from b.
        temp.crossVectors(normal, ac);
        if (temp.dot(ao) > 0) {
            if (ac.dot(ao) > 0) {
                // Edge ac.
                simplex[1].copy(a);
                simplexSize = 2;
                temp.crossVectors(ac, ao);
                direction.crossVectors(temp, ac);
                return false;
            }
            return toLine(a, b);
        }

        // ab × normal is the in-plane normal of edge ab, pointing away from c.
        temp.crossVectors(ab, normal);
        if (temp.dot(ao) > 0) {
            return toLine(a, b);
        }

        // The origin is inside both edges, so it lies above or below the triangle.
        float side = normal.dot(ao);
        if (Math.abs(side) < 1e-12f) {
            // The origin lies in the triangle's plane, inside it.
            return true;
        }
        if (side > 0) {
            direction.copy(normal);
        } else {
            // Reordered so that the normal of a, b, c faces the origin.
            temp.copy(simplex[0]);
            simplex[0].copy(simplex[1]);
            simplex[1].copy(temp);
            direction.copy(normal).negate();
        }
        return false;
    }

    /**
     * Reduces the simplex to the edge a-b, or to a, whichever is nearest the origin.
     */
    private boolean toLine(Vector3 a, Vector3 b) {
        ab.subVectors(b, a);
        // The copy goes through temp because a and b are simplex slots themselves. The pair is
        // stored oldest first, b at 0 and a at 1, as line expects.
        if (ab.dot(ao) > 0) {
            temp.copy(a);
            simplex[0].copy(b);
            simplex[1].copy(temp);
            simplexSize = 2;
            temp.crossVectors(ab, ao);
            direction.crossVectors(temp, ab);
        } else {
            simplex[0].copy(a);
            simplexSize = 1;
            direction.copy(ao);
        }
        return false;
    }

    private boolean tetrahedron() {
        Vector3 a = simplex[3];
        Vector3 b = simplex[2];
        Vector3 c = simplex[1];
        Vector3 d = simplex[0];
        ao.copy(a).negate();
        ab.subVectors(b, a);
        ac.subVectors(c, a);
        ad.subVectors(d, a);

        // Each face through a whose outer side holds the origin becomes the new triangle.
        normal.crossVectors(ab, ac);
        // Each face normal is flipped to face away from the fourth vertex, so the order of the
        // points does not matter.
        if (normal.dot(ad) > 0) {
            normal.negate();
        }
        if (normal.dot(ao) > 0) {
            return toTriangle(a, b, c);
        }

        normal.crossVectors(ac, ad);
        if (normal.dot(ab) > 0) {
            normal.negate();
        }
        if (normal.dot(ao) > 0) {
            return toTriangle(a, c, d);
        }

        normal.crossVectors(ad, ab);
        if (normal.dot(ac) > 0) {
            normal.negate();
        }
        if (normal.dot(ao) > 0) {
            return toTriangle(a, d, b);
        }

        // The origin is inside all three faces through a, so the simplex encloses it.
        return true;
    }

    /**
     * These copies guard against aliasing. toTriangle(a, d, b) writes a into slot 2 before reading
     * b, which lives in slot 2.
     */
    private final Vector3 keepA = new Vector3();
    private final Vector3 keepB = new Vector3();
    private final Vector3 keepC = new Vector3();

    private boolean toTriangle(Vector3 a, Vector3 b, Vector3 c) {
        keepA.copy(a);
        keepB.copy(b);
        keepC.copy(c);
        simplex[2].copy(keepA);
        simplex[1].copy(keepB);
        simplex[0].copy(keepC);
        simplexSize = 3;
        // triangle then picks the nearest feature and the next direction, as it would after a
        // third point.
        return triangle();
    }
}
