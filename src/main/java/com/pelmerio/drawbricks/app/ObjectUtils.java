/*
 * Places a point for a new piece of size w×h×d against a surface a ray hit. transformPoint pushes
 * the hit point outward along the hit normal and snaps it to the centre of a grid cell; when the
 * hit object has a cube geometry, it then sets the coordinate along the hit face so the piece sits
 * flush against the object's bounding box. The helpers share static scratch objects, so each
 * method is synchronized on the class.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.geometries.CubeGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Euler;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

public class ObjectUtils {

    /**
     * Scratch values reused by every call; the class-level synchronization keeps concurrent
     * callers from overwriting them mid-calculation.
     */
    private static final Euler rotation = new Euler();
    private static final Vector3 faceNormal = new Vector3();
    private static final Box3 boundingBox = new Box3();
    private static final Vector3 boxSize = new Vector3();

    /**
     * Moves point to the centre of the w×h×d cell that contains it: for x=5 and w=4, 5/4=1.25
     * floors to 1, scales back to 4, then adds half the width to give 6.
     */
    private static void snapToSize(Vector3 point, float w, float h, float d) {
        point.x *= 1 / w;
        point.y *= 1 / h;
        point.z *= 1 / d;
        point.floor();
        point.x *= w;
        point.y *= h;
        point.z *= d;
        point.x += w / 2;
        point.y += h / 2;
        point.z += d / 2;
    }

    public enum FaceSide {
        NONE,
        TOP,
        BOTTOM,
        BACK,
        FRONT,
        LEFT,
        RIGHT
    }

    /**
     * The normal is turned by the object's rotation and rounded, so only an exact unit vector
     * along one axis names a face; any other result gives NONE.
     */
    private static synchronized FaceSide detectFaceSide(RaycastHit<Object3D> hit) {
        faceNormal.copy(hit.normal);
        faceNormal.applyEuler(hit.object.getRotation(rotation)).round();

        if (faceNormal.x == 0 && faceNormal.y == 1 && faceNormal.z == 0) {
            return FaceSide.TOP;
        } else if (faceNormal.x == 0 && faceNormal.y == -1 && faceNormal.z == 0) {
            return FaceSide.BOTTOM;
        } else if (faceNormal.x == 1 && faceNormal.y == 0 && faceNormal.z == 0) {
            return FaceSide.RIGHT;
        } else if (faceNormal.x == -1 && faceNormal.y == 0 && faceNormal.z == 0) {
            return FaceSide.LEFT;
        } else if (faceNormal.x == 0 && faceNormal.y == 0 && faceNormal.z == 1) {
            return FaceSide.FRONT;
        } else if (faceNormal.x == 0 && faceNormal.y == 0 && faceNormal.z == -1) {
            return FaceSide.BACK;
        } else {
            return FaceSide.NONE;
        }
    }

    /**
     * Move to be near to the surface and be above of a
     * specific geometry size.
     */
    public static synchronized void transformPoint(float w, float h, float d, Vector3 outPoint, RaycastHit<Object3D> hit) {
        Object3D object = hit.object;

        // Adding the normal first moves the point off the surface into the neighbouring cell
        // before it is snapped.
        snapToSize(outPoint.add(hit.normal), w, h, d);

        if (!(object.getGeometry() instanceof CubeGeometry)) {
            return;
        }

        boundingBox.setFromObject(object).getSize(boxSize).round();
        FaceSide faceSide = detectFaceSide(hit);

        // Treats object.position as the box centre: on TOP with y=0, box height 8 and h=4, y
        // becomes 0+4+2=6. NONE keeps the snapped point.
        switch (faceSide) {
            case TOP:
                outPoint.y = object.position.y + boxSize.y / 2 + h / 2;
                break;
            case BOTTOM:
                outPoint.y = object.position.y - boxSize.y / 2 - h / 2;
                break;
            case RIGHT:
                outPoint.x = object.position.x + boxSize.x / 2 + w / 2;
                break;
            case LEFT:
                outPoint.x = object.position.x - boxSize.x / 2 - w / 2;
                break;
            case FRONT:
                outPoint.z = object.position.z + boxSize.z / 2 + d / 2;
                break;
            case BACK:
                outPoint.z = object.position.z - boxSize.z / 2 - d / 2;
                break;
        }
    }
}
