package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;

/**
 * Listener interfaces shared by the engine, the physics world and the app.
 */
public final class EventListeners {

    private EventListeners() {
    }

    /**
     * Contact events of a physics world. Both methods do nothing unless overridden.
     */
    public interface OnContactListener {

        /**
         * Two bodies started touching in this step.
         */
        default void onBeginContact(ContactDetails details) {
        }

        /**
         * A contact was solved; impulse is the magnitude the solver applied along the normal.
         */
        default void onSolveContact(ContactDetails details, ContactConstraint contactConstraint, float impulse) {
        }
    }

    /**
     * Runs after each step of a physics world, with the step's time in seconds.
     */
    public interface OnPostStepListener {

        void onPostStep(float deltaTime);
    }

    public interface OnDestroyListener {

        /**
         * Releases what the object holds (GL buffers, listeners, scene objects).
         */
        void onDestroy();
    }

    /**
     * Called before a physics element (spring, wheel) is drawn: it builds or updates its visual
     * objects inside parent; index tells the drawn elements apart.
     */
    public interface OnDrawVisualListener {

        void onDrawVisual(Object3D parent, int index);
    }
}
