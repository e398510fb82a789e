/*
 * Opens and closes a door-like piece by rotating its interaction mesh a quarter turn about the
 * piece's pivot with an eased 500 ms animation, and drives the on-screen button. Per-piece state
 * lives on the PieceView as the attributes "isOpen", "animation" and "interactionMesh". A button
 * click reads "isOpen" and calls setDoorState, which reuses or creates the piece's animation and
 * registers it in a list that update advances each frame. run refreshes the button icon and
 * visibility, restore puts a piece back to closed and clears its attributes, and destroy drops the
 * current piece and any pending animations.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.view.View;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.OnAnimationListener;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.animation.easing.Easing;
import com.pelmerio.bricks3dengine.animation.easing.QuadEaseOut;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

/**
 * It is responsible for manage the character interaction with the environment.
 */
public class InteractionManager implements Runnable {
    private ViewHolder viewHolder;
    private PieceView pieceView;
    /**
     * Animations still running. update drops each one once it is no longer started.
     */
    private final ArrayList<ValueAnimation> animations = new ArrayList<>();
    private final Easing easing = new QuadEaseOut();

    public InteractionManager(CharacterControl characterControl) {
        viewHolder = characterControl.getViewHolder();

        viewHolder.interactionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pieceView == null) return;
                // A missing "isOpen" attribute counts as closed, so the first click opens the
                // door.
                boolean isOpen = pieceView.hasAttribute("isOpen") && (boolean) pieceView.getAttribute("isOpen");
                setDoorState(pieceView, !isOpen);
            }
        });
    }

    public void setPieceView(PieceView pieceView) {
        this.pieceView = pieceView;
    }

    /**
     * Expects the piece to carry an "interactionMesh" attribute. The animation always runs from 0
     * to -π/2, and the listener picks the direction. When opening, the angle is used as is (0 →
     * -π/2). When closing, the angle is -π/2 minus the animated value, so it runs from -π/2 back
     * to 0.
     */
    private void setDoorState(final PieceView pieceView, final boolean state) {
        final Object3D interactionMesh = (Object3D) pieceView.getAttribute("interactionMesh");
        ValueAnimation animation;
        if (pieceView.hasAttribute("animation")) {
            animation = (ValueAnimation) pieceView.getAttribute("animation");
        } else {
            animation = new ValueAnimation();
        }
        // The animation is stored on the piece so that a later toggle reuses the same object
        // instead of running a second animation on the mesh.
        pieceView.setAttribute("animation", animation);
        // Stopping and restarting from 0 means a toggle made mid-swing jumps to the fully open or
        // fully closed start of the new direction. For example, closing from -π/4 restarts at
        // -π/2.
        if (animation.isStarted()) {
            animation.stop();
        }
        animation.setDuration(500);
        animation.setEasing(easing);
        animation.setStartValue(0);
        animation.setEndValue((float) -Math.PI / 2);
        final ValueAnimation valueAnimation = animation;
        // These scratch objects are allocated once per toggle and refilled on every update.
        final Vector3 worldPosition = new Vector3();
        final Quaternion worldQuaternion = new Quaternion();
        animation.setOnAnimationListener(new OnAnimationListener() {
            @Override
            public void onAnimationUpdate(float progress) {
                float angle = valueAnimation.getAnimatedValue();
                Vector3[] pivot = pieceView.piece.getPivot();
                interactionMesh.setRotation(
                        0, state ? angle : valueAnimation.getEndValue() - angle, 0,
                        pivot[0].x, pivot[0].y, pivot[0].z);
                // When the piece has a body, it is moved to the mesh's world position and
                // orientation so it follows the swinging door.
                if (pieceView.body != null) {
                    pieceView.body.position.copy(interactionMesh.getWorldPosition(worldPosition));
                    pieceView.body.quaternion.copy(interactionMesh.getWorldQuaternion(worldQuaternion));
                }
            }
        });
        animation.start();
        // The animation object is reused across toggles, so this guard keeps it from being listed
        // twice and advanced twice per frame.
        if (!animations.contains(animation)) {
            animations.add(animation);
        }
        // The new state is recorded at once, before the swing finishes, so the next click and run
        // see the target state.
        pieceView.setAttribute("isOpen", state);
    }

    public void update(float deltaMilliseconds) {
        if (animations.isEmpty()) {
            return;
        }
        // Walking backwards lets remove(i) take an item out without shifting the entries that are
        // still to be visited.
        for (int i = animations.size() - 1; i >= 0; i--) {
            Animation animation = animations.get(i);
            animation.update(deltaMilliseconds);
            if (!animation.isStarted()) {
                animations.remove(i);
            }
        }
    }

    /**
     * Stops any animation and, if the door was ever toggled, sets its rotation back to zero
     * (closed) about the pivot. It then clears all three attributes so the piece starts fresh.
     */
    public void restore(PieceView pieceView) {
        if (pieceView.hasAttribute("animation")) {
            ((Animation) pieceView.getAttribute("animation")).stop();
        }
        if (pieceView.hasAttribute("isOpen")) {
            Object3D interactionMesh = (Object3D) pieceView.getAttribute("interactionMesh");
            Vector3[] pivot = pieceView.piece.getPivot();
            interactionMesh.setRotation(0, 0, 0, pivot[0].x, pivot[0].y, pivot[0].z);
        }
        pieceView.removeAttribute("isOpen");
        pieceView.removeAttribute("animation");
        pieceView.removeAttribute("interactionMesh");
    }

    public void destroy() {
        pieceView = null;
        animations.clear();
        // Hide button.
        viewHolder.interactionButton.post(new Runnable() {
            @Override
            public void run() {
                viewHolder.interactionButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Updates the interaction button for the current piece.
     */
    @Override
    public void run() {
        // The icon shows what the next click will do: the close icon while the door is open, the
        // open icon otherwise. This touches views directly, so it must run on the UI thread.
        if (pieceView != null) {
            boolean isOpen = pieceView.hasAttribute("isOpen") && (boolean) pieceView.getAttribute("isOpen");
            if (isOpen) {
                viewHolder.interactionButton.setImageResource(R.drawable.close_door_button);
            } else {
                viewHolder.interactionButton.setImageResource(R.drawable.open_door_button);
            }
            viewHolder.interactionButton.setVisibility(View.VISIBLE);
        } else {
            // Hide button.
            viewHolder.interactionButton.setVisibility(View.GONE);
        }
    }
}
