package com.pelmerio.bricks3dengine.core;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * bzip2 as the community server takes it: the UTF-8 bytes of the text, bzip2-compressed, sent as
 * base64 text.
 */
public class BZip2Utils {

    public static String compress(String data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new BZip2CompressorOutputStream(bytes)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Writing to memory does not fail.
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Reverses compress; data that is not base64 bzip2 gives null.
     */
    public static String decompress(String data) {
        try (InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)))) {
            return new String(StringUtils.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
