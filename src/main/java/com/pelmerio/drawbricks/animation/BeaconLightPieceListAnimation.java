/*
 * Keeps one BeaconLightPieceAnimation per added piece view and forwards each update to every one
 * of them. All of them share a single sprite texture loaded in init. init has to run before add,
 * since add hands that texture to each new animation. onDestroy tears down every animation before
 * releasing the shared texture.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class BeaconLightPieceListAnimation extends PieceListAnimation {
    private Texture texture;
    private final ArrayList<PieceAnimation> pieceAnimations = new ArrayList<>();

    @Override
    public BeaconLightPieceListAnimation init() {
        texture = new Texture(activity, R.drawable.beacon_light_sprite);
        texture.setFilter(Filter.NEAREST);
        return this;
    }

    @Override
    public BeaconLightPieceAnimation add(PieceView pieceView) {
        BeaconLightPieceAnimation pieceAnimation = new BeaconLightPieceAnimation(pieceView, texture);
        pieceAnimations.add(pieceAnimation);
        return pieceAnimation;
    }

    /**
     * Scans from the end and drops only the first animation found for the view, after destroying
     * its sprite and material.
     */
    @Override
    public void remove(PieceView pieceView) {
        for (int i = pieceAnimations.size() - 1; i >= 0; i--) {
            // The cast holds because add only stores BeaconLightPieceAnimation instances.
            BeaconLightPieceAnimation pieceAnimation = (BeaconLightPieceAnimation) pieceAnimations.get(i);
            if (pieceAnimation.pieceView == pieceView) {
                pieceAnimation.onDestroy();
                pieceAnimations.remove(pieceAnimation);
                break;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return pieceAnimations.isEmpty();
    }

    @Override
    public void update(float delta) {
        for (PieceAnimation pieceAnimation : pieceAnimations) {
            pieceAnimation.update(delta);
        }
    }

    /**
     * Scans from the front and returns the first animation whose view is the same instance, or
     * null when the view was never added or has been removed.
     */
    public BeaconLightPieceAnimation getPieceAnimationFor(PieceView pieceView) {
        for (PieceAnimation pieceAnimation : pieceAnimations) {
            BeaconLightPieceAnimation beaconLightAnimation = (BeaconLightPieceAnimation) pieceAnimation;
            if (beaconLightAnimation.pieceView == pieceView) {
                return beaconLightAnimation;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        for (PieceAnimation pieceAnimation : pieceAnimations) {
            pieceAnimation.onDestroy();
        }
        // The texture is released only after the animations, whose sprite materials were all built
        // on it.
        texture.onDestroy();
    }
}
