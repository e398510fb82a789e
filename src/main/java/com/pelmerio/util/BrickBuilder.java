/*
 * Loads the list of brick types from the brick_list.json asset and builds a mesh geometry for each
 * one, with sizes measured in DEFAULT_SIZE units. Each Brick is an inner instance that uses the
 * builder's context to load textures and its sample directory to save or read a PNG named after
 * the brick. The static create*Geometry methods can be used without an instance. The solid, clear
 * and texture shapes get four stubs on top through the mergeStubGeometry overloads, and the slope
 * gets four stubs on its flat half.
 */
package com.pelmerio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmerio.bricks3dengine.Shape;
import com.pelmerio.bricks3dengine.Texture;
import com.pelmerio.bricks3dengine.Vector2;
import com.pelmerio.bricks3dengine.geometries.BufferGeometry;
import com.pelmerio.bricks3dengine.geometries.CubeGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods to create brick models
 */
public class BrickBuilder
{
    /**
     * Edge length of a standard brick; it also sets the stub layout and the default width, height
     * and depth.
     */
    public static final int DEFAULT_SIZE = 64;
    public static final int STUB_HEIGHT = 8;
    public static final int STUB_RADIUS = 10;

    /**
     * Kept in file order, so each brick's position in this list equals its index.
     */
    private ArrayList<Brick> brickList;
    private Context context;
    private File brickSampleDir;

    /**
     * Non-static, so each Brick reaches the builder's context and sample directory.
     */
    public class Brick
    {
        private int index;
        private String image;
        /**
         * Used as the file name of the sample image, so it must be unique among bricks for their
         * samples not to overwrite each other.
         */
        private String name; // type, plus the image name for texture bricks
        private String type;
        private int width = DEFAULT_SIZE;
        private int height = DEFAULT_SIZE;
        private int depth = DEFAULT_SIZE;
        private boolean transparent = false;
        private BufferGeometry geometry;

        public int getIndex() { return index; }
        public void setIndex(int value) { index = value; }

        public String getType() { return type; }
        public void setType(String value) { type = value; }

        public boolean isTransparent()
        {
            return transparent;
        }

        public void setTransparent(boolean transparent)
        {
            this.transparent = transparent;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setImage(String value)
        {
            image = value;
        }

        public int getWidth() { return width; }
        public void setWidth(int width) { this.width = width; }

        public int getHeight() { return height; }
        public void setHeight(int height) { this.height = height; }

        public int getDepth() { return depth; }
        public void setDepth(int depth) { this.depth = depth; }

        /**
         * Returns the brick geometry
         * @return
         */
        public BufferGeometry getGeometry() { return geometry; }

        /**
         * Sets the brick geometry
         * @param geometry
         */
        public void setGeometry(BufferGeometry geometry)
        {
            this.geometry = geometry;
        }

        /**
         * Creates a sample image with the specified bitmap
         * @param bitmap
         */
        public void createSampleImage(Bitmap bitmap)
        {
            // The sample is saved as <name>.png in the brick_sample directory; SplashScreen calls
            // this once per brick.
            ImageUtils.savePNG(bitmap, new File(brickSampleDir, name + ".png"));
        }

        /**
         * Returns the sample image of the brick
         * @return
         */
        public Bitmap getSampleImage()
        {
            // Reads the file written by createSampleImage.
            return BitmapFactory.decodeFile(new File(brickSampleDir, name + ".png").getPath());
        }

        public MeshMaterial getMaterial(int color)
        {
            MeshMaterial material;

            // Only texture bricks get an image, so they are the only ones that ignore the color
            // argument.
            if (image != null)
            {
                // Only the texture-brick type has an image property
                Texture texture = new Texture(ImageUtils.getBitmapFromAsset(context, "textures/" + image));
                material = new MeshMaterial(texture);

                // Transparency applies only to textured materials; color bricks always stay
                // opaque.
                if (transparent)
                {
                    material.setTransparent(true);
                }
            }
            else
            {
                material = new MeshMaterial(color);
            }

            return material;
        }
    }

    public BrickBuilder(Context context)
    {
        this.context = context;
        this.brickList = new ArrayList<>();
        // The samples live in the app's private files directory, under brick_sample.
        this.brickSampleDir = new File(context.getFilesDir(), "brick_sample");

        // Create directory if it doesn't exist
        if (!brickSampleDir.isFile())
        {
            brickSampleDir.mkdirs();
        }

        try
        {
            // The whole asset is read into one buffer and then parsed as a UTF-8 JSON array.
            InputStream inputStream = context.getAssets().open("brick_list.json");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            // Any exception here or in the loop stops loading. The bricks already added are kept,
            // and the error is only printed.
            JSONArray array = new JSONArray(new String(buffer, "UTF-8"));
            for (int i = 0; i < array.length(); ++i)
            {
                JSONObject object = array.getJSONObject(i);
                String type = object.getString("type");

                Brick brick = new Brick();
                // The index is the position in the JSON array, so brickAtIndex(i) returns this
                // brick.
                brick.setIndex(i);

                if (type.equals("solid-brick"))
                {
                    brick.setGeometry(createBrickGeometry());
                    brick.setName(type);
                }
                else if (type.equals("clear-brick"))
                {
                    // The border size is read as a string and parsed; a value that is not an
                    // integer throws and stops loading.
                    String borderSize = object.getString("borderSize");
                    brick.setGeometry(createClearBrickGeometry(Integer.parseInt(borderSize)));
                    brick.setName(type);
                }
                else if (type.equals("round-brick"))
                {
                    brick.setGeometry(createRoundBrickGeometry());
                    brick.setName(type);
                }
                else if (type.equals("slope-brick"))
                {
                    // Slope bricks are two units long along x; the geometry built below spans
                    // width * 2.
                    brick.setWidth(128);
                    brick.setGeometry(createSlopeBrickGeometry());
                    brick.setName(type);
                }
                else if (type.equals("texture-brick"))
                {
                    String image = object.getString("image");

                    // transparent is optional and defaults to false.
                    brick.setTransparent(object.optBoolean("transparent", false));
                    brick.setImage(image);
                    brick.setGeometry(createTextureBrickGeometry());
                    // The .png suffix is dropped from the name, so an image a.png gives the name
                    // texture-brick-a.
                    brick.setName(type + "-" + image.replace(".png", ""));
                }

                // Bricks of an unknown type are still added, with no geometry and a null name, so
                // later indexes stay in line with the JSON.
                brick.setType(type);
                brickList.add(brick);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the brick list
     *
     * @return
     */
    public ArrayList<Brick> getBrickList()
    {
        return brickList;
    }

    /**
     * Returns the brick at the specified index
     *
     * @param index
     */
    public Brick brickAtIndex(int index)
    {
        return brickList.get(index);
    }

    /**
     * Returns the brick having the specified name
     *
     * @param name
     * @return Null if no brick found
     */
    public Brick getBrickByName(String name)
    {
        for (Brick b : brickList)
        {
            // Null names are skipped, and the first brick with a matching name is returned.
            if (b.getName() != null && b.getName().equals(name))
                return b;
        }

        return null;
    }

    public int getCount()
    {
        return brickList.size();
    }

    /**
     * Returns a buffer geometry for a brick
     *
     * @return
     */
    public static BufferGeometry createBrickGeometry()
    {
        float width = DEFAULT_SIZE;
        float height = DEFAULT_SIZE;
        float depth = DEFAULT_SIZE;

        CubeGeometry brickGeometry = new CubeGeometry(width, height, depth);
        // The cube gets four stubs, with UVs left as they are.
        mergeStubGeometry(brickGeometry, false);

        return brickGeometry;
    }

    /**
     * Merges the default brick stub geometry
     * into a specific geometry
     *
     * @param geometry      Specific geometry
     * @param setUVsOffset  Set the offset position of the UVs
     */
    private static void mergeStubGeometry(BufferGeometry geometry, boolean setUVsOffset)
    {
        // With DEFAULT_SIZE 64 the stubs sit on a 32-unit grid: x and z each take the values -16
        // and 16 (the next step, 48, is past 32). That gives four stubs at (±16, 36, ±16), and the
        // height 36 is 4, half of STUB_HEIGHT, above 32.
        int stubWidth = (int) (DEFAULT_SIZE * 0.5f);
        int stubDepth = (int) (DEFAULT_SIZE * 0.5f);
        int stubX = stubWidth / 2;
        int stubZ = stubDepth / 2;

        for (int x = -stubX; x <= stubWidth; x = x + stubWidth)
        {
            for (int z = -stubZ; z <= stubDepth; z = z + stubDepth)
            {
                CylinderGeometry stubGeom = new CylinderGeometry(STUB_RADIUS, STUB_RADIUS, STUB_HEIGHT);
                stubGeom.translate(x, 4 + DEFAULT_SIZE / 2, z);

                if (setUVsOffset)
                {
                    // On texture bricks the stubs' UVs are shifted to start at 0.666, past the two
                    // ranges the cube faces use.
                    stubGeom.setUVsOffset(0.666f, 0.0f);
                }

                geometry.merge(stubGeom);
            }
        }
    }

    /**
     * Merges the default brick stub geometry
     * into a specific geometry
     *
     * @param geometry Specific geometry
     */
    private static void mergeStubGeometry(Geometry geometry)
    {
        // Same four-stub layout as the BufferGeometry overload. Each cylinder is converted with
        // toGeometry() because the target here is a Geometry.
        int stubWidth = (int) (DEFAULT_SIZE * 0.5f);
        int stubDepth = (int) (DEFAULT_SIZE * 0.5f);
        int stubX = stubWidth / 2;
        int stubZ = stubDepth / 2;

        for (int x = -stubX; x <= stubWidth; x = x + stubWidth)
        {
            for (int z = -stubZ; z <= stubDepth; z = z + stubDepth)
            {
                CylinderGeometry stubGeom = new CylinderGeometry(STUB_RADIUS, STUB_RADIUS, STUB_HEIGHT);
                stubGeom.translate(x, 4 + DEFAULT_SIZE / 2, z);

                geometry.merge(stubGeom.toGeometry());
            }
        }
    }

    /**
     * Creates a buffer geometry for a texture-brick
     *
     * @return
     */
    public static BufferGeometry createTextureBrickGeometry()
    {
        float width = DEFAULT_SIZE;
        float height = DEFAULT_SIZE;
        float depth = DEFAULT_SIZE;

        CubeGeometry brickGeometry = new CubeGeometry(width, height, depth);
        // The UVs are flipped first and then split. Vertices 0-16 and 32-48 (left and top faces)
        // map to u 0 to 0.333, and vertices 16-32 (right face) map to 0.333 to 0.666.
        brickGeometry.flipUVsY()
                .setUVsOffsetX(0, 16, 0, 0.333f) // left-face
                .setUVsOffsetX(16, 32, 0.333f, 0.666f) // right-face
                .setUVsOffsetX(32, 48, 0, 0.333f); // top-face

        mergeStubGeometry(brickGeometry, true);

        return brickGeometry;
    }

    /**
     * Creates a slope brick geometry
     *
     * @return
     */
    public static BufferGeometry createSlopeBrickGeometry()
    {
        float width = DEFAULT_SIZE;
        float height = DEFAULT_SIZE;
        float depth = DEFAULT_SIZE;

        // The profile runs (0,54), (0,64), (128,64), (128,0), (64,0), extruded 64 deep: a flat top
        // 128 long with a 10-unit lip at one end, and a slant between x 0 and 64.
        ShapeGeometry slopeGeometry = new ShapeGeometry(new Vector2[]{
                new Vector2(0, height - 10),
                new Vector2(0, height),
                new Vector2(width * 2, height),
                new Vector2(width * 2, 0),
                new Vector2(width, 0)
        }, width);

        // Turned half a turn about z and moved so the body lines up with the stub positions below.
        slopeGeometry.rotateZ((float) Math.PI)
                .translate(width, depth / 2, -width / 2);

        int stubWidth = (int) (DEFAULT_SIZE * 0.5f);
        int stubDepth = (int) (DEFAULT_SIZE * 0.5f);

        // Stubs only on the flat half of the slope brick
        int stubX = stubWidth + stubWidth / 2;
        int stubZ = stubDepth / 2;

        // x takes the values -48 and -16 (the next step is past 0), and z takes -16 and 16. That
        // places four stubs over the flat 64-unit half.
        for (int x = -stubX; x <= 0; x = x + stubWidth)
        {
            for (int z = -stubZ; z <= stubDepth / 2; z = z + stubDepth)
            {
                CylinderGeometry stubGeom = new CylinderGeometry(STUB_RADIUS, STUB_RADIUS, STUB_HEIGHT);
                stubGeom.translate(x, 4 + DEFAULT_SIZE / 2, z);

                slopeGeometry.merge(stubGeom.toGeometry());
            }
        }

        return slopeGeometry.toBufferGeometry();
    }

    /**
     * Creates a cylinder geometry
     *
     * @return
     */
    public static BufferGeometry createRoundBrickGeometry()
    {
        // A cylinder 64 across and 64 tall. A narrower cylinder, 32 across and 12 tall, is centred
        // at y 38, 6 above 32, and stands in for the single stub.
        float radius = DEFAULT_SIZE / 2;
        float height = DEFAULT_SIZE;

        CylinderGeometry cylinderGeom = new CylinderGeometry(radius, radius, height);

        int smallerRadius = 16;
        int smallerHeight = 12;

        CylinderGeometry smallerCylinderGeom = new CylinderGeometry(smallerRadius, smallerRadius, smallerHeight);
        smallerCylinderGeom.translate(0.0f, 6 + DEFAULT_SIZE / 2, 0.0f);

        cylinderGeom.merge(smallerCylinderGeom);

        return cylinderGeom;
    }

    /**
     * Creates a clear-brick geometry with the specified border size
     *
     * @param borderSize
     * @return
     */
    public static BufferGeometry createClearBrickGeometry(int borderSize)
    {
        float width = DEFAULT_SIZE;
        float height = DEFAULT_SIZE;
        float depth = DEFAULT_SIZE;

        // The path traces the outer square, then goes through a seam at x = width - borderSize
        // around the inner square, which makes a square ring. With borderSize 4 the hole spans 4
        // to 60 on both axes.
        Shape shape = new Shape();
        shape.moveTo(0, 0);
        shape.lineTo(0, height);
        shape.lineTo(width, height);
        shape.lineTo(width, 0);
        shape.lineTo(width - borderSize, 0);
        shape.lineTo(width - borderSize, height - borderSize);
        shape.lineTo(borderSize, height - borderSize);
        shape.lineTo(borderSize, borderSize);
        shape.lineTo(width - borderSize, borderSize);
        shape.lineTo(width - borderSize, 0);
        shape.lineTo(0, 0);

        ShapeGeometry geometry = new ShapeGeometry(shape, DEFAULT_SIZE);
        // Rotated half a turn about z and shifted by half the size on each axis, like the slope
        // brick.
        geometry.rotateZ((float) Math.PI)
                .translate(width / 2, height / 2, -depth / 2);

        mergeStubGeometry(geometry);

        return geometry.toBufferGeometry();
    }
}
