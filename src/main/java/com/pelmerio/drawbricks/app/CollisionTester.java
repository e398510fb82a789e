/*
 * Resolves overlaps when placing an object among the activity's objects by lifting it upward.
 * Against planes, heightfields and other objects' boxes, the origin's y is raised so it rests on
 * the contact height, and the scan restarts until no overlap remains; with stop set, the first
 * contact is reported without moving anything. Boxes, lists and a point are held as fields and
 * reused across calls. FATTEN_FACTOR is negative, so every box it is applied to shrinks by 0.6 on
 * each side, and faces that only touch do not count as overlap.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.List;

public class CollisionTester {
    private final Box3 originAABB = new Box3();
    private final Box3 targetAABB = new Box3();
    private final ArrayList<Box3> originAABBList = new ArrayList<>();
    private final ArrayList<Box3> targetAABBList = new ArrayList<>();
    private final Vector3 point = new Vector3();
    private final float FATTEN_FACTOR = -0.6f;
    private final MainActivity activity;

    public CollisionTester(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Quick reject before the detailed tests. The origin never collides with itself; a piece
     * target is skipped when the square of its radius around its position misses the origin box in
     * x or z, or its top is below the origin's bottom. Non-piece targets always pass.
     */
    private static boolean canCollide(Object3D originObject, Object3D targetObject, Box3 originAABB) {
        if (originObject == targetObject)
            return false;

        if (PieceView.isPiece(targetObject)) {
            PieceView targetPieceView = (PieceView) targetObject.getTag();
            float radius = targetPieceView.radius;
            float minX = targetObject.position.x - radius;
            float minZ = targetObject.position.z - radius;
            float maxX = targetObject.position.x + radius;
            float maxZ = targetObject.position.z + radius;

            // Example: a target at y 10 with radius 5 reaches 15, so it is skipped for an origin
            // whose box starts at y 20.
            if (targetObject.position.y + radius < originAABB.min.y) return false;
            if (maxX < originAABB.min.x) return false;
            if (maxZ < originAABB.min.z) return false;
            if (minX > originAABB.max.x) return false;
            if (minZ > originAABB.max.z) return false;
        }
        return true;
    }

    public boolean test(Object3D originObject, boolean stop) {
        originAABB.setFromObject(originObject);
        // Half the height is taken before shrinking; new positions are contact height plus this,
        // which places the bottom on the contact when the box is centered on the position.
        float halfHeight = originAABB.getSize().y / 2;
        originAABB.expandByScalar(FATTEN_FACTOR); // original AABB is cached and reused

        ArrayList<Object3D> objects = activity.getObjects();
        boolean isColliding = false;

        // after each push upwards the scan restarts from the last object
        for (int i = objects.size() - 1; i >= 0; i--) {
            Object3D targetObject = objects.get(i);

            if (!canCollide(originObject, targetObject, originAABB)) continue;

            Geometry targetGeometry = targetObject.getGeometry();

            if (targetGeometry instanceof PlaneGeometry) {
                // A plane is compared only on y, so it acts as unbounded in x and z.
                if (originAABB.min.y < targetObject.position.y) {
                    if (stop) return true;

                    float minY = targetObject.position.y;
                    isColliding = true;
                    originObject.position.y = minY + halfHeight;
                    originAABB.setFromObject(originObject).expandByScalar(FATTEN_FACTOR);
                    // With i set to size, the loop's decrement restarts at the last index, so
                    // targets already passed are rechecked at the new height.
                    i = objects.size();
                }
            } else if (targetGeometry instanceof HeightfieldGeometry) {
                HeightfieldGeometry heightfield = (HeightfieldGeometry) targetGeometry;
                float minY;
                Object3D viewMesh;

                // A piece with a view mesh samples the terrain around its lowest vertices;
                // anything else samples at its shrunk box corners.
                if (PieceView.isPiece(originObject) && (viewMesh = ((PieceView) originObject.getTag()).viewMesh) != null) {
                    // Order is minX, maxX, minZ, maxZ; starting at the infinities lets the first
                    // qualifying vertex set all four.
                    float[] MinMaxXZ = new float[]{Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
                    getMinMaxXZ(viewMesh, halfHeight, MinMaxXZ);
                    float minX = MinMaxXZ[0];
                    float maxX = MinMaxXZ[1];
                    float minZ = MinMaxXZ[2];
                    float maxZ = MinMaxXZ[3];

                    // Takes the highest of three samples, one diagonal corner, the center and the
                    // opposite corner, so the other two corners are not sampled.
                    minY = Mathf.max(
                            heightfield.helper.getHeightAt(minX, minZ),
                            heightfield.helper.getHeightAt(originObject.position.x, originObject.position.z),
                            heightfield.helper.getHeightAt(maxX, maxZ));
                } else {
                    minY = Mathf.max(
                            heightfield.helper.getHeightAt(originAABB.min.x, originAABB.min.z),
                            heightfield.helper.getHeightAt(originObject.position.x, originObject.position.z),
                            heightfield.helper.getHeightAt(originAABB.max.x, originAABB.max.z));
                }

                // Terrain at or below height 0 never lifts the object.
                if (minY > 0)
                    if (originAABB.min.y < minY) {
                        if (stop) return true;

                        isColliding = true;
                        originObject.position.y = minY + halfHeight;
                        originAABB.setFromObject(originObject).expandByScalar(FATTEN_FACTOR);
                        i = objects.size();
                    }
            } else {
                // MODEL pieces get one box per polyhedron; any other object leaves its list empty
                // and falls back to one box below.
                getAABBList(originObject, originAABBList);
                getAABBList(targetObject, targetAABBList);

                // The origin fallback is the shrunk originAABB itself, while the target fallback
                // is its full, unshrunk box.
                if (originAABBList.isEmpty()) originAABBList.add(originAABB);
                if (targetAABBList.isEmpty()) targetAABBList.add(targetAABB.setFromObject(targetObject));

                search:
                for (int j = 0; j < targetAABBList.size(); j++) {
                    for (int k = 0; k < originAABBList.size(); k++) {
                        // These locals shadow the fields; the fields are written through this.
                        Box3 targetAABB = targetAABBList.get(j);
                        Box3 originAABB = originAABBList.get(k);

                        if (targetAABB.intersects(originAABB)) {
                            if (stop) return true;

                            // Lifts to the top of the first intersecting box found, which need not
                            // be the highest; the restart catches boxes still overlapping
                            // afterwards.
                            float maxY = targetAABB.max.y;
                            isColliding = true;
                            originObject.position.y = maxY + halfHeight;
                            this.originAABB.setFromObject(originObject).expandByScalar(FATTEN_FACTOR);
                            i = objects.size();
                            break search;
                        }
                    }
                }
            }
        }

        return isColliding;
    }

    public boolean test(Object3D object3D) {
        return test(object3D, false);
    }

    /**
     * Checks a box without moving anything: only piece targets are tested and the first
     * intersection returns true.
     */
    public boolean test(Box3 originAABB) {
        this.originAABB.copy(originAABB).expandByScalar(FATTEN_FACTOR);

        for (Object3D targetObject : activity.getObjects()) {
            if (!canCollide(null, targetObject, this.originAABB))
                continue;

            if (PieceView.isPiece(targetObject)) {
                targetAABB.setFromObject(targetObject);
                if (targetAABB.intersects(this.originAABB))
                    return true;
            }
        }

        return false;
    }

    /**
     * Fills list with world-space boxes for a MODEL piece, one per polyhedron, each shrunk like
     * the other boxes; other objects leave it empty.
     */
    private void getAABBList(Object3D object, ArrayList<Box3> list) {
        list.clear();

        if (!PieceView.isPiece(object))
            return;

        ColliderShape colliderShape = ((PieceView) object.getTag()).piece.getColliderShape();

        if (colliderShape.type == ColliderShape.Type.MODEL) {
            // Refreshes matrixWorld so boxes follow a position that test may have just raised.
            object.updateMatrixWorld();

            for (PolyhedronShape shape : colliderShape.getPolyhedronShapes()) {
                Box3 boundingBox = new Box3();
                for (Vector3 point : shape.vertices)
                    boundingBox.expandByPoint(this.point.copy(point).applyMatrix4(object.matrixWorld));
                boundingBox.expandByScalar(FATTEN_FACTOR);
                list.add(boundingBox);
            }
        }
    }

    /**
     * Grows output to the world x/z extent of vertices near the bottom of the object and all its
     * descendants. Only vertices whose local y is at most -(halfHeight - 32) count: with
     * halfHeight 48, y must be -16 or lower.
     */
    private void getMinMaxXZ(Object3D object, float halfHeight, float[] output) {
        object.updateMatrixWorld();

        Geometry geometry = object.getGeometry();
        if (geometry != null) {
            for (int i = 0; i < geometry.vertices.count(); i++) {
                point.set(geometry.vertices.getX(i), geometry.vertices.getY(i), geometry.vertices.getZ(i));
                if (point.y <= -(halfHeight - 32)) {
                    point.applyMatrix4(object.matrixWorld);
                    output[0] = Math.min(output[0], point.x);
                    output[1] = Math.max(output[1], point.x);
                    output[2] = Math.min(output[2], point.z);
                    output[3] = Math.max(output[3], point.z);
                }
            }
        }

        List<Object3D> children = object.getChildren();

        // Locks the child list during the recursion so it is not changed mid-scan.
        synchronized (children) {
            for (int i = 0, size = children.size(); i < size; i++)
                getMinMaxXZ(children.get(i), halfHeight, output);
        }
    }
}
