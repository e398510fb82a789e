package com.pelmerio.drawbricks.piece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pieces of the pieces list build their shapes at their size.
 */
@RunWith(RobolectricTestRunner.class)
public class PieceGeometryTest {
    private static final String[] SHAPE_TYPES = {
            "arch", "arch-brick", "ball-soccer", "curved", "curved-cone", "curved-corner", "curved-front-shell",
            "curved-inside", "curved-side", "curved-thin", "curved-wedge", "curved-wedge-slope", "fence", "flower",
            "nose-cone", "perforated-box", "photo-frame", "slope", "slope-double", "slope-side", "slope-corner-inside",
            "slope-wedge-double", "wing", "transformable-box", "transformable-cylinder",
            // Pieces built from the ones above.
            "slope-wedge", "slope-double-inverted", "curved-wedge-block"
    };

    private PieceHelper helper;

    @Before
    public void setUp() {
        helper = new PieceHelper(RuntimeEnvironment.getApplication());
    }

    private Piece findByType(String type) {
        for (Piece piece : helper.getPieces()) {
            if (piece.getType().equals(type)) return piece;
        }
        throw new AssertionError("no piece of type " + type);
    }

    /**
     * The shape fills the piece's box; only studs may stand above it. The ball is round, so its
     * faceted surface comes a little short of the box.
     */
    private static void assertFits(String name, Geometry geometry, float width, float height, float depth) {
        assertNotNull(name, geometry);
        assertTrue(name + " is empty", geometry.vertices.count() >= 3);
        Box3 box = geometry.computeBoundingBox();
        float tolerance = name.startsWith("ball-soccer") ? 3f : 0.5f;
        assertEquals(name + " min x", -width / 2, box.min.x, tolerance);
        assertEquals(name + " max x", width / 2, box.max.x, tolerance);
        assertEquals(name + " min z", -depth / 2, box.min.z, tolerance);
        assertEquals(name + " max z", depth / 2, box.max.z, tolerance);
        assertEquals(name + " min y", -height / 2, box.min.y, tolerance);
        assertTrue(name + " max y " + box.max.y, box.max.y > height / 2 - tolerance
                && box.max.y < height / 2 + PieceHelper.STUD_HEIGHT + tolerance);
    }

    @Test
    public void shapePiecesFillTheirBoxAtEachSize() {
        for (String type : SHAPE_TYPES) {
            Piece piece = findByType(type);
            assertTrue(type + " is a plain piece", piece.getClass() != Piece.class);
            assertFits(type, piece.createGeometry(), piece.getWidth(), piece.getHeight(), piece.getDepth());

            // Resized copies follow, where the piece is sized by scaling.
            if (piece.getScaleMode() == Piece.ScaleMode.NON_UNIFORM && !(piece instanceof ConfigurablePiece)) {
                Piece resized = piece.clone();
                resized.setDimension((short) 192, (short) 96, (short) 128);
                assertFits(type + " resized", resized.createGeometry(), 192, 96, 128);
            }
        }
    }

    @Test
    public void continuousTrackLaysItsLinksRoundItsWheels() {
        ContinuousTrackPiece track = (ContinuousTrackPiece) helper.getPieceById(106);
        Geometry geometry = track.getGeometry();
        assertFits("continuous track", geometry, track.getWidth(), track.getHeight(), track.getDepth());
        int links = track.getElementCount();
        // A bone per link, then the frame's and one per wheel group.
        assertEquals(links + 3, geometry.getBones().length);
        int wheels = 0;
        for (Marker marker : track.getMarkers()) {
            if (marker.name.equals("Wheel")) {
                wheels++;
                assertEquals(links + marker.groups[0], marker.boneIndex);
            }
        }
        assertEquals(2, wheels);
        // Every link vertex moves with a link bone.
        int linkVertices = 0;
        for (int i = 0; i < geometry.boneIndices.count(); i++) {
            if (geometry.boneIndices.get(i) < links) linkVertices++;
        }
        assertEquals(links * 36, linkVertices);
    }

    @Test
    public void pinballPartsKeepTheGroupsTheMinigameTakes() {
        PinballMachinePiece pinball = (PinballMachinePiece) helper.getPieceById(203);
        // The model and its markers load with the geometry.
        pinball.getGeometry();
        assertNotNull(pinball.getMarkerByName("Center"));
        assertEquals(1, pinball.findElement("Screen").group);
        for (String side : new String[]{"L", "R"}) {
            // A flipper goes with the group just before it: its pivot's.
            assertEquals(pinball.findElement("Flipper" + side).group - 1, pinball.findElement("FlipperPivot" + side).group);
        }
        // The ball measures 6 across and along the playfield.
        PinballMachinePiece.Element ball = pinball.findElement("Ball");
        assertEquals(6, ball.boundingBox.getSize().x, 0.01f);
        assertEquals(6, ball.boundingBox.getSize().y, 0.01f);
        // One color per group from the screen on, for Bumper's group - 1 offsets.
        int groups = 0;
        for (PinballMachinePiece.Element element : pinball.elements) groups = Math.max(groups, element.group);
        assertEquals(groups, pinball.createMaterial(0xffffff).getColorCount());
    }

    @Test
    public void pistonRodMovesWithTheBoneOfItsMarker() {
        PistonPiece piston = (PistonPiece) helper.getPieceById(115);
        Geometry geometry = piston.getGeometry();
        assertEquals("Slider", piston.getMarkerByName("Connector").tag);
        Marker rod = piston.getMarkerByName("Piston");
        assertTrue(rod.boneIndex >= 0 && rod.boneIndex < geometry.getBones().length);
        // The slider sets the bone's y to its travel, so the bone rests at y = 0.
        assertEquals(0, geometry.getBones()[rod.boneIndex].position.y, 1e-3f);
    }
}
