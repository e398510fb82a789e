/*
 * Exercises each editing tool once on a running MainActivity. A test picks the tool through its
 * toolbar tag, taps world points projected onto the GL view, then checks piece colours, positions,
 * sizes, attributes and visibility. Most tests end by checking the history count, which grows by
 * one per recorded change and not for selections or step changes. The buildings test waits for
 * background work after each step that loads.
 */
package com.pelmerio.drawbricks.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * One job per editing tool (A3), from MainActivity: the tool is chosen on the toolbar and used by
 * tapping the scene.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class EditingToolsTest extends ToolTestBase {

    @Test
    public void pencilPlacesTheCurrentPieceInTheCurrentColourOnTheGroundAndOnAPiece() {
        color("ff0000");
        tap(100, 0, -50);
        PieceView first = last();
        assertEquals("brick-2x2x2", first.piece.getName());
        assertEquals(0xffff0000, first.colors[0]);
        // The ground tap lands on the nearest multiples of 32 (100 goes to 96 and -50 to -64),
        // with the centre half the 64-unit height up.
        assertPosition(96, 32, -64, first);

        tap(first);
        assertEquals(2, pieces().size());
        assertPosition(96, 96, -64, last());
        // There is one history step per placed piece.
        assertEquals(2, activity.historyManager.getCount());
    }

    @Test
    public void eraserRemovesTheTappedPiece() {
        tap(0, 0, 0);
        PieceView bottom = last();
        tap(bottom);
        PieceView top = last();
        tool("eraser");
        tap(top);
        assertEquals(1, pieces().size());
        assertSame(bottom, last());
        // The erased piece's mesh is taken out of the scene graph, not just hidden.
        assertNull(top.viewMesh.getParent());
        // Two placements plus the erase.
        assertEquals(3, activity.historyManager.getCount());
    }

    @Test
    public void paintBucketRecoloursAPieceOrEveryPieceOfItsColourWithTheChosenOpacity() {
        color("ff0000");
        tap(0, 0, 0);
        PieceView red1 = last();
        tap(red1);
        PieceView red2 = last();
        color("00ff00");
        tap(300, 0, 0);
        PieceView green = last();

        tool("paint_bucket");
        color("0000ff");
        // Without replace colour, only the tapped piece is repainted, and the stacked red pieces
        // keep their colour.
        tap(green);
        assertEquals(0xff0000ff, green.colors[0]);
        assertEquals(0xffff0000, red1.colors[0]);

        // Replace colour repaints every piece of the tapped piece's colour.
        ((CheckBox) host.view("CBReplaceColor")).setChecked(true);
        color("ffff00");
        tap(red2);
        assertEquals(0xffffff00, red1.colors[0]);
        assertEquals(0xffffff00, red2.colors[0]);
        // The blue piece has another colour, so replace colour leaves it as it was.
        assertEquals(0xff0000ff, green.colors[0]);

        // An opacity between 45 and 95 % makes the piece transparent.
        ((CheckBox) host.view("CBReplaceColor")).setChecked(false);
        ((SeekBar) host.view("SBOpacity")).setValue(70);
        tap(green);
        // 70 % of 255 is 178.5, so the stored alpha byte, 178 or 179, divided by 255 must lie
        // within half a percent of 0.7.
        assertEquals(0.7f, (green.colors[0] >>> 24) / 255f, 0.005f);
        Material material = green.viewMesh.getMaterial();
        assertEquals(0.7f, material.getOpacity(), 1e-3f);
        // The material takes the same opacity and uses weighted blended transparency.
        assertEquals(Material.Transparency.WEIGHTED_BLENDED, material.getTransparency());
    }

    @Test
    public void eyedropperChosenOnTheToolbarCopiesAPieceColourToThePicker() {
        color("00ff00");
        tap(0, 0, 0);
        color("ff0000");
        tool("move");
        // Move is chosen first so that the test can check the eyedropper hands both the active
        // tool and the toolbar back to it after one pick.
        tool("eyedropper");
        tap(last());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The picker opens showing the piece's green, not the red chosen just before.
        assertEquals(0xff00ff00, activity.getColorPicker().getCurrentColor());
        // The tool used before comes back, on the toolbar too.
        assertTrue(activity.getActiveTool() instanceof MoveTool);
        assertTrue(activity.findViewById(R.id.LLToolbar).findViewWithTag("tool_move").isSelected());
    }

    @Test
    public void moveShiftsTheSelectedPieceByTheStepAndDragsItOverTheGround() {
        tap(0, 0, 0);
        PieceView piece = last();
        Vector3 start = piece.colliderMesh.position.clone();
        tool("move");
        tap(piece);
        MoveTool move = (MoveTool) activity.tools.get("move");
        assertTrue(move.isActiveObject(piece.colliderMesh));

        tap(button(move, Side.RIGHT));
        // At the default step of 1, a button moves the piece 32 units.
        assertPosition(start.x + 32, start.y, start.z, piece);
        host.touch("BTPlus", MotionEvent.ACTION_DOWN, 1, 1);
        host.touch("BTPlus", MotionEvent.ACTION_UP, 1, 1);
        // One press on the plus button raises the step to 2, and this is not recorded in the
        // history.
        assertEquals(2f, move.getStep(), 0f);
        tap(button(move, Side.FORWARD));
        // Forward is +z here, and at step 2 the piece moves 64.
        assertPosition(start.x + 32, start.y, start.z + 64, piece);

        // A drag that starts on the selected piece carries it along the ground, on the grid of
        // the step (64).
        Vector3 top = piece.colliderMesh.position.clone().add(new Vector3(0, 32, 0));
        // Both ends of the drag are at the height of the piece's top face, 256 units apart along
        // -x.
        float[] from = screen(top), to = screen(top.clone().add(new Vector3(-256, 0, 0)));
        host.drag(from[0], from[1], to[0], to[1]);
        Vector3 position = piece.colliderMesh.position;
        // The drag must carry the piece more than 128 units left and leave x and z at 32 plus a
        // multiple of 64; for example, x -224 gives -256 % 64, which Java evaluates to 0.
        assertTrue(position.toString(), position.x < start.x - 128 && (position.x - 32) % 64 == 0 && (position.z - 32) % 64 == 0);
        assertEquals(start.y, position.y, 0.01f);
        // Placement, two button moves and the drag make four steps; the step change adds none.
        assertEquals(4, activity.historyManager.getCount());
    }

    @Test
    public void rotateTurnsTheSelectedPieceAQuarterTurnPerButton() {
        tap(0, 0, 0);
        PieceView piece = last();
        tool("rotate");
        tap(piece);
        RotateTool rotate = (RotateTool) activity.tools.get("rotate");
        tap(button(rotate, Side.LEFT));
        // The piece's x axis now points along -z.
        Vector3 axis = new Vector3(1, 0, 0).applyQuaternion(piece.colliderMesh.quaternion);
        // The check allows 1e-3 because the quaternion carries float error.
        assertTrue(axis.toString(), axis.isAlmostEquals(new Vector3(0, 0, -1), 1e-3f));
        // Tapping the selected piece again turns it once more about the vertical axis.
        tap(piece);
        axis = new Vector3(1, 0, 0).applyQuaternion(piece.colliderMesh.quaternion);
        assertTrue(axis.toString(), axis.isAlmostEquals(new Vector3(-1, 0, 0), 1e-3f));
        // Placement and two turns.
        assertEquals(3, activity.historyManager.getCount());
    }

    @Test
    public void scaleGrowsTheSelectedPieceByTheStepFromItsOppositeFace() {
        tap(0, 0, 0);
        tool("scale");
        tap(last());
        ScaleTool scale = (ScaleTool) activity.tools.get("scale");
        tap(button(scale, Side.UP));
        PieceView grown = last();
        assertEquals(96, grown.height);
        // Step 1 adds 32 to the height, so 64 becomes 96 while the width stays 64.
        assertEquals(64, grown.width);
        // The bottom face stays on the ground.
        assertEquals(48f, grown.colliderMesh.position.y, 0.01f);
        // The selection follows the grown piece, so the next button acts on it.
        assertTrue(scale.isActiveObject(grown.colliderMesh));
        // The right face grows it along x alone, though the start view looks along no axis.
        tap(button(scale, Side.RIGHT));
        assertEquals(96, last().width);
        assertEquals(64, last().depth);

        host.touch("BTPlus", MotionEvent.ACTION_DOWN, 1, 1);
        host.touch("BTPlus", MotionEvent.ACTION_UP, 1, 1);
        tap(button(scale, Side.UP));
        // At step 2 a button adds 64, so 96 becomes 160 without adding a piece.
        assertEquals(160, last().height);
        assertEquals(1, pieces().size());
        // Placement and three scale steps; the step change is not recorded.
        assertEquals(4, activity.historyManager.getCount());
    }

    @Test
    public void cloneCopiesTheSelectionWhereTappedUntilConfirmed() {
        color("ff0000");
        tap(0, 0, 0);
        PieceView original = last();
        tool("clone");
        tap(original);
        // The label reads the selection count followed by the pieces-selected string.
        assertEquals("1 " + activity.getString(R.string.pieces_selected), ((TextView) host.view("TVSelectedPieces")).getText().toString());
        host.click("BTClone");
        tap(320, 0, 0);
        PieceView copy = last();
        assertNotSame(original, copy);
        // The copy is a separate view of the same piece definition, with the original's colour.
        assertSame(original.piece, copy.piece);
        assertEquals(0xffff0000, copy.colors[0]);
        // The tap at x 320 places the copy on the ground there, while the original stays at the
        // origin.
        assertPosition(320, 32, 0, copy);
        assertPosition(0, 32, 0, original);
        // The copies stay selected for the move tool until confirmed, which records the step.
        assertEquals(1, activity.historyManager.getCount());
        host.click("BTConfirm");
        assertEquals(2, activity.historyManager.getCount());
    }

    @Test
    public void aClonedRowWhoseFirstPieceWouldTurnIntoTheGroundStaysInTheSceneWhereItWas() {
        tap(0, 0, 0);
        PieceView left = last();
        tap(320, 0, 0);
        PieceView right = last();
        tool("clone");
        tap(left);
        tap(right);
        host.click("BTClone");
        tap(0, 0, -320);
        // pieces() keeps the order of adding, so the two copies follow the two originals at
        // indices 2 and 3.
        PieceView leftCopy = pieces().get(2), rightCopy = pieces().get(3);
        Vector3 leftStart = leftCopy.colliderMesh.position.clone(), rightStart = rightCopy.colliderMesh.position.clone();
        // A quarter turn about z stands the row on end with the left copy under the ground, so the
        // turn is cancelled for both copies.
        host.click("BTRotateY");
        assertSame(activity.getScene(), leftCopy.colliderMesh.getParent());
        assertSame(activity.getScene(), rightCopy.colliderMesh.getParent());
        assertPosition(leftStart.x, leftStart.y, leftStart.z, leftCopy);
        // The scene parent is checked too, so a cancelled turn must not take either copy out of
        // the scene.
        assertPosition(rightStart.x, rightStart.y, rightStart.z, rightCopy);
    }

    @Test
    public void hideHidesTappedPiecesAndShowAllShowsThemAgain() {
        tap(0, 0, 0);
        PieceView piece = last();
        tool("hide");
        tap(piece);
        assertFalse(piece.viewMesh.isVisible());
        TextView count = (TextView) host.view("TVHiddenPieces");
        // The hidden-pieces label starts with the count, so it shows 1 after one tap.
        assertTrue(count.getText().toString().startsWith("1 "));
        // Show all is enabled while a piece is hidden and disabled again once the count is 0.
        assertTrue(host.view("BTShowAll").isEnabled());
        host.click("BTShowAll");
        assertTrue(piece.viewMesh.isVisible());
        // Showing clears the hidden attribute as well as the mesh's visibility.
        assertFalse(piece.hasAttribute("hidden"));
        assertTrue(count.getText().toString().startsWith("0 "));
        assertFalse(host.view("BTShowAll").isEnabled());
    }

    @Test
    public void aBuildingChosenWhileThe3DCursorToolIsActiveIsPlacedAtTheCursor() {
        tool("cursor_3d");
        tap(-330, 0, 230);
        Cursor3DTool cursor = (Cursor3DTool) activity.tools.get("cursor_3d");
        // The ground tap at -330, 230 puts the cursor at -320, 224, the nearest multiples of 32.
        assertTrue(cursor.getPosition().toString(), cursor.getPosition().isAlmostEquals(new Vector3(-320, 0, 224), 0.01f));

        host.click("BTBuildings");
        // The buildings screen loads the chosen building on a thread of its own.
        host.awaitBackground();
        // Opens the first building of the general list.
        host.item("GVGeneralBuildings", 0);
        host.awaitBackground();
        host.click("BTBuild");
        host.awaitBackground();
        host.click("BTConfirm");
        // The building's help shows first.
        host.back();
        host.click("BTFinish");
        // No piece was placed before, so every piece in the scene comes from the building.
        assertTrue(pieces().size() > 0);
        Box3 box = new Box3();
        for (PieceView piece : pieces()) {
            box.union(piece.computeBoundingBox(true));
        }
        Vector3 center = box.getCenter();
        assertEquals(-320, center.x, 48);
        // The union of all bounding boxes must be centred within 48 units of the cursor along x
        // and z; height is not checked.
        assertEquals(224, center.z, 48);
    }

    @Test
    public void boneSelectNamesTheBoneOfTheSelectedPieces() {
        tap(0, 0, 0);
        PieceView piece = last();
        tap(300, 0, 0);
        PieceView other = last();
        tool("bone_select");
        tap(piece);
        // The ninth bone of the list.
        ((ComboBox) host.view("ComboBox")).setSelectedPosition(8);
        host.click("BTConfirm");
        assertEquals("ArmL", piece.getAttribute("bone"));
        // Only the selected piece gets the bone attribute.
        assertFalse(other.hasAttribute("bone"));
        // Hide mode hides the pieces that have a bone.
        host.click("BTHideMode");
        assertFalse(piece.viewMesh.isVisible());
        assertTrue(other.viewMesh.isVisible());
        // A second click leaves hide mode so the piece can be tapped and selected again.
        host.click("BTHideMode");
        tap(piece);
        host.click("BTRemove");
        // Remove takes the bone attribute off the selected piece.
        assertFalse(piece.hasAttribute("bone"));
    }

    @Test
    public void faceSelectMakesAPieceOfTheTappedFacesThenRecoloursAndRemovesFaces() {
        color("ff0000");
        tap(0, 0, 0);
        PieceView brick = last();
        tool("face_select");
        // The top and front faces of the brick become a piece of their own; the brick goes.
        tap(0, 64, 0);
        // (0, 64, 0) is the centre of the brick's top face, and (0, 32, 32) is the centre of its
        // front face.
        tap(0, 32, 32);
        host.click("BTMakePiece");
        assertEquals(1, pieces().size());
        assertNotSame(brick, last());
        assertTrue(last().piece instanceof RawGeometryPiece);
        // The new raw geometry piece keeps the brick's red.
        assertEquals(0xffff0000, last().colors[0]);

        // A colour picked for a selected face recolours it, as a group of the piece.
        tap(0, 64, 0);
        color("00ff00");
        PieceView recoloured = last();
        assertEquals(1, pieces().size());
        String groups = String.join(";", groups(recoloured)).toLowerCase();
        // The groups in the piece's config must now carry both the old red and the new green as
        // hex text, compared in lower case.
        assertTrue(groups, groups.contains("#ff0000") && groups.contains("#00ff00"));

        // Removing the selected face keeps the rest of the piece.
        tap(0, 64, 0);
        host.click("BTRemoveFace");
        host.click("BTConfirm");
        assertEquals(1, pieces().size());
        // Removing a face and confirming rebuilds the piece as a separate view.
        assertNotSame(recoloured, last());
        String[] left = groups(last());
        assertEquals(1, left.length);
        // Only the red group is left, so the removed top face was the green one.
        assertTrue(left[0], left[0].toLowerCase().endsWith("#ff0000"));
        // The placement plus three face edits: making the piece, recolouring and removing.
        assertEquals(4, activity.historyManager.getCount());
    }

    private static String[] groups(PieceView piece) {
        // Reads the group strings from the piece's config attribute; the tests match colours by
        // the hex text within them.
        return ((ContentValues) piece.getAttribute("config")).getStringArray("groups");
    }

    @Test
    public void mergeJoinsTheSelectedPiecesIntoOneRawGeometryPiece() {
        // Both placed pieces use the piece with id 9160.
        activity.setCurrentPiece(activity.getPieceHelper().getPieceById(9160));
        tap(0, 0, 0);
        PieceView first = last();
        tap(300, 0, 0);
        PieceView second = last();
        tool("merge");
        tap(first);
        tap(second);
        host.click("BTMakePiece");
        assertEquals(1, pieces().size());
        PieceView merged = last();
        assertTrue(merged.piece instanceof RawGeometryPiece);
        Box3 box = merged.computeBoundingBox(true);
        // The merged box reaches past the first piece's centre on the left and past the second's
        // on the right, so it covers both.
        assertTrue(box.toString(), box.min.x < first.colliderMesh.position.x && box.max.x > second.colliderMesh.position.x);
        // Two placements and the merge.
        assertEquals(3, activity.historyManager.getCount());
    }
}
