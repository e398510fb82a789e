/*
 * Builds contacts between two convex polyhedra using a separating-axis test followed by face
 * clipping. After a bounding-sphere rejection, findSeparatingAxis projects both hulls onto each
 * face normal of both hulls and onto each non-parallel cross product of their unique edges. It
 * stops at the first gap; otherwise it keeps the axis of least overlap, turned to point from B
 * toward A. clipHullAgainstHull takes B's face most aligned with that axis and clips it against
 * the side planes of A's face most opposed to it. Each remaining point on or behind that face
 * becomes a contact. The bodies, positions and count are held in fields for one call, so an
 * instance handles one pair at a time.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

import java.util.ArrayList;

public class PolyhedronPolyhedronCollisionDetector extends CollisionDetector {
    private final Vector3 worldVertex = new Vector3();
    private final Vector3 worldNormal = new Vector3();
    private final Vector3 worldEdge1 = new Vector3();
    private final Vector3 worldEdge2 = new Vector3();

    /**
     * Projection results stored as {max, min}, filled by project and read by testSepAxis.
     */
    private final float[] maxminA = new float[2];
    private final float[] maxminB = new float[2];
    private final Vector3 deltaC2 = new Vector3();

    /**
     * Holds the chosen axis from findSeparatingAxis; addContactPoint reads it for each contact's
     * normal.
     */
    private final Vector3 sepAxis = new Vector3();
    private final Vector3 cross = new Vector3();

    private final ArrayList<Vector3> inVertices = new ArrayList<>();
    private final ArrayList<Vector3> outVertices = new ArrayList<>();

    /**
     * Depth bounds for clipFaceAgainstHull: depths at or below minDist are raised to minDist, and
     * only depths up to maxDist are considered.
     */
    private final float minDist = -100.0f;
    private final float maxDist = 100.0f;

    /**
     * Per-call state set in detectCollision so that addContactPoint can build constraints without
     * extra parameters. numContacts is reset to zero on each call.
     */
    private Body b1;
    private Body b2;
    private Vector3 p1;
    private Vector3 p2;
    private int numContacts = 0;

    public PolyhedronPolyhedronCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public int detectCollision(Shape polyShapeA, Shape polyShapeB,
                               Vector3 xi, Vector3 xj, Quaternion qi, Quaternion qj,
                               Body bi, Body bj) {
        PolyhedronShape shapeA = (PolyhedronShape) polyShapeA;
        PolyhedronShape shapeB = (PolyhedronShape) polyShapeB;

        // Checks distance to avoid unnecessary computations
        float distance = xi.distanceTo(xj);
        // Centres farther apart than the sum of the bounding radii cannot touch. For example,
        // centres 3.1 apart with radii 1 and 2 return at once, before any projection work.
        if (distance > shapeA.boundingRadius + shapeB.boundingRadius) {
            return 0;
        }

        b1 = bi;
        b2 = bj;
        p1 = xi;
        p2 = xj;
        numContacts = 0;

        // False means some axis showed a gap, so no contacts are made.
        if (findSeparatingAxis(shapeA, shapeB, xi, qi, xj, qj, sepAxis)) {
            clipHullAgainstHull(shapeA, xi, qi, shapeB, xj, qj, sepAxis);
        }

        return numContacts;
    }

    /**
     * Records one contact for a clipped point of B. The normal is the negated separating axis, so
     * it points from A toward B.
     */
    private void addContactPoint(Vector3 contactPoint, Vector3 contactNormal,
                                 float distance) {
        ContactConstraint ri = narrowphase.createContactEquation(b1, b2);
        sepAxis.negate(ri.normal);
        // Because distance is never positive here, e.g. -0.05 with face normal (0,0,1), point A
        // ends 0.05 along the normal from the contact point, on A's face plane.
        contactNormal.negate(ri.localPointA);

        // p1 = contactPoint - contactNormal * distance, p2 = contactPoint
        ri.localPointA.multiplyScalar(distance);
        ri.localPointA.add(contactPoint);
        ri.localPointB.copy(contactPoint);

        // Make the points relative to the shape positions
        ri.localPointA.sub(p1);
        ri.localPointB.sub(p2);

        // Then relative to the body positions
        ri.localPointA.add(p1);
        // The p1 and p2 subtracted above are added back, so each point ends as its world position
        // minus its body's position.
        ri.localPointA.sub(b1.position);
        ri.localPointB.add(p2);
        ri.localPointB.sub(b2.position);

        narrowphase.addContactEquation(ri);
        numContacts++;
    }

    /**
     * Writes the largest and smallest dot product of the shape's world-space vertices with axis
     * into result[0] and result[1].
     */
    private void project(PolyhedronShape shape, Vector3 axis, Vector3 position, Quaternion quaternion, float[] result) {
        float max = -Float.MAX_VALUE;
        float min = Float.MAX_VALUE;

        int numVertices = shape.vertices.length;
        for (int i = 0; i < numVertices; i++) {
            worldVertex.copy(shape.vertices[i])
                    .applyQuaternion(quaternion)
                    .add(position);

            float val = worldVertex.dot(axis);

            if (val > max) {
                max = val;
            }

            if (val < min) {
                min = val;
            }
        }

        // min exceeds max only when no vertex was seen. With zero vertices the swap leaves max =
        // Float.MAX_VALUE and min = -Float.MAX_VALUE.
        if (min > max) {
            float t = min;
            min = max;
            max = t;
        }

        result[0] = max;
        result[1] = min;
    }

    /**
     * Returns NaN when the projected intervals do not touch; otherwise it returns the smaller push
     * needed to part them. For example, A on [0,2] and B on [1,5] give d0 = 2 - 1 = 1 and d1 = 5 -
     * 0 = 5, so the result is 1.
     */
    private float testSepAxis(PolyhedronShape shapeA, PolyhedronShape shapeB,
                               Vector3 xi, Quaternion qi,
                               Vector3 xj, Quaternion qj, Vector3 axis) {
        project(shapeA, axis, xi, qi, maxminA);
        project(shapeB, axis, xj, qj, maxminB);

        float maxA = maxminA[0];
        float minA = maxminA[1];
        float maxB = maxminB[0];
        float minB = maxminB[1];

        // Intervals that only touch (maxA equal to minB) count as overlapping, with depth zero.
        if (maxA < minB || maxB < minA) {
            // Separated
            return Float.NaN;
        }

        float d0 = maxA - minB;
        float d1 = maxB - minA;

        return d0 < d1 ? d0 : d1;
    }

    /**
     * Writes the least-overlap axis into axis and returns true, or returns false at the first axis
     * with a gap. In the false case, axis may still hold an earlier candidate.
     */
    private boolean findSeparatingAxis(PolyhedronShape shapeA, PolyhedronShape shapeB,
                                       Vector3 xi, Quaternion qi,
                                       Vector3 xj, Quaternion qj, Vector3 axis) {
        // Strict less-than comparisons below keep the first axis found when overlaps are equal.
        float minOverlap = Float.MAX_VALUE;

        // Test normals from hull A
        for (int i = 0; i < shapeA.faces.length; i++) {
            worldNormal.copy(shapeA.faceNormals[i]).applyQuaternion(qi);
            float d = testSepAxis(shapeA, shapeB, xi, qi, xj, qj, worldNormal);

            if (Float.isNaN(d)) {
                // Separated
                return false;
            }

            if (d < minOverlap) {
                minOverlap = d;
                axis.copy(worldNormal);
            }
        }
        // Test normals from hull B
        for (int i = 0; i < shapeB.faces.length; i++) {
            worldNormal.copy(shapeB.faceNormals[i]).applyQuaternion(qj);
            float d = testSepAxis(shapeA, shapeB, xi, qi, xj, qj, worldNormal);

            if (Float.isNaN(d)) {
                // Separated
                return false;
            }

            if (d < minOverlap) {
                minOverlap = d;
                axis.copy(worldNormal);
            }
        }
        // Test edges
        for (int i = 0; i < shapeA.uniqueEdges.length; i++) {
            qi.multiplyVectors(shapeA.uniqueEdges[i], worldEdge1);

            for (int j = 0; j < shapeB.uniqueEdges.length; j++) {
                qj.multiplyVectors(shapeB.uniqueEdges[j], worldEdge2);
                worldEdge1.cross(worldEdge2, cross);

                // Parallel edges give a near-zero cross product with no usable direction, so those
                // pairs are skipped.
                if (!cross.isAlmostZero()) {
                    // Normalising keeps overlaps on edge axes in the same length units as those on
                    // unit face normals.
                    cross.normalize();
                    float d = testSepAxis(shapeA, shapeB, xi, qi, xj, qj, cross);

                    if (Float.isNaN(d)) {
                        // Separated
                        return false;
                    }

                    if (d < minOverlap) {
                        minOverlap = d;
                        axis.copy(cross);
                    }
                }
            }
        }
        // Flipping the axis so its dot product with xj - xi is not positive makes it point from B
        // toward A. The face choices in the clipping code depend on that direction.
        xj.sub(xi, deltaC2);
        if (deltaC2.dot(axis) > 0.0f) {
            axis.negate();
        }
        return true;
    }

    private void clipHullAgainstHull(PolyhedronShape shapeA, Vector3 xi, Quaternion qi,
                                     PolyhedronShape shapeB, Vector3 xj, Quaternion qj,
                                     Vector3 axis) {
        float maxDot = -Float.MAX_VALUE;
        int closestFaceB = -1;

        for (int i = 0; i < shapeB.faces.length; i++) {
            worldNormal.copy(shapeB.faceNormals[i]).applyQuaternion(qj);
            float d = worldNormal.dot(axis);
            // B's face whose world normal is most along the axis is the one facing A; it becomes
            // the incident polygon.
            if (d > maxDot) {
                maxDot = d;
                closestFaceB = i;
            }
        }

        // inVertices is a reused field, so it is cleared before the new incident face is built.
        inVertices.clear();

        short[] face = shapeB.faces[closestFaceB];
        for (int i = 0; i < face.length; i++) {
            // The clone leaves B's stored vertex untouched, because applyQuaternion and add change
            // the vector they are called on.
            Vector3 vertex = shapeB.vertices[face[i]].clone();
            inVertices.add(vertex.applyQuaternion(qj).add(xj));
        }

        // Clip the incident face of hull B against hull A
        clipFaceAgainstHull(shapeA, xi, qi, inVertices, axis);
    }

    /**
     * Picks A's face whose world normal is most opposed to normal, then clips worldVertsB against
     * a side plane through each edge of that face. Finally it reports the points on or behind the
     * face. It rewrites the caller's list in place.
     */
    private void clipFaceAgainstHull(PolyhedronShape shape, Vector3 position, Quaternion quaternion,
                                     ArrayList<Vector3> worldVertsB, Vector3 normal) {
        float minDot = Float.MAX_VALUE;
        int closestFaceA = -1;
        float d;

        for (int i = 0; i < shape.faces.length; i++) {
            worldNormal.copy(shape.faceNormals[i]).applyQuaternion(quaternion);
            d = worldNormal.dot(normal);
            if (d < minDot) {
                minDot = d;
                closestFaceA = i;
            }
        }

        // closestFaceA stays -1 when no dot product falls below Float.MAX_VALUE, as when the shape
        // has no faces; then nothing is clipped.
        if (closestFaceA < 0) {
            return;
        }

        outVertices.clear();

        worldNormal.copy(shape.faceNormals[closestFaceA]).applyQuaternion(quaternion);
        short[] polyA = shape.faces[closestFaceA];

        // Clip the polygon to the back of the planes of all faces of hull A that are adjacent to the witness face
        int numVerticesA = polyA.length;

        for (int e0 = 0; e0 < numVerticesA; e0++) {
            Vector3 a = shape.vertices[polyA[e0]];
            Vector3 b = shape.vertices[polyA[(e0 + 1) % numVerticesA]];

            worldVertex.copy(a)
                    .applyQuaternion(quaternion)
                    .add(position);

            // The edge is formed in local space and only rotated, since a direction needs no
            // translation.
            worldEdge1.subVectors(a, b)
                    .applyQuaternion(quaternion);

            // The edge crossed with the face normal, then negated, gives the side plane's normal.
            // planeEqWS1 is chosen so that the edge's start vertex has distance zero.
            Vector3 planeNormalWS1 = worldEdge1.cross(worldNormal).negate();
            float planeEqWS1 = -worldVertex.dot(planeNormalWS1);

            clipFace(worldVertsB, outVertices, planeNormalWS1, planeEqWS1);

            // Reset the oldVerts array for the next iteration
            worldVertsB.clear();
            // Each clipped output becomes the input for the next edge, so after the loop
            // worldVertsB holds the polygon cut by every side plane.
            worldVertsB.addAll(outVertices);
            outVertices.clear();
        }

        // The face's local plane constant is shifted by the world position, so that
        // worldNormal.dot(p) + planeEqWS2 serves as the point's depth against A's face.
        float planeEqWS2 = shape.getPlaneConstantOfFace(closestFaceA) - worldNormal.dot(position);

        // Keep only the vertices that are below the face
        for (int i = 0; i < worldVertsB.size(); i++) {
            Vector3 p = worldVertsB.get(i);

            float pDotWorldNormal = worldNormal.dot(p);
            d = pDotWorldNormal + planeEqWS2;

            // Deep points are clamped, e.g. -150 becomes -100, so a far-penetrating point still
            // yields a contact with depth -100.
            if (d <= this.minDist) {
                d = this.minDist;
            }

            if (d <= maxDist) {
                p = worldVertsB.get(i);

                // Only points at or behind A's face, with d of zero or less, become contacts.
                if (d <= 0) {
                    // Add the contact point
                    addContactPoint(p, worldNormal, d);
                }
            }
        }
    }

    /**
     * Clips a polygon against one plane, appending the parts where normal·v + distance is
     * negative. It walks each edge from the previous vertex to the current one. A list with fewer
     * than two vertices gives no output.
     */
    private void clipFace(ArrayList<Vector3> vertices, ArrayList<Vector3> result, Vector3 normal, float distance) {
        int numVerts = vertices.size();
        if (numVerts < 2) {
            return;
        }

        // Starting from the last vertex treats last-to-first as an edge, which closes the polygon.
        Vector3 lastVertex = vertices.get(vertices.size() - 1);
        float lastDist = normal.dot(lastVertex) + distance;

        for (int i = 0; i < numVerts; i++) {
            Vector3 currentVertex = vertices.get(i);
            float currentDist = normal.dot(currentVertex) + distance;

            // A vertex with distance exactly zero counts as outside, and is kept only through an
            // intersection point.
            if (lastDist < 0.0f) {
                if (currentDist < 0.0f) {
                    // Start < 0, end < 0, so output currentVertex
                    Vector3 newv = new Vector3();
                    newv.copy(currentVertex);
                    result.add(newv);
                } else {
                    // Start < 0, end >= 0, so output intersection
                    Vector3 newv = new Vector3();
                    // a is the fraction along the edge where the distance reaches zero. For
                    // example, lastDist -0.2 and currentDist 0.6 give a = -0.2 / -0.8 = 0.25.
                    float a = lastDist / (lastDist - currentDist);
                    lastVertex.lerp(currentVertex, a, newv);
                    result.add(newv);
                }
            } else {
                if (currentDist < 0.0f) {
                    // Start >= 0, end < 0 so output intersection and currentVertex
                    Vector3 newv = new Vector3();
                    float a = lastDist / (lastDist - currentDist);
                    lastVertex.lerp(currentVertex, a, newv);
                    result.add(newv);
                    // Here currentVertex itself is added, while the inside-to-inside branch adds a
                    // copy.
                    result.add(currentVertex);
                }

                // Else, start >= 0, end >= 0
            }

            // Advance to the next vertex
            lastVertex = currentVertex;
            lastDist = currentDist;
        }
    }
}
