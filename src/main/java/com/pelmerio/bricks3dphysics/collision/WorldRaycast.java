package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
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
 * Casts a segment against the bodies of a broadphase and keeps the nearest hit. Faces seen from
 * behind are not hit. Bodies with layer 27 set and bodies without collision response are skipped.
 * The scratch state lives in fields, so one instance runs one cast at a time.
 */
public class WorldRaycast {
    /**
     * Bodies with this layer set are invisible to rays.
     */
    public static final int IGNORE_LAYER = 27;
    private static final float PRECISION = 1e-6f;

    private final Broadphase broadphase;
    private final ArrayList<Body> bodies = new ArrayList<>();
    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();
    private final Box3 aabb = new Box3();
    private final Box3 localAABB = new Box3();
    private final Vector3 from = new Vector3();
    private final Vector3 to = new Vector3();
    private final Vector3 direction = new Vector3();
    private final Vector3 position = new Vector3();
    private final Quaternion quaternion = new Quaternion();
    private final Vector3 partPosition = new Vector3();
    private final Quaternion partQuaternion = new Quaternion();
    private final Vector3 hitPoint = new Vector3();
    private final Vector3 worldNormal = new Vector3();
    private final Vector3 v0 = new Vector3();
    private final Vector3 v1 = new Vector3();
    private final Vector3 v2 = new Vector3();
    private final Vector3 v3 = new Vector3();
    private final int[] cells = new int[4];
    private float length;
    private RaycastHit<Body> raycastHit;

    public WorldRaycast(Broadphase broadphase) {
        this.broadphase = broadphase;
    }

    /**
     * Fills raycastHit with the hit nearest to from, or leaves hasHit false.
     *
     * @param caster When not null, this body and the bodies sharing no layer with it are skipped.
     */
    public void run(Vector3 from, Vector3 to, RaycastHit<Body> raycastHit, Body caster) {
        this.raycastHit = raycastHit;
        raycastHit.reset();

        this.from.copy(from);
        this.to.copy(to);
        direction.subVectors(to, from);
        length = direction.length();
        if (length == 0) {
            return;
        }
        direction.multiplyScalar(1 / length);

        aabb.min.set(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z));
        aabb.max.set(Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z));

        bodies.clear();
        broadphase.query(aabb, bodies);

        for (int i = 0, n = bodies.size(); i < n; i++) {
            Body body = bodies.get(i);
            if (body == caster || !body.isCollisionResponse() || body.layers.isSet(IGNORE_LAYER)
                    || (caster != null && !caster.layers.test(body.layers))) {
                continue;
            }
            for (int j = 0, m = body.children.size(); j < m; j++) {
                ShapeChild child = body.children.get(j);
                child.getWorldPosition(body.position, body.quaternion, position);
                child.getWorldQuaternion(body.quaternion, quaternion);
                intersectShape(child.shape, position, quaternion, body);
            }
        }
        bodies.clear();
    }

    private void intersectShape(Shape shape, Vector3 position, Quaternion quaternion, Body body) {
        // Shapes whose bounding sphere misses the line cannot be hit.
        if (shape.type != Shape.PLANE && distanceFromLine(position) > shape.boundingRadius) {
            return;
        }

        if (shape instanceof GearShape) {
            for (PolyhedronShape part : ((GearShape) shape).parts) {
                intersectPolyhedron(part, position, quaternion, body);
            }
        } else if (shape instanceof CapsuleShape) {
            intersectCapsule((CapsuleShape) shape, position, quaternion, body);
        } else if (shape.type == Shape.SPHERE) {
            intersectSphere(((SphereShape) shape).radius, position, body);
        } else if (shape.type == Shape.PLANE) {
            intersectPlane(position, quaternion, body);
        } else if (shape.type == Shape.POLYHEDRON) {
            intersectPolyhedron((PolyhedronShape) shape, position, quaternion, body);
        } else if (shape.type == Shape.TRIMESH) {
            intersectTrimesh((TrimeshShape) shape, position, quaternion, body);
        } else if (shape.type == Shape.HEIGHTFIELD) {
            intersectHeightfield((HeightfieldShape) shape, position, quaternion, body);
        }
    }

    /**
     * Distance from point to the infinite line of the ray.
     */
    private float distanceFromLine(Vector3 point) {
        v0.subVectors(point, from);
        float along = v0.dot(direction);
        v1.copy(direction).multiplyScalar(along);
        return v0.distanceTo(v1);
    }

    private void intersectSphere(float radius, Vector3 center, Body body) {
        // Solves |from + t·direction - center|² = r² for the entering t.
        v0.subVectors(from, center);
        float b = v0.dot(direction);
        float c = v0.lengthSq() - radius * radius;
        float discriminant = b * b - c;
        if (discriminant < 0) {
            return;
        }
        float t = -b - (float) Math.sqrt(discriminant);
        if (t < 0 || t > length) {
            return;
        }
        hitPoint.copy(direction).multiplyScalar(t).add(from);
        worldNormal.subVectors(hitPoint, center).normalize();
        report(worldNormal, hitPoint, t, body);
    }

    private void intersectPlane(Vector3 position, Quaternion quaternion, Body body) {
        // The plane passes through position with local +Z as its normal.
        worldNormal.set(0, 0, 1).applyQuaternion(quaternion);
        float denominator = worldNormal.dot(direction);
        if (Math.abs(denominator) < PRECISION) {
            return;
        }
        v0.subVectors(position, from);
        float t = worldNormal.dot(v0) / denominator;
        if (t < 0 || t > length) {
            return;
        }
        hitPoint.copy(direction).multiplyScalar(t).add(from);
        report(worldNormal, hitPoint, t, body);
    }

    private void intersectPolyhedron(PolyhedronShape polyhedron, Vector3 position, Quaternion quaternion, Body body) {
        for (int i = 0, n = polyhedron.faces.length; i < n; i++) {
            short[] face = polyhedron.faces[i];
            worldNormal.copy(polyhedron.faceNormals[i]).applyQuaternion(quaternion);

            float denominator = worldNormal.dot(direction);
            // Parallel faces and faces seen from behind are skipped.
            if (denominator > -PRECISION) {
                continue;
            }

            v0.copy(polyhedron.vertices[face[0]]).applyQuaternion(quaternion).add(position);
            float t = worldNormal.dot(v1.subVectors(v0, from)) / denominator;
            if (t < 0 || t > length || (raycastHit.hasHit && t >= raycastHit.distance)) {
                continue;
            }
            hitPoint.copy(direction).multiplyScalar(t).add(from);

            // The face is a fan of triangles around its first vertex.
            for (int j = 1; j < face.length - 1; j++) {
                v1.copy(polyhedron.vertices[face[j]]).applyQuaternion(quaternion).add(position);
                v2.copy(polyhedron.vertices[face[j + 1]]).applyQuaternion(quaternion).add(position);
                if (containsPoint(hitPoint, v0, v1, v2, worldNormal)) {
                    report(worldNormal, hitPoint, t, body);
                    break;
                }
            }
        }
    }

    /**
     * Whether point, on the plane of the triangle, lies inside it.
     */
    private boolean containsPoint(Vector3 point, Vector3 a, Vector3 b, Vector3 c, Vector3 normal) {
        return edgeSide(point, a, b, normal) >= -PRECISION && edgeSide(point, b, c, normal) >= -PRECISION
                && edgeSide(point, c, a, normal) >= -PRECISION;
    }

    private float edgeSide(Vector3 point, Vector3 a, Vector3 b, Vector3 normal) {
        v3.subVectors(b, a);
        hitSide.subVectors(point, a);
        v3.cross(hitSide, crossResult);
        return crossResult.dot(normal);
    }

    private final Vector3 hitSide = new Vector3();
    private final Vector3 crossResult = new Vector3();

    private void intersectCapsule(CapsuleShape capsule, Vector3 position, Quaternion quaternion, Body body) {
        capsule.getCapsuleTransform(position, quaternion, partPosition, partQuaternion);
        Vector3 center = new Vector3();
        center.set(0, capsule.getCenterSphereTop(), 0).applyQuaternion(partQuaternion).add(partPosition);
        intersectSphere(capsule.radius, center, body);
        center.set(0, capsule.getCenterSphereBottom(), 0).applyQuaternion(partQuaternion).add(partPosition);
        intersectSphere(capsule.radius, center, body);
        intersectPolyhedron((PolyhedronShape) capsule.supportingPolyhedronShape, partPosition, partQuaternion, body);
    }

    private void intersectTrimesh(TrimeshShape trimesh, Vector3 position, Quaternion quaternion, Body body) {
        computeLocalAABB(position, quaternion);
        triangles.clear();
        trimesh.tree.query(localAABB, triangles);
        for (int i = 0, n = triangles.size(); i < n; i++) {
            intersectPolyhedron(triangles.get(i), position, quaternion, body);
        }
        triangles.clear();
    }

    private void intersectHeightfield(HeightfieldShape heightfield, Vector3 position, Quaternion quaternion, Body body) {
        computeLocalAABB(position, quaternion);
        Vector3 center = localAABB.getCenter(new Vector3());
        float radius = localAABB.min.distanceTo(localAABB.max) / 2;
        if (!heightfield.helper.getIndexOfPosition(center, radius, cells)) {
            return;
        }
        for (int i = cells[0]; i < cells[1]; i++) {
            for (int j = cells[2]; j < cells[3]; j++) {
                for (int k = 0; k < 2; k++) {
                    PolyhedronShape triangle = k == 0 ? heightfield.getLowerTriangleAt(i, j) : heightfield.getUpperTriangleAt(i, j);
                    Transform.pointToWorldSpace(position, quaternion, (Vector3) triangle.getTag(), partPosition);
                    intersectPolyhedron(triangle, partPosition, quaternion, body);
                }
            }
        }
    }

    /**
     * The box around the segment in the frame of a shape.
     */
    private void computeLocalAABB(Vector3 position, Quaternion quaternion) {
        Transform.pointToLocalSpace(position, quaternion, from, v1);
        Transform.pointToLocalSpace(position, quaternion, to, v2);
        localAABB.min.set(Math.min(v1.x, v2.x), Math.min(v1.y, v2.y), Math.min(v1.z, v2.z));
        localAABB.max.set(Math.max(v1.x, v2.x), Math.max(v1.y, v2.y), Math.max(v1.z, v2.z));
    }

    private void report(Vector3 normal, Vector3 point, float distance, Body body) {
        if (!raycastHit.hasHit || distance < raycastHit.distance) {
            raycastHit.hasHit = true;
            raycastHit.distance = distance;
            raycastHit.point.copy(point);
            raycastHit.normal.copy(normal);
            raycastHit.object = body;
            raycastHit.body = body;
        }
    }
}
