package com.pelmerio.drawbricks.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.arcademachine.ArcadeMachineMinigame;
import com.pelmerio.drawbricks.minigame.arcademachine.arcadegame.ArcadeGame;
import com.pelmerio.drawbricks.minigame.chess.ChessMinigame;
import com.pelmerio.drawbricks.minigame.chess.ChessRules;
import com.pelmerio.drawbricks.minigame.computer.ComputerMinigame;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Each minigame started by a character in play mode at its piece, played by touch and left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class MinigamesTest {
    private final MinigamePlayer player = new MinigamePlayer();

    @After
    public void tearDown() {
        player.host.finish();
    }

    /**
     * Whether the host told of the sound of that asset file.
     */
    private boolean played(String asset) {
        return player.events.contains("sound " + asset);
    }

    @Test
    public void digitalPianoKeySoundsItsNote() throws Exception {
        Minigame piano = player.start(200, 32);
        List<?> keys = ReflectionHelpers.getField(piano, "pianoKeys");
        // The keys are numbered left to right: the fourth (D#) is a black one.
        Object key = keys.get(3);
        assertTrue(ReflectionHelpers.<Boolean>getField(key, "sharp"));
        Box3 box = ReflectionHelpers.getField(key, "aabb");
        player.tap(player.world(new Vector3((box.min.x + box.max.x) / 2, box.max.y, (box.min.z + box.max.z) / 2)));

        assertTrue(played("minigames/digital_piano/piano-key-04.ogg"));
        assertFalse(played("minigames/digital_piano/piano-key-03.ogg"));

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
    }

    @Test
    public void guitarStringsSoundTheirNotes() throws Exception {
        Minigame guitar = player.start(208, 64);
        Geometry whole = ReflectionHelpers.getField(guitar, "originGeometry");
        List<Object3D> strings = ReflectionHelpers.getField(guitar, "objects");
        // Touched halfway down, the high E string gives C#5 (from the A4 sample), the low E C#3
        // (from A2).
        player.tap(strings.get(5).position);
        assertTrue(played("minigames/guitar/guitar-string-A4.ogg"));
        assertFalse(played("minigames/guitar/guitar-string-A2.ogg"));
        player.tap(strings.get(0).position);
        assertTrue(played("minigames/guitar/guitar-string-A2.ogg"));

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
        // The strings cut out of the piece go back into it.
        assertSame(whole, player.piece.viewMesh.getGeometry());
    }

    @Test
    public void drumHeadSwingsTheStickOfItsSide() throws Exception {
        Minigame drum = player.start(209, 32);
        Marker head = player.piece.piece.getMarkerByName("BatterHead");
        Vector3 right = new Vector3(head.getRadius() * 0.5f, head.getCenter().y, 0);
        player.tap(player.world(right));
        assertTrue(played("minigames/drum/drum.ogg"));
        assertNotEquals(0, (byte) ReflectionHelpers.getField(ReflectionHelpers.getField(drum, "drumstickRight"), "state"));
        assertEquals(0, (byte) ReflectionHelpers.getField(ReflectionHelpers.getField(drum, "drumstickLeft"), "state"));

        // Off the head nothing sounds.
        player.events.clear();
        player.tap(player.world(new Vector3(head.getRadius() * 1.5f, head.getCenter().y, 0)));
        assertFalse(played("minigames/drum/drum.ogg"));

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
    }

    @Test
    public void xylophoneBarsSoundTheirNotes() throws Exception {
        Minigame xylophone = player.start(210, 16);
        List<Object3D> bars = ReflectionHelpers.getField(xylophone, "objects");
        // The last bar is C5, played from the A4 sample.
        player.tap(bars.get(7).position);
        assertTrue(played("minigames/xylophone/xylophone-A4.ogg"));
        assertFalse(played("minigames/xylophone/xylophone-A3.ogg"));
        // The mallet slides over to it.
        Mesh mallet = ReflectionHelpers.getField(ReflectionHelpers.getField(xylophone, "malletStick"), "mesh");
        player.host.frames(20);
        assertEquals(Transform.worldPointToLocal(player.piece.viewMesh.position, player.piece.viewMesh.quaternion, bars.get(7).position.clone()).x, mallet.position.x, 0.1f);

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
    }

    @Test
    public void chessPiecesMoveByTouchUntilMate() throws Exception {
        ChessMinigame chess = (ChessMinigame) player.start(204, 16);
        Mesh[] meshes = ReflectionHelpers.getField(chess, "pieceMeshes");
        Mesh pawn = meshes[square("e2")];
        tapSquare(chess, "e2");
        assertEquals(square("e2"), chess.getSelectedSquare());
        tapSquare(chess, "e4");
        assertEquals(ChessRules.PAWN, chess.getRules().get(square("e4")));
        assertEquals(0, chess.getRules().get(square("e2")));
        assertSame(pawn, meshes[square("e4")]);
        assertEquals(chess.getSquareCenter(square("e4"), new Vector3()).z, pawn.position.z, 0.01f);
        // The other side's turn: the near side cannot move again.
        tapSquare(chess, "d2");
        assertEquals(-1, chess.getSelectedSquare());

        // Scholar's mate: the game ends and its menu offers a new one.
        String[] moves = {"e7", "e5", "d1", "h5", "b8", "c6", "f1", "c4", "g8", "f6", "h5", "f7"};
        for (String move : moves) tapSquare(chess, move);
        assertEquals(ChessRules.QUEEN, chess.getRules().get(square("f7")));
        assertEquals(player.activity.getString(R.string.checkmate), ((TextView) player.host.view("TextView")).getText().toString());
        player.host.click("BTConfirm");
        assertEquals(ChessRules.QUEEN, chess.getRules().get(square("d1")));
        assertEquals(1, chess.getRules().getTurn());

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
    }

    private static int square(String name) {
        return ChessRules.square(name.charAt(0) - 'a', 8 - (name.charAt(1) - '0'));
    }

    private void tapSquare(ChessMinigame chess, String name) {
        player.tap(player.world(chess.getSquareCenter(square(name), new Vector3())));
    }

    @Test
    public void computerKeyboardTypesIntoTheNotepad() throws Exception {
        ComputerMinigame computer = (ComputerMinigame) player.start(206, 32);
        // The desktop is laid out on the first frame it is drawn.
        player.host.frame();
        FlexLayout desktop = ReflectionHelpers.getField(computer, "desktopLayout");
        List<FlexLayout> icons = ReflectionHelpers.getField(desktop, "children");
        tapWidget(computer, icons.get(0));
        assertTrue(computer.isNotepadOpen());
        FlexLayout page = ReflectionHelpers.getField(computer, "page");
        tapWidget(computer, page);
        assertTrue(computer.isKeyboardVisible());
        FlexLayout keyboard = ReflectionHelpers.getField(ReflectionHelpers.getField(computer, "keyboard"), "container");
        // "h" is the sixth key of the second row, "i" the eighth of the first.
        tapWidget(computer, key(keyboard, 1, 5));
        tapWidget(computer, key(keyboard, 0, 7));
        assertEquals("hi", computer.getText());
        // Backspace is the last key of the third row.
        List<FlexLayout> rows = ReflectionHelpers.getField(keyboard, "children");
        List<FlexLayout> third = ReflectionHelpers.getField(rows.get(2), "children");
        tapWidget(computer, third.get(third.size() - 1));
        assertEquals("h", computer.getText());
        // Shift (the first key of the third row) switches to the capitals, and back.
        tapWidget(computer, key(keyboard, 2, 0));
        tapWidget(computer, key(keyboard, 1, 5));
        tapWidget(computer, key(keyboard, 2, 0));
        tapWidget(computer, key(keyboard, 0, 7));
        assertEquals("hHi", computer.getText());
        // Enter starts a line; "123" switches to the digits, whose first key is 1.
        tapWidget(computer, key(keyboard, 3, 4));
        tapWidget(computer, key(keyboard, 3, 0));
        tapWidget(computer, key(keyboard, 0, 0));
        assertEquals("hHi\n1", computer.getText());
        // The window's close button puts the notepad and the keyboard away.
        FlexLayout notepad = ReflectionHelpers.getField(computer, "notepadWindow");
        List<FlexLayout> titleBar = ReflectionHelpers.getField(ReflectionHelpers.<List<FlexLayout>>getField(notepad, "children").get(0), "children");
        tapWidget(computer, titleBar.get(2));
        assertFalse(computer.isNotepadOpen());
        assertFalse(computer.isKeyboardVisible());

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
        assertNull(ReflectionHelpers.<MinigameScreen>getField(computer, "screen").mesh.getParent());
    }

    private static FlexLayout key(FlexLayout keyboard, int row, int index) {
        List<FlexLayout> rows = ReflectionHelpers.getField(keyboard, "children");
        List<FlexLayout> keys = ReflectionHelpers.getField(rows.get(row), "children");
        return keys.get(index);
    }

    /**
     * Taps the middle of a widget on the minigame's screen.
     */
    private void tapWidget(Minigame minigame, FlexLayout widget) {
        MinigameScreen screen = ReflectionHelpers.getField(minigame, "screen");
        float x = (widget.getX() + widget.getWidth() / 2) / screen.canvas.getWidth();
        float y = (widget.getY() + widget.getHeight() / 2) / screen.canvas.getHeight();
        Vector3 local = new Vector3((x - 0.5f) * screen.width, (0.5f - y) * screen.height, 0);
        player.tap(player.world(local.transform(screen.mesh.position, screen.mesh.quaternion)));
    }

    @Test
    public void arcadeMachinePlaysItsGameOnTheScreen() throws Exception {
        ArcadeMachineMinigame arcade = (ArcadeMachineMinigame) player.start(202, 64);
        assertEquals(ArcadeMachineMinigame.State.MENU, arcade.getState());
        // The games draw on a screen laid on the machine.
        MinigameScreen screen = ReflectionHelpers.getField(arcade, "screen");
        assertSame(player.piece.viewMesh, screen.mesh.getParent());
        // On the menu the d-pad picks a game, down the next and up the one before.
        View pad = player.hud(R.id.DPadControls);
        pressPad(pad, pad.getWidth() / 2f, pad.getHeight());
        assertEquals(1, arcade.getSelectedGameIndex());
        pressPad(pad, pad.getWidth() / 2f, 0);
        assertEquals(0, arcade.getSelectedGameIndex());
        View action = player.hud(R.id.IVActionButton);
        player.host.touch(action, MotionEvent.ACTION_DOWN, 1, 1);
        player.host.touch(action, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(ArcadeMachineMinigame.State.PLAYING, arcade.getState());
        ArcadeGame maze = (ArcadeGame) arcade.getSelectedGame();
        int startX = maze.getPlayer().x;

        // The d-pad held left walks the player along the row of dots.
        player.host.touch(pad, MotionEvent.ACTION_DOWN, 0, pad.getHeight() / 2f);
        player.host.frames(30);
        player.host.touch(pad, MotionEvent.ACTION_UP, 0, pad.getHeight() / 2f);
        assertTrue(maze.getPlayer().x < startX);
        assertTrue(maze.getScore() >= 2 * ArcadeGame.DOT_POINTS);

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
        assertNull(screen.mesh.getParent());
    }

    private void pressPad(View pad, float x, float y) {
        player.host.touch(pad, MotionEvent.ACTION_DOWN, x, y);
        player.host.touch(pad, MotionEvent.ACTION_UP, x, y);
    }
}
