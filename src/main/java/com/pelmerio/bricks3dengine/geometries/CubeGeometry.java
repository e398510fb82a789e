/*
 * Builds a box centred on the origin from six grid planes, each with its own vertices so every
 * face keeps flat normals and full 0 to 1 uvs. init sizes the buffers, then calls buildPlane once
 * per face; the index, offset and numberOfVertices fields carry write positions from one plane to
 * the next, so the calls must run in sequence on a fresh instance.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector3;

public class CubeGeometry extends Geometry {

    /**
     * Vertices written by earlier planes; buildPlane adds its count only after emitting indices,
     * so each plane's indices start past the planes before it.
     */
    private int numberOfVertices = 0;

    /**
     * The next index to set in the buffers.
     */
    private int index = 0;
    /**
     * Next free slot in the index buffer, advanced by 6 per grid cell.
     */
    private int offset = 0;
    private final float width;
    private final float height;
    private final float depth;

    public CubeGeometry(float width, float height, float depth) {

        this.width = width;
        this.height = height;
        this.depth = depth;

        init(1, 1, 1);
    }

    public CubeGeometry(float width, float height, float depth, int widthSegments, int heightSegments, int depthSegments) {

        this.width = width;
        this.height = height;
        this.depth = depth;

        init(widthSegments, heightSegments, depthSegments);
    }

    private void init(int widthSegments, int heightSegments, int depthSegments) {

        int numberOfVertices = calculateVertexCount(widthSegments, heightSegments, depthSegments);

        // Four reserved vertices per cell become six indices per cell; 1,1,1 segments give 24
        // vertices and 36 indices. The vertex count is exact only for one-segment faces and
        // otherwise exceeds the (gridX + 1)(gridY + 1) per plane used.
        int numberOfIndices = numberOfVertices / 4 * 6;

        vertices.put(new float[numberOfVertices * 3]);
        normals.put(new float[numberOfVertices * 3]);
        uvs.put(new float[numberOfVertices * 2]);
        indices.put(new short[numberOfIndices]);

        // Each face passes its two spanning axes, then the axis it sits on, with its extent there
        // as a signed depth; a negative depth puts the plane and normal on the negative side.
        buildPlane('z', 'y', 'x', -1, -1, depth, height, width, depthSegments, heightSegments); // +x
        buildPlane('z', 'y', 'x', 1, -1, depth, height, -width, depthSegments, heightSegments); // -x
        buildPlane('x', 'z', 'y', 1, 1, width, depth, height, widthSegments, depthSegments); // +y
        buildPlane('x', 'z', 'y', 1, -1, width, depth, -height, widthSegments, depthSegments); // -y
        buildPlane('x', 'y', 'z', 1, -1, width, height, depth, widthSegments, heightSegments); // +z
        buildPlane('x', 'y', 'z', -1, -1, width, height, -depth, widthSegments, heightSegments); // -z

        vertices.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);
    }

    private void buildPlane(char u, char v, char w, int udir, int vdir, float width, float height, float depth,
                            int gridX, int gridY) {

        float segmentWidth = width / gridX;
        float segmentHeight = height / gridY;

        float widthHalf = width / 2;
        float heightHalf = height / 2;
        float depthHalf = depth / 2;

        int gridX1 = gridX + 1;
        int gridY1 = gridY + 1;

        Vector3 vector = new Vector3();
        int numberOfVertices = 0;

        for (int iy = 0; iy < gridY1; iy++) {

            float y = iy * segmentHeight - heightHalf;

            for (int ix = 0; ix < gridX1; ix++) {

                float x = ix * segmentWidth - widthHalf;

                // For the +x face this gives z = -x and y = -y on the plane x = width / 2.
                vector.set(u, x * udir);
                vector.set(v, y * vdir);
                vector.set(w, depthHalf);

                vertices.setValue(index, vector.x, vector.y, vector.z);

                // The vector is reused for the normal: zero on the spanning axes, plus or minus
                // one on the third.
                vector.set(u, 0);
                vector.set(v, 0);
                vector.set(w, depth > 0 ? 1 : -1);

                normals.setValue(index, vector.x, vector.y, vector.z);

                uvs.setValue(index, (float) ix / gridX, 1 - ((float) iy / gridY));

                index += 1;
                numberOfVertices += 1;
            }
        }

        for (int iy = 0; iy < gridY; iy++) {

            for (int ix = 0; ix < gridX; ix++) {

                // a is (ix, iy), b one row on, c diagonal, d one column on; with gridX 1 the first
                // cell is base+0, base+2, base+3, base+1, drawn as a-b-d and b-c-d.
                int a = this.numberOfVertices + ix + gridX1 * iy;
                int b = this.numberOfVertices + ix + gridX1 * (iy + 1);
                int c = this.numberOfVertices + (ix + 1) + gridX1 * (iy + 1);

                int d = this.numberOfVertices + (ix + 1) + gridX1 * iy;

                indices.put(offset + 0, (short) a);
                indices.put(offset + 1, (short) b);
                indices.put(offset + 2, (short) d);
                indices.put(offset + 3, (short) b);
                indices.put(offset + 4, (short) c);

                indices.put(offset + 5, (short) d);

                offset += 6;
            }
        }

        this.numberOfVertices += numberOfVertices;
    }

    /**
     * Counts two faces per axis pair, truncating the float products to int, and returns four
     * vertices per cell.
     */
    public static int calculateVertexCount(float widthSegments, float heightSegments, float depthSegments) {

        int cells = 0;

        cells = (int) (cells + widthSegments * heightSegments * 2);
        cells = (int) (cells + widthSegments * depthSegments * 2);
        cells = (int) (cells + depthSegments * heightSegments * 2);

        return cells * 4;
    }

    public enum Side {

        FRONT,
        BACK,
        LEFT,
        RIGHT,
        UP,
        DOWN;

        /**
         * Unit vector along the side's axis; the zero vector is reached only for a constant with
         * no case.
         */
        public Vector3 getDirection() {

            switch (this) {
                case FRONT:
                    return new Vector3(0, 0, 1);
                case BACK:
                    return new Vector3(0, 0, -1);
                case RIGHT:
                    return new Vector3(1, 0, 0);
                case LEFT:
                    return new Vector3(-1, 0, 0);
                case UP:
                    return new Vector3(0, 1, 0);
                case DOWN:
                    return new Vector3(0, -1, 0);
            }

            return new Vector3();
        }

        /**
         * A distinct number 1 to 6 per side, DOWN first; 0 is the fallback for an unlisted
         * constant.
         */
        public int getOrder() {

            switch (this) {
                case FRONT:
                    return 2;
                case BACK:
                    return 3;
                case RIGHT:
                    return 4;
                case LEFT:
                    return 5;
                case UP:
                    return 6;
                case DOWN:
                    return 1;
            }

            return 0;
        }
    }
}
