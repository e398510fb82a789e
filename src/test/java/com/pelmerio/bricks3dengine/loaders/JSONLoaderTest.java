/*
 * Round-trips a Geometry through JSONExporter into a temporary file and back through JSONLoader,
 * under the Robolectric runner. It compares the vertex, index, group and bone-index arrays, the
 * bones' names, parent indices and transforms, and the tag. A file with only an empty normals
 * array must load as null.
 */
package com.pelmerio.bricks3dengine.loaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelmerio.bricks3dengine.exporters.JSONExporter;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/**
 * Exported characters are written by JSONExporter and previewed through JSONLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONLoaderTest {

    /**
     * TemporaryFolder gives the test fresh files and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exporterOutputReadsBackWithBonesAndTag() throws Exception {
        Geometry geometry = new Geometry();
        // Four vertices; the x of 0.1 checks that fractional floats survive the text form.
        geometry.setVertices(0.1f, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1);
        // The cast stores 40000 as a negative short, and the later get(6) must still give 40000,
        // so indices are written and read as unsigned 16-bit values.
        geometry.setIndices(new short[]{0, 1, 2, 0, 2, 3, (short) 40000, 1, 2});
        geometry.setGroups(new float[]{0, 2, 2, 5});
        geometry.setBoneIndices(new float[]{0, 0, 1, -1});
        Bone body = new Bone();
        body.setName("Body");
        body.position.set(0, 10, 0);
        Bone head = new Bone();
        head.setName("Head");
        // Head's parent 0 is Body's place in setBones; Body never gets a parent and reads back as
        // -1.
        head.setParentIndex((short) 0);
        head.quaternion.setFromAxisAngle(0, 1, 0, 0.5f);
        geometry.setBones(body, head);
        // The tag is an arbitrary JSONArray and comes back as a JSONArray.
        geometry.setTag(new JSONArray().put(0xff0000).put(0x00ff00));

        File file = folder.newFile("character.json");
        JSONExporter.export(geometry, file);
        Geometry read = JSONLoader.load(file);

        assertArrayEquals(geometry.vertices.toArray(), read.vertices.toArray(), 0);
        assertArrayEquals(geometry.indices.array(), read.indices.array());
        assertEquals(40000, read.indices.get(6));
        assertArrayEquals(geometry.groups.toArray(), read.groups.toArray(), 0);
        assertArrayEquals(geometry.boneIndices.toArray(), read.boneIndices.toArray(), 0);
        // No normals were computed, so none are written and the loaded buffer is empty.
        assertEquals(0, read.normals.length());
        Bone[] bones = read.getBones();
        assertEquals(2, bones.length);
        assertEquals("Head", bones[1].getName());
        assertEquals(-1, bones[0].getParentIndex());
        assertEquals(0, bones[1].getParentIndex());
        assertEquals(10f, bones[0].position.y, 0);
        // An axis-angle turn about Y puts the rotation in the y component, so that is the one
        // compared.
        assertEquals(head.quaternion.y, bones[1].quaternion.y, 1e-6f);
        assertEquals(0x00ff00, ((JSONArray) read.getTag()).getInt(1));

        File broken = folder.newFile("broken.json");
        try (FileWriter writer = new FileWriter(broken)) {
            // Valid JSON, but with no vertices; load gives null rather than throwing.
            writer.write("{\"normals\": []}");
        }
        assertNull(JSONLoader.load(broken));
    }
}
