package com.pelmerio.bricks3dengine.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringUtils {

    /**
     * Joins lines with '\n', e.g. the lines of a shader source.
     */
    public static String join(String... lines) {
        return String.join("\n", lines);
    }

    public static String join(Iterable<String> parts, String separator) {
        return String.join(separator, parts);
    }

    public static boolean equalsAny(String string, String... candidates) {
        for (String candidate : candidates) {
            if (candidate.equals(string)) {
                return true;
            }
        }
        return false;
    }

    public static int countChars(String string, char c) {
        int count = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Appends padChar until the string is length long; longer strings are returned as they are.
     */
    public static String padEnd(String string, int length, char padChar) {
        StringBuilder builder = new StringBuilder(string);
        while (builder.length() < length) {
            builder.append(padChar);
        }
        return builder.toString();
    }

    /**
     * "AirHockey" gives "air_hockey".
     */
    public static String toLowerUnderscoreCase(String string) {
        return string.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
                .toLowerCase(Locale.ENGLISH);
    }

    /**
     * The 128 bits of a random UUID as 22 URL-safe base64 characters, instead of 36.
     */
    public static String randomShortUUID() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
    }

    /**
     * Gzips the UTF-8 bytes of data and returns them as base64 text.
     */
    public static String gzCompress(String data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Writing to memory does not fail.
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Reverses gzCompress. Line breaks in the base64 text are ignored; text that is not base64
     * gzip data gives null.
     */
    public static String gzDecompress(String data) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)))) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
