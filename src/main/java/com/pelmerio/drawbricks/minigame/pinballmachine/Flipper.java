package com.pelmerio.drawbricks.minigame.pinballmachine;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.PinballMachinePiece;

import java.util.HashSet;

/**
 * A flipper of the pinball machine: a kinematic body that turns about the playfield's normal
 * through its pivot. While a finger holds it, it swings up by MAX_ANGLE (a left flipper turns
 * its tip up-hill counterclockwise, a right one clockwise) at SPEED, and it falls back once every
 * finger has let go.
 */
public class Flipper {
    public static final float MAX_ANGLE = 0.9f;
    /**
     * Radians per second.
     */
    public static final float SPEED = 18f;

    public final Body body;
    public final Object3D object;
    public final boolean isRight;

    /**
     * The rotation axis in world space.
     */
    private final Vector3 axis = new Vector3();
    private final Quaternion restQuaternion = new Quaternion();
    private final Quaternion tmpQuaternion = new Quaternion();
    private final HashSet<Integer> pointerIds = new HashSet<>();
    private float angle = 0;

    /**
     * @param geometry the flipper and its pivot, in the piece's space.
     */
    public Flipper(PieceView pieceView, int pivotGroup, Geometry geometry, boolean isRight) {
        this.isRight = isRight;

        Vector3 pivot = findPivot(geometry, pivotGroup);
        geometry.translate(-pivot.x, -pivot.y, -pivot.z);

        Mesh mesh = new Mesh(geometry, pieceView.viewMesh.getMaterial());
        mesh.position.copy(pivot).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        mesh.quaternion.copy(pieceView.viewMesh.quaternion);
        object = mesh;

        restQuaternion.copy(pieceView.viewMesh.quaternion);
        // The playfield's normal: +z of the parts, turned by ANGLE + π/2 about x.
        axis.set(0, 0, 1)
                .applyQuaternion(new Quaternion().rotateX(PinballMachinePiece.ANGLE + 1.5707964f))
                .applyQuaternion(pieceView.viewMesh.quaternion)
                .normalize();

        QuickHull quickHull = new QuickHull().compute(geometry.vertices.toArray());
        body = new Body();
        body.setType(Body.Type.KINEMATIC);
        body.setMass(1);
        body.addShape(new PolyhedronShape(quickHull.getVertices(), quickHull.getFaces(false)));
        body.position.copy(mesh.position);
        body.quaternion.copy(mesh.quaternion);
        body.setVisualObject(mesh);
    }

    /**
     * The centre of the pivot's vertices, or of the whole geometry when it has none.
     */
    private static Vector3 findPivot(Geometry geometry, int pivotGroup) {
        Box3 box = new Box3().makeEmpty();
        Vector3 vertex = new Vector3();
        int count = 0;
        for (int i = 0; i < geometry.groups.count(); i++) {
            if (Math.round(geometry.groups.get(i)) == pivotGroup) {
                box.expand(vertex.fromArrayBuffer(geometry.vertices, i));
                count++;
            }
        }
        return count == 0 ? geometry.computeBoundingBox().getCenter() : box.getCenter();
    }

    public boolean isPulled() {
        return !pointerIds.isEmpty();
    }

    public float getAngle() {
        return angle;
    }

    /**
     * The angle the flipper turns to: MAX_ANGLE while pulled, 0 at rest, negative for a right
     * flipper.
     */
    public float getTargetAngle() {
        return isPulled() ? (isRight ? -MAX_ANGLE : MAX_ANGLE) : 0;
    }

    public void pullUp(int pointerId) {
        pointerIds.add(pointerId);
    }

    public void pullDown(int pointerId) {
        pointerIds.remove(pointerId);
    }

    /**
     * Sets the body's spin for the next step: toward the target angle at SPEED, or none once it
     * is there, where the pose is set exactly.
     */
    public void update() {
        // The angle turned so far, read back from the body's rotation about the axis.
        tmpQuaternion.copy(restQuaternion).inverse().premultiply(body.quaternion);
        float sin = tmpQuaternion.x * axis.x + tmpQuaternion.y * axis.y + tmpQuaternion.z * axis.z;
        angle = 2 * (float) Math.atan2(sin, tmpQuaternion.w);

        float target = getTargetAngle();
        float difference = target - angle;
        if (Math.abs(difference) < 0.05f) {
            body.angularVelocity.setZero();
            body.quaternion.setFromAxisAngle(axis, target).multiply(restQuaternion);
            angle = target;
        } else {
            body.angularVelocity.copy(axis).multiply(Math.signum(difference) * SPEED);
        }
    }
}
