/*
 * Makes a beacon-light piece glow on a blink schedule. It shows an additive sprite over the piece
 * and swaps the piece's material slot 1 between its original colour and a fully saturated, fully
 * bright copy. The constructor builds both materials, attaches the hidden sprite and reads the
 * blink mode from the view's "config" attribute. Each update then forces the off or steady state,
 * or steps a timer through the blink pattern.
 */
package com.pelmerio.drawbricks.animation;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.piece.BeaconLightPiece;
import com.pelmerio.drawbricks.piece.PieceView;

public class BeaconLightPieceAnimation extends PieceAnimation {
    protected final PieceView pieceView;
    private final MultiMaterial multiMaterial;
    private final Material originMaterial;
    private final Material lightMaterial;
    private final Sprite sprite;
    private final BeaconLightPiece.BlinkMode blinkMode;

    private float elapsedTime;

    private boolean enabled = true;

    public BeaconLightPieceAnimation(PieceView pieceView, Texture texture) {
        this.pieceView = pieceView;
        multiMaterial = (MultiMaterial) pieceView.viewMesh.getMaterial();
        // Material slot 1 is the one this animation lights; the disabled state and onDestroy put
        // this original back.
        originMaterial = multiMaterial.get(1);

        float[] hsv = new float[3];
        // Only the hue is kept, because saturation and value are forced to 1, so a dark red such
        // as HSV(0, 0.8, 0.4) lights as pure red HSV(0, 1, 1).
        Color.colorToHSV(originMaterial.getColor(), hsv);
        hsv[1] = 1.0f;
        hsv[2] = 1.0f;
        lightMaterial = new MeshMaterial(Color.HSVToColor(hsv));

        SpriteMaterial material = new SpriteMaterial(texture);
        material.setColor(lightMaterial.getColor());
        material.setTransparent(true);
        material.setPremultipliedAlpha(true);
        material.setBlending(Material.Blending.ADDITIVE);

        sprite = new Sprite(material);
        sprite.position.y = ((BeaconLightPiece) pieceView.piece).getLightOffsetY();
        sprite.setRenderOrder(1);
        // The glow sprite is square and three times the larger horizontal extent, e.g. width 20
        // and depth 10 give a 60 by 60 sprite.
        float maxSize = 3 * Math.max(pieceView.width, pieceView.depth);
        sprite.setWidth(maxSize);
        sprite.setHeight(maxSize);
        sprite.setVisible(false);
        pieceView.viewMesh.addChild(sprite);

        ContentValues configValues = (ContentValues) pieceView.getAttribute("config");
        blinkMode = BeaconLightPiece.BlinkMode.valueOf(configValues.getInt("blink_mode"));
        // STEADY is applied here, and update keeps it lit without running the blink timing.
        if (blinkMode == BeaconLightPiece.BlinkMode.STEADY) {
            sprite.setVisible(true);
            multiMaterial.set(1, lightMaterial);
        }
    }

    @Override
    public synchronized void update(float deltaTime) {
        if (!enabled) {
            sprite.setVisible(false);
            multiMaterial.set(1, originMaterial);
            return;
        }
        if (blinkMode == BeaconLightPiece.BlinkMode.STEADY) {
            sprite.setVisible(true);
            multiMaterial.set(1, lightMaterial);
            return;
        }
        switch (blinkMode) {
            case SLOW_BLINK:
                // Blink: ON(0.5s) OFF(0.5s)
                sprite.setVisible(elapsedTime < 0.5f);
                if (elapsedTime >= 1.0f) {
                    elapsedTime = 0.0f;
                }
                break;
            case FAST_BLINK:
                // Blink: OFF(1.2s) ON(0.1s) OFF(0.1s) ON(0.1s)
                sprite.setVisible(((elapsedTime >= 1.2f && elapsedTime <= 1.3f) || (elapsedTime >= 1.4f && elapsedTime <= 1.5f)));
                if (elapsedTime >= 1.5f) {
                    elapsedTime = 0.0f;
                }
                break;
            case FASTEST_BLINK:
                // Blink: OFF(0.5s) ON(0.1s) OFF(0.1s) ON(0.1s) OFF(0.1s) ON(0.1s)
                sprite.setVisible(((elapsedTime >= 0.5f && elapsedTime <= 0.6f) || (elapsedTime >= 0.7f && elapsedTime <= 0.8f)
                        || (elapsedTime >= 0.9f && elapsedTime <= 1.0f)));
                if (elapsedTime >= 1.0f) {
                    elapsedTime = 0.0f;
                }
                break;
        }
        multiMaterial.set(1, sprite.isVisible() ? lightMaterial : originMaterial);
        // Time advances after evaluation, so the first frame after construction or setEnabled is
        // judged at 0: SLOW_BLINK starts lit and the other patterns start dark.
        elapsedTime += deltaTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Restarting at 0 makes a re-enabled beacon begin its pattern from the start instead of
        // mid-cycle.
        elapsedTime = 0;
    }

    @Override
    public void onDestroy() {
        pieceView.viewMesh.removeChild(sprite);
        multiMaterial.set(1, originMaterial);
    }
}
