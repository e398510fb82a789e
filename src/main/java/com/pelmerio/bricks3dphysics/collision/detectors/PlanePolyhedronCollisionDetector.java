/*
 * Generates plane-versus-polyhedron contacts, one for each polyhedron vertex lying on or below the
 * plane. The plane normal is local +Z rotated by qi, and the plane passes through xi. Each vertex
 * is moved to world space with qj and xj and tested against that plane. A touching vertex gets a
 * contact whose point A is the vertex projected onto the plane and whose point B is the vertex
 * itself. The four Vector3 fields are scratch space reused on every call, so one instance cannot
 * run two detections at once.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class PlanePolyhedronCollisionDetector extends CollisionDetector {
    private final Vector3 worldVertex = new Vector3();
    private final Vector3 worldNormal = new Vector3();
    private final Vector3 relPos = new Vector3();
    private final Vector3 projected = new Vector3();

    public PlanePolyhedronCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public int detectCollision(Shape planeShape, Shape polyhedronShape,
                               Vector3 xi, Vector3 xj, Quaternion qi, Quaternion qj,
                               Body bi, Body bj) {
        // Make worldNormal the plane world normal
        worldNormal.set(0.0f, 0.0f, 1.0f).applyQuaternion(qi);

        // Counts the contact constraints added in this call; it is the return value.
        int numContacts = 0;

        PolyhedronShape polyhedron = (PolyhedronShape) polyhedronShape;
        int numVertices = polyhedron.vertices.length;

        for (int i = 0; i < numVertices; i++) {
            // Get world vertex
            worldVertex.copy(polyhedron.vertices[i]).applyQuaternion(qj).add(xj);

            // Get vertex position relative to the plane
            worldVertex.sub(xi, relPos);

            // Check if the vertex is below the plane
            if (worldNormal.dot(relPos) <= 0.0f) {
                // Zero height counts as contact, so a vertex lying exactly on the plane also
                // yields a constraint.
                ContactConstraint ri = narrowphase.createContactEquation(bi, bj);

                // Get vertex projected on the plane
                worldNormal.multiplyScalar(worldNormal.dot(relPos), projected);
                // The dot product is the vertex's signed height above the plane, e.g. -0.2 for a
                // vertex 0.2 below it. Subtracting normal times -0.2 lifts the vertex 0.2 back
                // onto the plane.
                worldVertex.sub(projected, projected);

                // p1 = projected - xi
                projected.sub(xi, ri.localPointA);

                // ri.ni = worldNormal
                ri.normal.copy(worldNormal);

                // p2 = worldVertex - xj
                worldVertex.sub(xj, ri.localPointB);
                // The xi subtracted above is added back here, so point A ends as the projected
                // point minus bi.position, and point B as the world vertex minus bj.position.
                ri.localPointA.add(xi);
                ri.localPointA.sub(bi.position);
                ri.localPointB.add(xj);
                ri.localPointB.sub(bj.position);

                narrowphase.addContactEquation(ri);
                numContacts++;
            }
        }

        // Equals the number of vertices on or below the plane; it is 0 when every vertex is above.
        return numContacts;
    }
}
