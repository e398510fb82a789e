package com.pelmerio.drawbricks.minigame.chess;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.contentdialog.MinigameMenu;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.ChessBoardPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

/**
 * Chess on a chess board piece, for two players taking turns on one screen. The side nearer the
 * camera (the board's rows 6 and 7, +z) moves first. A tap on a piece of the side to move selects
 * it and marks its legal moves; a tap on a marked square moves it there. When the side to move has
 * no legal move the game ends in checkmate or stalemate, and the menu offers a new game.
 * <p>
 * The pieces the board model shows at rest (all on its bone 0) are hidden while playing and each
 * piece gets a mesh of its own.
 */
public class ChessMinigame extends Minigame {
    private final Raycaster raycaster = new Raycaster();
    private final ChessRules board = new ChessRules();
    private final Mesh[] pieceMeshes = new Mesh[64];
    private final ArrayList<Object3D> moveMarks = new ArrayList<>();
    private Geometry[] pieceGeometries;
    private Material material;
    private MeshMaterial markMaterial;
    private Mesh pickMesh;
    private final Vector3 startPosition = new Vector3();
    private float squareSize;
    private int selectedSquare = -1;
    private MinigameMenu minigameMenu;
    private boolean gameOver = false;

    public ChessMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    public ChessRules getRules() {
        return board;
    }

    public int getSelectedSquare() {
        return selectedSquare;
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();
        minigameMenu = new MinigameMenu(activity);
        minigameMenu.setOnConfirmListener(view -> {
            start();
            return true;
        });
        minigameMenu.setOnCancelListener(characterControl::onExitButtonClick);
    }

    @Override
    public void onLoad() {
        ChessBoardPiece chessBoardPiece = (ChessBoardPiece) pieceView.piece;
        chessBoardPiece.getGeometry();
        pieceGeometries = chessBoardPiece.getPieceGeometries();
        material = pieceView.viewMesh.getMaterial();

        Marker square = pieceView.piece.getMarkerByName("Square");
        square.getCenter(startPosition);
        squareSize = square.getSize();

        // The pieces of the model stay on bone 0, which is shrunk away while playing.
        setModelPiecesScale(0);

        markMaterial = new MeshMaterial(0x00B0FF);
        markMaterial.setOpacity(0.5f).setTransparent(true).setDepthWrite(false);

        // An invisible plane over the board is what touches are tested against.
        pickMesh = new Mesh(new PlaneGeometry(squareSize * 8, squareSize * 8).rotateX(-1.5707964f), null);
        pickMesh.position.copy(getSquareCenter(27, new Vector3()))
                .add(new Vector3(squareSize / 2, 0, squareSize / 2))
                .transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        pickMesh.quaternion.copy(pieceView.viewMesh.quaternion);

        start();
        super.onLoad();
    }

    private void setModelPiecesScale(float scale) {
        Object3D bone = pieceView.getAnimationObjectAt(0);
        // Without bones the animation object is the whole board, which must stay.
        if (bone != pieceView.viewMesh) {
            bone.scale.set(scale);
        }
    }

    @Override
    protected void setupCamera() {
        // Above the near edge of the board, looking down at its middle.
        Vector3 center = getSquareCenter(27, new Vector3()).add(new Vector3(squareSize / 2, 0, squareSize / 2));
        Vector3 eye = center.clone().add(new Vector3(0, squareSize * 9, squareSize * 7));
        camera.position.copy(eye).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        camera.lookAt(center.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion));
    }

    /**
     * The centre of a square on the board's surface, in the piece's space.
     */
    public Vector3 getSquareCenter(int square, Vector3 target) {
        return target.set(startPosition.x + ChessRules.col(square) * squareSize, startPosition.y,
                startPosition.z + ChessRules.row(square) * squareSize);
    }

    @Override
    public void start() {
        board.reset();
        selectedSquare = -1;
        gameOver = false;
        clearMoveMarks();
        for (int square = 0; square < 64; square++) {
            removePieceMesh(square);
            if (board.get(square) != 0) {
                createPieceMesh(square);
            }
        }
    }

    private void createPieceMesh(int square) {
        int value = board.get(square);
        Geometry geometry = pieceGeometries[Math.abs(value) - 1].clone();
        geometry.center();
        geometry.alignTo(Vector3.zero, null, Geometry.AlignMode.POSITIVE, null);
        // Group 0 colours the far side, group 1 the near side, as on the board model.
        geometry.setGroups(value < 0 ? 0 : 1);
        Mesh mesh = new Mesh(geometry, material);
        getSquareCenter(square, mesh.position);
        // The near side faces the far side.
        if (value > 0) {
            mesh.rotateY((float) Math.PI);
        }
        pieceView.viewMesh.addChild(mesh);
        pieceMeshes[square] = mesh;
    }

    private void removePieceMesh(int square) {
        Mesh mesh = pieceMeshes[square];
        if (mesh != null) {
            mesh.remove();
            mesh.getGeometry().onDestroy();
            pieceMeshes[square] = null;
        }
    }

    private void clearMoveMarks() {
        for (Object3D mark : moveMarks) {
            mark.remove();
        }
        // All marks share one geometry.
        if (!moveMarks.isEmpty()) {
            ((Mesh) moveMarks.get(0)).getGeometry().onDestroy();
        }
        moveMarks.clear();
    }

    private void showMoveMarks(ArrayList<Integer> targets) {
        clearMoveMarks();
        if (targets.isEmpty()) return;
        Geometry geometry = new PlaneGeometry(squareSize * 0.8f, squareSize * 0.8f).rotateX(-1.5707964f);
        for (int target : targets) {
            Mesh mark = new Mesh(geometry, markMaterial);
            getSquareCenter(target, mark.position).y += 0.2f;
            pieceView.viewMesh.addChild(mark);
            moveMarks.add(mark);
        }
    }

    /**
     * Acts on a tap on a square: select a piece of the side to move, move the selected piece to
     * one of its legal squares, or clear the selection.
     */
    public synchronized void onSquareTapped(int square) {
        if (gameOver) return;
        int value = board.get(square);
        if (value != 0 && Integer.signum(value) == board.getTurn()) {
            selectedSquare = square;
            showMoveMarks(board.getLegalMoves(square));
            return;
        }
        if (selectedSquare >= 0 && board.getLegalMoves(selectedSquare).contains(square)) {
            int from = selectedSquare;
            board.move(from, square);
            removePieceMesh(square);
            Mesh mesh = pieceMeshes[from];
            pieceMeshes[from] = null;
            pieceMeshes[square] = mesh;
            getSquareCenter(square, mesh.position);
            // A pawn on the last row has become a queen.
            if (board.getLastMovedKind() == ChessRules.PAWN && Math.abs(board.get(square)) == ChessRules.QUEEN) {
                removePieceMesh(square);
                createPieceMesh(square);
            }
            checkGameOver();
        }
        selectedSquare = -1;
        clearMoveMarks();
    }

    private void checkGameOver() {
        if (!board.hasAnyLegalMove()) {
            gameOver = true;
            minigameMenu.setMessage(board.isInCheck(board.getTurn()) ? R.string.checkmate : R.string.stalemate);
            minigameMenu.showOnUiThread();
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN || pickMesh == null) return;
        raycaster.setFromMotionEventAndCamera(event, camera);
        RaycastHit<Object3D> hit = raycaster.intersectObject(pickMesh);
        if (!hit.hasHit) return;
        Vector3 local = Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, hit.point.clone());
        int col = Math.round((local.x - startPosition.x) / squareSize);
        int row = Math.round((local.z - startPosition.z) / squareSize);
        if (col >= 0 && col < 8 && row >= 0 && row < 8) {
            onSquareTapped(ChessRules.square(col, row));
        }
    }

    @Override
    public void exit() {
        clearMoveMarks();
        for (int square = 0; square < 64; square++) {
            removePieceMesh(square);
        }
        markMaterial.onDestroy();
        setModelPiecesScale(1);
        super.exit();
    }
}
