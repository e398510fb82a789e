package com.pelmerio.drawbricks.minigame.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ChessRulesTest {

    private static int sq(String name) {
        // Files a..h are columns 0..7; rank 1 is the near row 7, rank 8 the far row 0.
        return ChessRules.square(name.charAt(0) - 'a', 8 - (name.charAt(1) - '0'));
    }

    private static HashSet<Integer> squares(String... names) {
        HashSet<Integer> set = new HashSet<>();
        for (String name : names) set.add(sq(name));
        return set;
    }

    @Test
    public void piecesMoveByTheirKind() {
        ChessRules rules = new ChessRules();
        // A pawn steps one or two from its start row, a knight jumps over its own pawns.
        assertEquals(squares("e3", "e4"), new HashSet<>(rules.getLegalMoves(sq("e2"))));
        assertEquals(squares("f3", "h3"), new HashSet<>(rules.getLegalMoves(sq("g1"))));
        // Sliding pieces are blocked at the start.
        assertTrue(rules.getLegalMoves(sq("a1")).isEmpty());
        assertTrue(rules.getLegalMoves(sq("d1")).isEmpty());

        rules.clear();
        rules.set(sq("d4"), ChessRules.BISHOP);
        rules.set(sq("f6"), -ChessRules.PAWN);
        rules.set(sq("b2"), ChessRules.PAWN);
        rules.set(sq("h1"), ChessRules.KING);
        rules.set(sq("h8"), -ChessRules.KING);
        // Stops on a capture and before its own piece.
        assertEquals(squares("e5", "f6", "c5", "b6", "a7", "e3", "f2", "g1", "c3"),
                new HashSet<>(rules.getLegalMoves(sq("d4"))));
    }

    @Test
    public void pawnsCaptureDiagonallyAndPromote() {
        ChessRules rules = new ChessRules();
        rules.clear();
        rules.set(sq("e4"), ChessRules.PAWN);
        rules.set(sq("e5"), -ChessRules.PAWN);
        rules.set(sq("d5"), -ChessRules.KNIGHT);
        rules.set(sq("a7"), ChessRules.PAWN);
        rules.set(sq("h1"), ChessRules.KING);
        rules.set(sq("h8"), -ChessRules.KING);
        assertEquals(squares("d5"), new HashSet<>(rules.getLegalMoves(sq("e4"))));

        assertTrue(rules.move(sq("a7"), sq("a8")));
        assertEquals(ChessRules.QUEEN, rules.get(sq("a8")));
        assertEquals(-1, rules.getTurn());
        // Not the mover's turn any more.
        assertFalse(rules.move(sq("e4"), sq("d5")));
    }

    @Test
    public void noMoveMayLeaveTheKingInCheck() {
        ChessRules rules = new ChessRules();
        rules.clear();
        rules.set(sq("e1"), ChessRules.KING);
        rules.set(sq("e2"), ChessRules.ROOK);
        rules.set(sq("e8"), -ChessRules.ROOK);
        rules.set(sq("d8"), -ChessRules.ROOK);
        rules.set(sq("a8"), -ChessRules.KING);
        // The pinned rook may only move along the pin.
        assertEquals(squares("e3", "e4", "e5", "e6", "e7", "e8"), new HashSet<>(rules.getLegalMoves(sq("e2"))));
        // The king may not step onto the d-file the other rook holds.
        assertEquals(squares("f1", "f2"), new HashSet<>(rules.getLegalMoves(sq("e1"))));
    }

    @Test
    public void foolsMateEndsTheGame() {
        ChessRules rules = new ChessRules();
        List<String[]> moves = Arrays.asList(
                new String[]{"f2", "f3"}, new String[]{"e7", "e5"},
                new String[]{"g2", "g4"}, new String[]{"d8", "h4"});
        for (String[] move : moves) {
            assertTrue(move[0] + move[1], rules.move(sq(move[0]), sq(move[1])));
        }
        assertTrue(rules.isInCheck(1));
        assertFalse(rules.hasAnyLegalMove());
    }
}
