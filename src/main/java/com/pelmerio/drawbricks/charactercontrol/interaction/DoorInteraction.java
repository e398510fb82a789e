/*
 * Opens or closes door pieces by animating a quarter-turn rotation around the piece's "Door"
 * marker, applied to its animation object, the first shape of its physics body and its decals.
 * Each piece keeps its own animation and open flag as attributes. start toggles the flag and
 * registers the animation in a shared list, update advances the list and drops finished animations
 * each frame, and onRestorePieceState stops the animation and clears every rotation.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.OnAnimationListener;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Interaction to open or close doors.
 */
public class DoorInteraction extends Interaction {
    /**
     * Animations still playing; shared by start and update, which lock it while adding, advancing
     * and removing.
     */
    private final List<ValueAnimation> animations = Collections.synchronizedList(new ArrayList<>());

    public DoorInteraction(InteractionManager manager) {
        super(manager);
    }

    @Override
    protected void start() {
        PieceView pieceView = activePiece;
        Object3D object = pieceView.getAnimationObject();

        ValueAnimation valueAnimation;
        if (pieceView.hasAttribute("animation")) {
            valueAnimation = (ValueAnimation) pieceView.getAttribute("animation");
        } else {
            valueAnimation = new ValueAnimation<>();
        }
        // Stored on the piece so that a second press reuses and restarts the same animation rather
        // than running two on one door.
        pieceView.setAttribute("animation", valueAnimation);

        boolean opened = pieceView.hasAttribute("opened") && (Boolean) pieceView.getAttribute("opened");
        String filename = pieceView.piece.getFilename();
        boolean isVehicleDoor = filename.startsWith("vehicle_door");
        boolean isGarageDoor = filename.startsWith("garage_door");

        if (valueAnimation.isPlaying()) {
            valueAnimation.stop();
        }
        // Garage doors take 2000 instead of 500, four times as long as other doors.
        valueAnimation.setDuration(isGarageDoor ? 2000L : 500L);
        valueAnimation.setEasing(Easing.quadEaseOut);
        // The value always runs between closed at 0 and open at 1, starting from the end that
        // matches the stored state, so a press during playback restarts from that end.
        valueAnimation.setStartValue(opened ? 1F : 0F);
        valueAnimation.setEndValue(opened ? 0F : 1F);

        final Marker marker = pieceView.piece.getMarkerByName("Door");
        final Vector3 pivot = marker.getCenter();
        final Vector3 axis = marker.getDirection().abs();
        // The axis was made absolute above, so this sign alone sets the direction; vehicle and
        // garage doors turn the other way.
        final byte flip = (byte) (isVehicleDoor || isGarageDoor ? -1 : 1);

        valueAnimation.setOnAnimationListener(new OnAnimationListener() {
            @Override
            public void onAnimationUpdate(float deltaTime) {
                // Maps the eased value to an angle: a value of 0.5 with flip -1 gives 0.5 × π/2 ×
                // -1 ≈ -0.785.
                float angle = (Float) valueAnimation.getCurrentValue() * (float) (Math.PI / 2) * flip;
                object.quaternion.setFromAxisAngle(axis, angle);

                if (pieceView.body != null) {
                    ShapeChild shapeChild = pieceView.body.children.get(0);
                    // The shape is reset to zero and identity before being rotated around the
                    // pivot, so each frame sets an absolute pose instead of adding to the last
                    // one; the body's bounding box is then marked stale.
                    Transform.rotateAround(shapeChild.position.setZero(),
                            shapeChild.quaternion.identity(), pivot, axis, angle);
                    pieceView.body.setAABBNeedsUpdate(true);
                }

                if (pieceView.hasAttribute("decals")) {
                    ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");
                    for (Object3D decal : decals) {
                        Transform.rotateAround(decal.position.setZero(),
                                decal.quaternion.identity(), pivot, axis, angle);
                    }
                }
            }
        });
        valueAnimation.play();

        synchronized (animations) {
            // A door pressed again before its animation finished already has that animation in the
            // list, so it is not added twice.
            if (!animations.contains(valueAnimation)) {
                animations.add(valueAnimation);
            }
        }
        pieceView.setAttribute("opened", !opened);
    }

    @Override
    public synchronized void update(float deltaTime) {
        super.update(deltaTime);
        synchronized (animations) {
            if (animations.isEmpty()) return;
            // Runs backwards so that removing a finished animation does not shift the elements
            // still to be visited.
            for (int i = animations.size() - 1; i >= 0; i--) {
                Animation animation = animations.get(i);
                animation.update(deltaTime);

                if (!animation.isPlaying()) {
                    animations.remove(i);
                }
            }
        }
    }

    @Override
    public void onRestorePieceState(PieceView pieceView, boolean fromCharacterControl) {
        if (pieceView.piece.getInteractionMode() == null) return;

        if (pieceView.hasAttribute("animation")) {
            Animation animation = (Animation) pieceView.getAttribute("animation");
            animation.stop();
        }
        if (pieceView.hasAttribute("opened")) {
            pieceView.resetAnimationObjectTransform();
        }
        if (pieceView.body != null) {
            for (ShapeChild shapeChild : pieceView.body.children) {
                shapeChild.position.setZero();
                shapeChild.quaternion.identity();
            }
        }
        if (pieceView.hasAttribute("decals")) {
            ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");
            for (Object3D decal : decals) {
                decal.position.setZero();
                decal.quaternion.identity();
            }
        }
        // Only a restore from the character control forgets the open flag and the animation;
        // otherwise both stay on the piece for the next start.
        if (fromCharacterControl) {
            pieceView.removeAttribute("opened");
            pieceView.removeAttribute("animation");
        }
    }

    @Override
    public void destroy() {
        animations.clear();
    }
}
