/*
 * Round-trips geometry between triangle lists and indexed form. toIndexed welds vertices whose
 * attributes match, and toNonIndexed expands the indices back to the original arrays. Further
 * tests check that mergeVertices smooths only below an angle and stops at a seam plane. They also
 * check that removeDoubles welds by position, and that remove splits the triangles of one group id
 * into a separate geometry while leaving the source whole.
 */
package com.pelmerio.bricks3dengine.geometries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

public class IndexedGeometryTest {

    @Test
    public void toIndexedWeldsEqualVerticesAndToNonIndexedRestoresTheTriangles() {
        // setGroups(3) tags every vertex with group 3. The group buffer stays per-vertex, so it
        // shrinks to 24 when indexed and grows back to 36.
        Geometry box = new BoxGeometry(2, 4, 6).setGroups(3);
        // Copies are taken before converting, so the round trip can be compared value by value
        // against the starting buffers.
        float[] vertices = box.vertices.array().clone();
        float[] normals = box.normals.array().clone();
        float[] uvs = box.uvs.array().clone();

        IndexedGeometry indexed = box.toIndexed();
        // Four corners per face; corners of other faces differ in their normal.
        assertEquals(24, indexed.vertices.count());
        assertEquals(36, indexed.indices.length());
        assertEquals(24, indexed.groups.count());

        Geometry back = indexed.toNonIndexed();
        // The indexed geometry is left as it was.
        assertEquals(36, indexed.indices.length());
        // A delta of 0: expansion must reproduce the original order and values exactly.
        assertArrayEquals(vertices, back.vertices.array(), 0);
        assertArrayEquals(normals, back.normals.array(), 0);
        assertArrayEquals(uvs, back.uvs.array(), 0);
        for (int i = 0; i < back.groups.count(); i++) {
            assertEquals(3f, back.groups.get(i), 0);
        }
        assertEquals(36, back.groups.count());
    }

    @Test
    public void mergeVerticesSmoothsBelowTheAngleOnlyAndStopsAtPlanes() {
        IndexedGeometry sphere = new IcosahedronGeometry(1, 1).toIndexed();
        sphere.uvs.clear();
        sphere.mergeVertices(45);
        // The 12 corners and 30 edge midpoints of a once-split icosahedron.
        assertEquals(42, sphere.vertices.count());
        for (int i = 0; i < sphere.vertices.count(); i++) {
            Vector3 position = new Vector3().fromArray(sphere.vertices.array(), i * 3);
            Vector3 normal = new Vector3().fromArray(sphere.normals.array(), i * 3);
            // On a unit sphere the position is the outward direction, so a dot above 0.98 keeps
            // the normal within about 11.5 degrees of it.
            assertTrue("smoothed normal points outward", normal.dot(position) > 0.98f);
        }

        IndexedGeometry box = new BoxGeometry(2, 2, 2).toIndexed();
        box.uvs.clear();
        box.mergeVertices(35);
        // Faces meeting at 90 degrees exceed the 35-degree limit, so no corner is merged and the
        // count stays at 24.
        assertEquals("right angles stay hard", 24, box.vertices.count());

        // Two open cylinders stacked at y = 0: smoothing joins their rims there unless a plane
        // marks the seam.
        Geometry stack = new CylinderGeometry(1, 1, 2, 16, CylinderGeometry.CapFill.NOTHING).translateY(1)
                .merge(new CylinderGeometry(1, 1, 2, 16, CylinderGeometry.CapFill.NOTHING).translateY(-1));
        stack.uvs.clear();
        // The rims meet at y = 0. Without a plane they merge into one ring, giving three rings of
        // 16 (top, seam, bottom); with the seam plane both rims stay, giving four.
        assertEquals(16 * 3, stack.toIndexed().mergeVertices(35).vertices.count());
        // A plane through the origin with an up normal, which is y = 0, where the two cylinders
        // meet.
        Plane seam = new Plane(Vector3.up, new Vector3(0, 0, 0));
        assertEquals(16 * 4, stack.toIndexed().mergeVertices(35, seam).vertices.count());

        // Welding by position alone collapses the box to its 8 corners, while the 12 triangles
        // keep all 36 indices.
        IndexedGeometry welded = new BoxGeometry(2, 2, 2).toIndexed().removeDoubles();
        assertEquals(8, welded.vertices.count());
        assertEquals(36, welded.indices.length());
    }

    @Test
    public void removeSplitsTheTrianglesOfTheGroupsOff() {
        Geometry left = new BoxGeometry(2, 2, 2).setGroups(0);
        // The right box sits at x = 9..11 with group 1, and the left at -1..1 with group 0, so x =
        // 5 separates them.
        Geometry right = new BoxGeometry(2, 2, 2).translateX(10).setGroups(1);
        Geometry both = new Geometry().merge(left).merge(right);
        assertEquals(72, both.groups.count());

        Geometry removed = new Geometry();
        // Group-1 triangles go into the geometry passed in, and the returned geometry holds the
        // rest, normals included.
        Geometry kept = both.remove(removed, 1);
        assertEquals(36, removed.vertices.count());
        assertEquals(36, kept.vertices.count());
        assertEquals(36, kept.normals.count());
        for (int i = 0; i < 36; i++) {
            assertTrue(removed.vertices.getX(i) > 5);
            assertTrue(kept.vertices.getX(i) < 5);
            assertEquals(1f, removed.groups.get(i), 0);
        }
        assertEquals("the source is left whole", 72, both.vertices.count());
    }
}
