/*
 * Spins wind turbine pieces each frame. Every registered PieceView's animation object turns about
 * Z. The physics body's blade collider children rotate by the same angle about the "Pivot"
 * marker's center, so collisions follow the visible blades. onDestroy restores each animation
 * transform and empties the list.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.app.DebugMode;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class WindTurbinePieceAnimation extends PieceListAnimation {

    private final ArrayList<PieceView> pieces = new ArrayList<>();
    private final Vector3 center = new Vector3();
    /**
     * Scratch object that carries a collider's position and rotation through
     * Transform.rotateAround, which takes an Object3D.
     */
    private final Object3D dummyObject = new Object3D();

    @Override
    public Boolean add(PieceView piece) {
        return pieces.add(piece);
    }

    @Override
    public void remove(PieceView piece) {
        pieces.remove(piece);
    }

    @Override
    public void update(float delta) {
        // Angle in radians for this frame, at -1.5 rad per second; a 0.016 s frame gives -0.024.
        float rotationSpeed = delta * -1.5f;

        for (PieceView pieceView : pieces) {
            Object3D animationObject = pieceView.getAnimationObject();

            // Rotate along the Z-axis.
            animationObject.rotateZ(rotationSpeed);

            // Rotate the blade colliders around the pivot as well.
            pieceView.piece.getMarkerByName("Pivot").getCenter(center);
            int collidersFound = 0;

            for (Marker marker : pieceView.piece.getMarkers()) {
                if (marker.name.equals("ColliderShape")) {
                    if (marker.tag != null && marker.tag.equals("BLADE")) {
                        // collidersFound counts every "ColliderShape" marker seen so far, blade or
                        // not, so the nth such marker maps to body child n; this relies on the
                        // body's children following marker order.
                        ShapeChild colliderChild = pieceView.body.children.get(collidersFound);
                        dummyObject.position.copy(colliderChild.position);
                        dummyObject.quaternion.copy(colliderChild.quaternion);

                        Transform.rotateAround(dummyObject, center, Vector3.forward, rotationSpeed);

                        colliderChild.position.copy(dummyObject.position);
                        colliderChild.quaternion.copy(dummyObject.quaternion);

                        if (DebugMode.isEnabled(DebugMode.PIECE_COLLIDER)) {
                            DebugDraw.drawShape(activity.getScene(), pieceView.body, colliderChild);
                        }
                    }

                    collidersFound++;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        for (PieceView pieceView : pieces) {
            pieceView.resetAnimationObjectTransform();
        }

        pieces.clear();
    }
}
