package com.pelmerio.drawbricks.charactercontrol;

import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Classe responsável por definir as propriedades do personagem que o jogador controla.
 */
public class ControllableCharacter {
    /**
     * Posição local com operações limitadas ao contexto da classe
     */
    private final Vector3 localPosition = new Vector3();
    /**
     * Peça que representa o personagem
     */
    public final PieceView pieceView;
    /**
     * Peça que representa o personagem no modo minigame
     */
    public final PieceView minigamePiece;
    /**
     * Objeto malha com esqueleto usado para controlar a animação do personagem
     */
    public final SkinnedMesh mesh;
    /**
     * Cabeça do personagem
     */
    private final Bone head;
    /**
     * Peça do personagem
     */
    public final CharacterPiece piece;
    /**
     * Espessura da cabeça
     */
    private final short headDepth;
    /**
     * Altura da cabeça
     */
    private final short headHeight;

    public ControllableCharacter(PieceView pieceView, PieceView minigamePiece) {
        this.pieceView = pieceView;
        this.minigamePiece = minigamePiece;

        // The casts assume a CharacterPiece whose view mesh is a SkinnedMesh; any other piece
        // throws ClassCastException here.
        mesh = (SkinnedMesh) pieceView.viewMesh;
        head = mesh.getBoneByName("Head");
        piece = (CharacterPiece) pieceView.piece;
        Vector3 headSize = piece.getHeadSize();
        // Head size is rounded up before narrowing to short, e.g. a depth of 10.2 becomes 11.
        headDepth = (short) Mathf.ceil(headSize.z);
        headHeight = (short) Mathf.ceil(headSize.y);
    }

    public ControllableCharacter(PieceView pieceView) {
        this(pieceView, null);
    }

    /**
     * Obtém o deslocamento vertical para a câmera de acordo com o modo de visualização
     *
     * @param viewMode Modo de visualização
     * @return Deslocamento vertical
     */
    public float getCameraVerticalOffset(TargetCamera.ViewMode viewMode) {
        if (viewMode == TargetCamera.ViewMode.CHASE_VIEW) {
            // The chase camera sits 20 units above half the piece height, e.g. a height of 60
            // gives 50.
            return pieceView.height * 0.5f + 20.0f;
        } else if (viewMode == TargetCamera.ViewMode.FIRST_PERSON_VIEW) {
            // The head bone's local position is written into the shared vector, so the value is
            // relative to the skeleton and the vector is overwritten on every call.
            head.getLocalPosition(localPosition);

            return localPosition.y + headHeight * 0.5f;
        }
        // Any other view mode gets no vertical offset.
        return 0.0f;
    }

    /**
     * Obtém o deslocamento horizontal para a câmera de acordo com o modo de visualização
     *
     * @param viewMode Modo de visualização
     * @return Deslocamento horizontal
     */
    public float getCameraHorizontalOffset(TargetCamera.ViewMode viewMode) {
        if (viewMode == TargetCamera.ViewMode.CHASE_VIEW) {
            // The negative value places the chase camera behind the character, e.g. radius 10 and
            // height 60 give -140.
            return -(pieceView.getRadius() * 2 + pieceView.height * 2);
        } else if (viewMode == TargetCamera.ViewMode.FIRST_PERSON_VIEW) {
            // With a skin set, the eye sits a quarter of the head depth in front of the head bone;
            // without one, three quarters.
            final float heightPercent = piece.getSkin() != null ? 0.25f : 0.75f;
            head.getLocalPosition(localPosition);

            return localPosition.z + (headDepth * heightPercent);
        }
        // Any other view mode gets no horizontal offset.
        return 0.0f;
    }

    /**
     * Define a visibilidade da seção de um equipamento
     *
     * @param equipmentSection seção do equipamento
     * @param visible          visibilidade
     */
    public void setEquipmentVisible(Equipment.Section equipmentSection, boolean visible) {
        for (Object3D child : mesh.getChildren()) {
            final Object tag = child.getTag();

            // Items are recognised by the Equipment tag that createMesh sets, and every item of
            // the section is toggled, not only the first.
            if (tag instanceof Equipment && ((Equipment) tag).section == equipmentSection) {
                child.setVisible(visible);
            }
        }
    }
}
