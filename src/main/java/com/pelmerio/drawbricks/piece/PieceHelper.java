/*
 * Loads the piece catalogue from a bundled JSON resource into Piece objects through a type switch,
 * and serves them by id or name, cloning mirrored variants on demand under ids offset by
 * MAX_PIECE_ID. It also supplies shared resources for building pieces: stud geometry, OBJ models
 * with studs, markers and bones, shared textures, and cached equipment and collider shapes.
 * PieceViews are placed in a scene either as their own mesh or as sub-meshes of InstancedMesh
 * objects keyed by type and variant, and can be queued and flushed in one batch. Static helpers
 * snap, mirror and align pieces and walk the graph of connected pieces. setScene must be called
 * before any piece is added.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJParserState;
import com.pelmerio.bricks3dengine.loaders.RawObject;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SubMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PieceHelper {
    /**
     * Number of model units in one grid cell; stud spacing, stud snapping distances and bevel
     * sizes are all derived from it.
     */
    public static final byte SCALE = 32;
    /**
     * Half a grid cell (16 units). It is the snapping-point capture radius and the pixel step per
     * tile in getTileOffset.
     */
    public static final byte HALF_SCALE = 16;
    /**
     * Reciprocal of SCALE (1/32 = 0.03125), for converting model units back to grid cells with a
     * multiply.
     */
    public static final float INV_SCALE = 1f / SCALE;
    public static final short MAX_CACHE_SIZE = 100;
    /**
     * Offset that separates mirrored piece ids from their plain counterparts: a plain piece with
     * id 5 has its mirrored clone at 10005. Plain ids must stay below this value for the mapping
     * to be unique.
     */
    public static final short MAX_PIECE_ID = 10000;
    public static final byte TILEMAP_ITEM_COUNT = 37;
    public static final byte STUD_RADIUS = 10;
    public static final byte STUD_HEIGHT = 8;
    public static final byte MERGE_ANGLE = 35;
    /**
     * Bit flags for collectConnectedPieces. They can be combined, and a piece then matches when it
     * satisfies either one.
     */
    public static final byte FLAG_MATCH_PIECE_ID = 1;
    public static final byte FLAG_MATCH_PIECE_COLOR = 2;

    /**
     * Texture atlas used by TextureBrickPiece instances; tile offsets into it come from
     * getTileOffset.
     */
    public final Texture bricksTexture;
    /**
     * Tile atlas used by textured TransformablePiece instances. It repeats and is scaled so that
     * UVs are expressed in 16-pixel tiles.
     */
    public final Texture tilemapTexture;

    public final Context context;
    /**
     * Shared across all views. getColliderShape gives it the current view before each lookup by
     * name.
     */
    private final ColliderShapeCache colliderShapeCache = new ColliderShapeCache();
    /**
     * Equipment instances created lazily by getEquipmentById, one per id.
     */
    private final SparseArray<Equipment> equipments = new SparseArray<>();

    /**
     * Built on first use by getCubeReflectionTexture and reused afterwards.
     */
    private CubeTexture cubeReflectionTexture;

    /**
     * Number of segments around each stud cylinder; higher values give rounder studs with more
     * vertices.
     */
    protected short curveSegments = 12;
    /**
     * When false, the stud methods add nothing and createStudGeometry returns null.
     */
    protected boolean enableStud = true;

    /**
     * Catalogue loaded in the constructor. It grows at runtime when getPieceById or
     * getMirrorPieceFor creates mirrored clones, so it is not a fixed snapshot of the JSON.
     */
    private final ArrayList<Piece> pieces = new ArrayList<>();
    private boolean useInstancedMesh = true;
    /**
     * One InstancedMesh per mesh key (piece type plus variant suffix). The first view added under
     * a key decides that mesh's material.
     */
    private final ArrayAssoc<InstancedMesh> instancedMeshes = new ArrayAssoc<>();
    /**
     * Sub-meshes queued by addToScene in batch mode, grouped by the same mesh key. They stay here
     * until addPendingMeshesToScene or clearInstancedMeshes runs.
     */
    private final ArrayAssoc<ArrayList<SubMesh>> pendingSubMeshes = new ArrayAssoc<>();

    /**
     * Parent for instanced meshes and standalone view meshes. It is null until setScene is called,
     * and addToScene needs it set.
     */
    private Object3D scene;

    public PieceHelper(Context context) {
        this.context = context;

        try {
            // Each array element describes one piece and is turned into a Piece by parsePiece, in
            // file order.
            JSONArray piecesArray = new JSONArray(FileUtils.readString(context, R.raw.pieces));

            for (int i = 0, il = piecesArray.length(); i < il; i++) {
                pieces.add(parsePiece(piecesArray.getJSONObject(i)));
            }

            // Special piece.
            pieces.add(new RawGeometryPiece(this));
        } catch (JSONException e) {
            // A malformed entry stops the loop. Pieces parsed before it stay in the list, and the
            // RawGeometryPiece is then not appended because its line is skipped.
            e.printStackTrace();
        }

        // Bricks texture
        bricksTexture = new Texture(context, "textures/bricks.png");
        bricksTexture.setFilter(Filter.NEAREST);
        // The texture keeps its stored row order; TextureBrickPiece tile offsets are computed on
        // that layout.
        bricksTexture.setFlipY(false);

        // Tilemap texture
        tilemapTexture = new Texture(context, "textures/tilemap.png");
        // The scale turns UVs into tile units. With a 256-pixel-wide image, x scale is 16/256 =
        // 0.0625, so one UV unit spans one 16-pixel tile.
        tilemapTexture.scale.set(16f / tilemapTexture.getWidth(), 16f / tilemapTexture.getHeight());
        tilemapTexture.setFilter(Filter.NEAREST);
        // REPEAT lets TransformablePiece surfaces tile the chosen tile across scaled faces
        // (setTileRepeat in createInstancedMesh).
        tilemapTexture.setWrapMode(WrapMode.REPEAT);
        tilemapTexture.setFormat(Format.RGB8);
        tilemapTexture.setFlipY(false);
    }

    /**
     * Builds a piece in two stages. The type switch creates the subclass and reads type-specific
     * keys, then the fields common to every piece are filled in and reset() runs last, so it sees
     * the final configuration.
     */
    private Piece parsePiece(JSONObject pieceObj) throws JSONException {
        String type = pieceObj.getString("type");
        Piece piece = getPieceInstanceByType(type, pieceObj);

        // Keeps the full type string including any "-mirrored" suffix, although the switch matched
        // on the stripped form.
        piece.type = type;
        // Entries without an id get -1, which matches no id lookup that uses a positive id.
        piece.id = (short) pieceObj.optInt("id", -1);
        piece.dynamic = pieceObj.optBoolean("dynamic", false);
        piece.premiumPack = (byte) pieceObj.optInt("premiumPack", 0);
        piece.group = (byte) pieceObj.optInt("group", -1);
        piece.setGroupCover(pieceObj.optBoolean("groupCover", false));
        piece.setFilename(pieceObj.optString("filename", null));

        if (pieceObj.has("canBeUsedInVehicle")) {
            piece.setCanBeUsedInVehicle(pieceObj.getBoolean("canBeUsedInVehicle"));
        }

        // scaleStep, minScale and maxScale are only read when scaleMode is present; on their own
        // they are ignored. A scaleMode here overrides the default set for transformable types in
        // getPieceInstanceByType.
        if (pieceObj.has("scaleMode")) {
            piece.setScaleMode(Piece.ScaleMode.valueOf(pieceObj.getString("scaleMode")));

            if (pieceObj.has("scaleStep")) {
                piece.setScaleStep((float) pieceObj.getDouble("scaleStep"));
            }

            if (pieceObj.has("minScale")) {
                piece.setMinScale(new Vector3().fromJSONArray(pieceObj.getJSONArray("minScale")));
            }

            if (pieceObj.has("maxScale")) {
                piece.setMaxScale(new Vector3().fromJSONArray(pieceObj.getJSONArray("maxScale")));
            }
        }

        if (pieceObj.has("dimension")) {
            JSONArray dimension = pieceObj.getJSONArray("dimension");
            // Dimension is a three-number array read as x, y, z in that order.
            piece.setDimension((float) dimension.getDouble(0), (float) dimension.getDouble(1), (float) dimension.getDouble(2));
        }

        if (pieceObj.has("interactionMode")) {
            piece.setInteractionMode(Interaction.Mode.valueOf(pieceObj.getString("interactionMode")));
        }

        if (pieceObj.has("colliderType")) {
            piece.colliderType = Piece.ColliderType.valueOf(pieceObj.getString("colliderType"));
        }

        // Colors are applied only to BaseModelPiece subclasses; for any other type the key is
        // skipped without error.
        if (pieceObj.has("colors") && piece instanceof BaseModelPiece) {
            ((BaseModelPiece) piece).setColors(JSONUtils.jsonArrayToObjectArray(pieceObj.getJSONArray("colors")));
        }

        if (pieceObj.has("backfaceCulling")) {
            ((ModelPiece) piece).setBackfaceCulling(pieceObj.getBoolean("backfaceCulling"));
        }

        if (pieceObj.has("animationName")) {
            piece.setAnimationName(pieceObj.getString("animationName"));
        }

        // Runs after every setter so that any state it derives uses the final dimension, scale and
        // colour settings.
        piece.reset();

        return piece;
    }

    /**
     * Maps a catalogue type string to a new Piece subclass and applies that type's extra JSON
     * keys. The "-mirrored" suffix is stripped first, so a mirrored entry gets the same class as
     * its plain type. Keys read with opt* fall back to the defaults shown when absent, and keys
     * guarded by has() keep the class's own default. Unknown types fall through to a plain Piece.
     */
    @NonNull
    protected Piece getPieceInstanceByType(@NonNull String type, @NonNull JSONObject pieceObj) throws JSONException {
        switch (type.replace("-mirrored", "")) {
            case "brick": {
                return new BrickPiece(this);
            }
            case "slope-corner": {
                SlopeCornerPiece piece = new SlopeCornerPiece(this);
                piece.setIndentation((byte) pieceObj.optInt("indentation", 0));
                return piece;
            }
            case "curved-corner": {
                return new CurvedCornerPiece(this);
            }
            case "slope-corner-truncated": {
                return new SlopeCornerTruncatedPiece(this);
            }
            case "slope": {
                SlopePiece piece = new SlopePiece(this);
                piece.setIndentation((byte) pieceObj.optInt("indentation", 0));
                piece.setBevelStart(pieceObj.optBoolean("bevelStart", true));
                piece.setBevelEnd(pieceObj.optBoolean("bevelEnd", true));
                return piece;
            }
            case "sticker-brick":
            case "sticker-slope":
            case "sticker-flag": {
                return new StickerPiece(this);
            }
            case "model": {
                return ModelPiece.getInstance(this, pieceObj);
            }
            case "fence": {
                return new FencePiece(this);
            }
            case "photo-frame": {
                return new PhotoFramePiece(this);
            }
            case "transformable-box": {
                TransformablePiece piece = new TransformablePiece(this);
                // Box variant scales freely on every axis. parsePiece can still replace this with
                // a scaleMode given in the JSON.
                piece.setScaleMode(Piece.ScaleMode.NON_UNIFORM);
                return piece;
            }
            case "transformable-cylinder": {
                TransformablePiece piece = new TransformablePiece(this);
                // Cylinder variant keeps X and Y scale equal so the round section stays round. A
                // JSON scaleMode can override it.
                piece.setScaleMode(Piece.ScaleMode.XY_UNIFORM);
                return piece;
            }
            case "arch": {
                ArchPiece piece = new ArchPiece(this);
                if (pieceObj.has("thickness")) {
                    piece.setThickness((byte) pieceObj.getInt("thickness"));
                }
                return piece;
            }
            case "floor": {
                return new FloorPiece(this);
            }
            case "slope-plate": {
                SlopePlatePiece piece = new SlopePlatePiece(this);
                piece.setFrontSize((byte) pieceObj.optInt("frontSize", 1));
                return piece;
            }
            case "text": {
                return new TextPiece(this);
            }
            case "shape": {
                return new ShapePiece(this);
            }
            case "glass-box": {
                return new GlassBoxPiece(this);
            }
            case "brickwall": {
                BrickwallPiece piece = new BrickwallPiece(this);
                piece.setCorner(pieceObj.optBoolean("corner"));
                return piece;
            }
            case "character": {
                CharacterPiece piece = new CharacterPiece(this);
                if (pieceObj.has("moveSpeed")) {
                    piece.setMoveSpeed(pieceObj.getInt("moveSpeed"));
                }
                if (pieceObj.has("jumpSpeed")) {
                    piece.setJumpSpeed(pieceObj.getInt("jumpSpeed"));
                }
                if (pieceObj.has("equipments")) {
                    piece.setEquipments(JSONUtils.jsonArrayToIntArray(pieceObj.getJSONArray("equipments")));
                }
                if (pieceObj.has("enemy")) {
                    // Only the presence of "enemy" matters; its value is never read.
                    piece.setTeam(CharacterPiece.Team.ENEMY);
                }
                if (pieceObj.has("baseHP")) {
                    piece.setBaseHP(pieceObj.getInt("baseHP"));
                }
                if (pieceObj.has("skin")) {
                    piece.setSkin(JSONUtils.jsonArrayToStringArray(pieceObj.getJSONArray("skin")));
                }
                return piece;
            }
            case "slope-double": {
                return new SlopeDoublePiece(this);
            }
            case "ball-soccer": {
                return new BallSoccerPiece(this);
            }
            case "ball": {
                return new BallPiece(this);
            }
            case "hoop": {
                return new HoopPiece(this);
            }
            case "round-brick": {
                return new RoundBrickPiece(this);
            }
            case "diagonal-box": {
                DiagonalBoxPiece piece = new DiagonalBoxPiece(this);
                if (pieceObj.has("thickness")) {
                    piece.setThickness((byte) pieceObj.getInt("thickness"));
                }
                if (pieceObj.has("flipEnd")) {
                    piece.setFlipEnd(pieceObj.getBoolean("flipEnd"));
                }
                return piece;
            }
            case "nose-cone": {
                return new NoseConePiece(this);
            }
            case "cockpit": {
                CockpitPiece piece = new CockpitPiece(this);
                piece.setCurved(pieceObj.optBoolean("curved"));
                piece.setFrontOffset((float) pieceObj.optDouble("frontOffset", 1f));
                return piece;
            }
            case "beacon-light": {
                return new BeaconLightPiece(this);
            }
            case "gear": {
                return new GearPiece(this);
            }
            case "conical-roof": {
                return new ConicalRoofPiece(this);
            }
            case "vase": {
                return new VasePiece(this);
            }
            case "dish": {
                return new DishPiece(this);
            }
            case "flower": {
                return new FlowerPiece(this);
            }
            case "slope-wedge": {
                SlopeWedgePiece piece = new SlopeWedgePiece(this);
                piece.setIndentation((byte) pieceObj.optInt("indentation", 0));
                return piece;
            }
            case "curved-wedge": {
                CurvedWedgePiece piece = new CurvedWedgePiece(this);
                piece.setIndentation((byte) pieceObj.optInt("indentation", 0));
                return piece;
            }
            case "slope-double-inverted": {
                return new SlopeDoubleInvertedPiece(this);
            }
            case "tube": {
                return new TubePiece(this);
            }
            case "curved-cone": {
                return new CurvedConePiece(this);
            }
            case "slope-wedge-double": {
                SlopeWedgeDoublePiece piece = new SlopeWedgeDoublePiece(this);
                piece.setMiddleSize((byte) pieceObj.optInt("middleSize", 1));
                return piece;
            }
            case "cone-hollow": {
                return new ConeHollowPiece(this);
            }
            case "wing": {
                WingPiece piece = new WingPiece(this);
                piece.setShapeIndex((byte) pieceObj.optInt("shapeIndex", 1));
                return piece;
            }
            case "slope-pointed": {
                SlopePointedPiece piece = new SlopePointedPiece(this);
                piece.setMiddleSize((byte) pieceObj.optInt("middleSize", 0));
                return piece;
            }
            case "slope-side": {
                SlopeSidePiece piece = new SlopeSidePiece(this);
                piece.setIndentation((byte) pieceObj.optInt("indentation", 0));
                return piece;
            }
            case "curved-inside": {
                return new CurvedInsidePiece(this);
            }
            case "curved": {
                CurvedPiece piece = new CurvedPiece(this);
                piece.setIndentation((byte) pieceObj.optInt("indentation", 0));
                return piece;
            }
            case "curved-side": {
                CurvedSidePiece piece = new CurvedSidePiece(this);
                piece.setIndentation((byte) pieceObj.optInt("indentation", 0));
                return piece;
            }
            case "slope-taper": {
                return new SlopeTaperPiece(this);
            }
            case "slope-toothed": {
                return new SlopeToothedPiece(this);
            }
            case "text-board": {
                return new TextBoardPiece(this);
            }
            case "slope-pyramid": {
                return new SlopePyramidPiece(this);
            }
            case "arch-brick": {
                ArchBrickPiece piece = new ArchBrickPiece(this);
                if (pieceObj.has("cornerRadius")) {
                    piece.setCornerRadius((float) pieceObj.getDouble("cornerRadius"));
                }
                if (pieceObj.has("columnWidth")) {
                    piece.setColumnWidth((short) pieceObj.getInt("columnWidth"));
                }
                if (pieceObj.has("bridgeHeight")) {
                    piece.setBridgeHeight((short) pieceObj.getInt("bridgeHeight"));
                }
                return piece;
            }
            case "perforated-box": {
                return new PerforatedBoxPiece(this);
            }
            case "slope-front": {
                SlopeFrontPiece piece = new SlopeFrontPiece(this);
                piece.setFrontOffset((float) pieceObj.optDouble("frontOffset", 1f));
                piece.setBevelStart(pieceObj.optBoolean("bevelStart", true));
                piece.setBevelEnd(pieceObj.optBoolean("bevelEnd", true));
                return piece;
            }
            case "timer-display": {
                return new TimerDisplayPiece(this);
            }
            case "slope-corner-inside": {
                SlopeCornerInsidePiece piece = new SlopeCornerInsidePiece(this);
                piece.setIndentation((byte) pieceObj.optInt("indentation", 0));
                return piece;
            }
            case "curved-thin": {
                CurvedThinPiece piece = new CurvedThinPiece(this);
                if (pieceObj.has("thickness")) {
                    piece.setThickness((float) pieceObj.getDouble("thickness"));
                }
                return piece;
            }
            case "sprite": {
                return new SpritePiece(this);
            }
            case "curved-front": {
                CurvedFrontPiece piece = new CurvedFrontPiece(this);
                piece.setFrontOffset((float) pieceObj.optDouble("frontOffset", 1f));
                piece.setBevelEnd(pieceObj.optBoolean("bevelEnd", true));
                return piece;
            }
            case "curved-double": {
                return new CurvedDoublePiece(this);
            }
            case "curved-wedge-slope": {
                CurvedWedgePiece piece = new CurvedWedgePiece(this);
                // Same class as "curved-wedge"; this flag is the only difference.
                piece.setUseSlopePieceOnRightSide(true);
                piece.setIndentation((byte) pieceObj.optInt("indentation", 0));
                return piece;
            }
            case "curved-wedge-block": {
                return new CurvedWedgeBlockPiece(this);
            }
            case "texture-brick": {
                TextureBrickPiece piece = new TextureBrickPiece(this);
                piece.setTileIndex(pieceObj.optInt("tileIndex"));
                piece.setTransparent(pieceObj.optBoolean("transparent", false));
                piece.setDisplacement(pieceObj.optBoolean("displacement", false));
                return piece;
            }
            case "texture-fence": {
                TextureFencePiece piece = new TextureFencePiece(this);
                if (pieceObj.has("textureSize")) {
                    piece.setTextureSize((byte) pieceObj.getInt("textureSize"));
                }
                return piece;
            }
            case "curved-front-shell": {
                return new CurvedFrontShellPiece(this);
            }
            default: {
                // Fallback for types not listed above, so an unknown type still yields a usable
                // piece instead of an exception.
                return new Piece(this);
            }
        }
    }

    /**
     * Merge studs in a BoxGeometry.
     */
    protected void mergeStudGeometry(@NonNull Geometry geometry, short width, short height, short length, int xOffset, int zOffset) {
        // Places one stud per grid cell on the top face, centred across width and length. For
        // width 64, widthStartPos is (64 - 32) / 2 = 16, so studs land at x = -16 and x = 16
        // (minus xOffset). Height places them at height/2 plus half the stud height. Width and
        // length are expected in multiples of SCALE, since the loops step by 32.
        if (!enableStud) return;

        int widthStartPos = (width - SCALE) / 2;
        int heightStartPos = (length - SCALE) / 2;

        int posY = (height / 2) + (STUD_HEIGHT / 2);

        for (int i = 0; i < width; i += SCALE) {
            for (int j = 0; j < length; j += SCALE) {
                // Only the top cap is filled; the bottom of the stud sits on the brick surface and
                // would not be visible.
                CylinderGeometry geom = new CylinderGeometry(STUD_RADIUS, STUD_HEIGHT, curveSegments, CapFill.TOP);
                geom.translate(i - widthStartPos - xOffset, posY, j - heightStartPos - zOffset);
                geometry.merge(geom);
            }
        }
    }

    /**
     * Same as {@link #mergeStudGeometry(Geometry, short, short, short, int, int)} with sizes
     * computed as int.
     */
    protected void mergeStudGeometry(@NonNull Geometry geometry, int width, int height, int length, int xOffset, int zOffset) {
        // Values above the short range wrap when narrowed, so callers must keep sizes within
        // short.
        mergeStudGeometry(geometry, (short) width, (short) height, (short) length, xOffset, zOffset);
    }

    /**
     * Merge studs in a BoxGeometry. Same as {@link #mergeStudGeometry(Geometry, short, short, short, int, int)} but for
     * only one axis.
     */
    protected void mergeStudGeometry(@NonNull Geometry geometry, short width, short height, short length, int xOffset) {
        mergeStudGeometry(geometry, width, height, length, xOffset, 0);
    }

    /**
     * Same as {@link #mergeStudGeometry(Geometry, short, short, short, int, int)} but with no offsets.
     */
    protected void mergeStudGeometry(@NonNull Geometry geometry, short width, short height, short length) {
        mergeStudGeometry(geometry, width, height, length, 0, 0);
    }

    /**
     * Creates a geometry containing only studs. Useful when user needs an stud separate geometry.
     */
    public Geometry createStudGeometry(short width, short height, short length) {
        // Returns null when studs are disabled, so callers must check before using the result.
        if (!enableStud) return null;

        Geometry stud = new Geometry();
        mergeStudGeometry(stud, width, height, length);
        // UVs are dropped so the stud-only geometry carries positions and normals only.
        stud.uvs.clear();
        return stud;
    }

    /**
     * Merge all stud geometries into the main geometry. Necessary for pieces generated from models.
     */
    public static void mergeStudGeometries(@NonNull Geometry geometry, @NonNull List<Geometry> studs) {
        // Each stud geometry must carry its centre as a Vector3 tag, as set in loadModelGeometry.
        // When the model has groups, a ray is cast straight down from just above that centre onto
        // the model, and the group value at the hit gives the stud the same group as the surface
        // it stands on. A miss gives group -1.
        if (studs.isEmpty()) return;

        Object3D object3D = new Object3D();
        // Raycaster works on Object3D, so the bare geometry is wrapped in a temporary object with
        // no transform.
        object3D.setGeometry(geometry);

        RaycastHit hit = new RaycastHit();
        Raycaster raycaster = new Raycaster();
        // The ray starts 1 unit above the stud centre and reaches 2 units, so it only finds a
        // surface within 1 unit below that centre.
        raycaster.setFar(2.0f);
        raycaster.direction.set(0, -1.0f, 0);

        for (Geometry studGeom : studs) {
            if (!geometry.groups.isEmpty()) {
                hit.reset();
                raycaster.origin.copy((Vector3) studGeom.getTag());
                raycaster.origin.y += 1.0f;
                raycaster.intersectObject(object3D, hit);

                float group = -1.0f;
                if (hit.hasHit) {
                    int faceIndex = hit.faceIndex;
                    // Reads the group value at faceIndex / 3, the index this geometry's group list
                    // is looked up by.
                    group = geometry.groups.get(faceIndex / 3);
                }

                // Set before merging so the group values are copied into the main geometry along
                // with the stud vertices.
                studGeom.setGroups(group);
            }

            geometry.merge(studGeom);
        }
    }

    @NonNull
    public ArrayList<Piece> getPieces() {
        // Returns the live list, not a copy; it also contains mirrored clones added later.
        return pieces;
    }

    @Nullable
    public Piece getPieceByName(@NonNull String name) {
        for (Piece piece : pieces) {
            // First match wins. Both plain and mirrored entries can be found, since names include
            // the type.
            if (piece.getName().equals(name)) return piece;
        }
        return null;
    }

    @Nullable
    public Piece getPieceById(int id) {
        // Linear scan. A mirrored id found here was already created by an earlier call and is
        // returned as is.
        for (Piece piece : pieces) {
            if (piece.id == id) {
                return piece;
            }
        }

        // Ids above MAX_PIECE_ID stand for the mirror of id - MAX_PIECE_ID. For id 10005 the plain
        // piece 5 is cloned, marked "-mirrored", given id 10005 and appended, so the next lookup
        // finds it in the first loop. Ids above the short range would wrap in the cast.
        if (id > MAX_PIECE_ID) {
            for (Piece piece : pieces) {
                if (!piece.isMirrored() && piece.id == id - MAX_PIECE_ID) {
                    piece = piece.clone();
                    piece.type += "-mirrored";
                    piece.id = (short) id;
                    pieces.add(piece);
                    return piece;
                }
            }
        }

        // Null both for unknown plain ids and for mirrored ids whose plain piece does not exist.
        return null;
    }

    @NonNull
    public Equipment getEquipmentById(int id) {
        // Lazily creates and memoises one Equipment per id, so repeated calls share the same
        // instance.
        Equipment equipment = equipments.get(id);
        if (equipment == null) {
            equipment = Equipment.getInstance(this, id);
            equipments.put(id, equipment);
        }
        return equipment;
    }

    public CubeTexture getCubeReflectionTexture() {
        // The six compressed cube faces are loaded only on the first call; later calls return the
        // same texture.
        if (cubeReflectionTexture != null) return cubeReflectionTexture;

        cubeReflectionTexture = new CompressedCubeTexture();
        cubeReflectionTexture.setImagePositiveX(context, "textures/cube_reflection/px.pkm");
        cubeReflectionTexture.setImageNegativeX(context, "textures/cube_reflection/nx.pkm");
        cubeReflectionTexture.setImagePositiveY(context, "textures/cube_reflection/py.pkm");
        cubeReflectionTexture.setImageNegativeY(context, "textures/cube_reflection/ny.pkm");
        cubeReflectionTexture.setImagePositiveZ(context, "textures/cube_reflection/pz.pkm");
        cubeReflectionTexture.setImageNegativeZ(context, "textures/cube_reflection/nz.pkm");
        return cubeReflectionTexture;
    }

    @NonNull
    protected ColliderShape getColliderShape(@NonNull PieceView pieceView) {
        if (pieceView.piece instanceof RawGeometryPiece) {
            return new ColliderShape(pieceView.viewMesh.getGeometry());
        }

        // Default key from integer-truncated size, for example "32x38x64".
        String key = (int) pieceView.width + "x" + (int) pieceView.height + "x" + (int) pieceView.depth;
        Piece.ColliderType colliderType = pieceView.piece.getColliderType();

        String temp = null;
        if (colliderType == Piece.ColliderType.SPHERE) {
            // A sphere is keyed by half its largest dimension only, so views of any piece type
            // with the same largest size share one sphere shape.
            temp = String.valueOf(Mathf.max(pieceView.width, pieceView.height, pieceView.depth) / 2);
        } else if (pieceView.piece instanceof BaseConfigurablePiece) {
            ContentValues config = (ContentValues) pieceView.getAttribute("config");
            // Configurable pieces key by a hash of their config. When the piece also implements
            // CreateColliderShapeListener, the size is prefixed, because equal configs at
            // different sizes need different shapes. A null hash keeps the size key.
            temp = ((BaseConfigurablePiece) pieceView.piece).hashValue(config);
            if (temp != null && pieceView.piece instanceof CreateColliderShapeListener) {
                temp = key + "-" + temp;
            }
        }

        if (temp != null) {
            key = temp;
        }

        String pieceName = pieceView.piece.getName();
        String dimensionSuffix = "-" + pieceView.piece.getDimensionAsString();
        String variation = "";
        // The dimension suffix is removed so that polyhedron pieces differing only in size share a
        // name prefix, with the size carried in the key instead.
        pieceName = pieceName.replace(dimensionSuffix, "");

        if (colliderType == Piece.ColliderType.MODEL) {
            // Model colliders include the piece id, so two models with equal sizes do not share a
            // shape.
            variation = pieceView.piece.id + "-";
        } else if (colliderType == Piece.ColliderType.POLYHEDRON) {
            variation = pieceName + "-";
        }

        String name = colliderType + "-" + variation + key;
        // The cache is one shared object, so the current view is handed to it immediately before
        // the lookup; these two calls must stay together and in this order.
        colliderShapeCache.setPieceView(pieceView);
        return colliderShapeCache.get(name);
    }

    public MainActivity getActivity() {
        // Null when the context is not MainActivity; callers such as collectConnectedPieces depend
        // on it being non-null.
        return context instanceof MainActivity ? (MainActivity) context : null;
    }

    public GLRenderer getRenderer() {
        return context instanceof BaseActivity ? ((BaseActivity) context).getRenderer() : null;
    }

    public GLView getGLView() {
        return context instanceof BaseActivity ? ((BaseActivity) context).getGLView() : null;
    }

    /**
     * Resolves a colour spec array against a palette. Null gives a single-entry array holding
     * defaultColors[0]. Integers index into the palette, and out-of-range values fall back to
     * entry 0. "light", "dark" and "invert" transform the palette entry at the same position, or
     * entry 0 when the array is shorter. Any other value gives entry 0.
     */
    @NonNull
    public static int[] parseColors(@Nullable Object[] colors, int[] defaultColors) {
        if (colors == null) return new int[]{defaultColors[0]};

        int[] result = new int[colors.length];

        for (int i = 0; i < colors.length; i++) {
            int color = defaultColors[0];
            Object value = colors[i];

            if (value instanceof Integer) {
                int intColor = (int) value;
                if (intColor < defaultColors.length) {
                    color = defaultColors[intColor];
                }
            } else if (value instanceof String) {
                String strColor = value.toString().trim();

                if (strColor.equals("light")) {
                    color = i < defaultColors.length ? defaultColors[i] : defaultColors[0];
                    // Brightens by 0.15 on ColorUtils' scale; "dark" below applies -0.15 to the
                    // same base colour.
                    color = ColorUtils.setBrightness(color, 0.15f);
                } else if (strColor.equals("dark")) {
                    color = i < defaultColors.length ? defaultColors[i] : defaultColors[0];
                    color = ColorUtils.setBrightness(color, -0.15f);
                } else if (strColor.equals("invert")) {
                    color = i < defaultColors.length ? defaultColors[i] : defaultColors[0];
                    color = ColorUtils.invert(color);
                } else if (strColor.startsWith("#")) {
                    color = i < defaultColors.length ? defaultColors[i] : Color.parseColor(strColor);
                }
            }

            result[i] = color;
        }

        return result;
    }

    public static boolean isPiece(@NonNull Object3D object3D) {
        // The instanceof test already excludes null; a collider whose tag was cleared by
        // removeFromScene no longer counts as a piece.
        return object3D.getTag() != null && object3D.getTag() instanceof PieceView;
    }

    public static boolean isGeneratedPiece(@NonNull Object3D object3D) {
        return isPiece(object3D) && ((PieceView) object3D.getTag()).hasAttribute("generated");
    }

    @NonNull
    public static Vector3 getGridSize(@NonNull Box3 box3) {
        Vector3 gridSize = new Vector3(SCALE);
        Vector3 min = box3.min.clone().abs().round();
        Vector3 max = box3.max.clone().abs().round();

        for (byte i = 0; i < 3; i++) {
            // Steps through 8, 16, 24 and 32, stopping at the first remainder that matches on
            // either the min or the max side.
            for (byte size = 8; size <= SCALE; size += 8) {
                if (Mathf.isAlmostEquals(min.getValueAt(i) % SCALE, size) ||
                        Mathf.isAlmostEquals(max.getValueAt(i) % SCALE, size)) {
                    int gridSnapSize = size % 16;
                    if (gridSnapSize > 0) {
                        size = (byte) gridSnapSize;
                    }
                    gridSize.setValueAt(i, size);
                    break;
                }
            }
        }

        return gridSize;
    }

    /**
     * Moves and rotates originObject so that originPosition lands on targetPosition and
     * originNormal faces opposite targetNormal. Each lookAt uses its object's current up vector,
     * so the roll around the normal follows both objects. The object is temporarily reparented
     * under a pivot, then its world pose is read back and its old parent restored.
     */
    public static void alignOriginObjectToTarget(@NonNull Object3D originObject, @NonNull Object3D targetObject,
                                                 @NonNull Vector3 originPosition, @NonNull Vector3 targetPosition,
                                                 @NonNull Vector3 originNormal, @NonNull Vector3 targetNormal) {
        // Read before any change to originObject, so both up vectors reflect the poses passed in.
        Vector3 originUp = Vector3.up.clone().applyQuaternion(originObject.quaternion);
        Vector3 targetUp = Vector3.up.clone().applyQuaternion(targetObject.quaternion);

        Quaternion originQuaternion = new Quaternion().lookAt(originNormal, originUp).inverse();
        // The target normal is negated so that the two surfaces end up facing each other rather
        // than pointing the same way.
        Quaternion targetQuaternion = new Quaternion().lookAt(targetNormal.clone().negate(), targetUp);

        Object3D temp = new Object3D();
        temp.position.copy(originPosition);
        Transform.worldPointToLocal(temp.position, temp.quaternion, originObject.position);
        temp.quaternion.copy(originQuaternion);
        // Composed rotation: undo the origin frame's orientation, then apply the target frame's.
        temp.quaternion.premultiply(targetQuaternion);
        // Pivot moves to the target point only after the origin's relative placement was computed
        // around originPosition.
        temp.position.copy(targetPosition);

        Object3D parent = originObject.getParent();
        originObject.setParent(temp);
        // Must run before reading the world transform below, or the stale pivot matrix would be
        // used.
        temp.updateMatrix();

        originObject.getWorldPosition(originObject.position);
        originObject.getWorldQuaternion(originObject.quaternion);
        // Restores the original parent after position and quaternion were overwritten with world
        // values.
        originObject.setParent(parent);
    }

    /**
     * Fallback snapping by snapping points. getSnappingPoints returns (position, direction) pairs
     * for this view and fills classes with the piece classes it may attach to. Each candidate's
     * points are compared with this piece's points. The first own point with a candidate point
     * within HALF_SCALE (16 units) is aligned onto the nearest such point, and the method returns
     * after that single snap.
     */
    private static void snapToClosestPoint(@NonNull MainActivity activity, @NonNull PieceView pieceView) {
        ArrayList<Class> classes = new ArrayList<>();
        ArrayList<Pair<Vector3, Vector3>> targetPoints = pieceView.piece.getSnappingPoints(pieceView, classes);

        // With no points, or no compatible classes, there is nothing to match and the view is left
        // unchanged.
        if (targetPoints == null || classes.isEmpty()) return;

        for (Object3D object3D : activity.objects) {
            if (!isPiece(object3D)) continue;

            PieceView targetPieceView = (PieceView) object3D.getTag();

            if (targetPieceView == pieceView || !classes.contains(targetPieceView.piece.getClass())) continue;

            // Passing null for classes asks only for the candidate's points.
            ArrayList<Pair<Vector3, Vector3>> points = targetPieceView.piece.getSnappingPoints(targetPieceView, null);

            for (Pair<Vector3, Vector3> targetPoint : targetPoints) {
                float minDist = Float.MAX_VALUE;
                Pair<Vector3, Vector3> closestPoint = null;

                for (Pair<Vector3, Vector3> point : points) {
                    float dist = targetPoint.first.distanceTo(point.first);

                    if (dist <= HALF_SCALE && dist < minDist) {
                        minDist = dist;
                        closestPoint = point;
                    }
                }

                if (closestPoint != null) {
                    Object3D tempObject = new Object3D();

                    // The helper's rotation maps up to the cross product of the target's rotated
                    // forward axis and the target point's direction. It supplies the up vector
                    // alignOriginObjectToTarget uses to fix the roll.
                    Vector3 normal = Vector3.forward.clone().applyQuaternion(targetPieceView.colliderMesh.quaternion);
                    normal.cross(closestPoint.second);
                    tempObject.quaternion.setFromUnitVectors(Vector3.up, normal);

                    Vector3 currentPosition = pieceView.colliderMesh.position.clone();
                    // Pose saved so the snap can be undone if it ends in a collision.
                    Quaternion currentQuaternion = pieceView.colliderMesh.quaternion.clone();

                    alignOriginObjectToTarget(pieceView.colliderMesh, tempObject, targetPoint.first, closestPoint.first,
                            targetPoint.second, closestPoint.second);

                    // A snap that collides is reverted to the saved pose, but the method still
                    // returns, so no other point is tried.
                    if (activity.simpleCollisionDetector.detectCollision(pieceView.colliderMesh, true)) {
                        pieceView.colliderMesh.position.copy(currentPosition);
                        pieceView.colliderMesh.quaternion.copy(currentQuaternion);
                    }

                    // The view mesh follows the collider mesh only through this call, so it must
                    // run after any pose change or revert.
                    pieceView.updateViewMeshTransform();
                    return;
                }
            }
        }
    }

    /**
     * Snaps by markers named "Snapping" when the piece has markers, and otherwise by snapping
     * points. Only pieces of the exact same class count as candidates, and only when they are near
     * enough. Among them, the pair of marker centres that are closest and within the sum of the
     * two marker radii is aligned, centre to centre and direction to direction. Any failure falls
     * back to snapToClosestPoint.
     */
    public static void snapToClosestObject(@NonNull MainActivity activity, @Nullable PieceView pieceView) {
        if (pieceView == null) return;

        ArrayList<Marker> markers = pieceView.piece.getMarkers();
        if (markers == null) {
            snapToClosestPoint(activity, pieceView);
            return;
        }

        // The outer loop only finds the first "Snapping" marker; that iteration always returns,
        // and the inner loops compare every "Snapping" marker of this piece anyway.
        for (Marker originMarker : markers) {
            if (!originMarker.name.equals("Snapping")) continue;

            float smallerDist = Float.MAX_VALUE;
            PieceView targetPieceView = null;

            Marker closestOriginMarker = null;
            Marker closestTargetMarker = null;

            Vector3 originWorldCenter = new Vector3();
            Vector3 targetWorldCenter = new Vector3();

            for (Object3D object3D : activity.objects) {
                if (!isPiece(object3D)) continue;

                PieceView targetView = (PieceView) object3D.getTag();
                ArrayList<Marker> targetMarkers = targetView.piece.getMarkers();

                if (pieceView == targetView || targetMarkers == null ||
                        targetView.piece.getClass() != pieceView.piece.getClass() ||
                        pieceView.colliderMesh.position.distanceTo(targetView.colliderMesh.position) >
                                pieceView.getRadius() + targetView.getRadius() + SCALE * 4) continue;

                for (Marker originMark : markers) {
                    if (!originMark.name.equals("Snapping")) continue;

                    for (Marker targetMarker : targetMarkers) {
                        if (!targetMarker.name.equals("Snapping")) continue;

                        // Marker centres are local; they are moved to world space with each
                        // collider mesh's current pose before the distance is measured.
                        originMark.getCenter(originWorldCenter).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                        targetMarker.getCenter(targetWorldCenter).transform(targetView.colliderMesh.position, targetView.colliderMesh.quaternion);

                        float distance = originWorldCenter.distanceTo(targetWorldCenter);
                        // A pair must be closer than every earlier pair and within the two marker
                        // radii combined to be chosen.
                        if (distance < smallerDist && distance <= originMark.getRadius() + targetMarker.getRadius()) {
                            smallerDist = distance;
                            targetPieceView = targetView;
                            closestOriginMarker = originMark;
                            closestTargetMarker = targetMarker;
                        }
                    }
                }
            }

            if (targetPieceView == null) {
                snapToClosestPoint(activity, pieceView);
                return;
            }

            Vector3 currentPosition = pieceView.colliderMesh.position.clone();
            Quaternion currentQuaternion = pieceView.colliderMesh.quaternion.clone();

            // Centres are recomputed because originWorldCenter and targetWorldCenter were
            // overwritten by later pairs in the search loop.
            closestOriginMarker.getCenter(originWorldCenter).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
            closestTargetMarker.getCenter(targetWorldCenter).transform(targetPieceView.colliderMesh.position, targetPieceView.colliderMesh.quaternion);

            Vector3 originWorldDirection = closestOriginMarker.getDirection().applyQuaternion(pieceView.colliderMesh.quaternion);
            Vector3 targetWorldDirection = closestTargetMarker.getDirection().applyQuaternion(targetPieceView.colliderMesh.quaternion);

            alignOriginObjectToTarget(pieceView.colliderMesh, targetPieceView.colliderMesh, originWorldCenter, targetWorldCenter,
                    originWorldDirection, targetWorldDirection);

            // On collision the pose is restored and point snapping is tried instead. The view mesh
            // update below then runs after whatever pose that left.
            if (activity.simpleCollisionDetector.detectCollision(pieceView.colliderMesh, true)) {
                pieceView.colliderMesh.position.copy(currentPosition);
                pieceView.colliderMesh.quaternion.copy(currentQuaternion);

                snapToClosestPoint(activity, pieceView);
            }

            pieceView.updateViewMeshTransform();
            return;
        }

        // Reached only when no marker is named "Snapping".
        snapToClosestPoint(activity, pieceView);
    }

    /**
     * Get tile offset from tilemap texture.
     */
    public static void getTileOffset(@NonNull Texture texture, int tileIndex, @NonNull Vector2 offset) {
        getTileOffset(texture, tileIndex, true, offset);
    }

    /**
     * Converts a tile index into an atlas offset, stepping 16 pixels per tile. x wraps by texture
     * width, and the row is floor(x / height). With a 256 x 256 texture and index 20, x = 320,
     * offset.x = 64 / 256 = 0.25 and offset.y = 1 * 16 / 256 = 0.0625. With normalize false the
     * same values stay in pixels: 64 and 16.
     */
    public static void getTileOffset(@NonNull Texture texture, int tileIndex, boolean normalize, @NonNull Vector2 offset) {
        float x = tileIndex * PieceHelper.HALF_SCALE;
        float width = texture.getWidth();
        float height = texture.getHeight();

        offset.x = (x % width) / (normalize ? width : 1);
        offset.y = (float) Math.floor(x / height) * PieceHelper.HALF_SCALE / (normalize ? height : 1);
    }

    /**
     * Builds and caches the geometry of a model-based piece from an OBJ file, once per piece.
     * Objects are sorted by name prefix: "Stud" objects become stud geometries, "Marker" objects
     * become markers, and "Model" objects are appended to the mesh. Studs are then merged with
     * matching groups, and markers with groups become bones. Later calls do nothing once
     * cachedGeometry is set.
     */
    public static void loadModelGeometry(Piece piece) {
        String filename = null;

        if (piece.filename != null) {
            filename = piece.filename;
        } else if (piece instanceof CharacterPiece) {
            // Character pieces without an explicit filename share one default model.
            filename = "character.obj";
        }

        // ContinuousTrackPiece is excluded even when it has a filename.
        if (piece.cachedGeometry == null && filename != null && !(piece instanceof ContinuousTrackPiece)) {
            ArrayList<Geometry> studGeoms = new ArrayList<>(0);
            Geometry geometry = new Geometry();
            ArrayList<Marker> markers = new ArrayList<>(0);

            OBJLoader.load(piece.helper.context, "models/model/" + filename, new OBJLoader.OnObjectCreationListener() {
                public Object3D onFinalizeObject(OBJParserState state, RawObject rawObject) {
                    if (rawObject.name.startsWith("Stud")) {
                        // Each stud marker's vertex bounds give its footprint (x and z size) and
                        // centre; its height comes from the piece, not from the marker.
                        Box3 box3 = new Box3().setFromArray(rawObject.vertices.toArray());
                        Vector3 size = box3.getSize();
                        Vector3 center = box3.getCenter();

                        Geometry studGeom = piece.helper.createStudGeometry((short) size.x, piece.height, (short) size.z);
                        if (studGeom != null) {
                            // The centre is stored as the tag because mergeStudGeometries casts
                            // from this point to find the stud's group.
                            studGeom.setTag(center);
                            // Studs are built around the origin, so they are moved to the marker's
                            // x and z; y is left to mergeStudGeometry's own placement.
                            studGeom.translate(center.x, 0, center.z);
                            studGeoms.add(studGeom);
                        }
                    } else if (rawObject.name.startsWith("Marker")) {
                        markers.add(new Marker(rawObject.name, rawObject.vertices));
                    } else if (rawObject.name.startsWith("Model")) {
                        // Several "Model" objects append into the same geometry.
                        rawObject.createGeometry(geometry);

                        // Set once per "Model" object, so with several of them the last one's
                        // "Reflect" suffix decides.
                        if (piece instanceof BaseModelPiece) {
                            ((BaseModelPiece) piece).setUseReflectionMaterial(rawObject.name.endsWith("Reflect"));
                        }
                    }

                    // Null is returned for every object, as the results are gathered through the
                    // captured lists instead.
                    return null;
                }
            });

            // Studs are merged after the whole file is parsed, because they need the complete
            // model to raycast against.
            PieceHelper.mergeStudGeometries(geometry, studGeoms);

            // Bones
            if (piece instanceof BaseModelPiece && !markers.isEmpty()) {
                // Sorted before bone indices are handed out, so bone numbering follows Marker's
                // ordering rather than file order.
                Collections.sort(markers);
                ((BaseModelPiece) piece).setMarkers(markers);

                byte bonesCount = 0;
                // Only markers that own groups become bones, numbered 0, 1, 2… in sorted order;
                // other markers keep their default boneIndex.
                for (Marker marker : markers) {
                    if (marker.groups != null) {
                        marker.boneIndex = bonesCount;
                        bonesCount++;
                    }
                }

                if (bonesCount > 0) {
                    Bone[] bones = new Bone[bonesCount];
                    float[] bonesIndices = new float[geometry.groups.length()];
                    // Every entry starts at -1 (no bone), so vertices whose group belongs to no
                    // marker stay unbound.
                    Arrays.fill(bonesIndices, -1);
                    geometry.boneIndices.put(bonesIndices);

                    for (Marker marker : markers) {
                        if (marker.groups == null) continue;

                        for (int j = 0, jl = geometry.groups.length(); j < jl; j++) {
                            // An entry is bound to this marker's bone when its group value is in
                            // the marker's group list; a later marker listing the same group
                            // overwrites it.
                            if (ArrayUtils.contains(marker.groups, (byte) geometry.groups.get(j))) {
                                geometry.boneIndices.put(j, marker.boneIndex);

                                if (marker.tag.equals("MERGE_GROUP")) {
                                    // For MERGE_GROUP markers, other vertices at the same position
                                    // are given this entry's group as well.
                                    mergeGroup(geometry, j);
                                }
                            }
                        }

                        Bone bone = new Bone();
                        // Only single-point markers place their bone; markers with vertices keep
                        // the bone's default position.
                        if (marker.vertices == null) { // Single point
                            marker.getCenter(bone.position);
                        }

                        bones[marker.boneIndex] = bone;
                    }

                    for (Marker marker : markers) {
                        // parentIndex is a group number, and the parent bone is the marker whose
                        // group list contains it. If several markers qualify, the last one wins.
                        if (marker.parentIndex == -1) continue;

                        for (Marker parentMarker : markers) {
                            if (marker == parentMarker || !ArrayUtils.contains(parentMarker.groups, marker.parentIndex)) continue;

                            bones[marker.boneIndex].setParentIndex((short) parentMarker.boneIndex);
                        }
                    }

                    // Bone positions are set in model space above; converting to local space must
                    // happen after all parent links are set.
                    Transform.bonesToLocalSpace(bones);
                    geometry.setBones(bones);

                    // Flags the bone index buffer, filled after creation, for upload.
                    geometry.boneIndices.setNeedsUpdate(true);
                }
            }

            // Cached even when the file gave no "Model" objects, so loading is not retried.
            piece.cachedGeometry = geometry;
        }
    }

    /**
     * Get the mirrored or unmirrored equivalent of the piece if exists or the piece itself otherwise.
     *
     * @param piece The piece whose equivalent to search for.
     */
    @NonNull
    public Piece getMirrorPieceFor(@NonNull Piece piece) {
        // Finds a catalogue piece with the same base name and the opposite mirrored state, among
        // pieces that can mirror. Failing that, a plain, mirrorable piece below MAX_PIECE_ID is
        // cloned as its mirror (id 7 becomes 10007) and appended. In every other case the piece
        // itself is returned.
        String fixedName = piece.getName().replace("-mirrored", "");

        for (Piece p : pieces) {
            if (!p.canMirror()) continue;

            if (fixedName.equals(p.getName().replace("-mirrored", "")) &&
                    piece.isMirrored() != p.isMirrored()) {
                return p;
            }
        }

        if (!piece.isMirrored() && piece.canMirror() && piece.id < MAX_PIECE_ID) {
            piece = piece.clone();
            piece.type += "-mirrored";
            piece.id = (short) (piece.id + MAX_PIECE_ID);
            pieces.add(piece);
            return piece;
        }

        return piece;
    }

    @NonNull
    public static PieceView mirrorPiece(@NonNull PieceView pieceView, float origin) {
        if (pieceView.hasAttribute("decals")) {
            ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");
            Vector3 vertex = new Vector3();

            for (Object3D decal : decals) {
                Geometry geometry = decal.getGeometry();

                for (int i = 0; i < geometry.vertices.count(); i++) {
                    vertex.fromArrayBuffer(geometry.vertices, i);

                    // Decals of a non-instanced view have vertices local to the collider; they are
                    // moved to world space with the pre-mirror pose and mirrored across origin.
                    // Decals of an instanced view carry their own pose, so only their local x is
                    // negated.
                    if (!pieceView.useInstancedMesh) {
                        vertex.transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                        vertex.x = ((vertex.x - origin) * -1) + origin;
                    } else {
                        vertex.x *= -1;
                    }

                    geometry.vertices.set(i, vertex.x, vertex.y, vertex.z);
                }

                // Negating x turns the triangles inside out, so the buffers are flipped and
                // normals recomputed to keep faces pointing outward.
                geometry.flipArrayBuffers();
                geometry.computeVertexNormals();
            }
        }

        pieceView.colliderMesh.position.x = ((pieceView.colliderMesh.position.x - origin) * -1) + origin;

        Vector3 up = Vector3.up.clone();
        Vector3 forward = Vector3.forward.clone();
        Vector3 normal = Vector3.right.clone();

        // The piece may change the axes the mirror uses before the rotation is mirrored; by
        // default they are up, forward and right.
        pieceView.piece.onMirror(pieceView, up, forward, normal);
        Transform.mirrorQuaternion(pieceView.colliderMesh.quaternion, up, forward, normal);

        if (pieceView.hasAttribute("decals")) {
            ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");

            for (Object3D decal : decals) {
                if (!pieceView.useInstancedMesh) {
                    // World-space decal vertices are converted back into the collider's new local
                    // space, so this must follow the position and rotation mirror.
                    Transform.geometryToLocalSpace(pieceView.colliderMesh, decal.getGeometry());
                } else {
                    decal.position.copy(pieceView.colliderMesh.position);
                    decal.quaternion.copy(pieceView.colliderMesh.quaternion);
                }
            }
        }

        return pieceView;
    }

    public boolean isUseInstancedMesh() {
        return useInstancedMesh;
    }

    public void setUseInstancedMesh(boolean useInstancedMesh) {
        this.useInstancedMesh = useInstancedMesh;
    }

    /**
     * Creates an instanced mesh and add it to the scene.
     */
    private void createInstancedMesh(String key, @NonNull PieceView pieceView) {
        // Builds the material for a new mesh key from the view that first needs it. All later
        // views sharing the key reuse this material, so per-piece settings such as model colours,
        // transparency and culling come from that first view. The mesh is added to scene straight
        // away, so scene must already be set.
        InstancedMeshMaterial material = new InstancedMeshMaterial();
        material.setShading(Material.Shading.GOURAUD);
        material.setSpecularColor(0x606060);
        material.setShininess(30f);

        if (pieceView.piece instanceof TextureBrickPiece) {
            material.setSpecularColor(0x303030);
            // Transparency is part of the mesh key in addToScene, so transparent and opaque
            // texture bricks get separate meshes.
            material.setTransparent(((TextureBrickPiece) pieceView.piece).isTransparent());
            material.setTexture(bricksTexture);
        } else if (pieceView.piece instanceof ModelPiece) {
            ModelPiece modelPiece = (ModelPiece) pieceView.piece;
            if (modelPiece.colors != null) {
                int[] colors = parseColors(modelPiece.colors, new int[]{0xffffff});
                material.setColors(colors);
            }

            if (!modelPiece.isBackfaceCulling()) {
                material.setFaceCulling(Material.FaceCulling.NONE);
            }
        } else if (pieceView.piece instanceof TransformablePiece) {
            ContentValues config = (ContentValues) pieceView.getAttribute("config");
            int texId = config.getInt("tex_id");
            // tex_id 0 or below means plain colour; the mesh key in addToScene separates the
            // texture and colour cases the same way.
            if (texId > 0) {
                material.setTexture(tilemapTexture);
                material.setTileRepeat(true);
                material.setPrecision(Material.Precision.HIGHP);
            }
        }

        InstancedGeometry instancedGeometry = new InstancedGeometry(pieceView.piece.getGeometry());
        InstancedMesh instancedMesh = new InstancedMesh(instancedGeometry, material);
        // Sets the cull distance index used for this mesh by the instancing engine; every
        // instanced mesh created here gets 1.
        instancedMesh.setCullDistanceIndex(1);
        instancedMeshes.put(key, instancedMesh);
        scene.addChild(instancedMesh);
    }

    /**
     * Add the {@link PieceView} to the scene.
     */
    public void addToScene(@NonNull PieceView pieceView, boolean enableInstancedMesh) {
        // Adds a view either to a shared instanced mesh or, for non-instanced views, as its own
        // mesh. With enableInstancedMesh false an instanced sub-mesh is added at once and gets its
        // id. With true it is only queued, and subMeshId and decal transforms stay unset until
        // addPendingMeshesToScene runs.
        DecalUtils.addTo(pieceView);
        Piece piece = pieceView.piece;

        if (pieceView.useInstancedMesh) {
            Object3D mesh = pieceView.colliderMesh;
            Vector2 tileOffset = new Vector2();
            InstancedMesh instancedMesh;

            Vector3 scale;
            if (pieceView.hasAttribute("scale")) {
                // The view's scale attribute is used as stored; for TransformablePiece it is then
                // overwritten from the config.
                scale = (Vector3) pieceView.getAttribute("scale");
            } else {
                scale = new Vector3(1, 1, 1);
            }

            // Mesh key: the type, plus a variant suffix where one type needs different materials.
            // A transparent texture brick gives "texture-brick-transparent", a model gives
            // "model-" plus its filename, and a transformable piece ends in "-texture" or
            // "-color".
            String meshIndexId = piece.type;

            if (piece instanceof TextureBrickPiece) {
                TextureBrickPiece textureBrickPiece = (TextureBrickPiece) piece;
                getTileOffset(bricksTexture, textureBrickPiece.getTileIndex(), tileOffset);
                meshIndexId += textureBrickPiece.isTransparent() ? "-transparent" : "";
            } else if (piece instanceof ModelPiece) {
                meshIndexId += "-" + piece.filename;
            } else if (piece instanceof TransformablePiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                boolean useTexture = config.getInt("tex_id") > 0;

                meshIndexId += "-" + (useTexture ? "texture" : "color");

                ((TransformablePiece) piece).getScale(config, scale);

                int texId = config.getInt("tex_id");
                getTileOffset(tilemapTexture, texId, tileOffset);
            }

            if (!instancedMeshes.containsKey(meshIndexId)) {
                createInstancedMesh(meshIndexId, pieceView);
            }

            instancedMesh = instancedMeshes.get(meshIndexId);
            // A textured mesh takes the tile offset per instance, and an untextured one takes the
            // view's first colour.
            boolean useTexture = ((MeshMaterial) instancedMesh.getMaterial()).getTexture() != null;

            if (!enableInstancedMesh) {
                if (useTexture) {
                    pieceView.subMeshId = instancedMesh.addSubMesh(tileOffset, mesh.position, mesh.quaternion, scale);
                } else {
                    pieceView.subMeshId = instancedMesh.addSubMesh(pieceView.colors[0], mesh.position, mesh.quaternion, scale);
                }

                // Decals follow the sub-mesh, so they can only be placed once subMeshId is set.
                DecalUtils.updateTransform(pieceView);
            } else {
                if (!pendingSubMeshes.containsKey(meshIndexId)) {
                    pendingSubMeshes.put(meshIndexId, new ArrayList<>());
                }

                SubMesh subMesh;
                if (useTexture) {
                    subMesh = new SubMesh(tileOffset, mesh.position, mesh.quaternion, scale);
                } else {
                    subMesh = new SubMesh(pieceView.colors[0], mesh.position, mesh.quaternion, scale);
                }

                subMesh.setTag(pieceView);
                pendingSubMeshes.get(meshIndexId).add(subMesh);
            }

            // Set for both paths, so removeFromScene can reach the mesh even while the sub-mesh is
            // still pending.
            pieceView.instancedMesh = instancedMesh;

            if (pieceView.viewMesh != null) {
                // The standalone mesh is removed and dropped; from here on the view is drawn only
                // through the instanced mesh.
                pieceView.viewMesh.remove();
                pieceView.viewMesh = null;
            }
        } else {
            scene.addChild(pieceView.viewMesh);
        }
    }

    /**
     * Same as {@link #addToScene(PieceView, boolean)} but with {@code enableInstancedMesh} set to false.
     */
    public void addToScene(@NonNull PieceView pieceView) {
        addToScene(pieceView, false);
    }

    /**
     * Remove the {@link PieceView} from the scene.
     */
    public void removeFromScene(@NonNull PieceView pieceView) {
        // Removes decals, then the view's standalone mesh if it has one, otherwise its sub-mesh by
        // id. Clearing the collider tag makes isPiece false for it, so the scene scans in this
        // class skip it afterwards.
        DecalUtils.removeAll(pieceView);
        if (pieceView.viewMesh != null) {
            pieceView.viewMesh.remove();
        } else if (pieceView.instancedMesh != null) {
            pieceView.instancedMesh.removeSubMesh(pieceView.subMeshId);
        }

        // Detach the PieceView from its collider mesh.
        pieceView.colliderMesh.setTag(null);
    }

    public void addPendingMeshesToScene() {
        // Each queued key already has a mesh, since addToScene creates it before queueing. All
        // sub-meshes for a key are added in one call, then each id is written back to its view and
        // decals are placed. The tag is cleared afterwards to release the view reference.
        for (String meshIndexId : pendingSubMeshes) {
            ArrayList<SubMesh> subMeshes = pendingSubMeshes.get(meshIndexId);
            InstancedMesh instancedMesh = instancedMeshes.get(meshIndexId);
            instancedMesh.addSubMeshes(subMeshes);

            for (SubMesh subMesh : subMeshes) {
                PieceView pieceView = (PieceView) subMesh.getTag();
                pieceView.subMeshId = subMesh.getId();
                DecalUtils.updateTransform(pieceView);
                subMesh.setTag(null);
            }
        }

        // Emptied so a later flush does not add the same sub-meshes again.
        pendingSubMeshes.clear();
    }

    public void clearInstancedMeshes(boolean destroyInstancedMeshes) {
        // Queued sub-meshes are discarded and every mesh is emptied. Without destroy the meshes
        // stay registered, so later views reuse their existing materials. With destroy the map is
        // emptied and the next addToScene builds new meshes.
        pendingSubMeshes.clear();

        for (int i = 0; i < instancedMeshes.size(); i++) {
            instancedMeshes.valueAt(i).clear();
        }

        if (destroyInstancedMeshes) {
            instancedMeshes.clear();
        }
    }

    public void clearInstancedMeshes() {
        clearInstancedMeshes(false);
    }

    public Object3D getScene() {
        return scene;
    }

    public void setScene(Object3D scene) {
        this.scene = scene;
    }

    /**
     * Matches the exact type string, so mirrored pieces ("...-mirrored") are not affected by a
     * call with the plain type.
     */
    public static void setPiecesVisibleByType(@NonNull MainActivity activity, @NonNull String pieceType, boolean isVisible) {
        for (Object3D object3D : activity.objects) {
            if (!isPiece(object3D)) continue;

            PieceView pieceView = (PieceView) object3D.getTag();
            if (pieceView.piece.getType().equals(pieceType)) {
                pieceView.setVisible(isVisible);
            }
        }
    }

    @Nullable
    public static PieceView findClosestPiece(@NonNull Vector3 point, @NonNull ArrayList<PieceView> pieces) {
        // An empty list returns null. The comparison is strict, so on equal distances the earlier
        // view is kept.
        float closestDist = Float.MAX_VALUE;
        PieceView closestPiece = null;

        for (PieceView p : pieces) {
            float distance = point.distanceTo(p.colliderMesh.position);
            if (distance < closestDist) {
                closestPiece = p;
                closestDist = distance;
            }
        }

        return closestPiece;
    }

    /**
     * Counts distinct pieces reachable through "connectedPieces", not counting the start. If A
     * links to B and C and B links to C, the count is 2: C is reached through B, and is already
     * excluded when A's loop gets to it.
     */
    public static int countConnectedPieces(@NonNull PieceView pieceView) {
        return countConnectedPieces(pieceView, new ArrayIntSet());
    }

    private static int countConnectedPieces(@NonNull PieceView pieceView, @NonNull ArrayIntSet except) {
        int count = 0;

        // Marked before the attribute check, so a piece without connections still blocks revisits
        // and returns 0.
        except.put(pieceView.colliderMesh.id);

        if (!pieceView.hasAttribute("connectedPieces")) return 0;

        ArrayList<PieceView> connectedPieces = (ArrayList<PieceView>) pieceView.getAttribute("connectedPieces");
        for (PieceView p : connectedPieces) {
            if (!except.contains(p.colliderMesh.id) && p != pieceView) {
                count += countConnectedPieces(p, except) + 1;
            }
        }

        return count;
    }

    /**
     * Gives every other vertex at the same position the group of vertexIndex, so coincident
     * vertices from different groups end up in one group. The scan covers every vertex, so each
     * call is linear in vertex count.
     */
    private static void mergeGroup(Geometry geometry, int vertexIndex) {
        float x = geometry.vertices.getX(vertexIndex);
        float y = geometry.vertices.getY(vertexIndex);
        float z = geometry.vertices.getZ(vertexIndex);
        float groupIndex = geometry.groups.get(vertexIndex);

        int verticesLength = geometry.groups.count();
        for (int i = 0; i < verticesLength; i++) {
            if (i == vertexIndex) continue;

            float vx = geometry.vertices.getX(i);
            float vy = geometry.vertices.getY(i);
            float vz = geometry.vertices.getZ(i);

            if (Mathf.isAlmostEquals(x, vx) && Mathf.isAlmostEquals(y, vy) && Mathf.isAlmostEquals(z, vz)) {
                geometry.groups.put(i, groupIndex);
            }
        }
    }

    @NonNull
    public static ArrayList<Object3D> collectConnectedPieces(@NonNull PieceView pieceView, int flags) {
        ArrayList<Object3D> objects = new ArrayList<>();

        // Special logic for ChainLinkPiece.
        if (pieceView.piece instanceof ChainLinkPiece) {
            ArrayList<ChainLinkPiece.LinkedPiece> firstSetOfLinkedPieces = new ArrayList<>();
            ArrayList<ChainLinkPiece.LinkedPiece> secondSetOfLinkedPieces = new ArrayList<>();
            ((ChainLinkPiece) pieceView.piece).findLinkedPieces(pieceView, firstSetOfLinkedPieces, secondSetOfLinkedPieces);

            if (!firstSetOfLinkedPieces.isEmpty() || !secondSetOfLinkedPieces.isEmpty()) {
                for (ChainLinkPiece.LinkedPiece linkedPiece: firstSetOfLinkedPieces) {
                    objects.add(linkedPiece.object);
                }

                for (ChainLinkPiece.LinkedPiece linkedPiece: secondSetOfLinkedPieces) {
                    objects.add(linkedPiece.object);
                }

                // When the chain search finds nothing, the general connection walk below runs
                // instead.
                return objects;
            }
        }

        PieceFilter pieceFilter = null;
        if (flags != 0) {
            pieceFilter = new PieceFilter();
            pieceFilter.flags = flags;
            pieceFilter.color = pieceView.colors[0];
            pieceFilter.id = pieceView.piece.id;
        }

        ArrayIntSet except = new ArrayIntSet();
        // The start piece is excluded up front so the walk cannot loop back to it.
        except.put(pieceView.colliderMesh.id);
        collectConnectedPieces(pieceView, except, pieceFilter, objects);

        return objects;
    }

    private static void collectConnectedPieces(@NonNull PieceView pieceView, @NonNull ArrayIntSet except,
                                               @Nullable PieceFilter pieceFilter, @NonNull ArrayList<Object3D> outConnectedPieces) {
        // Each level scans the activity's whole object list and calls isConnectedWith on every
        // candidate. A filtered-out piece is not entered, so pieces reachable only through it are
        // not collected.
        for (Object3D object3D : pieceView.piece.helper.getActivity().objects) {
            // Objects on layer 27 are skipped.
            if (!PieceHelper.isPiece(object3D) || object3D.layers.isSet(27)) continue;

            PieceView otherPieceView = (PieceView) object3D.getTag();

            if (otherPieceView == pieceView || except.contains(otherPieceView.colliderMesh.id)) continue;

            boolean match = true;
            if (pieceFilter != null) {
                match = ((pieceFilter.flags & PieceHelper.FLAG_MATCH_PIECE_ID) != 0 && otherPieceView.piece.id == pieceFilter.id) ||
                        ((pieceFilter.flags & PieceHelper.FLAG_MATCH_PIECE_COLOR) != 0 && ColorUtils.isAlmostEquals(otherPieceView.colors[0], pieceFilter.color));
            }

            if (pieceView.isConnectedWith(otherPieceView) && match) {
                // Marked before recursing so that cycles between pieces terminate.
                except.put(otherPieceView.colliderMesh.id);
                outConnectedPieces.add(otherPieceView.colliderMesh);

                collectConnectedPieces(otherPieceView, except, pieceFilter, outConnectedPieces);
            }
        }
    }

    @Nullable
    public static Vector3 alignRotationTo90Degrees(@NonNull Quaternion quaternion) {
        boolean isNeedAlign = false;

        Vector3 euler = quaternion.toEulerAngles();

        for (byte axis = 0; axis < 3; axis++) {
            int degrees = (int) Math.round(Math.toDegrees(euler.getValueAt(axis)));
            int absDegrees = Math.abs(degrees);
            if (absDegrees != 0 && absDegrees != 90 && absDegrees != 180) {
                euler.setValueAt(axis, Mathf.toRadians(Mathf.roundTo(degrees, 90)));
                isNeedAlign = true;
            }
        }

        return !isNeedAlign ? null : euler;
    }

    public static boolean isAlignedTo90Degrees(@NonNull Quaternion quaternion) {
        Vector3 euler = quaternion.toEulerAngles();

        for (byte axis = 0; axis < 3; axis++) {
            // Same test as alignRotationTo90Degrees without changing anything: an axis at 89.6
            // degrees rounds to 90 and counts as aligned.
            int degrees = (int) Math.abs(Math.round(Math.toDegrees(euler.getValueAt(axis))));
            if (degrees != 0 && degrees != 90 && degrees != 180) {
                return false;
            }
        }

        return true;
    }

    protected static short getBevelSize(short width, short height) {
        // Both sizes must be at least one cell (32 units) for a bevel of 8; anything smaller gets
        // 4. For example, 32 x 16 gives 4.
        int minSize = SCALE * 1;
        byte max = SCALE / 4;
        return width >= minSize && height  >= minSize ? max : (short) (max / 2f);
    }

    /**
     * Criteria captured from the start piece for collectConnectedPieces: its first colour, its id
     * and the flags selecting which of them must match.
     */
    private static class PieceFilter {
        private int color;
        private int flags;
        private short id;
    }
}
