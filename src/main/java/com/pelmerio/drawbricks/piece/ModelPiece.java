/*
 * Builds pieces whose geometry comes from a loaded model file, and provides a factory that maps a
 * JSON description to the matching piece subclass by filename prefix. Materials are built only
 * after the geometry is loaded, since that load may also supply the model's colors. Depending on
 * the flags, those colors become a reflective material, a palette texture or plain material
 * colors. Meshes become skinned when the geometry carries bone indices. copy carries colors and
 * flags over, and palette textures are released on the GL thread when the piece is destroyed.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.texture.DataTexture;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelPiece extends Piece implements BaseModelPiece {
    /**
     * Raw color entries, resolved against the temporary colors by PieceHelper.parseColors; null
     * means the model has none and the first temporary color is used.
     */
    protected Object[] colors;
    /**
     * When set, the resolved colors go into a data texture built with width argument 16 instead of
     * onto the material.
     */
    protected boolean usePaletteTexture = false;
    protected boolean useReflectionMaterial = false;
    /**
     * False disables face culling, so both sides of each face are drawn.
     */
    protected boolean backfaceCulling = true;

    public ModelPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry getGeometry() {
        // The helper loads the geometry into the inherited cache, and the cached value is
        // returned.
        PieceHelper.loadModelGeometry(this);
        return cachedGeometry;
    }

    /**
     * Needs at least one color. A single color is duplicated, e.g. {c} becomes {c, c}, so the
     * material receives two or more colors.
     */
    public Material createReflectionMaterial(int... temporaryColors) {
        MeshGouraudMaterial material = (MeshGouraudMaterial) super.createMaterial(temporaryColors);
        material.setEnvironmentTexture(helper.getCubeReflectionTexture());
        material.setReflectivity(0.2f);
        if (temporaryColors.length > 1)
            material.setColors(temporaryColors);
        else
            material.setColors(new int[]{temporaryColors[0], temporaryColors[0]});
        return material;
    }

    @Override
    public Material createMaterial(int... temporaryColors) {
        Material material;
        // loading the geometry may also load the model's colors
        getGeometry();
        if (colors != null) {
            int[] colors = PieceHelper.parseColors(this.colors, temporaryColors);
            if (useReflectionMaterial) material = createReflectionMaterial(colors);
            else {
                // Built without colors; they are applied just below as a palette texture or as
                // material colors.
                material = super.createMaterial();
                if (usePaletteTexture)
                    ((MeshMaterial) material).setTexture(DataTexture.fromColors(16, colors));
                else
                    material.setColors(colors);
            }
        } else if (useReflectionMaterial)
            material = createReflectionMaterial(temporaryColors[0]);
        else
            material = super.createMaterial(temporaryColors[0]);
        // Applied after every branch, so all material kinds honour the culling flag.
        if (!backfaceCulling)
            material.setFaceCulling(Material.FaceCulling.NONE);
        return material;
    }

    @Override
    public Mesh createMesh(Material material) {
        Geometry geometry = getGeometry();
        // Bone indices mark an animated model; the skinned mesh uses cull distance index 1.
        if (!geometry.boneIndices.isEmpty()) {
            SkinnedMesh mesh = new SkinnedMesh(geometry, material);
            mesh.setCullDistanceIndex(1);
            return mesh;
        } else return (Mesh) super.createMesh(material);
    }

    /**
     * The first matching filename prefix picks the subclass, then its JSON options are applied.
     * Unmatched names and any JSONException (e.g. a missing "filename" or "elementCount") fall
     * back to a plain ModelPiece, dropping any partly built piece.
     */
    protected static ModelPiece getInstance(PieceHelper helper, JSONObject object) {
        try {
            String filename = object.getString("filename");
            if (filename.startsWith("continuous_track")) {
                ContinuousTrackPiece piece = new ContinuousTrackPiece(helper);
                // Ints are narrowed by casts, so values outside the byte or short range wrap.
                piece.setElementCount((byte) object.getInt("elementCount"));
                if (object.has("power"))
                    piece.setPower((byte) object.getInt("power"));
                return piece;
            } else if (filename.startsWith("vehicle_gun")) {
                VehicleGunPiece piece = new VehicleGunPiece(helper);
                // valueOf throws IllegalArgumentException for an unknown category name; only
                // JSONException is caught here.
                piece.setCategory(VehicleGunPiece.Category.valueOf(object.getString("category")));
                return piece;
            } else if (filename.startsWith("vehicle_wheel")) {
                VehicleWheelPiece piece = new VehicleWheelPiece(helper);
                if (object.has("power"))
                    piece.setPower((byte) object.getInt("power"));
                // An engine force without an explicit power sets power to 10; e.g. a vehicle_wheel
                // entry with engineForce 300 and no power gets force 300 and power 10.
                if (object.has("engineForce")) {
                    piece.setEngineForce((short) object.getInt("engineForce"));
                    if (!object.has("power"))
                        piece.setPower((byte) 10);
                }
                return piece;
            } else if (filename.startsWith("land_vehicle_engine") ||
                    filename.startsWith("aerial_vehicle_engine") ||
                    filename.startsWith("sea_vehicle_engine")) {
                // VehicleEnginePiece.getInstance chooses the engine subclass; the same power and
                // engine-force rules as for wheels follow.
                VehicleEnginePiece piece = VehicleEnginePiece.getInstance(helper, object);
                if (object.has("power"))
                    piece.setPower((byte) object.getInt("power"));
                if (object.has("engineForce")) {
                    piece.setEngineForce((short) object.getInt("engineForce"));
                    if (!object.has("power"))
                        piece.setPower((byte) 10);
                }
                return piece;
            } else if (filename.startsWith("motorcycle"))
                return new MotorcyclePiece(helper);
            else if (filename.startsWith("windshield")) {
                WindshieldPiece piece = new WindshieldPiece(helper);
                piece.setPerforated(object.optBoolean("perforated", false));
                return piece;
            } else if (filename.startsWith("pinball_machine"))
                return new PinballMachinePiece(helper);
            else if (filename.startsWith("socket"))
                return new SocketPiece(helper);
            else if (filename.startsWith("chess_board"))
                return new ChessBoardPiece(helper);
            else if (filename.startsWith("horn"))
                return new HornPiece(helper);
            else if (filename.startsWith("foosball_table"))
                return new FoosballTablePiece(helper);
            else if (filename.startsWith("rotator"))
                return new RotatorPiece(helper);
            else if (filename.startsWith("hinge"))
                return new HingePiece(helper);
            else if (filename.startsWith("shock_absorber"))
                return new ShockAbsorberPiece(helper);
            else if (filename.startsWith("piston"))
                return new PistonPiece(helper);
            else if (filename.startsWith("semaphore"))
                return new SemaphorePiece(helper);
            else if (filename.startsWith("thruster"))
                return new ThrusterPiece(helper);
            else if (filename.startsWith("radio"))
                return new RadioPiece(helper);
            else if (filename.startsWith("camera"))
                return new CameraPiece(helper);
            else if (filename.startsWith("air_hockey_table"))
                return new AirHockeyTablePiece(helper);
            else if (filename.startsWith("rock_crystal"))
                return new RockCrystalPiece(helper);
            else if (filename.startsWith("tv"))
                return new TVPiece(helper);
            else if (filename.startsWith("chain_link"))
                return new ChainLinkPiece(helper);
            else if (filename.startsWith("door"))
                return new DoorPiece(helper);
            else if (filename.startsWith("cockpit"))
                return new CockpitPiece(helper);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ModelPiece(helper);
    }

    public void setBackfaceCulling(boolean backfaceCulling) {
        this.backfaceCulling = backfaceCulling;
    }

    public boolean isBackfaceCulling() {
        return backfaceCulling;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // The source must be a ModelPiece. The colors array is cloned so the copy has its own
        // array, though the elements are shared.
        ModelPiece modelPiece = (ModelPiece) source;
        colors = modelPiece.colors != null ? modelPiece.colors.clone() : null;
        backfaceCulling = modelPiece.backfaceCulling;
        useReflectionMaterial = modelPiece.useReflectionMaterial;
        usePaletteTexture = modelPiece.usePaletteTexture;
        return this;
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        // Only palette-textured materials are released here, on the GL thread through queueEvent;
        // without a GL view nothing is queued.
        if (usePaletteTexture) {
            GLView glView = helper.getGLView();
            if (glView == null) return;
            glView.queueEvent(pieceView.viewMesh.getMaterial()::onDestroy);
        }
    }

    @Override
    public void setColors(Object[] colors) {
        // Stored as given, without copying.
        this.colors = colors;
    }

    @Override
    public void setUseReflectionMaterial(boolean useReflectionMaterial) {
        this.useReflectionMaterial = useReflectionMaterial;
    }

    @Override
    public void setMarkers(ArrayList<Marker> markers) {
        this.markers = markers;
    }

    @Override
    public boolean isUseInstancedMesh() {
        String filenameWithoutExtension = getFilenameWithoutExtension();
        // Instancing needs the helper's setting and an exact name from this list, e.g. "tree3" but
        // not "tree2".
        return helper.isUseInstancedMesh() &&
                (filenameWithoutExtension.equals("tree3")
                        || filenameWithoutExtension.equals("tree4")
                        || filenameWithoutExtension.equals("tree5")
                        || filenameWithoutExtension.equals("tree6")
                        || filenameWithoutExtension.equals("cactus")
                        || filenameWithoutExtension.equals("grass")
                        || filenameWithoutExtension.equals("grass_mat")
                        || filenameWithoutExtension.equals("rock")
                        || filenameWithoutExtension.equals("rock2"));
    }

    @Override
    public boolean isCanConvertToDynamic() {
        String filenameWithoutExtension = getFilenameWithoutExtension();
        // Prefix match, so "tree2", "rock_crystal" and "cactus" all qualify while "grass" does
        // not.
        return filenameWithoutExtension.startsWith("tree")
                || filenameWithoutExtension.startsWith("cactus")
                || filenameWithoutExtension.startsWith("rock");
    }
}
