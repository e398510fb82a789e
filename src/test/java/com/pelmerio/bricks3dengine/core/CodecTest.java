/*
 * Round-trip tests for the text encodings: bzip2 and gzip output as base64, ContentValues written
 * with toString and read back with fromString, and float and index geometry buffers written to
 * text. Each case encodes, decodes and compares the result with the input. It also covers empty
 * input, missing keys, line-wrapped base64, independent clones and unsigned 16-bit indices.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The text encodings that buildings, history entries and uploads are stored in.
 */
public class CodecTest {

    /**
     * Mixes JSON, non-ASCII letters, a dash, newlines and numbers with signs and exponents, so
     * losing a character or reformatting a number breaks equality.
     */
    private static final String TEXT = "{\"pieces\":[{\"id\":9160,\"name\":\"Ünïcödé – brick\"}]}\n"
            + "0.5,-12.25,3e-4\n";

    private static String repeat(String s, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) builder.append(s);
        return builder.toString();
    }

    @Test
    public void compressedTextComesBackUnchanged() {
        // Two hundred back-to-back copies make the input repetitive enough for the size check
        // below.
        String longText = repeat(TEXT, 200);

        String bzip2 = BZip2Utils.compress(longText);
        assertTrue("bzip2 data is not plain base64: " + bzip2.substring(0, 20), bzip2.matches("[A-Za-z0-9+/=]+"));
        // For example, the 200-copy text must compress to under a quarter of its own length,
        // counted in base64 characters.
        assertTrue("repetitive text should shrink", bzip2.length() < longText.length() / 4);
        // "BZh" is the magic of every bzip2 stream.
        assertEquals("QlpoO", bzip2.substring(0, 5));
        assertEquals(longText, BZip2Utils.decompress(bzip2));
        // Empty input must also survive the round trip, coming back as an empty string.
        assertEquals("", BZip2Utils.decompress(BZip2Utils.compress("")));

        String gz = StringUtils.gzCompress(longText);
        // Only checks that gzip output differs from the input; its exact form is not pinned down
        // here.
        assertNotEquals(longText, gz);
        assertEquals(longText, StringUtils.gzDecompress(gz));
        // Base64 text wrapped at 76 columns (Android's default) still decodes.
        assertEquals(TEXT, StringUtils.gzDecompress(StringUtils.gzCompress(TEXT).replaceAll("(.{76})", "$1\n")));
    }

    @Test
    public void contentValuesSurviveTextAndCloning() {
        ContentValues values = new ContentValues();
        values.put("username", "Ana_01");
        values.put("size", 32);
        values.put("ratio", 0.1f);
        values.put("dynamic", true);
        values.put("scl", new float[]{1.5f, -2f, 0.1f});
        values.put("groups", new Object[]{"0,36,#ff0000", "36,24,tilemap-2"});

        // fromString returns the instance it filled, so it chains onto the new object.
        ContentValues read = new ContentValues().fromString(values.toString());
        assertEquals("Ana_01", read.getString("username"));
        assertEquals(32, read.getInt("size"));
        // A value stored as an int may also be read as a float: 32 comes back as 32f.
        assertEquals(32f, read.getFloat("size"), 0f);
        assertEquals(0.1f, read.getFloat("ratio"), 0f);
        assertTrue(read.getBoolean("dynamic"));
        assertArrayEquals(new float[]{1.5f, -2f, 0.1f}, read.getFloatArray("scl"), 0f);
        // Strings put as an Object array read back as a String array with the same order.
        assertArrayEquals(new String[]{"0,36,#ff0000", "36,24,tilemap-2"}, read.getStringArray("groups"));
        // The two-argument getInt returns its default when the key is absent.
        assertEquals(7, read.getInt("missing", 7));

        // A clone (a saved state) keeps its own arrays: editing the live values in place, as the
        // settings fields do, leaves it alone.
        ContentValues snapshot = values.clone();
        // Writes into the array that getFloatArray returns; the snapshot's array must stay 1.5f.
        values.getFloatArray("scl")[0] = 99f;
        assertEquals(1.5f, snapshot.getFloatArray("scl")[0], 0f);
    }

    @Test
    public void geometryBuffersSurviveText() {
        // The constructor argument is the item size, so the six floats below make two items of
        // three.
        FloatArrayBuffer vertices = new FloatArrayBuffer(3);
        vertices.put(new float[]{0f, -0.5f, 1e-7f, 123456.78f, 3f, -1f});
        FloatArrayBuffer read = new FloatArrayBuffer(3).fromString(vertices.toString());
        assertArrayEquals(vertices.array(), read.array(), 0f);
        assertEquals(2, read.count());
        // A buffer that was never given data writes text that reads back with length 0.
        assertEquals(0, new FloatArrayBuffer(2).fromString(new FloatArrayBuffer(2).toString()).length());

        // Items 1..2 of three, and nothing from a buffer without data.
        assertArrayEquals(new float[]{123456.78f, 3f, -1f}, vertices.array(1, 2), 0f);
        // Asking for items 0 to 5 of an empty buffer gives an empty array rather than failing.
        assertEquals(0, new FloatArrayBuffer(2).array(0, 5).length);

        // Indices are unsigned 16-bit values.
        ElementArrayBuffer indices = new ElementArrayBuffer().put(new short[]{0, 2, (short) 40000});
        ElementArrayBuffer readIndices = new ElementArrayBuffer().fromString(indices.toString());
        assertEquals(40000, readIndices.get(2));
        // The raw short arrays must also match, cast value included.
        assertArrayEquals(indices.array(), readIndices.array());
    }
}
