/*
 * Checks the placement and editing rules on a running MainActivity. Each test taps world points
 * that ToolTestBase projects onto the GL view, then checks positions, piece counts, toasts or the
 * history. scene() turns the whole scene into text so the undo test can compare states.
 */
package com.pelmerio.drawbricks.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The rules the editing tools rest on: snapping, no overlaps, pieces some tools refuse, and the
 * undo step of each recorded change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class EditingRulesTest extends ToolTestBase {

    /**
     * The pieces of the scene, one line each, in a fixed order.
     */
    private String scene() {
        // Each line holds the name, the rounded position, the rounded direction of the local x
        // axis, the size and the first colour with its alpha, so two scenes match only if all of
        // these do.
        List<String> lines = new ArrayList<>();
        for (PieceView piece : pieces()) {
            Vector3 p = piece.colliderMesh.position;
            Vector3 x = new Vector3(1, 0, 0).applyQuaternion(piece.colliderMesh.quaternion).round();
            lines.add(String.format(Locale.ROOT, "%s %.0f,%.0f,%.0f %s %dx%dx%d %08x", piece.piece.getName(),
                    p.x, p.y, p.z, x, piece.width, piece.height, piece.depth, piece.colors[0]));
        }
        // Sorting makes the text independent of the order in which the scene lists its pieces.
        Collections.sort(lines);
        return String.join("\n", lines);
    }

    @Test
    public void aPieceIsSnappedOntoTheFaceTappedCentredOnAPieceOfItsSize() {
        tap(0, 0, 0);
        PieceView base = last();
        assertPosition(0, 32, 0, base);
        // The front face.
        tap(10, 40, 32);
        // The front face lies at z 32, so the new 64-unit brick goes to z 64, centred on the base
        // rather than on the tapped point.
        assertPosition(0, 32, 64, last());
        // The top face, off its centre.
        tap(20, 64, -20);
        // The top face at y 64 gives a centre of 96, again centred on the base and not on the tap.
        assertPosition(0, 96, 0, last());
    }

    @Test
    public void aPieceThatWouldOverlapIsLiftedOnTopAndDroppedWhenThatTakesItOutOfView() {
        tap(0, 0, 0);
        // Next to the brick the grid puts the new one half into it: it goes on top instead.
        tap(-40, 0, 40);
        // Grid rounding gives x -32 and z 32, which overlaps the base's footprint, so the brick
        // rises to the first free level, centre 96.
        assertPosition(-32, 96, 32, last());
        assertEquals(2, pieces().size());

        tap(last());
        tap(last());
        for (int i = 0; i < 20; i++) {
            host.click("BTZoomIn");
        }
        tap(-40, 0, 40);
        // After two more bricks stack up and the camera zooms in, the next free level lies out of
        // view, so nothing is added.
        assertEquals(4, pieces().size());
    }

    @Test
    public void moveRefusesAStepIntoAnotherPieceOrTheGround() {
        tap(0, 0, 0);
        PieceView piece = last();
        tap(32, 32, 0);
        assertPosition(64, 32, 0, last());
        tool("move");
        tap(piece);
        MoveTool move = (MoveTool) activity.tools.get("move");
        tap(button(move, Side.RIGHT));
        // One step is 32 units, so a step right would overlap the neighbour at x 64, and the piece
        // stays put.
        assertPosition(0, 32, 0, piece);
        // From this camera the down button lies behind the forward one; it is pressed directly.
        move.onButtonClick(move.getButtons()[5]);
        // A step down would sink below the ground and is refused as well.
        assertPosition(0, 32, 0, piece);
        tap(button(move, Side.LEFT));
        assertPosition(-32, 32, 0, piece);
    }

    @Test
    public void scaleRefusesAPieceWithoutAScaleMode() {
        Piece flower = activity.getPieceHelper().getPieceById(33);
        assertNull(flower.getScaleMode());
        activity.setCurrentPiece(flower);
        tap(0, 0, 0);
        tool("scale");
        tap(last());
        assertEquals(activity.getString(R.string.you_cannot_scale_this_piece), ShadowToast.getTextOfLatestToast());
        // Besides the toast, nothing is selected: the tool's active objects stay null.
        assertNull(((ScaleTool) activity.tools.get("scale")).activeObjects);
    }

    @Test
    public void paintBucketKeepsAPieceThatTakesNoTransparencyOpaque() {
        activity.setCurrentPiece(activity.getPieceHelper().getPieceById(17));
        tap(0, 0, 0);
        PieceView glass = last();
        assertTrue(!glass.acceptsTransparency());
        tool("paint_bucket");
        SeekBar opacity = (SeekBar) host.view("SBOpacity");
        opacity.setValue(70);
        tap(glass);
        assertEquals(activity.getString(R.string.this_piece_does_not_accept_transparency), ShadowToast.getTextOfLatestToast());
        // The refusal resets the opacity bar to 100, and the alpha byte stays 0xff.
        assertEquals(100f, opacity.getValue(), 0f);
        assertEquals(0xff, glass.colors[0] >>> 24);
    }

    @Test
    public void eachRecordedChangeIsOneUndoStep() {
        List<String> states = new ArrayList<>();
        tap(0, 0, 0);
        // A snapshot follows each recorded change: two placements, a move, a rotation, a scale, a
        // clone with confirm, an erase and a piece made from a face.
        states.add(scene());
        tap(last());
        states.add(scene());

        tool("move");
        PieceView piece = pieces().get(0);
        tap(piece);
        tap(button((MoveTool) activity.tools.get("move"), Side.LEFT));
        states.add(scene());

        tool("rotate");
        tap(piece);
        tap(button((RotateTool) activity.tools.get("rotate"), Side.UP));
        states.add(scene());

        tool("scale");
        tap(last());
        tap(button((ScaleTool) activity.tools.get("scale"), Side.UP));
        states.add(scene());

        tool("clone");
        tap(last());
        host.click("BTClone");
        tap(300, 0, 0);
        host.click("BTConfirm");
        states.add(scene());

        tool("eraser");
        tap(last());
        states.add(scene());

        tool("face_select");
        // The centre plus 32 in z is the middle of the piece's front face.
        tap(piece.colliderMesh.position.clone().add(new Vector3(0, 0, 32)));
        host.click("BTMakePiece");
        states.add(scene());

        // There must be exactly one history step per snapshot, no more and no fewer.
        assertEquals(states.size(), activity.historyManager.getCount());
        // Walking back from the last state, each undo must restore the snapshot taken before that
        // change; the loop stops at 1, so the first placement is kept.
        for (int i = states.size() - 1; i > 0; i--) {
            assertEquals(states.get(i), scene());
            menu("BTUndo");
            assertEquals("undo of step " + i, states.get(i - 1), scene());
        }
    }
}
