/*
 * Loads the piece catalogue from a raw JSON resource when constructed and builds procedural
 * geometry for those pieces when asked. Each JSON entry becomes a Piece subclass chosen by its
 * "type" string and is then configured from optional fields. createGeometryByType switches on the
 * same type string to builder methods. These combine cubes, cylinders, extruded 2D profiles, CSG
 * intersections or unions and a convex hull, and most of them then add top studs through
 * mergeStudGeometry. The enableStud flag is shared instance state: the CSG builders clear it while
 * making their sub-shapes and restore it afterwards, so studs are only added to the combined
 * result.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;
import com.pelmerio.bricks3dengine.geometries.CubeGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.ColliderShape;
import com.pelmerio.drawbricks.app.ObjectCache;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PieceBuilder {

    /**
     * Stud cylinders are 20 units wide and 8 tall. On the 32-unit grid used by mergeStudGeometry,
     * this leaves 12 units between neighbouring studs.
     */
    private static final short STUD_RADIUS = 10;
    private static final short STUD_HEIGHT = 8;
    private static final short STUD_RADIAL_SEGMENTS = 12;

    /**
     * One grid cell in model units. The stud loops step by the literal 32, which matches this
     * value.
     */
    public final static short SCALE = 32;

    /**
     * Holds the pieces in JSON array order, so getPieceAt(i) returns the piece parsed from entry
     * i.
     */
    private final ArrayList<Piece> pieces = new ArrayList<>();
    private final ObjectCache objectCache = new ObjectCache();
    private final PieceManager pieceManager;
    private final Texture bricksTexture;
    /**
     * When false, mergeStudGeometry adds nothing and createStudGeometry returns null.
     */
    private boolean enableStud = true;
    /**
     * Every parsed piece starts with this one shared instance. Only pieces whose JSON or type
     * overrides it get their own ColliderShape.
     */
    private final ColliderShape defaultColliderShape = new ColliderShape(ColliderShape.Type.BOX);
    private final Context context;
    /**
     * Created on first use by getJSONLoader.
     */
    private JSONLoader jsonLoader;

    public PieceBuilder(Context context) {
        this.context = context;
        pieceManager = new PieceManager(context);

        // A JSONException stops parsing at the failing entry. Pieces added before it stay in the
        // list, and the constructor carries on to load the texture. Other exceptions, such as the
        // IllegalArgumentException from an unknown interactionMode name, are not caught here.
        try {
            JSONArray jsonArray = FileUtils.readJSONArrayFile(context, R.raw.pieces);
            int piecesCount = jsonArray.length();
            for (int i = 0; i < piecesCount; i++) {
                // parsePiece runs before bricksTexture is assigned below, so the field is still
                // null while each piece is constructed.
                pieces.add(parsePiece(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException error) {
            error.printStackTrace();
        }

        bricksTexture = new Texture(context, "textures/bricks.png");
        // Nearest filtering samples single texels, so a face mapped to one 16-pixel tile does not
        // pick up colour blended from the neighbouring tile.
        bricksTexture.setFilter(Texture.Filter.NEAREST);
        // The texture is not flipped on load. Instead, setCubeUVOffsetsY inverts v itself with 1 -
        // v.
        bricksTexture.setFlipY(false);
    }

    /**
     * The order of assignments matters for the collider. The shared default is set first, a
     * "colliderShape" string replaces it, and the exact types "slope" and "arch" then override
     * both. Missing fields fall back to id -1, indentation 1, group -1, no premium pack (null) and
     * usable in vehicles. The int values are narrowed by casts, so an id of 70000 wraps to 4464 as
     * a short, and an indentation of 300 wraps to 44 as a byte.
     */
    private Piece parsePiece(JSONObject jsonObject) throws JSONException {
        String type = jsonObject.getString("type");

        Piece piece = getPieceInstanceByType(type, jsonObject);
        piece.setColliderShape(defaultColliderShape);

        piece.setId((short) jsonObject.optInt("id", -1));
        piece.setIndentation((byte) jsonObject.optInt("indentation", 1));
        piece.setGroup((short) jsonObject.optInt("group", -1));
        piece.setGroupCover(jsonObject.optBoolean("groupCover", false));
        piece.setPremiumPackID(jsonObject.optString("premiumPackID", null));
        piece.setCanBeUsedInVehicle(jsonObject.optBoolean("canBeUsedInVehicle", true));
        piece.setType(type);
        piece.setDynamic(jsonObject.optBoolean("dynamic", false));
        // optString without a default yields an empty string when "filename" is absent.
        piece.setFilename(jsonObject.optString("filename"));

        if (jsonObject.has("dimension")) {
            piece.setDimension(jsonObject.getString("dimension"));
        }

        if (jsonObject.has("colliderShape")) {
            piece.setColliderShape(new ColliderShape(jsonObject.getString("colliderShape")));
        }

        if (jsonObject.has("interactionMode")) {
            // Enum valueOf needs the exact constant name and throws IllegalArgumentException for
            // any other string.
            piece.setInteractionMode(Interaction.Mode.valueOf(jsonObject.getString("interactionMode")));
        }

        // Only the exact strings match, so variants such as "slope-invert" keep the default or
        // JSON collider.
        if (type.equals("slope")) {
            piece.setColliderShape(new ColliderShape(ColliderShape.Type.SLOPE));

        } else if (type.equals("arch")) {
            piece.setColliderShape(new ColliderShape(ColliderShape.Type.ARCH));
        }

        return piece;
    }

    public PieceManager getPieceManager() {
        return pieceManager;
    }

    /**
     * Both sticker types share StickerPiece. "model" goes through a static factory rather than a
     * constructor. Any other string, including "brick" and all slope types, gets a plain Piece.
     */
    private Piece getPieceInstanceByType(String type, JSONObject jsonObject) {
        switch (type) {
            case "model":
                return ModelPiece.getInstance(this, jsonObject);
            case "transformable-box":
                return new TransformablePiece(this, false);
            case "transformable-cylinder":
                return new TransformablePiece(this, true);
            case "baseplate":
                return new BaseplatePiece(this);
            case "text-board":
                return new TextBoardPiece(this);
            case "photo-frame":
                return new PhotoFramePiece(this);
            case "texture-brick":
                return new TextureBrickPiece(this, jsonObject);
            case "character":
                return new CharacterPiece(this, jsonObject);
            case "sticker-brick":
            case "sticker-flag":
                return new StickerPiece(this);
            default:
                return new Piece(this);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Reads the size and indentation straight from the piece's fields. Types with no case here,
     * such as "model", "baseplate" or "character", return null, so callers must handle a missing
     * geometry.
     */
    public Geometry createGeometryByType(Piece piece) {

        String type = piece.getType();

        short width = piece.width;
        short height = piece.height;
        short depth = piece.depth;

        byte indentation = piece.indentation;

        Geometry geometry;

        switch (type) {
            default:
                geometry = null;
                break;
            case "brick":
            case "texture-brick":
                geometry = createBrickGeometry(width, height, depth);
                break;
            case "sticker-brick":
                geometry = createStickerBrickGeometry(width, height, depth);
                break;
            case "perforated-brick-1":
            case "perforated-brick-2":
            case "perforated-brick-3":
                geometry = createPerforatedBrickGeometry(type, width, height, depth);
                break;
            case "round-brick":
                geometry = createRoundBrickGeometry(width, height, depth);
                break;
            case "stopper":
                geometry = createStopperGeometry();
                break;
            case "cone":
                geometry = createConeGeometry(width, height, depth);
                break;
            case "flower-1":
            case "flower-2":
                geometry = createFlowerGeometry(type);
                break;
            case "slope":
                geometry = createSlopeGeometry(width, height, depth, false, indentation);
                break;
            case "slope-invert":
                geometry = createSlopeGeometry(width, height, depth, true, indentation);
                break;
            case "slope-right":
                // This helper and slope-left declare their parameters as (width, depth, height),
                // so inside them "depth" holds the piece height and "height" holds the piece
                // depth.
                geometry = createSlopeRightGeometry(width, height, depth, indentation);
                break;
            case "slope-left":
                geometry = createSlopeLeftGeometry(width, height, depth, indentation);
                break;
            case "slope-double":
                geometry = createSlopeDoubleGeometry(width, height, depth, false, indentation);
                break;
            case "slope-double-invert":
                geometry = createSlopeDoubleGeometry(width, height, depth, true, indentation);
                break;
            case "slope-double-inside":
                geometry = createSlopeDoubleInsideGeometry(width, height, depth, indentation);
                break;
            case "curved":
                geometry = createCurvedGeometry(width, height, depth, false, indentation);
                break;
            case "curved-invert":
                geometry = createCurvedGeometry(width, height, depth, true, indentation);
                break;
            case "arch":
                geometry = createArchGeometry(width, height, depth);
                break;
            case "slope-corner-right":
                geometry = createSlopeCornerGeometry(width, height, depth, false, false, indentation);
                break;
            case "slope-corner-left":
                geometry = createSlopeCornerGeometry(width, height, depth, true, false, indentation);
                break;
            case "slope-corner-right-invert":
                geometry = createSlopeCornerGeometry(width, height, depth, false, true, indentation);
                break;
            case "slope-corner-left-invert":
                geometry = createSlopeCornerGeometry(width, height, depth, true, true, indentation);
                break;
            case "slope-angled-corner":
                geometry = createSlopeAngledCornerGeometry(width, height, depth);
                break;
            case "curved-corner-right":
                geometry = createCurvedCornerGeometry(width, height, depth, false, false, indentation);
                break;
            case "curved-corner-left":
                geometry = createCurvedCornerGeometry(width, height, depth, true, false, indentation);
                break;
            case "curved-corner-right-invert":
                geometry = createCurvedCornerGeometry(width, height, depth, false, true, indentation);
                break;
            case "curved-corner-left-invert":
                geometry = createCurvedCornerGeometry(width, height, depth, true, true, indentation);
                break;
            case "transformable-box":
                geometry = createTransformableBoxGeometry(width, height, depth);
                break;
            case "transformable-cylinder":
                geometry = createTransformableCylinderGeometry(width, height, depth);
                break;
            case "sticker-flag":
                // Loads and parses the OBJ file again on every call for this type.
                geometry = OBJLoader.load(context, "models/model/sticker_flag.obj").getGeometry();
                break;
        }

        return geometry;
    }

    /**
     * Remaps the u coordinate of each cube vertex into one tile of a horizontal strip.
     * CubeGeometry stores four vertices per face, which is what faceWindows lists. A vertex inside
     * a listed face j is scaled to tileWidth/totalWidth and shifted by faceOffsets[j]/totalWidth
     * plus a 0.0001 bias. Every other uv entry is shifted to the tile just past the largest
     * offset, including entries past index 23 such as studs merged earlier. For example, with
     * totalWidth 80, tileWidth 64 and offset 0, u = 1 becomes 0.8001.
     */
    private static void setCubeUVOffsetsX(FloatArrayBuffer uv, float totalWidth, float tileWidth, int[] faceOffsets, int[] cubeFaceIndices) {

        // first and last vertex index of each cube face
        int[][] faceWindows = {
                {0, 3},
                {4, 7},
                {8, 11},
                {12, 15},
                {16, 19},
                {20, 23}
        };

        float rest = 0.0001F;
        float max = Mathf.max(faceOffsets) + tileWidth;

        for (int i = 0; i < uv.count(); i++) {
            float u = uv.getX(i);

            boolean modified = false;
            for (int j = 0; j < cubeFaceIndices.length; j++) {
                int[] faceWindow = faceWindows[cubeFaceIndices[j]];

                float offset = (faceOffsets[j] / totalWidth) + rest;

                if (i >= faceWindow[0] && i <= faceWindow[1]) {
                    uv.setX(i, u * tileWidth / totalWidth + offset);
                    modified = true;
                }
            }
            if (!modified) {
                uv.setX(i, u * tileWidth / totalWidth + (max / totalWidth + rest));
            }
        }
        uv.setNeedsUpdate(true);
    }

    /**
     * Flips v, then maps it into the first tileHeight pixels of the texture, inset by an eighth of
     * a pixel at each edge. For tileHeight 16 and a 128-pixel-high texture, v = 1 maps to
     * 0.125/128 and v = 0 maps to 15.875/128. Every uv entry is rewritten, including those of
     * merged studs.
     */
    private static void setCubeUVOffsetsY(FloatArrayBuffer uv, float totalHeight, float tileHeight) {
        float halfPixel = 0.125F;
        float height = tileHeight - 0.25F;

        for (int i = 0; i < uv.count(); i++) {
            uv.setY(i, ((1.0F - uv.getY(i)) * height + halfPixel) / totalHeight);
        }
        uv.setNeedsUpdate(true);
    }

    /**
     * The normals and uvs are cleared, so this box keeps only its positions and indices.
     */
    private Geometry createTransformableBoxGeometry(int width, int height, int depth) {
        Geometry geometry = new CubeGeometry(width, height, depth);

        geometry.normals.clear();
        geometry.uvs.clear();

        return geometry;
    }

    /**
     * The radius comes from the larger footprint side, so width 64 and depth 32 give radius 32
     * with 8 sides. A +90 degree turn about X moves the cylinder's axis from Y to Z, so the piece
     * height ends up along Z.
     */
    private Geometry createTransformableCylinderGeometry(int width, int height, int depth) {
        float segments = 8;
        float radius = Math.max(width, depth) / 2F;

        Geometry geometry = new CylinderGeometry(radius, radius, height, (int) segments);

        geometry.normals.clear();
        geometry.uvs.clear();
        geometry = geometry.toNonIndexed();
        geometry.rotateX(1.5707964F);

        return geometry;
    }

    /**
     * Studs are merged before the UV remap so their uv entries exist when it runs. All six faces
     * are listed, so only the stud vertices reach the fallback branch, which places them on the
     * tile starting at pixel 96 (the largest offset, 80, plus 16).
     */
    private Geometry createBrickGeometry(int width, int height, int depth) {
        CubeGeometry geometry = new CubeGeometry(width, height, depth);

        mergeStudGeometry(geometry, width, height, depth);

        float tileWidth = 16;
        float tileHeight = 16;
        int[] offsets = new int[]{0, 16, 32, 48, 64, 80};

        setCubeUVOffsetsX(geometry.uvs, bricksTexture.getWidth(), tileWidth, offsets, new int[]{0, 1, 2, 3, 4, 5});
        setCubeUVOffsetsY(geometry.uvs, bricksTexture.getHeight(), tileHeight);

        return geometry;
    }

    /**
     * Faces 0 and 1 both map to the first 64 units of an 80-unit strip, and every other entry goes
     * to the strip after it. v is left unchanged.
     */
    private Geometry createStickerBrickGeometry(int width, int height, int depth) {
        CubeGeometry geometry = new CubeGeometry(width, height, depth);

        mergeStudGeometry(geometry, width, height, depth);

        int tileWidth = 64;
        int totalWidth = 80;
        int[] offsets = new int[]{0, 0};

        setCubeUVOffsetsX(geometry.uvs, totalWidth, tileWidth, offsets, new int[]{0, 1});

        return geometry;
    }

    /**
     * The flower profile is extruded and then turned 90 degrees about X. A stud is added 4 units
     * up, a radius-13 cylinder 20 tall is centred 22 units down, and the whole result is raised
     * 16. Only "flower-1" and "flower-2" reach this method.
     */
    private Geometry createFlowerGeometry(String type) {
        ShapeGeometry geometry;
        if (type.equals("flower-1")) {
            geometry = new ShapeGeometry(ShapeUtils.flowerPath(5, 32, 11, 22), 12, 8);
        } else if (type.equals("flower-2")) {
            geometry = new ShapeGeometry(ShapeUtils.flowerPath(6, 28, 11, 36), 12, 8);
        } else {
            geometry = null;
        }
        geometry.rotateX(1.5707964F);
        geometry.merge(new CylinderGeometry(STUD_RADIUS, STUD_RADIUS, STUD_HEIGHT, STUD_RADIAL_SEGMENTS, CylinderGeometry.CapFill.TOP).translateY(4));
        geometry.merge(new CylinderGeometry(13, 13, 20, STUD_RADIAL_SEGMENTS).translateY(-22));
        geometry.translateY(16);

        return geometry;
    }

    /**
     * Places one stud in the centre of each 32-unit cell covering width by depth, just above the
     * top face. The first stud centre is at -(width - 32)/2, so width 64 gives studs at x = -16
     * and 16. Since y = height/2 + 4 is half the stud height above the top, each stud sits on the
     * surface. The offsets are subtracted from stud positions, so a positive offsetX moves the
     * studs toward -X. Integer division truncates: width 48 gives a first centre at -8.
     */
    private void mergeStudGeometry(Geometry geometry, int width, int height, int depth, int offsetX, int offsetZ) {
        if (!enableStud) {
            return;
        }

        int offsetTopX = (width - SCALE) / 2 + offsetX;
        int offsetTopZ = (depth - SCALE) / 2 + offsetZ;
        int y = (height / 2) + 4;

        for (int x = 0; x < width; x += 32) {
            for (int z = 0; z < depth; z += 32) {
                Geometry stud = new CylinderGeometry(
                        STUD_RADIUS,
                        STUD_RADIUS,
                        STUD_HEIGHT,
                        STUD_RADIAL_SEGMENTS, CylinderGeometry.CapFill.TOP
                );
                stud.translate(x - offsetTopX, y, z - offsetTopZ);
                // match the indexing of the target geometry
                if (!(geometry.isIndexed())) {
                    stud = stud.toNonIndexed();
                }
                geometry.merge(stud);
            }
        }
    }

    /**
     * Shorthand that uses no Z offset.
     */
    private void mergeStudGeometry(Geometry geometry, int width, int height, int depth, int offsetX) {
        mergeStudGeometry(geometry, width, height, depth, offsetX, 0);
    }

    private void mergeStudGeometry(Geometry geometry, int width, int height, int depth) {
        mergeStudGeometry(geometry, width, height, depth, 0, 0);
    }

    /**
     * Uses the same cell layout as mergeStudGeometry without offsets, but gathers the studs into a
     * new Geometry and returns it non-indexed. It returns null when studs are disabled.
     */
    public Geometry createStudGeometry(int width, int height, int depth) {
        if (!enableStud) {
            return null;
        }

        int offsetTopX = (width - SCALE) / 2;
        int offsetTopZ = (depth - SCALE) / 2;
        int y = (height / 2) + 4;

        Geometry stud = new Geometry();

        for (int x = 0; x < width; x += 32) {
            for (int z = 0; z < depth; z += 32) {
                CylinderGeometry cylinder = new CylinderGeometry(
                        STUD_RADIUS,
                        STUD_RADIUS,
                        STUD_HEIGHT,
                        STUD_RADIAL_SEGMENTS, CylinderGeometry.CapFill.TOP
                );
                cylinder.translate(x - offsetTopX, y, z - offsetTopZ);
                stud.merge(cylinder);
            }
        }
        stud = stud.toNonIndexed();

        return stud;
    }

    /**
     * Draws the side profile in the width-by-height plane and extrudes it by depth. The edge at y
     * = 0 holds a flat run of indentationSize, or an 8-unit ledge when indentation is 0. The slope
     * rises from that run to an 8-unit vertical lip at x = width. Except for inverted slopes, a
     * 180 degree turn about X brings the flat run to the top. Studs sit over the run's x range:
     * for width 96 and indentation 1 the run spans x -48..-16 after centring, and offsetX 32 puts
     * the stud at x = -32.
     */
    private Geometry createSlopeGeometry(int width, int height, int depth, boolean invert, int indentation) {
        int indentationSize = indentation * 32;

        Shape pathSlope = new Shape();
        pathSlope.moveTo(0, 0);
        if (indentationSize > 0) {
            pathSlope.lineTo(indentationSize, 0);
        } else {
            pathSlope.lineTo(8, 0);
        }
        pathSlope.lineTo(width, height - 8);
        pathSlope.lineTo(width, height);
        pathSlope.lineTo(0, height);
        pathSlope.lineTo(0, 0);

        Geometry geometry = new ShapeGeometry(pathSlope, depth);
        geometry.center();

        if (!invert) {
            geometry.rotateX(3.1415927F);
        }

        if (indentationSize > 0) {
            mergeStudGeometry(geometry, indentationSize, height, depth, -(indentationSize - width) / 2);
        }

        return geometry;
    }

    /**
     * The profile is drawn in what becomes the horizontal plane. The rotation turns the extrusion,
     * which is the piece height, vertical, and the translation centres the box. Above y = height -
     * indentationSize the profile covers the full width, and that strip gets studs. For piece
     * depth 64 and indentation 1, the strip spans z 0..32 and offsetZ -16 puts the studs at z =
     * 16.
     */
    private Geometry createSlopeRightGeometry(int width, int depth, int height, int indentation) {
        int indentationSize = indentation * 32;

        Shape pathSlope = new Shape();
        pathSlope.moveTo(0, 0);
        pathSlope.lineTo(8, 0);
        if (indentationSize > 0) {
            pathSlope.lineTo(width, height - indentationSize);
        } else {
            pathSlope.lineTo(width, height - 8);
        }
        pathSlope.lineTo(width, height);
        pathSlope.lineTo(0, height);
        pathSlope.lineTo(0, 0);

        ShapeGeometry geometry = new ShapeGeometry(pathSlope, depth);
        geometry.rotateX(1.5707964F).translate(-width / 2, depth / 2, -height / 2);
        if (indentationSize > 0) {
            mergeStudGeometry(geometry, width, depth, indentationSize, 0, (indentationSize - height) / 2);
        }

        return geometry;
    }

    /**
     * Mirrors slope-right: the full-width strip lies along y 0..indentationSize. For piece depth
     * 64 and indentation 1, the strip spans z -32..0 and offsetZ 16 places the studs at z = -16.
     */
    private Geometry createSlopeLeftGeometry(int width, int depth, int height, int indentation) {
        int indentationSize = indentation * 32;

        Shape pathSlope = new Shape();
        pathSlope.moveTo(0, 0);
        pathSlope.lineTo(0, height);
        pathSlope.lineTo(8, height);
        if (indentationSize > 0) {
            pathSlope.lineTo(width, indentationSize);
        } else {
            pathSlope.lineTo(width, 8);
        }
        pathSlope.lineTo(width, 0);
        pathSlope.lineTo(0, 0);

        ShapeGeometry geometry = new ShapeGeometry(pathSlope, depth);
        geometry.rotateX(1.5707964F).translate(-width / 2, depth / 2, -height / 2);

        if (indentationSize > 0) {
            mergeStudGeometry(geometry, width, depth, indentationSize, 0, -(indentationSize - height) / 2);
        }

        return geometry;
    }

    /**
     * Disables studs so the two sub-slopes come back bare, then intersects a slope with a copy
     * turned -90 degrees about Y. It restores the caller's flag before adding studs of its own.
     */
    private Geometry createSlopeDoubleGeometry(int width, int height, int depth, boolean invert, int indentation) {
        boolean enableStud = this.enableStud;
        this.enableStud = false;

        CSG cube1 = new CSG(createSlopeGeometry(width, height, depth, false, indentation));
        CSG cube2 = new CSG(createSlopeGeometry(width, height, depth, false, indentation).rotateY(-1.5707964F));
        Geometry geometry = cube1.intersect(cube2).toGeometry();

        this.enableStud = enableStud;

        // There are no studs only when width, height and depth are all equal.
        boolean hasStud = width != depth || height != depth;
        if (invert) {
            geometry.mirrorY();
            // This flip goes with the mirror, just as the corner builders flip only when exactly
            // one mirror is applied.
            geometry.vertices.flip();
        }

        // Computed after mirroring, so the normals match the final positions.
        geometry.computeVertexNormals();

        if (hasStud) {
            // The stud patch is half the larger side, capped at 64, and offset toward -X and -Z.
            // Width and depth 64 give side 32 and one stud at (-16, -16). Width and depth 128 give
            // side 64 and a 2 by 2 block at x and z of -48 and -16.
            int side = Math.min(Math.max(width, depth) / 2, 64);
            int offset = side / 2;

            mergeStudGeometry(geometry, side, height, side, offset, offset);
        }

        return geometry;
    }

    /**
     * Unions the same two perpendicular slopes that slope-double intersects. Studs stay disabled
     * while the sub-slopes are built, and no studs are added afterwards.
     */
    private Geometry createSlopeDoubleInsideGeometry(int width, int height, int depth, int indentation) {
        boolean enableStud = this.enableStud;
        this.enableStud = false;

        CSG cube1 = new CSG(createSlopeGeometry(width, height, depth, false, indentation).rotateY(-1.5707964F));
        CSG cube2 = new CSG(createSlopeGeometry(width, height, depth, false, indentation));

        Geometry geometry = cube1.union(cube2).toGeometry();

        this.enableStud = enableStud;

        return geometry;
    }

    /**
     * Builds two slopes, each turned -90 degrees about Y. The second has width and height swapped
     * and is also turned about Z, so its slope runs along another axis. Their intersection is the
     * corner. The mirrors choose the handedness and the vertical direction, and the vertices are
     * flipped only when exactly one mirror was applied. Studs are added after mirroring, so their
     * placement does not follow the mirrors. For depth 64 and indentation 1, offsetZ 16 puts the
     * stud row at z = -16.
     */
    private Geometry createSlopeCornerGeometry(int width, int height, int depth, boolean invertX, boolean invertY, int indentation) {
        boolean enableStud = this.enableStud;
        this.enableStud = false;

        CSG cube1 = new CSG(createSlopeGeometry(depth, height, width, false, indentation).rotateY(-1.5707964F));
        CSG cube2 = new CSG(createSlopeGeometry(depth, width, height, false, indentation).rotateY(-1.5707964F).rotateZ(-1.5707964F));

        Geometry geometry = cube1.intersect(cube2).toGeometry();

        this.enableStud = enableStud;

        if (invertX) {
            geometry.mirrorX();
        }

        if (invertY) {
            geometry.mirrorY();
        }

        if ((invertX && !invertY) || (!invertX && invertY)) {
            geometry.vertices.flip();
        }

        geometry.computeVertexNormals();

        if (indentation > 0) {
            int indentationSize = indentation * 32;
            mergeStudGeometry(geometry, width, height, indentationSize, 0, depth / 2 - indentationSize / 2);
        }

        return geometry;
    }

    /**
     * Thirteen fixed points are given to QuickHull, which builds and triangulates their convex
     * hull. Four points are box corners and the rest sit 8 units in from the faces, so the hull
     * stays within the width by height by depth box. No studs or UV remapping are applied. The
     * half sizes use integer division.
     */
    private Geometry createSlopeAngledCornerGeometry(int width, int height, int depth) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int halfDepth = depth / 2;
        float[] vertices = new float[]{
                halfWidth, -(halfHeight - 8), -(halfDepth - 8),
                -(halfWidth - 8), halfHeight, -(halfDepth - 8),
                -(halfWidth - 8), -(halfHeight - 8), halfDepth,
                -halfWidth, -(halfHeight - 8), halfDepth,
                -(halfWidth - 8), -halfHeight, halfDepth,
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, -halfHeight, -(halfDepth - 8),
                -(halfWidth - 8), halfHeight, -halfDepth,
                halfWidth, -(halfHeight - 8), -halfDepth,
                -halfWidth, halfHeight, -halfDepth,
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, -halfHeight, halfDepth,
                -halfWidth, halfHeight, -(halfDepth - 8)
        };

        QuickHull quickHull = new QuickHull();
        quickHull.setFromPoints(vertices).triangulate();

        return quickHull.getGeometry();
    }

    /**
     * Same construction as createSlopeCornerGeometry, with curved profiles in place of straight
     * slopes.
     */
    private Geometry createCurvedCornerGeometry(int width, int height, int depth, boolean invertX, boolean invertY, int indentation) {
        boolean enableStud = this.enableStud;
        this.enableStud = false;

        CSG cube1 = new CSG(createCurvedGeometry(depth, height, width, false, indentation).rotateY(-1.5707964F));
        CSG cube2 = new CSG(createCurvedGeometry(depth, width, height, false, indentation).rotateY(-1.5707964F).rotateZ(-1.5707964F));

        Geometry geometry = cube1.intersect(cube2).toGeometry();

        this.enableStud = enableStud;

        if (invertX) {
            geometry.mirrorX();
        }

        if (invertY) {
            geometry.mirrorY();
        }

        if ((invertX && !invertY) || (!invertX && invertY)) {
            geometry.vertices.flip();
        }

        geometry.computeVertexNormals();

        if (indentation > 0) {
            int indentationSize = indentation * 32;
            mergeStudGeometry(geometry, width, height, indentationSize, 0, depth / 2 - indentationSize / 2);
        }

        return geometry;
    }

    /**
     * The curve replaces the slope's straight edge, and the control point comes from
     * getSmoothControlPoint. An 8-unit vertical lip is kept only when the horizontal run is longer
     * than the height. For width 96, height 32 and indentation 1, the run is 64 > 32, so the curve
     * goes from (32,0) to (96,24) and a line finishes at (96,32). For width 64 and height 64, the
     * run is 32, so the curve ends at (64,64). With indentation 0 the curve starts at the origin,
     * and no studs are added.
     */
    private Geometry createCurvedGeometry(int width, int height, int depth, boolean invert, int indentation) {
        int indentationSize = indentation * 32;
        float cornerSize = (width - indentationSize) > height ? 8 : 0;

        Shape pathSlope = new Shape();
        pathSlope.moveTo(0, 0);
        if (indentationSize > 0) {
            pathSlope.lineTo(indentationSize, 0);
        }

        Vector2 point = QuadraticBezierCurve.getSmoothControlPoint(indentationSize, 0, width, height - cornerSize);

        pathSlope.quadraticCurveTo(
                point.x,
                point.y,
                width,
                height - cornerSize
        );
        if (cornerSize > 0) {
            pathSlope.lineTo(width, height);
        }
        pathSlope.lineTo(0, height);
        pathSlope.lineTo(0, 0);

        Geometry geometry = new ShapeGeometry(pathSlope, depth);
        geometry.center();

        if (!invert) {
            geometry.rotateX(3.1415927F);
        }

        if (indentationSize > 0) {
            mergeStudGeometry(geometry, indentationSize, height, depth, -(indentationSize - width) / 2);
        }

        return geometry;
    }

    /**
     * The offsets stack three cylinders end to end: the ring spans y -16..-10, the tapered body
     * -10..16 and the stud 16..24. The uvs are cleared at the end, after all parts are merged.
     */
    private Geometry createStopperGeometry() {
        CylinderGeometry geometry = new CylinderGeometry(
                16,
                13F,
                26,
                STUD_RADIAL_SEGMENTS
        );
        geometry.translateY(3);
        geometry.merge(new CylinderGeometry(
                11,
                11,
                6,
                STUD_RADIAL_SEGMENTS, CylinderGeometry.CapFill.BOTTOM
        ).translateY(-13));
        geometry.merge(new CylinderGeometry(
                STUD_RADIUS,
                STUD_RADIUS,
                STUD_HEIGHT,
                STUD_RADIAL_SEGMENTS, CylinderGeometry.CapFill.TOP
        ).translateY(20));
        geometry.uvs.clear();

        return geometry;
    }

    /**
     * A base disc 8 tall sits at the bottom, the tapered body fills the rest, and a stud goes on
     * top. For height 64, the disc spans -32..-24, the body -24..32 and the stud 32..40. Both the
     * disc and one end of the body use the full footprint radius.
     */
    private Geometry createConeGeometry(int width, int height, int depth) {
        int radius = Math.max(width, depth) / 2;

        float toRadius = radius;

        CylinderGeometry geometry = new CylinderGeometry(
                radius,
                toRadius,
                8,
                STUD_RADIAL_SEGMENTS,
                CylinderGeometry.CapFill.BOTTOM
        );
        geometry.translateY(-((height / 2) - 4));
        geometry.merge(new CylinderGeometry(
                16,
                toRadius,
                height - 8,
                STUD_RADIAL_SEGMENTS,
                CylinderGeometry.CapFill.TOP
        ).translateY(4));
        geometry.merge(new CylinderGeometry(
                STUD_RADIUS,
                STUD_RADIUS,
                STUD_HEIGHT,
                STUD_RADIAL_SEGMENTS,
                CylinderGeometry.CapFill.TOP
        ).translateY((height / 2) + 4));
        geometry.uvs.clear();

        return geometry;
    }

    /**
     * Footprints of 32 or less get a radius-10 top cylinder; larger ones get half the radius, so
     * 64 gives 16. The top cylinder is 8 tall for heights up to 32 and 12 above that, and it is
     * centred to sit on the body. For height 32 it spans 16..24.
     */
    private Geometry createRoundBrickGeometry(int width, int height, int depth) {
        int radius = Math.max(width, depth) / 2;
        float toRadius = Math.max(width, depth) <= 32 ? 10 : radius / 2;
        float heightToRadius = height <= 32 ? 8 : 12;
        CylinderGeometry geometry = new CylinderGeometry(radius, radius, height, STUD_RADIAL_SEGMENTS);

        float y = (height / 2) + (heightToRadius / 2);
        geometry.merge(new CylinderGeometry(
                toRadius,
                toRadius,
                heightToRadius,
                STUD_RADIAL_SEGMENTS,
                CylinderGeometry.CapFill.TOP
        ).translateY(y));
        geometry.uvs.clear();

        return geometry;
    }

    private Geometry createPerforatedBrickGeometry(String type, int width, int height, int depth) {
        // 0.15625 is 5/32, so a 32-unit side gives padding 5 and 64 or more is capped at 10.
        float padding = Math.min(Math.max(width, height) * 0.15625F, 10);
        float cornerRadius = padding * 0.8F;

        Shape shape = new Shape();
        shape.rect(0, 0, width, height);

        ArrayList<Shape> holes = new ArrayList<>(2);
        switch (type) {
            case "perforated-brick-1":
                holes.add(new Shape().rect(padding, padding, width - padding, height - padding));
                break;
            case "perforated-brick-2":
                holes.add(new Shape().roundRect(padding, padding, width - padding, height - padding, cornerRadius));
                break;
            case "perforated-brick-3":
                // The two holes are split at mid-height with a gap of one padding. For width 32
                // and height 64, the padding is 10 and the holes meet the gap at y = 27 and y =
                // 37.
                float paddingHole = padding / 2F;
                int y = height / 2;
                holes.add(new Shape().roundRect(padding, padding, width - padding, y - paddingHole, cornerRadius));
                holes.add(new Shape().roundRect(padding, y + paddingHole, width - padding, height - padding, cornerRadius));
                break;
        }
        for (Shape hole : holes) {
            shape.addHole(hole);
        }

        Geometry geometry = new ShapeGeometry(shape, depth, 3);
        geometry.center().rotateX(3.1415927F);

        // Passing offset 0 gives the same result as the plain overload.
        mergeStudGeometry(geometry, width, height, depth, 0);

        return geometry;
    }

    /**
     * Width and height are clamped to at least 64. The profile is a solid top band 32 thick, a
     * 32-wide left pillar and a quarter-curve joining them. A second curve and a right pillar are
     * added only when the width exceeds 64. At width 128 the flat span between the curves has zero
     * length. The 180 degree turn puts the band on top and the pillars below it. Studs use the
     * clamped size, so they cover at least a 64-unit span.
     */
    private Geometry createArchGeometry(int width, int height, int depth) {
        int tileWidth = 64;
        int tileHeight = 64;
        int totalWidth = Math.max(width, tileWidth);

        int totalHeight = Math.max(height, tileHeight);

        Shape shape = new Shape();
        shape.moveTo(0, 0);
        shape.lineTo(0, totalHeight);
        shape.lineTo(32, totalHeight);
        shape.lineTo(32, 64);

        shape.quadraticCurveTo(32, 32, 64, 32);

        if (totalWidth > 64) {
            shape.lineTo(totalWidth - 64, 32);

            shape.quadraticCurveTo(
                    totalWidth - 32,
                    32,
                    totalWidth - 32,
                    64
            );

            shape.lineTo(totalWidth - 32, totalHeight);
            shape.lineTo(totalWidth, totalHeight);
        }
        shape.lineTo(totalWidth, 0);
        shape.lineTo(0, 0);

        Geometry geometry = new ShapeGeometry(shape, depth);

        geometry.center().rotateX(3.1415927F);

        mergeStudGeometry(geometry, totalWidth, totalHeight, depth, 0);

        return geometry;
    }

    public ObjectCache getObjectCache() {
        return objectCache;
    }

    public Texture getBricksTexture() {
        return bricksTexture;
    }

    /**
     * Returns the builder's own list, so changes made by the caller change the catalogue.
     */
    public ArrayList<Piece> getPieces() {
        return pieces;
    }

    /**
     * An index outside 0..getCount()-1 throws IndexOutOfBoundsException.
     */
    public Piece getPieceAt(int index) {
        return pieces.get(index);
    }

    /**
     * Linear search that returns the first piece with an equal name, or null when none matches.
     */
    public Piece getPieceByName(String name) {
        for (Piece piece : pieces) {
            if (piece.getName().equals(name)) {
                return piece;
            }
        }
        return null;
    }

    /**
     * Pieces without an id default to -1, so asking for -1 returns the first such piece in JSON
     * order.
     */
    public Piece getPieceById(int id) {
        for (Piece piece : pieces) {
            if (piece.getId() == id) {
                return piece;
            }
        }
        return null;
    }

    /**
     * Only affects geometry built after the call. The CSG builders still switch it off temporarily
     * and restore this value.
     */
    public void setEnableStud(boolean enableStud) {
        this.enableStud = enableStud;
    }

    public int getCount() {
        return pieces.size();
    }

    /**
     * Created once on first call and reused by later calls.
     */
    public JSONLoader getJSONLoader() {
        if (jsonLoader == null) {
            jsonLoader = new JSONLoader(context);
        }
        return jsonLoader;
    }

}
