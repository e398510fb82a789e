package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.collision.GjkEpa;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps pieces of the editor from overlapping: tests a piece's collider shapes against the other
 * visible pieces of the scene and, without terrain, against the ground (y = 0), and when asked to,
 * lifts it on top of what it overlaps. Pieces that only touch do not collide. Runs on one thread
 * at a time (the shared GJK state lives in gjkEpa).
 */
public class SimpleCollisionDetector {
    /**
     * Shapes are shrunk by half this on each side before they are tested, so faces that touch are
     * not an overlap.
     */
    public static final float TOUCH_MARGIN = -2f;
    /**
     * How many times a piece is lifted before it is left where it is.
     */
    private static final int MAX_LIFTS = 64;

    public final GjkEpa gjkEpa = new GjkEpa();
    private final MainActivity activity;

    private final Vector3 positionA = new Vector3();
    private final Vector3 positionB = new Vector3();
    private final Quaternion quaternionA = new Quaternion();
    private final Quaternion quaternionB = new Quaternion();
    private final Box3 boxA = new Box3();
    private final Box3 boxB = new Box3();

    public SimpleCollisionDetector(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Lifts the piece whose collider mesh this is until it overlaps no other piece.
     *
     * @return whether it overlapped anything at first
     */
    public boolean detectCollision(Object3D object) {
        return detectCollision(object, false);
    }

    /**
     * @param testOnly when true the piece is left where it is
     * @return whether the piece overlaps another piece (at first, when it is lifted)
     */
    public synchronized boolean detectCollision(Object3D object, boolean testOnly) {
        List<Object3D> pieces = Collections.singletonList(object);
        Box3 obstacle = findObstacle(pieces, pieces);
        if (obstacle == null) return false;
        if (!testOnly) {
            lift(object, pieces, obstacle);
        }
        return true;
    }

    /**
     * Lifts the container, a parent of the collider meshes in objects, until none of them overlaps
     * a piece that is not one of them.
     *
     * @return whether they overlapped anything at first
     */
    public synchronized boolean detectCollision(Object3D container, List<Object3D> objects) {
        Box3 obstacle = findObstacle(objects, objects);
        if (obstacle == null) return false;
        lift(container, objects, obstacle);
        return true;
    }

    /**
     * Whether a visible piece of the scene reaches into the box (touching is not enough).
     */
    public synchronized boolean detectCollision(Box3 box) {
        for (Object3D other : snapshot()) {
            if (!PieceHelper.isPiece(other) || !other.isVisible()) continue;
            ((PieceView) other.getTag()).computeBoundingBox(boxB, true);
            boxB.expandByScalar(TOUCH_MARGIN / 2);
            if (boxB.intersects(box)) return true;
        }
        return false;
    }

    /**
     * Moves the object up on top of each piece in the way, as long as something is in the way.
     */
    private void lift(Object3D object, List<Object3D> pieces, Box3 obstacle) {
        for (int i = 0; i < MAX_LIFTS && obstacle != null; i++) {
            float bottom = Float.POSITIVE_INFINITY;
            for (Object3D piece : pieces) {
                if (!PieceHelper.isPiece(piece)) continue;
                bottom = Math.min(bottom, ((PieceView) piece.getTag()).computeBoundingBox(boxA, true).min.y);
            }
            // Always rises by at least one unit, so the loop ends even for odd shapes.
            object.position.y += Math.max(1f, obstacle.max.y - bottom);
            object.updateMatrixWorld();
            obstacle = findObstacle(pieces, pieces);
        }
    }

    /**
     * The world bounding box of the ground or of the first piece that one of the pieces overlaps,
     * or null.
     */
    private Box3 findObstacle(List<Object3D> pieces, List<Object3D> ignored) {
        Set<Object3D> ignoredSet = Collections.newSetFromMap(new IdentityHashMap<>());
        ignoredSet.addAll(ignored);
        ArrayList<Object3D> others = snapshot();
        for (Object3D object : pieces) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();
            pieceView.computeBoundingBox(boxA, true);
            boxA.expandByScalar(TOUCH_MARGIN / 2);
            // Without terrain the pieces stand on the ground; one that reaches below it is lifted
            // onto it. Terrain is handled by its own tools.
            if (boxA.min.y < 0 && !activity.hasTerrain()) {
                return new Box3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, 0, Float.MAX_VALUE);
            }
            object.getWorldPosition(positionA);
            object.getWorldQuaternion(quaternionA);
            for (Object3D other : others) {
                if (ignoredSet.contains(other) || !PieceHelper.isPiece(other) || !other.isVisible()) continue;
                PieceView otherView = (PieceView) other.getTag();
                otherView.computeBoundingBox(boxB, true);
                if (!boxA.intersects(boxB)) continue;
                other.getWorldPosition(positionB);
                other.getWorldQuaternion(quaternionB);
                if (overlaps(pieceView, otherView)) {
                    return new Box3().copy(boxB);
                }
            }
        }
        return null;
    }

    private boolean overlaps(PieceView a, PieceView b) {
        Shape[] shapesA = a.colliderShape != null ? a.colliderShape.shapes : null;
        Shape[] shapesB = b.colliderShape != null ? b.colliderShape.shapes : null;
        // Without shapes the bounding boxes, already found to overlap, decide.
        if (shapesA == null || shapesB == null) return true;
        gjkEpa.setMargins(TOUCH_MARGIN);
        for (Shape shapeA : shapesA) {
            for (Shape shapeB : shapesB) {
                if (gjkEpa.testCollision(shapeA, shapeB, positionA, positionB, quaternionA, quaternionB)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ArrayList<Object3D> snapshot() {
        synchronized (activity.objects) {
            return new ArrayList<>(activity.objects);
        }
    }
}
