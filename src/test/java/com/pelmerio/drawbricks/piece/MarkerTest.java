/*
 * Checks how Marker reads a model marker: its name string "Marker-Name-Tag@groups^parent" is split
 * into fields, and its triangles are turned into a point or a volume. A single triangle gives a
 * point with a centre, a facing, a radius and a size. More triangles keep their raw vertices. The
 * last test checks the sort order that Collections.sort uses.
 */
package com.pelmerio.drawbricks.piece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Marker names and shapes as the model files give them.
 */
public class MarkerTest {

    private static FloatList triangle(float z) {
        // Counter-clockwise seen from +z, centred on (0, 0, z), corners 4 from the centre.
        return new FloatList(0, 4, z, -3.4641f, -2, z, 3.4641f, -2, z);
    }

    @Test
    public void nameSplitsIntoNameTagGroupsAndParent() {
        // "-Hinge" gives the tag, "@2,5" the groups as bytes and "^1" the parent index.
        Marker marker = new Marker("Marker-Connector-Hinge@2,5^1", triangle(0));
        assertEquals("Connector", marker.name);
        assertEquals("Hinge", marker.tag);
        assertArrayEquals(new byte[]{2, 5}, marker.groups);
        assertEquals(1, marker.parentIndex);

        // Parts left out fall back to an empty tag, null groups and -1 for both indices.
        Marker plain = new Marker("Marker-Exit", triangle(0));
        assertEquals("Exit", plain.name);
        assertEquals("", plain.tag);
        assertNull(plain.groups);
        assertEquals(-1, plain.parentIndex);
        assertEquals(-1, plain.boneIndex);
    }

    @Test
    public void oneTriangleIsAPointAndMoreAreAVolume() {
        Marker point = new Marker("Marker-Front", triangle(32));
        assertNull(point.vertices);
        assertTrue(point.getCenter().distanceTo(new Vector3(0, 0, 32)) < 1e-3f);
        // Seen from +z the corners run counter-clockwise, so the facing is +z, the same as
        // Vector3.forward.
        assertTrue(point.getDirection().distanceTo(Vector3.forward) < 1e-3f);
        // The radius is the distance from the centre to a corner (4), and the size is twice that
        // (8).
        assertEquals(4, point.getRadius(), 1e-3f);
        assertEquals(8, point.getSize(), 1e-3f);

        // Two triangles of a 14 x 10 quad at y = 2.
        FloatList quad = new FloatList(-7, 2, -5, 7, 2, -5, 7, 2, 5, -7, 2, -5, 7, 2, 5, -7, 2, 5);
        Marker volume = new Marker("Marker-Square", quad);
        // Six vertices of three floats each.
        assertEquals(18, volume.vertices.length);
        assertTrue(volume.getCenter().distanceTo(new Vector3(0, 2, 0)) < 1e-3f);
        // The size is the larger extent of the quad: 14 in x, against 10 in z.
        assertEquals(14, volume.getSize(), 1e-3f);
    }

    @Test
    public void markersWithGroupsSortFirstByGroup() {
        ArrayList<Marker> markers = new ArrayList<>(Arrays.asList(
                new Marker("Marker-Seat", triangle(0)),
                new Marker("Marker-Head@3^2", triangle(0)),
                new Marker("Marker-Body@1", triangle(0)),
                new Marker("Marker-Back", triangle(0))));
        // Grouped markers come first in group order, so Body (@1) precedes Head (@3); ungrouped
        // ones follow, with Back ahead of Seat although Seat was listed first.
        Collections.sort(markers);
        String[] names = new String[markers.size()];
        for (int i = 0; i < names.length; i++) names[i] = markers.get(i).name;
        assertArrayEquals(new String[]{"Body", "Head", "Back", "Seat"}, names);
    }
}
