package com.pelmerio.bricks3dengine.texture;

import android.content.Context;
import android.opengl.ETC1Util;
import android.opengl.GLES20;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * A cube map whose six faces are ETC1 images in PKM files, set per face like a CubeTexture (as
 * assets or resources) or read together from one deflated file. No mipmaps are made for it.
 */
public class CompressedCubeTexture extends CubeTexture {

    /**
     * Bytes of a PKM header; the padded width and height sit big-endian at 8 and 10.
     */
    private static final int PKM_HEADER_SIZE = 16;

    /**
     * Whole PKM files (header included) when read from a deflated file, else null.
     */
    private final byte[][] faceData = new byte[6][];

    public CompressedCubeTexture() {
        super();
    }

    /**
     * Reads the six faces from an asset holding the PKM files of +X, -X, +Y, -Y, +Z and -Z one
     * after the other, deflated (zlib) as one stream.
     */
    public static CompressedCubeTexture createFromDeflatedFile(Context context, String asset) {
        CompressedCubeTexture texture = new CompressedCubeTexture();
        try (InputStream input = new InflaterInputStream(context.getAssets().open(asset))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            texture.setFaces(output.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return texture;
    }

    /**
     * Splits concatenated PKM files into the six faces; each file's length follows from its
     * padded size (8 bytes per 4x4 block).
     */
    void setFaces(byte[] data) throws IOException {
        int offset = 0;
        for (int face = 0; face < 6; face++) {
            if (offset + PKM_HEADER_SIZE > data.length) {
                throw new IOException("Missing cube face " + face);
            }
            int width = ((data[offset + 8] & 0xFF) << 8) | (data[offset + 9] & 0xFF);
            int height = ((data[offset + 10] & 0xFF) << 8) | (data[offset + 11] & 0xFF);
            int length = PKM_HEADER_SIZE + (width / 4) * (height / 4) * 8;
            if (offset + length > data.length) {
                throw new IOException("Truncated cube face " + face);
            }
            faceData[face] = new byte[length];
            System.arraycopy(data, offset, faceData[face], 0, length);
            offset += length;
        }
    }

    /**
     * The PKM file of a face, null when the face has no data. The caller closes it.
     */
    public InputStream openFace(int index) {
        if (faceData[index] != null) {
            return new ByteArrayInputStream(faceData[index]);
        }
        ImageSource source = getImageSourceAtIndex(index);
        return source != null ? source.loadInputStream() : null;
    }

    /**
     * Loads each face into its cube-map target of the texture bound now; needs the GL thread.
     */
    public void uploadFaces() {
        for (int i = 0; i < 6; i++) {
            InputStream input = openFace(i);
            if (input == null) continue;
            try {
                ETC1Util.loadTexture(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0, 0, GLES20.GL_RGB,
                        GLES20.GL_UNSIGNED_SHORT_5_6_5, input);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }
}
