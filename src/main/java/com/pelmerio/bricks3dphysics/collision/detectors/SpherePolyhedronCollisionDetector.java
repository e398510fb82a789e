/*
 * Generates contact equations between a sphere (shape A) and either a box or a general polyhedron
 * (shape B), hands each one to the narrowphase and returns how many it added. The public entry
 * picks the route by B's type. The polyhedron route maps the sphere center into B's local space
 * and runs three independent passes, over vertices, edge interiors and face interiors, and each
 * pass may add contacts. The box route works in world space and tries faces, then corners, then
 * edges. Scratch vectors come from a per-instance pool and the six side vectors are a shared
 * field, so calls on one instance must not overlap.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.core.ObjectPool;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;

public class SpherePolyhedronCollisionDetector extends CollisionDetector {

    /**
     * Filled by getSideNormals on each box test. The code treats each vector's length as the box
     * half-extent along it, and entries i and i+3 as parallel: the edge pass skips pairs with
     * equal i % 3, and the face pass pairs index i with (i+1) % 3 and (i+2) % 3.
     */
    private final Vector3[] sideNormals = new Vector3[] {
            new Vector3(), new Vector3(), new Vector3(),
            new Vector3(), new Vector3(), new Vector3()
    };

    /**
     * Supplies temporary vectors. Each method releases every vector it takes with get before every
     * return, so a new return path must release them too or pool objects leak.
     */
    private final ObjectPool<Vector3> v3Pool = new ObjectPool<>(Vector3.class);

    public SpherePolyhedronCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    /**
     * Tests a point against a convex face by crossing each edge direction with the face normal and
     * checking which side of that line the point lies on. The first edge fixes the expected sign,
     * and any edge giving the other sign returns false. A side value of exactly zero counts as
     * negative, and an empty index array returns true.
     */
    private boolean isPointInPolygon(Vector3 point, short[] vertexIndices, Vector3[] vertices, Vector3 normal) {
        var edge_a = v3Pool.get();
        var edge_ap = v3Pool.get();
        Boolean lastSign = null;

        for (var i = 0; i < vertexIndices.length; i++) {
            var a = vertexIndices[i];
            // Wraps to the first index so the closing edge, from the last vertex back to the
            // first, is also tested.
            var b = vertexIndices[(i + 1) % vertexIndices.length];
            var va = vertices[a];
            var vb = vertices[b];

            vb.sub(va, edge_a);
            edge_a.cross(normal);
            point.sub(va, edge_ap);
            var side = edge_a.dot(edge_ap);

            // The point must lie on the same side of every edge
            if (lastSign != null && !((side > 0 && lastSign) || (side <= 0 && !lastSign))) {
                v3Pool.release(edge_a).release(edge_ap);
                return false;
            }

            // Only the first edge sets lastSign, so later edges are compared against that first
            // sign, not against the edge before them.
            if (lastSign == null) lastSign = (side > 0);
        }

        v3Pool.release(edge_a).release(edge_ap);
       return true;
    }

    /**
     * A box takes its own route before the general cast. Any other shape B that is not a
     * PolyhedronShape fails the cast with a ClassCastException.
     */
    @Override
    public int detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion quaternionA,
                                Quaternion quaternionB, Body bodyA, Body bodyB) {
        var sphere = (SphereShape)shapeA;
        if (shapeB instanceof BoxShape) {
            return detectCollision(sphere, (BoxShape)shapeB, positionA, positionB, quaternionA, quaternionB, bodyA, bodyB);
        }
        return detectCollision(sphere, (PolyhedronShape)shapeB, positionA, positionB, quaternionA, quaternionB, bodyA, bodyB);
    }

    /**
     * Uses the sphere's boundingRadius throughout. The vertex, edge and face passes count their
     * contacts independently, so one call can add several contacts for the same sphere.
     */
    private int detectCollision(SphereShape sphere, PolyhedronShape polyhedron, Vector3 positionA, Vector3 positionB,
                                Quaternion quaternionA, Quaternion quaternionB, Body bodyA, Body bodyB) {
        var contacts = 0;
        // center aliases positionA and is only read, never written.
        var center = positionA;
        var boundingRadius = sphere.boundingRadius;
        var boundingRadiusSquared = boundingRadius * boundingRadius;

        var worldVertex = v3Pool.get();
        var edge = v3Pool.get();
        var separatingPoint = v3Pool.get();
        var worldNormal = v3Pool.get();

        // separatingPoint becomes the sphere center in the polyhedron's local frame. All three
        // passes measure against it and the local vertices, and they convert a result back to
        // world space only when they make a contact.
        Transform.pointToLocalSpace(positionB, quaternionB, center, separatingPoint);

        for (var i = 0; i < polyhedron.vertices.length; i++) {
            var v = polyhedron.vertices[i];

            v.sub(separatingPoint, worldNormal);

            // Comparing squared lengths avoids a square root, and a vertex exactly on the sphere
            // surface counts: with radius 1, a vertex offset (0.6, 0.8, 0) gives lengthSq 1 and a
            // contact.
            if (worldNormal.lengthSq() <= boundingRadiusSquared) {
                Transform.pointToWorldSpace(positionB, quaternionB, polyhedron.vertices[i], worldVertex);
                // The normal points from the sphere center toward the world-space vertex, and
                // localPointA is the sphere surface point along that normal.
                worldVertex.sub(center, worldNormal);

                var contactEquation = narrowphase.createContactEquation(bodyA, bodyB);
                contactEquation.normal.copy(worldNormal);
                contactEquation.normal.normalize();
                contactEquation.localPointA.copy(contactEquation.normal);
                contactEquation.localPointA.multiplyScalar(boundingRadius);
                contactEquation.localPointA.add(center);
                contactEquation.localPointA.sub(bodyA.position);
                contactEquation.localPointB.copy(worldVertex);
                contactEquation.localPointB.sub(bodyB.position);

                narrowphase.addContactEquation(contactEquation);
                contacts++;
            }
        }

        for (var i = 0; i < polyhedron.faces.length; i++) {
            var face = polyhedron.faces[i];

            for (var j = 0; j < face.length; j++) {
                var va = polyhedron.vertices[face[j]];
                var vb = polyhedron.vertices[face[(j + 1) % face.length]];

                // dotB is (center − vb)·edge and the later product is (center − va)·edge. Both
                // strict inequalities reject projections at or past either end. Example: va
                // (0,0,0), vb (2,0,0) and center (1,1,0) give 2 > 0 and −2 < 0, so the closest
                // point is (1,0,0) at distance 1.
                vb.sub(va, edge);
                separatingPoint.sub(vb, worldVertex);
                var dotB = worldVertex.dot(edge);
                separatingPoint.sub(va, worldVertex);

                // The projection of the center must fall between both ends of the edge
                if (worldVertex.dot(edge) > 0 && dotB < 0) {
                    separatingPoint.sub(va, worldVertex);
                    // Normalizing edge in place does not carry over, because edge is recomputed
                    // from va and vb on every inner iteration.
                    edge.normalize();
                    edge.multiplyScalar(worldVertex.dot(edge), worldVertex);
                    worldVertex.add(va); // Closest point on the edge to the center

                    if (worldVertex.distanceTo(separatingPoint) < boundingRadius) {
                        var contactEquation = narrowphase.createContactEquation(bodyA, bodyB);
                        // The normal and localPointA are built in local space first and then
                        // rotated by quaternionB. The closest point is turned into a world point,
                        // so localPointB ends up relative to bodyB's position.
                        worldVertex.sub(separatingPoint, contactEquation.normal);
                        contactEquation.normal.normalize();
                        contactEquation.normal.multiplyScalar(boundingRadius, contactEquation.localPointA);

                        Transform.pointToWorldSpace(positionB, quaternionB, worldVertex, worldVertex);
                        worldVertex.sub(bodyB.position, contactEquation.localPointB);
                        Transform.vectorToWorldSpace(quaternionB, contactEquation.normal, contactEquation.normal);
                        Transform.vectorToWorldSpace(quaternionB, contactEquation.localPointA, contactEquation.localPointA);
                        contactEquation.localPointA.add(center);
                        contactEquation.localPointA.sub(bodyA.position);

                        narrowphase.addContactEquation(contactEquation);
                        contacts++;
                    }
                }
            }
        }

        for (var i = 0; i < polyhedron.faces.length; i++) {
            var normal = polyhedron.faceNormals[i];
            var face = polyhedron.faces[i];
            // worldVertex ends up as the center projected onto the face plane: dist is the signed
            // height (center − first face vertex)·normal, and the projection is center −
            // normal·dist. With normal (0,0,1), the face vertex at the origin and center
            // (0.2,0.3,0.5), the projection is (0.2,0.3,0) and distanceToFace is 0.5. A center
            // behind the plane passes the same distance test.
            separatingPoint.sub(polyhedron.vertices[face[0]], worldVertex);
            var dist = worldVertex.dot(normal);
            normal.multiplyScalar(dist, worldVertex);
            separatingPoint.sub(worldVertex, worldVertex);
            var distanceToFace = worldVertex.distanceTo(separatingPoint);

            if (distanceToFace < boundingRadius) {
                // Three-vertex faces use Triangle.containsPoint. Larger faces use the sign test
                // above with that face's normal.
                var inside = (face.length == 3)
                        ? Triangle.containsPoint(separatingPoint, polyhedron.vertices[face[0]], polyhedron.vertices[face[1]], polyhedron.vertices[face[2]])
                        : isPointInPolygon(separatingPoint, face, polyhedron.vertices, polyhedron.faceNormals[i]);

                if (inside) {
                    var contactEquation = narrowphase.createContactEquation(bodyA, bodyB);
                    // The normal points from the center toward its projection on the face.
                    worldVertex.sub(separatingPoint, contactEquation.normal);
                    contactEquation.normal.normalize();
                    contactEquation.normal.multiplyScalar(boundingRadius, contactEquation.localPointA);

                    Transform.pointToWorldSpace(positionB, quaternionB, worldVertex, worldVertex);
                    worldVertex.sub(bodyB.position, contactEquation.localPointB);
                    Transform.vectorToWorldSpace(quaternionB, contactEquation.normal, contactEquation.normal);
                    Transform.vectorToWorldSpace(quaternionB, contactEquation.localPointA, contactEquation.localPointA);
                    contactEquation.localPointA.add(center);
                    contactEquation.localPointA.sub(bodyA.position);

                    narrowphase.addContactEquation(contactEquation);
                    contacts++;
                }
            }
        }

        v3Pool.release(worldVertex).release(edge).release(separatingPoint).release(worldNormal);

       return contacts;
    }

    /**
     * Works in world space, with the box half-extent vectors rotated by quaternionB. It adds at
     * most one contact. Faces are tried first, corners only if no face matched, and edges only if
     * neither matched. The corner and edge loops stop at their first hit.
     */
    private int detectCollision(SphereShape sphereShape, BoxShape boxShape, Vector3 positionA, Vector3 positionB,
                                Quaternion quaternionA, Quaternion quaternionB, Body bodyA, Body bodyB) {
        var relCenter = v3Pool.get(); positionA.sub(positionB, relCenter);
        boxShape.getSideNormals(sideNormals, quaternionB);
        var radius = sphereShape.radius;
        var contactsCount = 0;
        var facesFound = 0;
        var minDist = Float.MAX_VALUE;
        var sideHalfExtent = 0f;
        var sideDist_j = 0f;
        var sideDist_k = 0f;
        var normal_i = v3Pool.get();
        var normal_j = v3Pool.get();
        var normal_k = v3Pool.get();
        var contactPoint_i = v3Pool.get();
        var contactPoint_j = v3Pool.get();
        var contactPoint_k = v3Pool.get();

        // Iterate over the side normals of the box
        for (var i = 0; i < sideNormals.length; i++) {
            normal_i.copy(sideNormals[i]);
            var halfExtent_i = normal_i.length();
            normal_i.normalize();

            // dot is the center's distance along this side's outward direction. The test keeps
            // only centers on that side whose distance is below halfExtent + radius.
            var dot = relCenter.dot(normal_i);

            // Check if we are inside the depth of the rectangle
            if (dot < halfExtent_i + radius && dot > 0) {
                // Check the distance from the centered perpendicular to the normal
                // We need to check both sides (+-)
                var j = (i + 1) % 3;
                // j and k always fall in 0..2, so opposite sides share the same perpendicular
                // axes: for example, i = 4 gives j = 2 and k = 0.
                var k = (i + 2) % 3;

                normal_j.copy(sideNormals[j]);
                normal_k.copy(sideNormals[k]);

                var halfExtent_j = normal_j.length();
                var halfExtent_k = normal_k.length();
                normal_j.normalize();
                normal_k.normalize();
                var dist_j = relCenter.dot(normal_j);
                var dist_k = relCenter.dot(normal_k);

                // Check if intruded to the outer plane of the second normal
                if (dist_j < halfExtent_j && dist_j > -halfExtent_j && dist_k < halfExtent_k && dist_k > -halfExtent_k) {
                    // Intruded, now we check if we're overextended
                    var overExtended = Math.abs(dot - halfExtent_i - radius);

                    // overExtended is how far the center sits from halfExtent + radius, and the
                    // side with the smallest value wins. Example: with unit half-extents and
                    // radius 0.5, a center 1.3 out along a side normal gives dot 1.3 < 1.5, the
                    // other two distances are 0 (within ±1), and overExtended = |1.3 − 1 − 0.5| =
                    // 0.2. facesFound counts improvements, not distinct sides.
                    if (overExtended < minDist) {
                        contactPoint_i.copy(normal_i);
                        contactPoint_j.copy(normal_j);
                        contactPoint_k.copy(normal_k);

                        facesFound++;
                        minDist = overExtended;
                        sideHalfExtent = halfExtent_i;
                        sideDist_j = dist_j;
                        sideDist_k = dist_k;
                    }
                }
            }
        }

        // relCenter and the normal scratch vectors are done with. contactPoint_i, contactPoint_j
        // and contactPoint_k still hold the winning side's unit axes.
        v3Pool.release(relCenter).release(normal_i).release(normal_j).release(normal_k);

        if (facesFound > 0) {
            var contactEquation = narrowphase.createContactEquation(bodyA, bodyB);

            // Contact on the closest face of the box
            contactPoint_i.multiplyScalar(-radius, contactEquation.localPointA);

            // localPointA is the sphere point facing the box, and the normal is the reversed side
            // axis, pointing from the sphere toward the box. Both read contactPoint_i before it is
            // rescaled below.
            contactEquation.normal.copy(contactPoint_i);
            contactEquation.normal.negate(contactEquation.normal);

            // Rebuilds the point on the winning face beneath the sphere center, relative to the
            // box center. It is the half-extent along the side axis plus the center's measured
            // offsets along the other two axes.
            contactPoint_i.multiplyScalar(sideHalfExtent, contactPoint_i);
            contactPoint_j.multiplyScalar(sideDist_j, contactPoint_j);
            contactPoint_i.add(contactPoint_j, contactPoint_i);
            contactPoint_k.multiplyScalar(sideDist_k, contactPoint_k);
            contactPoint_i.add(contactPoint_k, contactEquation.localPointB);

            contactEquation.localPointA.add(positionA);
            contactEquation.localPointA.sub(bodyA.position);
            contactEquation.localPointB.add(positionB);
            contactEquation.localPointB.sub(bodyB.position);

            narrowphase.addContactEquation(contactEquation);
            contactsCount++;
        }

        v3Pool.release(contactPoint_i).release(contactPoint_j).release(contactPoint_k);

        var hasHit = contactsCount > 0;

        if (!hasHit) {
            // Check the corners
            var point = v3Pool.get();
            var worldCorner = v3Pool.get();

            // Corners are ±s0 ±s1 ±s2 relative to the box center. worldCorner becomes the vector
            // from the sphere center to each corner. The strict radius test ignores a corner lying
            // exactly on the sphere surface.
            for (var i = 0; i < 2 && !hasHit; i++) {
                for (var j = 0; j < 2 && !hasHit; j++) {
                    for (var k = 0; k < 2 && !hasHit; k++) {
                        point.set(0, 0, 0);

                        if (i > 0) point.add(sideNormals[0], point);
                        else point.sub(sideNormals[0], point);

                        if (j > 0) point.add(sideNormals[1], point);
                        else point.sub(sideNormals[1], point);

                        if (k > 0) point.add(sideNormals[2], point);
                        else point.sub(sideNormals[2], point);

                        positionB.add(point, worldCorner);
                        worldCorner.sub(positionA, worldCorner);

                        if (worldCorner.lengthSq() < radius * radius) {
                            var contactEquation = narrowphase.createContactEquation(bodyA, bodyB);
                            contactEquation.localPointA.copy(worldCorner);
                            contactEquation.localPointA.normalize();
                            contactEquation.normal.copy(contactEquation.localPointA);
                            contactEquation.localPointA.multiplyScalar(radius);
                            contactEquation.localPointB.copy(point);

                            contactEquation.localPointA.add(positionA, contactEquation.localPointA);
                            contactEquation.localPointA.sub(bodyA.position);
                            contactEquation.localPointB.add(positionB, contactEquation.localPointB);
                            contactEquation.localPointB.sub(bodyB.position);

                            narrowphase.addContactEquation(contactEquation);
                            contactsCount++;
                            hasHit = true;
                        }
                    }
                }
            }

            v3Pool.release(point).release(worldCorner);
        }

        if (!hasHit) {
            // Edges (cross-product of sides)
            var edgeCross = v3Pool.get();
            var point1 = v3Pool.get();
            var edgePoint = v3Pool.get();
            var segment = v3Pool.get();

            // For sides i and j that are not parallel, point1 = s_i + s_j is the midpoint of their
            // shared edge and edgeCross is that edge's unit direction. orthogonalDist is the
            // center's offset along the edge from the midpoint, so point1 + edgePoint is the
            // nearest point on the edge line, and segment runs from that point to the sphere
            // center.
            for (var i = 0; i < sideNormals.length && !hasHit; i++) {
                for (var j = 0; j < sideNormals.length && !hasHit; j++) {
                    // Skip pairs of parallel sides
                    if (i % 3 == j % 3) continue;

                    sideNormals[j].cross(sideNormals[i], edgeCross);
                    edgeCross.normalize();
                    sideNormals[i].add(sideNormals[j], point1);
                    edgePoint.copy(positionA);
                    edgePoint.sub(point1, edgePoint);
                    edgePoint.sub(positionB, edgePoint);
                    var orthogonalDist = edgePoint.dot(edgeCross);
                    edgeCross.multiplyScalar(orthogonalDist, edgePoint);

                    // k is the remaining axis, and its half-extent is half the edge's length. For
                    // example, i = 3 and j = 1 reduce to axes 0 and 1, which gives k = 2.
                    var k = 0;
                    while (k == i % 3 || k == j % 3) k++;

                    segment.copy(positionA);
                    segment.sub(edgePoint, segment);
                    segment.sub(point1, segment);
                    segment.sub(positionB, segment);

                    var tempDist = Math.abs(orthogonalDist);
                    var tempSegmentLength = segment.length();

                    // Accepts only points within the edge's length that are also closer than the
                    // radius.
                    if (tempDist < sideNormals[k].length() && tempSegmentLength < radius) {
                        var contactEquation = narrowphase.createContactEquation(bodyA, bodyB);

                        point1.add(edgePoint, contactEquation.localPointB);
                        contactEquation.localPointB.copy(contactEquation.localPointB);
                        segment.negate(contactEquation.normal);
                        contactEquation.normal.normalize();

                        // localPointA is built from localPointB before localPointB is shifted by
                        // positionB below. This gives the sphere surface point in the direction of
                        // the edge point.
                        contactEquation.localPointA.copy(contactEquation.localPointB);
                        contactEquation.localPointA.add(positionB);
                        contactEquation.localPointA.sub(positionA);
                        contactEquation.localPointA.normalize();
                        contactEquation.localPointA.multiplyScalar(radius);
                        contactEquation.localPointA.add(positionA);
                        contactEquation.localPointA.sub(bodyA.position);
                        contactEquation.localPointB.add(positionB);
                        contactEquation.localPointB.sub(bodyB.position);

                        narrowphase.addContactEquation(contactEquation);
                        contactsCount++;
                        hasHit = true;
                    }
                }
            }

            v3Pool.release(edgeCross).release(point1).release(edgePoint).release(segment);
        }

        return contactsCount;
    }
}
