/*
 * Builds each geometry generator and runs it through three shared checks. assertConsistent covers
 * buffer sizes, index ranges and unit normals; assertFacesOutward covers face winding against the
 * origin and against the vertex normals; assertSize covers bounding-box extents. Individual tests
 * add shape-specific numbers: volumes, triangle counts, sphere radii, gear chain points, distance
 * from a tube's path and edge lengths. The tube is not passed to assertFacesOutward, because its
 * faces surround its path rather than the origin.
 */
package com.pelmerio.bricks3dengine.geometries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

import java.util.ArrayList;

public class GeometryBuildTest {

    /**
     * Shared tolerance for sizes, radii and unit lengths.
     */
    private static final float EPS = 1e-3f;

    /**
     * Buffers agree with each other: one normal and uv per vertex, whole triangles, indices in
     * range, unit normals.
     */
    private static void assertConsistent(String name, Geometry geometry) {
        // count() is the number of xyz vertices, while length() is the number of floats, hence the
        // % 3 check on the latter.
        int count = geometry.vertices.count();
        assertTrue(name + " has vertices", count > 0);
        assertEquals(name + " positions", 0, geometry.vertices.length() % 3);
        if (!geometry.normals.isEmpty()) assertEquals(name + " normals", count, geometry.normals.count());
        if (!geometry.uvs.isEmpty()) assertEquals(name + " uvs", count, geometry.uvs.count());
        // Indexed geometry needs whole index triples that all point below the vertex count.
        // Otherwise the vertices themselves must come in triples.
        if (geometry.isIndexed()) {
            assertEquals(name + " indices", 0, geometry.indices.length() % 3);
            for (int i = 0; i < geometry.indices.length(); i++) {
                assertTrue(name + " index in range", geometry.indices.get(i) < count);
            }
        } else {
            assertEquals(name + " triangle list", 0, count % 3);
        }
        // The loop bound is normals.count(), so geometry without normals skips the unit-length
        // check.
        for (int i = 0; i < geometry.normals.count(); i++) {
            float x = geometry.normals.getX(i), y = geometry.normals.getY(i), z = geometry.normals.getZ(i);
            assertEquals(name + " unit normal " + i, 1f, (float) Math.sqrt(x * x + y * y + z * z), EPS);
        }
    }

    /**
     * Every face of a solid around the origin turns away from it, and its winding agrees with
     * its vertex normals.
     */
    private static void assertFacesOutward(String name, Geometry geometry) {
        // Scratch vectors, refilled for every face to avoid allocating inside the loop.
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        Vector3 na = new Vector3(), nb = new Vector3(), nc = new Vector3();
        int faces = 0;
        // Iterating a Geometry yields one index per face, in the form getVerticesAt and
        // getNormalsAt accept.
        for (int index : geometry) {
            geometry.getVerticesAt(index, a, b, c);
            // The edge cross product follows the winding by the right-hand rule, so its direction
            // tells which side the face turns to.
            Vector3 normal = new Vector3().subVectors(b, a).cross(new Vector3().subVectors(c, a));
            // Faces of near-zero area have no reliable direction and are skipped, but at least one
            // face must remain, as checked after the loop.
            if (normal.length() < 1e-6f) continue;
            faces++;
            Vector3 centroid = new Vector3().copy(a).add(b).add(c).multiplyScalar(1 / 3f);
            // A positive dot with the centroid means the face turns away from the origin. This
            // only holds for solids placed around the origin.
            assertTrue(name + " face " + index + " outward", normal.dot(centroid) > 0);
            if (!geometry.normals.isEmpty()) {
                geometry.getNormalsAt(index, na, nb, nc);
                // The three vertex normals are summed (na is modified in place) and must lie on
                // the same side as the winding normal.
                assertTrue(name + " face " + index + " agrees with its normals", normal.dot(na.add(nb).add(nc)) > 0);
            }
        }
        assertTrue(name + " has faces", faces > 0);
    }

    private static void assertSize(String name, Geometry geometry, float x, float y, float z, float eps) {
        Vector3 size = geometry.computeBoundingBox().getSize();
        assertEquals(name + " width", x, size.x, eps);
        assertEquals(name + " height", y, size.y, eps);
        assertEquals(name + " depth", z, size.z, eps);
    }

    @Test
    public void solidsHaveTheirSizeVolumeAndOutwardFaces() {
        Geometry box = new BoxGeometry(2, 4, 6);
        assertConsistent("box", box);
        assertFacesOutward("box", box);
        assertSize("box", box, 2, 4, 6, EPS);
        // 6 faces * 2 triangles * 3 vertices = 36 unindexed vertices, and 2 * 4 * 6 = 48 units of
        // volume.
        assertEquals(36, box.vertices.count());
        assertEquals(48f, box.getVolume(), EPS);

        Geometry cylinder = new CylinderGeometry(3, 10, 16, CylinderGeometry.CapFill.BOTH);
        assertConsistent("cylinder", cylinder);
        assertFacesOutward("cylinder", cylinder);
        // A radius of 3 gives a width and depth of 6.
        assertSize("cylinder", cylinder, 6, 10, 6, EPS);

        Geometry capsule = new CapsuleGeometry(2, 10, 16);
        assertConsistent("capsule", capsule);
        assertFacesOutward("capsule", capsule);
        assertSize("capsule", capsule, 4, 10, 4, EPS);
        // The cylinder part has radius 2 and length 10 - 2*2 = 6, giving π*4*6. The two
        // hemispheres make one sphere, 4/3*π*2³. The 8% tolerance allows for a 16-segment faceted
        // mesh.
        float expected = (float) (Math.PI * 4 * 6 + 4 / 3.0 * Math.PI * 8);
        assertEquals(expected, capsule.getVolume(), expected * 0.08f);

        Geometry gear = new GearGeometry(20, 5, 12, 8);
        assertConsistent("gear", gear);
        assertFacesOutward("gear", gear);
        // From the values used here and the tip comment below: 20 is the inner radius, 5 the tooth
        // height, 12 the tooth count and 8 the depth along z.
        assertEquals(8f, gear.computeBoundingBox().getSize().z, EPS);
        // The tooth tips reach innerRadius + teethHeight.
        assertEquals((float) Math.hypot(25, 4), gear.getBoundingRadius(), EPS);
    }

    @Test
    public void polyhedraLieOnTheirSphere() {
        Geometry[] geometries = {
                new IcosahedronGeometry(5, 1),
                new TruncatedIcosahedronGeometry(5, 0, TruncatedIcosahedronGeometry.PENTAGONS),
                new TruncatedIcosahedronGeometry(5, 1, TruncatedIcosahedronGeometry.HEXAGONS),
        };
        // Triangles per geometry: 20 icosahedron faces split once into 4 each; 12 pentagons of 5
        // triangles; 20 hexagons of 6 triangles, each split into 4.
        int[] triangles = {20 * 4, 12 * 5, 20 * 6 * 4};
        for (int k = 0; k < geometries.length; k++) {
            String name = "polyhedron " + k;
            Geometry geometry = geometries[k];
            assertConsistent(name, geometry);
            assertFacesOutward(name, geometry);
            assertEquals(name, triangles[k] * 3, geometry.vertices.count());
            for (int i = 0; i < geometry.vertices.count(); i++) {
                Vector3 v = new Vector3().fromArray(geometry.vertices.array(), i * 3);
                // Every vertex, subdivided ones included, must sit on the radius-5 sphere.
                assertEquals(name + " radius", 5f, v.length(), EPS);
            }
        }
    }

    @Test
    public void gearChainPointsSitMidwayBetweenTeeth() {
        ArrayList<Vector3> points = GearGeometry.getChainAttachmentPoints(20, 5, 12, null);
        assertEquals(12, points.size());
        // One step is π/12, half the 2π/12 spacing of 12 teeth, so tooth i is centred at 2i steps
        // and the gap after it at 2i+1.
        float step = (float) Math.PI / 12;
        for (int i = 0; i < points.size(); i++) {
            Vector3 point = points.get(i);
            // The middle of the chord across the gap after tooth i, which is centered at 2i steps.
            assertEquals(20 * Math.cos(step / 2), point.length(), EPS);
            // atan2 returns angles in (-π, π]. For i = 6 the expected 13π/12 comes back as
            // -11π/12, so 2π is added for every i above 5.
            assertEquals((2 * i + 1) * step, Math.atan2(point.y, point.x) + (i > 5 ? 2 * Math.PI : 0), EPS);
        }
    }

    @Test
    public void latheAndTubeFollowTheirProfileAndPath() {
        ArrayList<com.pelmerio.bricks3dengine.math.Vector2> profile = new ArrayList<>();
        // A vertical segment at radius 3 from y = -2 to 2. Revolved, it makes an open cylinder 6
        // wide, 4 tall and 6 deep.
        profile.add(new com.pelmerio.bricks3dengine.math.Vector2(3f, -2f));
        profile.add(new com.pelmerio.bricks3dengine.math.Vector2(3f, 2f));
        Geometry lathe = new LatheGeometry(profile, 12);
        assertConsistent("lathe", lathe);
        assertFacesOutward("lathe", lathe);
        assertSize("lathe", lathe, 6, 4, 6, EPS);

        // A quarter circle of radius 10 in the xy plane, as a hoop is made.
        Curve arc = new Curve() {
            @Override
            public Object getPoint(float t) {
                double angle = t * Math.PI / 2;
                return new Vector3((float) (10 * Math.cos(angle)), (float) (10 * Math.sin(angle)), 0);
            }
        };
        Geometry tube = new TubeGeometry(arc, 1, 16, 8);
        assertConsistent("tube", tube);
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        Vector3 na = new Vector3(), nb = new Vector3(), nc = new Vector3();
        // Only the winding against the normals is checked here, since the tube's faces do not
        // enclose the origin.
        for (int index : tube) {
            tube.getVerticesAt(index, a, b, c);
            tube.getNormalsAt(index, na, nb, nc);
            Vector3 normal = new Vector3().subVectors(b, a).cross(new Vector3().subVectors(c, a));
            assertTrue("tube winding matches its normals", normal.dot(na.add(nb).add(nc)) > 0);
        }
        for (int i = 0; i < tube.vertices.count(); i++) {
            Vector3 v = new Vector3().fromArray(tube.vertices.array(), i * 3);
            // The distance to the radius-10 circle in the xy plane combines the radial offset
            // hypot(x, y) - 10 with z. Every point of the arc lies on that circle, so a tube of
            // radius 1 gives exactly 1.
            float fromPath = (float) Math.hypot(Math.hypot(v.x, v.y) - 10, v.z);
            assertEquals("distance from the path", 1f, fromPath, EPS);
        }
    }

    @Test
    public void edgesKeepCreasesAndDropFlatDiagonals() {
        // A box has 12 edges; the diagonals across its faces are between coplanar triangles.
        Geometry edges = new EdgesGeometry(new BoxGeometry(2, 2, 2));
        // 12 edges * 2 endpoints = 24 vertices. A face diagonal would add more vertices and would
        // also fail the length check below, being 2√2 long.
        assertEquals(24, edges.vertices.count());
        Box3 box = edges.computeBoundingBox();
        assertEquals(new Vector3(2, 2, 2), box.getSize());
        // Vertices come in pairs, and each pair i, i+1 is one segment.
        for (int i = 0; i < 24; i += 2) {
            Vector3 from = new Vector3().fromArray(edges.vertices.array(), i * 3);
            Vector3 to = new Vector3().fromArray(edges.vertices.array(), i * 3 + 3);
            assertEquals("edge length", 2f, from.distanceTo(to), EPS);
        }
    }
}
