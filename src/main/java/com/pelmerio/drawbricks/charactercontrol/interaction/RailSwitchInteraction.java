/*
 * Toggles a rail switch piece between two positions with a short animation that swings its two
 * point parts, its lever and the matching physics collider shapes together. start reads and flips
 * the piece's "opened" attribute. It reuses the one ValueAnimation kept in the piece's "animation"
 * attribute, so a second press mid-swing stops it and restarts it toward the other end. Playing
 * animations go into a shared list that update advances each frame and prunes once they finish.
 * onRestorePieceState stops the animation and returns the visuals and colliders to their rest
 * pose.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.OnAnimationListener;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RailSwitchInteraction extends Interaction {
    /**
     * Animations currently playing across all switch pieces. The list is synchronized, and
     * explicit synchronized blocks guard the compound check-then-act steps.
     */
    private final List<ValueAnimation> animations;

    public RailSwitchInteraction(InteractionManager interactionManager) {
        super(interactionManager);

        animations = Collections.synchronizedList(new ArrayList<>());
        canInteractFromVehicle = true;
    }

    @Override
    protected void start() {
        final PieceView pieceView = activePiece;
        final ValueAnimation valueAnimation = pieceView.hasAttribute("animation") ? (ValueAnimation) pieceView.getAttribute("animation") : new ValueAnimation<Float>();
        pieceView.setAttribute("animation", valueAnimation);

        // A missing "opened" attribute counts as closed, so a fresh piece animates from 0 to 1
        // first.
        boolean opened = pieceView.hasAttribute("opened") && (boolean) pieceView.getAttribute("opened");
        if (valueAnimation.isPlaying()) {
            valueAnimation.stop();
        }
        valueAnimation.setDuration(300L);
        valueAnimation.setEasing(Easing.quadEaseOut);
        // The value runs 0 to 1 when opening and 1 to 0 when closing. A toggle that interrupts a
        // swing still restarts from the full end value, not from the mid-swing pose.
        valueAnimation.setStartValue(opened ? 1f : 0f);
        valueAnimation.setEndValue(opened ? 0f : 1f);

        final Marker markerLeft = pieceView.piece.getMarkerByName("PointL");
        final Marker markerRight = pieceView.piece.getMarkerByName("PointR");
        final Marker markerLever = pieceView.piece.getMarkerByName("Lever");
        final ArrayList<Marker> colliderShapeLMarkers = pieceView.piece.getMarkersWithTag("PointL");
        final ArrayList<Marker> colliderShapeRMarkers = pieceView.piece.getMarkersWithTag("PointR");
        final Object3D pointLObject = pieceView.getAnimationObjectAt(markerLeft.boneIndex);
        final Object3D pointRObject = pieceView.getAnimationObjectAt(markerRight.boneIndex);
        final Object3D leverObject = pieceView.getAnimationObjectAt(markerLever.boneIndex);
        final Vector3 pivotL = markerLeft.getCenter();
        final Vector3 pivotR = markerRight.getCenter();
        // The sign of the lever marker's x picks the swing side, so switches with the lever on
        // opposite sides turn opposite ways.
        final byte direction = (byte) Mathf.sign(markerLever.getCenter().x);
        valueAnimation.setOnAnimationListener(new OnAnimationListener() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationUpdate(float progress) {
                // Example: opening with the lever on +x gives direction 1, so at value 1 the angle
                // is -1. The points then turn -11.5 degrees about Y and the lever turns -60
                // degrees about Z.
                final float angle = -(float) valueAnimation.getCurrentValue() * direction;
                final float pointLAngleInRadians = Mathf.toRadians(11.5f) * angle;

                pointLObject.quaternion.rotateY(pointLAngleInRadians);
                pointRObject.quaternion.rotateY(pointLAngleInRadians);

                final float leverAngleInRadians = Mathf.toRadians(60f) * angle;
                leverObject.quaternion.rotateZ(leverAngleInRadians);

                // Each collider is reset to zero position and identity rotation before it is
                // rotated about its pivot. The rotation therefore applies to the rest pose rather
                // than stacking on the previous frame's.
                if (pieceView.body != null) {
                    for (Marker marker : colliderShapeLMarkers) {
                        ShapeChild shapeChild = pieceView.body.children.get(marker.shapeIndex);
                        Transform.rotateAround(shapeChild.position.setZero(), shapeChild.quaternion.identity(), pivotL, Vector3.up, pointLAngleInRadians);
                    }
                    for (Marker marker : colliderShapeRMarkers) {
                        ShapeChild shapeChild = pieceView.body.children.get(marker.shapeIndex);
                        // Right-point shapes turn about their own pivot but by the same angle as
                        // the left ones.
                        Transform.rotateAround(shapeChild.position.setZero(), shapeChild.quaternion.identity(), pivotR, Vector3.up, pointLAngleInRadians);
                    }
                }
            }

            @Override
            public void onAnimationEnd() {
            }
        });
        valueAnimation.play();

        // The check keeps a restarted animation from being listed twice, which would advance it
        // twice per frame.
        synchronized (animations) {
            if (!animations.contains(valueAnimation)) {
                animations.add(valueAnimation);
            }
        }

        // Flipped at once, so while the swing is still running the stored state already names the
        // target position.
        pieceView.setAttribute("opened", !opened);
    }

    @Override
    public synchronized void update(float delta) {
        super.update(delta);

        synchronized (animations) {
            if (animations.isEmpty()) {
                return;
            }

            // Walking backwards lets finished animations be removed by index without skipping the
            // next entry.
            for (int i = animations.size() - 1; i >= 0; i--) {
                final Animation valueAnimation = animations.get(i);
                valueAnimation.update(delta);
                if (!valueAnimation.isPlaying()) {
                    animations.remove(i);
                }
            }
        }
    }

    @Override
    public void onRestorePieceState(PieceView pieceView, boolean preload) {
        // Pieces without an interaction mode are left untouched.
        if (pieceView.piece.getInteractionMode() == null) {
            return;
        }

        if (pieceView.hasAttribute("animation")) {
            ((Animation) pieceView.getAttribute("animation")).stop();
        }

        if (pieceView.hasAttribute("opened")) {
            pieceView.resetAnimationObjectTransform();
        }

        // Every collider child is reset, not only those tagged PointL or PointR.
        if (pieceView.body != null) {
            for (ShapeChild shapeChild : pieceView.body.children) {
                shapeChild.position.setZero();
                shapeChild.quaternion.identity();
            }
        }

        // On preload the state is forgotten entirely, so the next start treats the switch as
        // closed and creates a new animation.
        if (preload) {
            pieceView.removeAttribute("opened");
            pieceView.removeAttribute("animation");
        }
    }
}
