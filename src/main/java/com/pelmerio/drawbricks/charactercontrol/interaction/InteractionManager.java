/*
 * Decides which interaction piece the character or its vehicle can reach, shows that piece on the
 * HUD's interaction button, and forwards button clicks to the interaction registered for the
 * piece's mode. instantiateInteractions must run first and builds one shared interaction per mode.
 * update then runs each frame, advancing interactions, broadcasting state changes and periodically
 * searching for the closest piece, while run is posted to the UI thread to redraw the button. The
 * interacting flag and currentInteraction turn the next click into a cancel.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import android.view.View;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

import java.util.ArrayList;

/**
 * Manages interactions with pieces.
 */
public class InteractionManager implements Runnable, View.OnClickListener {
    public final CharacterControl characterControl;
    /**
     * One interaction per mode, keyed by the mode's ordinal, so every piece with the same mode
     * shares it.
     */
    private final SparseArray<Interaction> interactions = new SparseArray<>();
    private PieceView activePiece;
    /**
     * Set by an interaction's own update once it starts while interacting is true; a click during
     * the interaction sends the cancel request to it.
     */
    protected Interaction currentInteraction;
    /**
     * Whether an interaction is in progress.
     */
    protected boolean interacting = false;
    /**
     * Whether vehicle can interact with some piece.
     */
    protected boolean canInteractFromVehicle = false;
    private float updateTime = 0F;
    /**
     * Last state seen by update; starting at NONE makes the first update broadcast a change from
     * NONE to the real state.
     */
    private CharacterControl.State currentState = CharacterControl.State.NONE;

    public InteractionManager(CharacterControl characterControl) {
        this.characterControl = characterControl;
    }

    /**
     * Make instances of interactions for the interaction modes of the interaction pieces. This map
     * allows a single interaction to be used in several pieces that have the same interaction mode.
     */
    public void instantiateInteractions() {
        ArrayList<Interaction.Mode> modes = new ArrayList<>();
        // Collects each distinct mode once, so three doors and a chair produce only one
        // DoorInteraction and one ChairInteraction.
        for (PieceView pieceView : characterControl.interactionPieces) {
            Interaction.Mode mode = pieceView.piece.getInteractionMode();
            if (!modes.contains(mode)) {
                modes.add(mode);
            }
        }

        for (Interaction.Mode mode : modes) {
            Interaction interaction;
            switch (mode) {
                case DOOR:
                    interaction = new DoorInteraction(this);
                    break;
                case CHAIR:
                    interaction = new ChairInteraction(this);
                    break;
                case MINIGAME:
                    interaction = new MinigameInteraction(this);
                    break;
                case MOTORCYCLE:
                    interaction = new MotorcycleInteraction(this);
                    break;
                case RAIL_SWITCH:
                    interaction = new RailSwitchInteraction(this);
                    break;
                case RADIO:
                    interaction = new RadioInteraction(this);
                    break;
                case TV:
                    interaction = new TVInteraction(this);
                    break;
                default:
                    interaction = null;
                    break;
            }
            interactions.put(mode.ordinal(), interaction);
        }

        // Vehicle-mode interaction is enabled as soon as one created interaction allows it.
        for (int i = 0; i < interactions.size(); i++) {
            Interaction interaction = interactions.valueAt(i);
            if (interaction.canInteractFromVehicle) {
                canInteractFromVehicle = true;
                break;
            }
        }
    }

    public void setActivePiece(PieceView activePiece) {
        this.activePiece = activePiece;
    }

    public PieceView getActivePiece() {
        return activePiece;
    }

    /**
     * Update the interactions and, every 0.1 seconds, the piece with which the controllable
     * character can interact.
     *
     * @param deltaTime time elapsed between the previous frame and the current frame
     */
    public synchronized void update(float deltaTime) {
        if (interactions.isEmpty()) return;

        CharacterControl.State currentState = characterControl.getState();
        // Every interaction hears each state change once, with the old and new state, before any
        // of them is updated under the new state.
        if (currentState != this.currentState) {
            for (int i = 0; i < interactions.size(); i++) {
                Interaction interaction = interactions.valueAt(i);
                interaction.onCharacterControlStateChange(this.currentState, currentState);
            }
            this.currentState = currentState;
        }

        // Interactions only advance while playing, or while in a vehicle when at least one
        // interaction is usable from a vehicle; in a vehicle only those interactions are updated.
        if (currentState == CharacterControl.State.PLAYING ||
                (currentState == CharacterControl.State.USING_VEHICLE && canInteractFromVehicle)) {

            for (int i = 0; i < interactions.size(); i++) {
                Interaction interaction = interactions.valueAt(i);
                if (currentState != CharacterControl.State.USING_VEHICLE || interaction.canInteractFromVehicle) {
                    interaction.update(deltaTime);
                }
            }

            if (characterControl.controllableCharacter.piece.getSkin() != null) {
                // updateTime accumulates deltaTime; with a steady 0.05 the first search happens on
                // the third call and then on every second call, because each reset to zero is
                // followed by adding that call's 0.05.
                if (updateTime >= 0.1F) {
                    // While interacting, the last found piece is kept, so the button keeps
                    // pointing at the piece in use.
                    if (!interacting) {
                        if (currentState == CharacterControl.State.USING_VEHICLE) {
                            VehicleControl vehicleControl = characterControl.getVehicleControlManager().getMainVehicleControl();
                            // From a vehicle, reach is measured from the vehicle mesh using the
                            // vehicle body's bounding radius widened by a fixed 1536 units.
                            float radius = vehicleControl.getVehicleBody().aabb.getRadius() + 1536F;
                            activePiece = findClosestPiece(vehicleControl.vehicleMesh.position, radius);
                        } else {
                            activePiece = findClosestPiece(characterControl.controllableCharacter.mesh.position,
                                    characterControl.controllableCharacter.pieceView.getRadius());
                        }
                    }

                    // Views may only be changed on the UI thread, so the button refresh is posted
                    // there through run.
                    characterControl.activity.runOnUiThread(this);
                    updateTime = 0F;
                }
                updateTime += deltaTime;
            }
        }
    }

    /**
     * Find the piece closest to the given position. The distance to the pieces is calculated
     * from the position of their colliderMeshes.
     *
     * @param position character position
     * @param radius   character radius
     * @return closest piece
     */
    private PieceView findClosestPiece(Vector3 position, float radius) {
        CharacterControl.State currentState = characterControl.getState();

        PieceView closestPiece = null;
        float closestDistance = Float.MAX_VALUE;

        // Among pieces in reach the smallest distance wins; a tie keeps the earlier piece because
        // the comparison is strict.
        for (PieceView pieceView : characterControl.interactionPieces) {
            if (currentState == CharacterControl.State.USING_VEHICLE) {
                Interaction.Mode mode = pieceView.piece.getInteractionMode();
                Interaction interaction = interactions.get(mode.ordinal());
                // In a vehicle, pieces whose interaction cannot be used from a vehicle are not
                // candidates.
                if (!interaction.canInteractFromVehicle) continue;
            }

            float distance = position.distanceTo(pieceView.colliderMesh.position);
            // A piece is in reach when the two radii overlap: with a character radius of 100 and a
            // piece radius of 50, a piece 120 away qualifies and one 150 away does not.
            if (distance < radius + pieceView.getRadius() && distance < closestDistance) {
                closestDistance = distance;
                closestPiece = pieceView;
            }
        }
        return closestPiece;
    }

    /**
     * Restore interactions to its initial state.
     *
     * @param pieceView            piece being restored to its initial state
     * @param fromCharacterControl whether the restoration comes from the character control
     */
    public void restorePieceState(PieceView pieceView, boolean fromCharacterControl) {
        for (int i = 0; i < interactions.size(); i++) {
            Interaction interaction = interactions.valueAt(i);
            // Interactions usable from a vehicle are only restored when the restore comes from the
            // character control.
            if (interaction.canInteractFromVehicle && !fromCharacterControl) continue;
            interaction.onRestorePieceState(pieceView, fromCharacterControl);
        }
    }

    /**
     * Get whether vehicle can interact with some piece.
     *
     * @return whether vehicle can interact with some piece
     */
    public boolean isCanInteractFromVehicle() {
        return canInteractFromVehicle;
    }

    /**
     * @return whether an interaction is in progress
     */
    public boolean isInteracting() {
        return interacting;
    }

    /**
     * Free up memory.
     */
    public synchronized void destroy() {
        for (int i = 0; i < interactions.size(); i++) {
            interactions.valueAt(i).destroy();
        }
        activePiece = null;
    }

    @Override
    public synchronized void run() {
        PieceView pieceView = getActivePiece();

        ImageView interactionButton = characterControl.getViewHolder().interactionButton;

        // In a vehicle with vehicle interactions, the vehicle HUD's interaction button is used
        // instead of the character HUD's.
        if (characterControl.getState() == CharacterControl.State.USING_VEHICLE && canInteractFromVehicle) {
            interactionButton = characterControl.getVehicleControlManager().getViewHolder().interactionButton;
        }

        if (pieceView != null) {
            // Minigames show the play button with no image; other pieces show their own image on
            // the empty button.
            if (pieceView.piece.getInteractionMode() == Interaction.Mode.MINIGAME) {
                interactionButton.setImageBitmap(null);
                interactionButton.setBackgroundResource(R.drawable.play_button);
            } else {
                interactionButton.setBackgroundResource(R.drawable.empty_button);
                interactionButton.setImageBitmap(pieceView.piece.getImage());
            }
            interactionButton.setVisibility(View.VISIBLE);
        } else {
            interactionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        PieceView pieceView = getActivePiece();

        // A click during an interaction only requests its cancel; if no interaction became
        // current, the click does nothing.
        if (interacting) {
            if (currentInteraction != null) {
                currentInteraction.requestCancel();
            }
            return;
        }

        currentInteraction = null;
        CharacterControl.State state = characterControl != null ? characterControl.getState() : null;
        if (pieceView != null && (state == CharacterControl.State.PLAYING || state == CharacterControl.State.USING_VEHICLE)) {
            Interaction.Mode mode = pieceView.piece.getInteractionMode();
            // The request goes to the shared interaction of the piece's mode; whether it actually
            // starts is decided in that interaction's next update.
            interactions.get(mode.ordinal()).requestStart(pieceView);
        }
    }
}
