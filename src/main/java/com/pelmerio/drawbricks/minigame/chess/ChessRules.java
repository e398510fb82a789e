/*
 * Keeps a chess position in a 64-cell array with the side to move, and derives moves in two
 * layers: getPseudoMoves gives a piece's moves by kind alone, and getLegalMoves plays each one on
 * the array, asks isInCheck, then undoes it. isInCheck finds the king and asks isAttacked, which
 * reuses getPseudoMoves for every kind but the pawn. move accepts only a legal move of the side on
 * turn, then flips the turn; hasAnyLegalMove and isInCheck together tell checkmate from stalemate.
 */
package com.pelmerio.drawbricks.minigame.chess;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The position and the rules. Squares are numbered row * 8 + column, row 0 being the far
 * side. A square holds 0 or side * kind, the near side being +1 and the far side -1. There is
 * no castling or en passant; a pawn reaching the last row becomes a queen.
 */
public class ChessRules {
    public static final int PAWN = 1;
    public static final int KNIGHT = 2;
    public static final int BISHOP = 3;
    public static final int ROOK = 4;
    public static final int QUEEN = 5;
    public static final int KING = 6;

    /**
     * Listed by column from 0; reset puts these on row 7 for the near side and, negated, on row 0
     * for the far side.
     */
    private static final int[] BACK_ROW = {ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK};
    /**
     * Each pair is a (column, row) offset: addSteps and addSlides read step[0] as the column
     * change and step[1] as the row change.
     */
    private static final int[][] KNIGHT_STEPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] DIAGONALS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] LINES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] ALL_DIRECTIONS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Indexed by square(col, row); 0 is empty, otherwise side * kind, e.g. -4 is a far rook and 5
     * a near queen.
     */
    private final int[] cells = new int[64];
    private int turn = 1;
    /**
     * The kind of the last moved piece before promotion, 0 after reset; a promoted pawn leaves
     * PAWN here while its cell holds QUEEN, which is how a caller can spot a promotion.
     */
    private int lastMovedKind = 0;

    public ChessRules() {
        reset();
    }

    /**
     * No bounds check, so callers keep col and row in 0..7; e.g. square(3, 6) = 51, and col and
     * row below turn 51 back into 3 and 6.
     */
    public static int square(int col, int row) {
        return row * 8 + col;
    }

    public static int col(int square) {
        return square % 8;
    }

    public static int row(int square) {
        return square / 8;
    }

    public void reset() {
        Arrays.fill(cells, 0);
        for (int col = 0; col < 8; col++) {
            cells[square(col, 0)] = -BACK_ROW[col];
            cells[square(col, 1)] = -PAWN;
            cells[square(col, 6)] = PAWN;
            cells[square(col, 7)] = BACK_ROW[col];
        }
        turn = 1;
        lastMovedKind = 0;
    }

    /**
     * Leaves turn and lastMovedKind unchanged.
     */
    public void clear() {
        Arrays.fill(cells, 0);
    }

    public int get(int square) {
        return cells[square];
    }

    public void set(int square, int value) {
        cells[square] = value;
    }

    /**
     * The side to move: 1 near, -1 far.
     */
    public int getTurn() {
        return turn;
    }

    public void setTurn(int turn) {
        this.turn = turn;
    }

    public int getLastMovedKind() {
        return lastMovedKind;
    }

    /**
     * The squares the piece on square can move to, leaving its own king out of check.
     */
    public ArrayList<Integer> getLegalMoves(int square) {
        ArrayList<Integer> moves = new ArrayList<>();
        int value = cells[square];
        if (value == 0) return moves;
        int side = Integer.signum(value);
        // Each candidate is played on cells and both squares are restored before the next, so the
        // position is the same on return; the check test sees the capture, so taking the checking
        // piece counts as safe. The list is not filtered by turn: a piece of either side gets its
        // moves.
        for (int target : getPseudoMoves(square)) {
            int captured = cells[target];
            cells[target] = value;
            cells[square] = 0;
            boolean safe = !isInCheck(side);
            cells[square] = value;
            cells[target] = captured;
            if (safe) moves.add(target);
        }
        return moves;
    }

    /**
     * Moves a piece, if the move is legal, and passes the turn. Returns whether it moved.
     */
    public boolean move(int from, int to) {
        int value = cells[from];
        // An empty square, a piece of the side not on turn or a target outside getLegalMoves
        // returns false with nothing changed.
        if (value == 0 || Integer.signum(value) != turn || !getLegalMoves(from).contains(to)) {
            return false;
        }
        lastMovedKind = Math.abs(value);
        cells[to] = value;
        cells[from] = 0;
        // A near pawn can only reach row 0 and a far pawn row 7; the queen keeps the pawn's sign.
        if (Math.abs(value) == PAWN && (row(to) == 0 || row(to) == 7)) {
            cells[to] = Integer.signum(value) * QUEEN;
        }
        turn = -turn;
        return true;
    }

    public boolean hasAnyLegalMove() {
        for (int square = 0; square < 64; square++) {
            // An empty cell has signum 0, never equal to turn, so only the pieces of the side to
            // move are tried; the first with a move ends the scan.
            if (Integer.signum(cells[square]) == turn && !getLegalMoves(square).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isInCheck(int side) {
        for (int square = 0; square < 64; square++) {
            // Only the first king of the side found is tested; with no such king the side is never
            // in check.
            if (cells[square] == side * KING) {
                return isAttacked(square, -side);
            }
        }
        return false;
    }

    /**
     * Whether a piece of the side could take on the square.
     */
    public boolean isAttacked(int target, int side) {
        for (int square = 0; square < 64; square++) {
            int value = cells[square];
            if (Integer.signum(value) != side) continue;
            // Pawns are handled apart because their pseudo moves include straight steps that take
            // nothing and leave out diagonals onto empty squares; the attacked row is row(square)
            // - side, e.g. a near pawn on row 6 attacks row 5, matching forward in getPseudoMoves.
            if (Math.abs(value) == PAWN) {
                int row = row(square) - side;
                if (row(target) == row && Math.abs(col(target) - col(square)) == 1) return true;
            } else if (getPseudoMoves(square).contains(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The moves of the piece by its kind alone, without the check rule.
     */
    private ArrayList<Integer> getPseudoMoves(int square) {
        ArrayList<Integer> moves = new ArrayList<>();
        int value = cells[square];
        int side = Integer.signum(value);
        int col = col(square);
        int row = row(square);
        switch (Math.abs(value)) {
            case PAWN: {
                // The near side moves toward row 0.
                int forward = -side;
                int startRow = side > 0 ? 6 : 1;
                if (isOnBoard(col, row + forward) && cells[square(col, row + forward)] == 0) {
                    moves.add(square(col, row + forward));
                    // From the start row two steps lands on row 4 or 3, always on the board; being
                    // inside the one-step test, it also needs the square between to be empty.
                    if (row == startRow && cells[square(col, row + 2 * forward)] == 0) {
                        moves.add(square(col, row + 2 * forward));
                    }
                }
                for (int dc = -1; dc <= 1; dc += 2) {
                    if (isOnBoard(col + dc, row + forward)) {
                        int target = cells[square(col + dc, row + forward)];
                        if (target != 0 && Integer.signum(target) != side) {
                            moves.add(square(col + dc, row + forward));
                        }
                    }
                }
                break;
            }
            case KNIGHT:
                addSteps(moves, side, col, row, KNIGHT_STEPS);
                break;
            case BISHOP:
                addSlides(moves, side, col, row, DIAGONALS);
                break;
            case ROOK:
                addSlides(moves, side, col, row, LINES);
                break;
            case QUEEN:
                addSlides(moves, side, col, row, ALL_DIRECTIONS);
                break;
            case KING:
                addSteps(moves, side, col, row, ALL_DIRECTIONS);
                break;
        }
        return moves;
    }

    private static boolean isOnBoard(int col, int row) {
        return col >= 0 && col < 8 && row >= 0 && row < 8;
    }

    private void addSteps(ArrayList<Integer> moves, int side, int col, int row, int[][] steps) {
        for (int[] step : steps) {
            int c = col + step[0];
            int r = row + step[1];
            // An empty cell has signum 0, so empty squares and enemy pieces both pass; only the
            // side's own pieces block.
            if (isOnBoard(c, r) && Integer.signum(cells[square(c, r)]) != side) {
                moves.add(square(c, r));
            }
        }
    }

    private void addSlides(ArrayList<Integer> moves, int side, int col, int row, int[][] directions) {
        for (int[] direction : directions) {
            int c = col + direction[0];
            int r = row + direction[1];
            while (isOnBoard(c, r)) {
                int target = cells[square(c, r)];
                // A slide stops before its own piece, takes the first enemy piece it meets and
                // stops there, and otherwise runs over empty squares to the edge.
                if (Integer.signum(target) == side) break;
                moves.add(square(c, r));
                if (target != 0) break;
                c += direction[0];
                r += direction[1];
            }
        }
    }
}
