/*
 * Finds the nearest surface that a segment touches among a World's bodies. run stores the segment
 * and the caster in fields, derives a unit direction and a world box, asks the broadphase for the
 * bodies overlapping that box, then walks each body's shape children. Each shape is first culled
 * by the distance from its centre to the ray line, then dispatched by type. Heightfields,
 * trimeshes, gears and capsules are broken into spheres and polyhedra, and every candidate hit
 * ends in reportIntersection, which keeps only the nearest. The loops stop early once
 * raycastHit.shouldStop is true; nothing in this class sets it.
 */
package com.pelmerio.bricks3dphysics;

import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.GearShape;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

/**
 * Casts a segment from `from` to `to` against the bodies of a World and keeps the nearest hit in
 * the RaycastHit passed in. Bodies with layer 27 set, and with a caster the caster and the bodies
 * sharing no layer with it, are not hit. All scratch vectors, `result` and `localAABB` are fields
 * reused on every call, so one instance must not run two casts at the same time.
 */
public class RaycastWorld {
    /**
     * Bodies with this layer set are invisible to rays.
     */
    public static final int IGNORE_LAYER = 27;

    /**
     * World-space box spanning from and to, rebuilt by updateAABB on each run and used as the
     * broadphase query.
     */
    public final Box3 aabb = new Box3();
    public final Vector3 from = new Vector3();
    public final Vector3 to = new Vector3();

    private final Vector3 direction = new Vector3();
    private boolean backfaceCulling = true;
    /**
     * Below this absolute value of direction·normal, a face or plane counts as parallel to the ray
     * and is skipped.
     */
    private float precision = 0.0001f;

    /**
     * Broadphase candidates for the current cast; the list is reused, so run clears it first.
     */
    private final ArrayList<Body> bodies = new ArrayList<>();

    private final Vector3 pi = new Vector3();
    private final Quaternion qi = new Quaternion();

    private final Vector3 hitPoint = new Vector3();
    private final Vector3 worldNormal = new Vector3();
    private final Vector3 worldVertex = new Vector3();
    private final Vector3 worldPoint = new Vector3();
    private final Vector3 v1 = new Vector3();
    private final Vector3 v2 = new Vector3();
    private final Vector3 v3 = new Vector3();

    /**
     * Read by the heightfield loops as i from result[0] up to result[1] and j from result[2] up to
     * result[3], with the end bounds exclusive.
     */
    private final int[] result = new int[4];
    private final Box3 localAABB = new Box3();
    private final Vector3 capsulePosition = new Vector3();
    private final Quaternion capsuleQuaternion = new Quaternion();
    private final Vector3 capsuleCenter = new Vector3();
    private final World world;
    /**
     * The hit and the caster of the cast in progress, set at the start of run and read by every
     * intersect method.
     */
    private RaycastHit raycastHit;
    private Body caster;

    public RaycastWorld(World world) {
        this.world = world;
    }

    /**
     * The inputs are copied into from and to, so the cast does not change the caller's vectors.
     */
    public void run(Vector3 from, Vector3 to, RaycastHit raycastHit, Body caster) {
        this.raycastHit = raycastHit;
        this.caster = caster;
        this.from.copy(from);
        this.to.copy(to);

        // The hit is reset first so that reportIntersection's nearest-hit test starts with no hit
        // stored.
        raycastHit.reset();

        // direction must be set before any intersect method runs, since they all project onto it.
        updateDirection();
        updateAABB();

        bodies.clear();

        world.getBroadphase().query(aabb, bodies);

        for (int i = 0, length = bodies.size(); !raycastHit.shouldStop && i < length; i++)
            intersectBody(bodies.get(i));
    }

    /**
     * A body is skipped if it has no collision response, carries the ignore layer, is the caster,
     * or shares no layer with a caster; with a null caster only the first two tests apply.
     */
    private void intersectBody(Body body) {
        if (!body.isCollisionResponse() || body.layers.isSet(IGNORE_LAYER) || body == caster
                || (caster != null && !caster.layers.test(body.layers)))
            return;

        for (int i = 0, numShapes = body.children.size(); i < numShapes; i++) {
            final ShapeChild child = body.children.get(i);

            // qi and pi receive the child's world rotation and position; they are shared scratch
            // and stay valid only until the next child.
            child.getWorldQuaternion(body.quaternion, qi);
            child.getWorldPosition(body.position, body.quaternion, pi);

            intersectShape(child.shape, qi, pi, body);
            if (raycastHit.shouldStop)
                break;
        }
    }

    /**
     * Returns the distance from point to the infinite line through from along direction, not to
     * the segment. Example: from (0,0,0), direction (1,0,0), point (3,4,0): d0 is 3, the foot is
     * (3,0,0) and the result is 4.
     */
    private float distanceFromIntersection(Vector3 point) {
        point.sub(from, v1);
        float d0 = v1.dot(direction);

        direction.multiplyScalar(d0, v1);
        v1.add(from);

        return point.distanceTo(v1);
    }

    private void intersectShape(Shape shape, Quaternion quaternion, Vector3 position, Body body) {
        // A shape whose bounding sphere cannot reach the ray line is skipped before any per-type
        // work; in the example above, a shape of bounding radius 3 at (3,4,0) is skipped.
        final float distance = distanceFromIntersection(position);
        if (distance > shape.boundingRadius)
            return;

        switch (shape.type) {
            case Shape.SPHERE:
                intersectSphere(body, ((SphereShape) shape).radius, position);
                break;

            case Shape.PLANE:
                intersectPlane(body, position, quaternion);
                break;

            case Shape.HEIGHTFIELD:
                intersectHeightfield(body, (HeightfieldShape) shape, position, quaternion);
                break;

            case Shape.TRIMESH:
                intersectTrimesh(body, (TrimeshShape) shape, position, quaternion);
                break;

            case Shape.POLYHEDRON:
                intersectPolyhedron(body, (PolyhedronShape) shape, position, quaternion);
                break;

            case Shape.CAPSULE:
                intersectCapsule(body, (CapsuleShape) shape, position, quaternion);
                break;

            case Shape.GEAR:
                // A gear is tested as each of its polyhedron parts in turn, all sharing the gear's
                // position and rotation.
                for (PolyhedronShape part : ((GearShape) shape).parts)
                    intersectPolyhedron(body, part, position, quaternion);
                break;
        }
    }

    /**
     * A capsule is its two end spheres and the polyhedron that joins them.
     */
    private void intersectCapsule(Body body, CapsuleShape capsuleShape, Vector3 position, Quaternion quaternion) {
        // The capsule's own frame comes from getCapsuleTransform. The end-sphere centres sit on
        // its local y axis at the top and bottom offsets, rotated and then moved into world space.
        capsuleShape.getCapsuleTransform(position, quaternion, capsulePosition, capsuleQuaternion);
        capsuleCenter.set(0, capsuleShape.getCenterSphereTop(), 0).applyQuaternion(capsuleQuaternion).add(capsulePosition);
        intersectSphere(body, capsuleShape.radius, capsuleCenter);
        capsuleCenter.set(0, capsuleShape.getCenterSphereBottom(), 0).applyQuaternion(capsuleQuaternion).add(capsulePosition);
        intersectSphere(body, capsuleShape.radius, capsuleCenter);
        // The joining polyhedron is tested in the same capsule frame as the spheres.
        intersectPolyhedron(body, (PolyhedronShape) capsuleShape.supportingPolyhedronShape, capsulePosition, capsuleQuaternion);
    }

    /**
     * Solves |from + t(to - from) - centre|² = radius² for t, so t runs from 0 to 1 over the
     * segment. Example: from (0,0,0), to (10,0,0), centre (5,0,0), radius 1 gives a 100, b -100, c
     * 24 and delta 400, so the roots are 0.4 and 0.6, with hits at x 4 and 6.
     */
    private void intersectSphere(Body body, float radius, Vector3 position) {
        float _a = (float) (Math.pow(to.x - from.x, 2) + Math.pow(to.y - from.y, 2) + Math.pow(to.z - from.z, 2));
        float _b = ((to.x - from.x) * (from.x - position.x) +
                (to.y - from.y) * (from.y - position.y) +
                (to.z - from.z) * (from.z - position.z)) * 2;
        float _c = (float) (Math.pow(from.x - position.x, 2) +
                Math.pow(from.y - position.y, 2) +
                Math.pow(from.z - position.z, 2) -
                Math.pow(radius, 2));
        float _delta = (float) (Math.pow(_b, 2) - 4 * _a * _c);

        if (_delta < 0)
            return;

        if (_delta == 0) {
            // Tangent ray: the single root is -b / 2a.
            float t = _a == 0 ? 0 : -_b / (2 * _a);
            if (t < 0 || t > 1)
                return;
            from.lerp(to, t, hitPoint);

            hitPoint.sub(position, worldNormal);
            worldNormal.normalize();

            reportIntersection(worldNormal, hitPoint, body);
        } else {
            float d1 = (float) ((-_b - Math.sqrt(_delta)) / (2 * _a));
            float d2 = (float) ((-_b + Math.sqrt(_delta)) / (2 * _a));

            // Both roots are reported separately. The exit point's normal faces along the ray, so
            // with backface culling only the entry point, at 0.4 in the example, is kept.
            if (d1 >= 0 && d1 <= 1) {
                from.lerp(to, d1, hitPoint);
                hitPoint.sub(position, worldNormal);
                worldNormal.normalize();
                reportIntersection(worldNormal, hitPoint, body);
            }

            if (raycastHit.shouldStop)
                return;

            if (d2 >= 0 && d2 <= 1) {
                from.lerp(to, d2, hitPoint);
                hitPoint.sub(position, worldNormal);
                worldNormal.normalize();
                reportIntersection(worldNormal, hitPoint, body);
            }
        }
    }

    /**
     * The segment's bounds in the heightfield's local frame, by centre and radius, select the grid
     * cells to test.
     */
    private void intersectHeightfield(Body body, HeightfieldShape heightfieldShape,
                                      Vector3 position, Quaternion quaternion) {
        Box3 localAABB = getLocalAABB(position, quaternion);
        final int[] result = this.result;
        if (!heightfieldShape.helper.getIndexOfPosition(localAABB.getCenter(v3), localAABB.getRadius(), result))
            return;

        for (int i = result[0], iMax = result[1]; i < iMax; i++) {
            for (int j = result[2], jMax = result[3]; j < jMax; j++) {
                if (raycastHit.shouldStop)
                    return;

                // Lower triangle
                PolyhedronShape lowerTriangle = heightfieldShape.getLowerTriangleAt(i, j);
                // Each triangle's tag is a point in the heightfield's local space. Converted to
                // world space, it becomes the triangle's origin, used with the heightfield's
                // rotation.
                Transform.pointToWorldSpace(position, quaternion, (Vector3) lowerTriangle.getTag(), worldPoint);
                intersectPolyhedron(body, lowerTriangle, worldPoint, quaternion);
                if (raycastHit.shouldStop)
                    return;

                // Upper triangle
                PolyhedronShape upperTriangle = heightfieldShape.getUpperTriangleAt(i, j);
                Transform.pointToWorldSpace(position, quaternion, (Vector3) upperTriangle.getTag(), worldPoint);
                intersectPolyhedron(body, upperTriangle, worldPoint, quaternion);
            }
        }
    }

    private void intersectTrimesh(Body body, TrimeshShape trimeshShape,
                                  Vector3 position, Quaternion quaternion) {
        // localAABB is the shared field and is overwritten by the next getLocalAABB call.
        Box3 localAABB = getLocalAABB(position, quaternion);

        // Compose the query Box3 in local space, relative to position and quaternion.
        ArrayList<PolyhedronShape> results = new ArrayList<>();

        // The tree returns candidate triangles for the ray's local box; a new list is allocated on
        // each call.
        trimeshShape.tree.query(localAABB, results);

        for (int i = 0, length = results.size(); !raycastHit.shouldStop && i < length; i++)
            intersectPolyhedron(body, results.get(i), position, quaternion);
    }

    /**
     * Each face is tested against its plane, then as a fan of triangles from its first vertex.
     */
    private void intersectPolyhedron(Body body, PolyhedronShape polyhedronShape,
                                     Vector3 position, Quaternion quaternion) {
        // Because direction is unit length, a hit's distance along the ray equals its distance
        // from from, so this length bounds the hits to the segment.
        final float distance = from.distanceTo(to);

        for (int i = 0, faceListLength = polyhedronShape.faces.length; !raycastHit.shouldStop && i < faceListLength; i++) {
            final short[] face = polyhedronShape.faces[i];

            worldVertex.copy(polyhedronShape.vertices[face[0]]).
                    applyQuaternion(quaternion).add(position);
            worldVertex.sub(from);

            worldNormal.copy(polyhedronShape.faceNormals[i]).
                    applyQuaternion(quaternion);

            float d1 = direction.dot(worldNormal);

            if (Math.abs(d1) < precision)
                continue;

            // d is the distance along direction from from to the face plane: normal·(vertex -
            // from) divided by direction·normal. A negative d means the plane lies behind from.
            float d = worldNormal.dot(worldVertex) / d1;

            if (d < 0)
                continue;

            direction.multiplyScalar(d, hitPoint);
            hitPoint.add(from);

            v1.copy(polyhedronShape.vertices[face[0]]).
                    applyQuaternion(quaternion).add(position);

            // Triangles (v1, vj, vj+1) cover a face of n vertices in n - 2 steps; a face with
            // fewer than three vertices gives none.
            for (int j = 1, faceLength = face.length; !raycastHit.shouldStop && j < faceLength - 1; j++) {
                v2.copy(polyhedronShape.vertices[face[j]]).
                        applyQuaternion(quaternion).add(position);
                v3.copy(polyhedronShape.vertices[face[j + 1]]).
                        applyQuaternion(quaternion).add(position);

                float hitDist = hitPoint.distanceTo(from);
                // The triangle is tested in both vertex orders, and the hit must also lie no
                // farther from from than to does.
                if ((Triangle.containsPoint(hitPoint, v1, v2, v3) ||
                        Triangle.containsPoint(hitPoint, v2, v1, v3)) &&
                        hitDist <= distance) {
                    reportIntersection(worldNormal, hitPoint, body);
                }
            }
        }
    }

    /**
     * The plane's normal is its local +z axis rotated into world space, and the plane passes
     * through position.
     */
    private void intersectPlane(Body body, Vector3 position, Quaternion quaternion) {
        worldNormal.set(0, 0, 1).applyQuaternion(quaternion);
        from.sub(position, v1);

        float dot0 = v1.dot(worldNormal);

        to.sub(position, v1);
        // If from and to lie strictly on the same side, the segment cannot cross the plane.
        if ((v1.dot(worldNormal)) * dot0 > 0)
            return;

        // Check line intersection.
        if (from.distanceTo(to) < dot0)
            return;

        // dot1 is the cosine between the ray and the normal; near zero, the ray runs along the
        // plane.
        float dot1 = worldNormal.dot(direction);
        if (Math.abs(dot1) < precision)
            return;

        from.sub(position, v2);

        // scalar is the distance along direction to the plane. Example: a plane at the origin with
        // normal (0,0,1), from (0,0,5) and to (0,0,-5) give dot1 -1, dot2 -5 and scalar 5, so the
        // hit is at (0,0,0).
        float dot2 = -worldNormal.dot(v2);
        float scalar = dot2 / dot1;

        direction.multiplyScalar(scalar, v3);
        from.add(v3, hitPoint);

        reportIntersection(worldNormal, hitPoint, body);
    }

    public boolean isBackfaceCulling() {
        return backfaceCulling;
    }

    public void setBackfaceCulling(boolean backfaceCulling) {
        this.backfaceCulling = backfaceCulling;
    }

    public float getPrecision() {
        return precision;
    }

    public void setPrecision(float precision) {
        this.precision = precision;
    }

    /**
     * Returns the shared localAABB field, holding the segment's bounds in the frame given by
     * position and quaternion; the result changes on the next call.
     */
    private Box3 getLocalAABB(Vector3 position, Quaternion quaternion) {
        Transform.pointToLocalSpace(position, quaternion, from, v1);
        Transform.pointToLocalSpace(position, quaternion, to, v2);

        // Get the box in local coordinates.
        localAABB.min.x = Math.min(v2.x, v1.x);
        localAABB.min.y = Math.min(v2.y, v1.y);
        localAABB.min.z = Math.min(v2.z, v1.z);
        localAABB.max.x = Math.max(v2.x, v1.x);
        localAABB.max.y = Math.max(v2.y, v1.y);
        localAABB.max.z = Math.max(v2.z, v1.z);

        return localAABB;
    }

    /**
     * Distance is measured from from. A hit replaces the stored one only when it is nearer or when
     * none is stored, so on equal distances the first hit is kept.
     */
    private void reportIntersection(Vector3 normal, Vector3 hitPoint, Body body) {
        final float distance = from.distanceTo(hitPoint);

        // A normal pointing along the ray means the ray leaves the surface there; such hits are
        // dropped while culling is on.
        if (backfaceCulling && normal.dot(direction) > 0)
            return;

        if (distance < raycastHit.distance || !raycastHit.hasHit) {
            raycastHit.hasHit = true;
            raycastHit.normal.copy(normal);
            raycastHit.point.copy(hitPoint);
            raycastHit.body = body;
            raycastHit.object = body;
            raycastHit.distance = distance;
        }
    }

    private void updateAABB() {
        aabb.min.x = Math.min(to.x, from.x);
        aabb.min.y = Math.min(to.y, from.y);
        aabb.min.z = Math.min(to.z, from.z);
        aabb.max.x = Math.max(to.x, from.x);
        aabb.max.y = Math.max(to.y, from.y);
        aabb.max.z = Math.max(to.z, from.z);
    }

    /**
     * direction is the unit vector from from toward to, so the intersect methods treat lengths
     * along it as world distances.
     */
    private void updateDirection() {
        to.sub(from, direction);
        direction.normalize();
    }
}
