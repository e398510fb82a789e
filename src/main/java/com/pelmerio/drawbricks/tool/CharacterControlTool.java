/*
 * Puts a tappable target sprite above each character piece and above each piece whose interaction
 * mode is minigame. Tapping a target, or such a piece directly, starts character control.
 * Character pieces are controlled directly. Minigame pieces first go through an interstitial ad,
 * whose callback builds a new character-1_1 piece to control along with the tapped piece. Targets
 * exist only while this tool is current, and starting direct control removes them.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class CharacterControlTool extends Tool {
    private final MainActivity activity;
    /**
     * Target sprites in the scene; each sprite's tag holds the PieceView it stands for, which
     * onActionUp reads back after a hit.
     */
    private final ArrayList<Object3D> targetButtons = new ArrayList<>(0);

    private Texture targetButtonTexture;

    public CharacterControlTool(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    private void removeTargetButtons() {
        for (Object3D targetButton : targetButtons) targetButton.remove();
        targetButtons.clear();
        activity.render();
    }

    public void createTargetButtons() {
        targetButtons.clear();

        // The texture is loaded once and kept; a new material sharing it is built on each call,
        // with depth testing off so targets show through other bricks.
        if (targetButtonTexture == null)
            targetButtonTexture = new Texture(activity, R.drawable.target_button_2);

        SpriteMaterial targetButtonMaterial = new SpriteMaterial(targetButtonTexture);
        targetButtonMaterial.setDepthTest(false);
        targetButtonMaterial.setPremultipliedAlpha(true);

        Scene scene = activity.getScene();
        Vector3 up = new Vector3();
        Sprite targetButton;

        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            final PieceView pieceView = (PieceView) object.getTag();
            // Only character pieces and pieces in minigame mode get a target.
            if (!(pieceView.piece instanceof CharacterPiece)) {
                final Interaction.Mode interactionMode = pieceView.piece.getInteractionMode();
                if (interactionMode != Interaction.Mode.MINIGAME) continue;
            }

            targetButton = new Sprite(targetButtonMaterial);
            targetButton.setTag(pieceView);
            targetButton.setWidth(32);
            targetButton.setHeight(32);

            // Height above the piece centre is the local up axis rotated like the piece, scaled by
            // its width, height and depth, halved, plus 24. An upright piece of height 40 gives up
            // = (0, 40, 0), so the target sits 20 + 24 = 44 units above the centre. A piece turned
            // on its side uses its width or depth instead.
            up.set(0, 1, 0).applyQuaternion(pieceView.colliderMesh.quaternion);
            up.set(up.x * pieceView.width, up.y * pieceView.height, up.z * pieceView.depth);
            targetButton.position.copy(pieceView.colliderMesh.position).y += up.length() * 0.5F + 24;
            scene.addChild(targetButton);

            targetButtons.add(targetButton);
        }

        activity.render();
    }

    @Override
    public void onChange(Tool previousTool, Tool currentTool) {
        if (currentTool == this) {
            AppHelpDialog.show(activity, "character_control");
            createTargetButtons();
        } else if (previousTool == this) {
            removeTargetButtons();
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        // Only the target sprites are raycast here; after a hit starts control, the inherited
        // cancelActionSelection flag is raised for this tap.
        if (!targetButtons.isEmpty()) {
            final RaycastHit<Object3D> hit = raycaster.intersectObjects(targetButtons);
            if (hit.hasHit) {
                startCharacterControlMode((PieceView) hit.object.getTag());
                cancelActionSelection = true;
            }
        }
    }

    /**
     * Runs only from the ad callback. It builds a standalone character view with the activity's
     * colors and passes both it and the tapped piece to ControllableCharacter.
     */
    private void startMinigameInteraction(PieceView pieceView) {
        removeTargetButtons();

        final PieceHelper pieceHelper = activity.getPieceHelper();
        final PieceView characterView = new PieceView(pieceHelper.getPieceByName("character-1_1"), activity.getColors(), null, null, null);

        activity.setControllableCharacter(new ControllableCharacter(characterView, pieceView));
        activity.setCharacterControlMode(true);
    }

    public void startCharacterControlMode(PieceView pieceView) {
        if (pieceView.piece instanceof CharacterPiece) {
            removeTargetButtons();
            activity.setControllableCharacter(new ControllableCharacter(pieceView));
            activity.setCharacterControlMode(true);
        } else {
            // Pieces in any other interaction mode do nothing; for minigames the targets stay
            // until the ad callback runs.
            final Interaction.Mode interactionMode = pieceView.piece.getInteractionMode();
            if (interactionMode == Interaction.Mode.MINIGAME) activity.getInterstitialAdManager()
                    .show("minigame", 4, o -> startMinigameInteraction(pieceView));
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        // Tapping a piece itself works the same as tapping its target.
        if (!PieceHelper.isPiece(hit.object)) return;
        startCharacterControlMode((PieceView) hit.object.getTag());
    }
}
