/*
 * Checks OBJLoader.parse, which reads OBJ text and hands each finished object to a callback as a
 * RawObject. The read helper collects these objects in order. The first test feeds hand-written
 * OBJ: a one-point marker object, then a model with a quad and a triangle that uses negative
 * indices, under two materials. The second test writes a scaled and moved Mesh with OBJExporter
 * and reads it back. RawObject.createGeometry turns a parsed object into a Geometry.
 */
package com.pelmerio.bricks3dengine.loaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.exporters.OBJExporter;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Mesh;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Pieces, equipment and minigame props are built from OBJ objects: "Model" objects become the
 * geometry with a group per material, "Marker" objects give points.
 */
public class OBJLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The callback receives the parser state and each RawObject; this one ignores the state and
     * keeps the objects in arrival order.
     */
    private static ArrayList<RawObject> read(java.io.Reader reader) throws Exception {
        final ArrayList<RawObject> objects = new ArrayList<>();
        OBJLoader.parse(reader, (state, rawObject) -> {
            objects.add(rawObject);
            return null;
        });
        return objects;
    }

    @Test
    public void readsObjectsPolygonsGroupsAndMarkers() throws Exception {
        // Vertex indices count across the whole file: the marker's point is vertex 1 and the
        // model's are 2 to 6, so a face index of 2 is (0, 0, 0). Negative indices count back from
        // the last vertex read: -1 is 6 (0, 0, 1), -4 is 3 (1, 0, 0) and -5 is 2 (0, 0, 0).
        String obj = "# test\n"
                + "mtllib test.mtl\n"
                + "o Marker_Door\n"
                + "v 5 6 7\n"
                + "o Model\n"
                + "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\n"
                + "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n"
                + "vn 0 0 1\n"
                + "usemtl wood\n"
                + "s off\n"
                + "f 2/1/1 3/2/1 4/3/1 5/4/1\n"
                + "usemtl 3\n"
                + "f -5/1/1 -4/2/1 -1/3/1\n";
        ArrayList<RawObject> objects = read(new StringReader(obj));

        assertEquals(2, objects.size());
        assertEquals("Marker_Door", objects.get(0).name);
        // The marker keeps its single point as its vertices.
        assertArrayEquals(new float[]{5, 6, 7}, objects.get(0).vertices.toArray(), 0);

        RawObject model = objects.get(1);
        assertEquals("Model", model.name);
        // The quad becomes two triangles as a fan from its first corner.
        assertEquals(3 * 9, model.vertices.size());
        // The quad's corners 2, 3, 4, 5 become the triangles (2, 3, 4) and (2, 4, 5), and the
        // negative-index triangle follows them, giving nine vertices.
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
                model.vertices.toArray(), 0);
        // The first material name is group 0, a numeric name is its number.
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 0, 3, 3, 3}, model.groups.toArray(), 0);
        // The first triangle uses vt 1, 2, 3, which are (0, 0), (1, 0) and (1, 1).
        assertArrayEquals(new float[]{0, 0, 1, 0, 1, 1}, java.util.Arrays.copyOf(model.uvs.toArray(), 6), 0);

        // createGeometry fills the Geometry it is given; each of the nine vertices gets a group,
        // and the normal from vn 0 0 1, so vertex 4 has z = 1.
        Geometry geometry = model.createGeometry(new Geometry());
        assertEquals(9, geometry.vertices.count());
        assertEquals(9, geometry.groups.length());
        assertEquals(1f, geometry.normals.getZ(4), 0);
    }

    @Test
    public void exporterOutputReadsBack() throws Exception {
        Geometry geometry = new Geometry();
        // Two triangles in the z = 0 plane, six vertices in all.
        geometry.setVertices(0, 0, 0, 2, 0, 0, 2, 2, 0, 0, 0, 0, 2, 2, 0, 0, 2, 0);
        geometry.setUVs(new float[]{0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1});
        // The groups are per vertex; group numbers 1 and 4 must read back unchanged.
        geometry.setGroups(new float[]{1, 1, 1, 4, 4, 4});
        // Computed normals give the exporter normals to write and the test normals to compare.
        geometry.computeVertexNormals();
        Mesh mesh = new Mesh(geometry, null);
        mesh.setName("Model");
        // The scale is uniform and there is no rotation, so the exported normals should equal the
        // original ones.
        mesh.scale.set(3);
        mesh.position.set(0, 0, 10);

        File file = folder.newFile("model.obj");
        new OBJExporter().export(mesh, file);
        ArrayList<RawObject> objects;
        try (FileReader reader = new FileReader(file)) {
            objects = read(reader);
        }

        assertEquals(1, objects.size());
        RawObject model = objects.get(0);
        assertEquals("Model", model.name);
        float[] expected = geometry.vertices.toArray();
        for (int i = 0; i < expected.length; i++) {
            // The mesh's transform is applied: scaled by 3 and moved 10 along z.
            expected[i] = expected[i] * 3 + (i % 3 == 2 ? 10 : 0);
        }
        // The expected positions are the originals scaled by 3, with 10 added to each z.
        assertArrayEquals(expected, model.vertices.toArray(), 1e-5f);
        assertArrayEquals(geometry.uvs.toArray(), model.uvs.toArray(), 1e-6f);
        assertArrayEquals(geometry.groups.toArray(), model.groups.toArray(), 0);
        assertArrayEquals(geometry.normals.toArray(), model.normals.toArray(), 1e-5f);
    }
}
