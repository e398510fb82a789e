/*
 * Builds a chess board model from the board mesh loaded by the superclass plus thirty-two chess
 * pieces on the first two and last two rows of an eight-by-eight grid. The first call to
 * getGeometry builds the pieces and merges them into the board. createPiecesGeometry places clones
 * of six piece meshes using the center and size of the "Square" marker. The piece templates stay
 * available through getPieceGeometries, realigned to the origin.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

public class ChessBoardPiece extends ModelPiece {
    private Geometry[] pieceGeometries = null;

    public ChessBoardPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry getGeometry() {
        Geometry boardGeometry = super.getGeometry();
        // pieceGeometries is null only until createPiecesGeometry assigns it, so the board gets
        // bone index -1 and the pieces are merged in just once.
        if (pieceGeometries == null) {
            boardGeometry.setBoneIndices(-1);
            boardGeometry.merge(createPiecesGeometry());
        }
        return boardGeometry;
    }

    private Geometry createPiecesGeometry() {
        Marker piecesMarker = getMarkerByName("Square");
        Vector3 startPosition = piecesMarker.getCenter();
        float squareSize = piecesMarker.getSize();

        pieceGeometries = new Geometry[] {
                OBJLoader.load(helper.context, "minigames/chess/pawn.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/knight.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/bishop.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/rook.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/queen.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/king.obj").getGeometry()
        };

        Geometry chessPiecesGeometry = new Geometry();
        Vector3 tilePosition = new Vector3();

        // Squares 0-15 and 48-63 are rows 0-1 and 6-7; for i = 59 the column is 3 and the row 7,
        // so a queen (pieceId 5) lands at start.x + 3 * size, start.z + 7 * size.
        for (int i = 0; i < 64; i++) {
            // Skip the board center squares.
            if (i < 16 || i > 47) {
                int column = i % 8;
                int row = Mathf.floor(i / 8f);
                boolean top = i < 16;
                int pieceId;

                // Set the piece id in the correspondent geometry array position.
                // @formatter:off
                if (i == 0 || i == 7 || i == 56 || i == 63) { pieceId = 4; }
                else if (i == 1 || i == 6 || i == 57 || i == 62) { pieceId = 2; }
                else if (i == 2 || i == 5 || i == 58 || i == 61) { pieceId = 3; }
                else if (i == 3 || i == 59) { pieceId = 5; }
                else if (i == 4 || i == 60) { pieceId = 6; }
                else { pieceId = 1; }
                // @formatter:on

                tilePosition.set(startPosition.x + column * squareSize, startPosition.y, startPosition.z + row * squareSize);

                // Top pieces use group 0 and bottom pieces use group 1.
                Geometry pieceGeometry = pieceGeometries[pieceId - 1].clone();
                pieceGeometry.setBoneIndices(0);
                pieceGeometry.setGroups(top ? 0 : 1);
                pieceGeometry.alignTo(tilePosition, null, Geometry.AlignMode.POSITIVE, null);

                chessPiecesGeometry.merge(pieceGeometry);
            }
        }

        // Templates are realigned to the origin after cloning, so getPieceGeometries returns
        // shapes not tied to any square.
        for (Geometry pieceGeometry : pieceGeometries) {
            pieceGeometry.alignTo(Vector3.zero, null, Geometry.AlignMode.POSITIVE, null);
        }

        // A single bone for the transformation of all vertices.
        cachedGeometry.setBones(new Bone());

        return chessPiecesGeometry;
    }

    /**
     * Null until getGeometry has run; entries are indexed by pieceId - 1.
     */
    public Geometry[] getPieceGeometries() {
        return pieceGeometries;
    }
}
