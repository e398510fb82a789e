/*
 * Holds the configuration of one brick type (size in pixels at 32 per block unit, collider kind,
 * scale limits, group, markers, premium pack) and builds the render objects a PieceView uses from
 * it. getGeometry caches what createGeometry returns, mirrored on X for types ending in
 * "-mirrored", until setDimension clears the cache. createMesh and createMaterial build on that
 * geometry, and onCreate and onDestroy adjust the view's material and release geometry through the
 * helper's scene and GLView. The base versions of hooks such as createGeometry, canMirror and
 * getSnappingPoints return null, false or defaults for subclasses to override, and clone rebuilds
 * an instance by reflection and then calls copy.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.animation.PieceListAnimation;
import com.pelmerio.drawbricks.app.DebugMode;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * É o objeto puro que define as características da peça.
 */
@SuppressWarnings({"unused", "Convert2Diamond"})
public class Piece implements com.pelmerio.bricks3dengine.core.Cloneable<Piece> {

    // Fallback scale limits returned by getMinScale and getMaxScale when the piece sets none of
    // its own.
    public static final Vector3 globalMinScale = new Vector3(0.5f);
    public static final Vector3 globalMaxScale = new Vector3(16.0f);

    public enum ColliderType {NONE, BOX, SPHERE, CAPSULE, POLYHEDRON, TRIMESH, CYLINDER, WHEEL, MODEL, GEAR}

    public enum ScaleMode {NON_UNIFORM, ALL_UNIFORM, XZ_UNIFORM, XY_UNIFORM, YZ_UNIFORM}

    private static final DecimalFormat decimalFormat = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.ENGLISH));
    public final PieceHelper helper;

    // Stays -1 until set; it also names the image asset that getImage loads.
    protected short id = -1;
    protected String type;
    protected String filename;
    protected ColliderType colliderType = ColliderType.BOX;
    protected Interaction.Mode interactionMode;
    // Sizes are in pixels, with 32 pixels per block unit, so 64 is two units.
    protected short width = 64;
    protected short height = 64;
    protected short depth = 64;
    protected boolean canBeUsedInVehicle = true;
    protected short powerFactor;
    protected boolean enabled = true;
    protected ScaleMode scaleMode;
    protected float scaleStep = 0.5f;
    protected Vector3 minScale;
    protected Vector3 maxScale;
    protected boolean dynamic = false;
    // A value of -1 means the piece belongs to no group; PieceAdapter lists such pieces at the top
    // level.
    protected byte group = -1;
    protected boolean groupCover;
    protected byte premiumPack;
    protected ArrayList<Marker> markers;
    private String animationName;
    private Bitmap image;
    // Built lazily by getGeometry and cleared by setDimension. If createGeometry returns null,
    // nothing is cached and the next call tries again.
    protected Geometry cachedGeometry;

    /**
     * Construtor padrão.
     */
    public Piece(PieceHelper helper) {
        this.helper = helper;
    }

    public short getId() {
        return id;
    }

    public short getGroup() {
        return group;
    }

    public boolean isGroupCover() {
        return groupCover;
    }

    public void setGroupCover(boolean value) {
        groupCover = value;
    }

    public byte getPremiumPack() {
        return premiumPack;
    }

    /**
     * Retorna o tipo de peça.
     */
    public String getType() {
        return type;
    }

    /**
     * Retorna um nome que se refere a peça.
     */
    public String getName() {
        String filenameWithoutExtension = getFilenameWithoutExtension();
        // With no usable filename the dimensions take its place, so type "brick" with a 64x32x64
        // size and no file gives "brick-2x2x1".
        if (filenameWithoutExtension.isEmpty()) filenameWithoutExtension = getDimensionAsString();
        return type + "-" + filenameWithoutExtension;
    }

    /**
     * Retorna o nome do arquivo sem a extensão.
     */
    public String getFilenameWithoutExtension() {
        // Only a trailing lowercase extension is stripped: "wheel.obj" gives "wheel", but
        // "wheel.OBJ" stays whole.
        return filename == null || filename.isEmpty() ? "" : filename.replaceAll("\\.[a-z]+$", "");
    }

    /**
     * Define o nome do arquivo da peça.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Retorna o nome do arquivo.
     */
    public String getFilename() {
        return filename;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public short getDepth() {
        return depth;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Verifica se a peça pode ser usada na montagem de um veículo.
     */
    public boolean isCanBeUsedInVehicle() {
        return canBeUsedInVehicle;
    }

    public void setCanBeUsedInVehicle(boolean value) {
        canBeUsedInVehicle = value;
    }

    public ColliderType getColliderType() {
        return colliderType;
    }

    public Interaction.Mode getInteractionMode() {
        return interactionMode;
    }

    public void setInteractionMode(Interaction.Mode interactionMode) {
        this.interactionMode = interactionMode;
    }

    public Geometry getGeometry() {
        if (cachedGeometry == null) {
            cachedGeometry = createGeometry();
            // Mirroring happens once, when the geometry is built, so the cached copy is already
            // mirrored for "-mirrored" types.
            if (isMirrored()) cachedGeometry.mirrorX();
        }
        return cachedGeometry;
    }

    /**
     * Cria uma nova geometria para a peça.
     */
    public Geometry createGeometry() {
        return null;
    }

    /**
     * Cria uma nova malha utilizando as propriedades e a geometria de acordo com as dimensões da peça.
     */
    public Object3D createMesh(Material material) {
        Mesh mesh = new Mesh(getGeometry(), material);
        // Assigns the mesh to cull distance group 1.
        mesh.setCullDistanceIndex(1);
        return mesh;
    }

    public Vector3 getRotationPivot(Vector3 point, PieceView view) {
        return null;
    }

    public float getRotationStep(Vector3 point, PieceView view) {
        // The default step is a quarter turn (90 degrees), whatever point or view is given.
        return (float) Math.PI / 2;
    }

    /**
     * The size in whole blocks of 32 as "WxHxD" (width x height x depth): 64x32x128 gives "2x1x4".
     */
    public String getDimension() {
        // Integer division truncates, so a width of 48 pixels counts as 1 block.
        return width / 32 + "x" + height / 32 + "x" + depth / 32;
    }

    /**
     * Raises (above 0) or lowers (below 0) by tenths the engine force of a vehicle built with
     * this piece (VehicleUtils); 0 for none.
     */
    public short getPowerFactor() {
        return powerFactor;
    }

    /**
     * Retorna a dimensão da peça como string (largura x profundidade x altura).
     */
    public String getDimensionAsString() {
        // The order is width, depth, height, unlike getDimension. The "0.#" format with English
        // symbols keeps one decimal and a dot separator: 48x16x64 pixels (width, height, depth)
        // gives "1.5x2x0.5".
        return decimalFormat.format(width / 32f) + "x" + decimalFormat.format(depth / 32f)
                + "x" + decimalFormat.format(height / 32f);
    }

    /**
     * Define as dimensões da peça usando variáveis do tipo short.
     *
     * @param width  Em pixels.
     * @param height Em pixels.
     * @param depth  Em pixels.
     */
    public void setDimension(short width, short height, short depth) {
        // Clears the cache first so that the next getGeometry call rebuilds the geometry at the
        // new size.
        cachedGeometry = null;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    /**
     * Define as dimensões da peça usando variáveis do tipo float.
     *
     * @param width  Em escala original.
     * @param depth  Em escala original.
     * @param height Em escala original.
     */
    public void setDimension(float width, float depth, float height) {
        // The float overload takes depth before height and converts from block units to pixels by
        // truncation: (1.5, 2, 0.5) stores width 48, height 16 and depth 64.
        setDimension((short) (width * 32), (short) (height * 32), (short) (depth * 32));
    }

    public boolean isMirrored() {
        return type.endsWith("-mirrored");
    }

    /**
     * Chamada quando a peça é pintada.
     */
    public boolean onPaint(PieceView target, float alpha, int... colors) {
        return true;
    }

    public void onTransform(PieceView target) {
    }

    public Bitmap getImage() {
        // The bitmap is reloaded from assets when it was never loaded or has been recycled
        // elsewhere.
        if (image == null || image.isRecycled()) {
            image = ImageUtils.getBitmapFromAsset(helper.context, "piece_image/" + id + ".png");
        }
        return image;
    }

    /**
     * Cria um novo material com base na cor.
     */
    public Material createMaterial(int... colors) {
        // The first color is used when one is given; otherwise the material is white. Any further
        // colors are ignored here.
        int color = colors != null && colors.length > 0 ? colors[0] : 0xffffff;
        MeshGouraudMaterial material = new MeshGouraudMaterial(color);
        material.setSpecularColor(0x606060);
        material.setShininess(30.0f);
        return material;
    }

    /**
     * Compara os dados configurados da peça.
     */
    public boolean equals(Piece piece) {
        // This overloads equals rather than overriding equals(Object). It is false whenever either
        // side is a TransformablePiece, and otherwise requires the same type and the same three
        // sizes. Filenames count only when both are non-null, so a piece without a filename
        // matches one with any filename.
        return !(
                this instanceof TransformablePiece
                        || (piece instanceof TransformablePiece)
                        || !type.equals(piece.type)
                        || width != piece.width
                        || height != piece.height
                        || depth != piece.depth
                        || filename != null && piece.filename != null && !filename.equals(piece.filename)
        );
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isCanConvertToDynamic() {
        return false;
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(ScaleMode value) {
        scaleMode = value;
    }

    public Vector3 getMinScale() {
        // A piece without its own limits shares the static global vectors.
        return minScale == null ? globalMinScale : minScale;
    }

    public void setMinScale(Vector3 value) {
        minScale = value;
    }

    public Vector3 getMaxScale() {
        return maxScale == null ? globalMaxScale : maxScale;
    }

    public void setMaxScale(Vector3 value) {
        maxScale = value;
    }

    public float getScaleStep() {
        return scaleStep;
    }

    public void setScaleStep(float value) {
        scaleStep = value;
    }

    /**
     * Remove a geometria da memória caso não esteja sendo usada por outro objeto. Chamada quando a peça é destruída.
     */
    public void onDestroy(final PieceView view) {
        GLView glView = helper.getGLView();
        // Nothing is released without a GLView or a view mesh.
        if (glView == null || view.viewMesh == null) return;
        Geometry geometry = view.viewMesh.getGeometry();
        // Only scalable pieces are checked, and only when the view's geometry is not the shared
        // cached one, that is, a geometry built for this view alone.
        if (scaleMode != null && geometry != null && cachedGeometry != geometry) {
            Object3D scene = helper.getScene();
            final AtomicBoolean isUnused = new AtomicBoolean(true);
            scene.forEach(object3D -> {
                // The view being destroyed is skipped so that its own use of the geometry does not
                // keep the geometry alive.
                if (object3D == view.viewMesh) return true;
                Geometry objectGeometry = object3D.getGeometry();
                if (objectGeometry instanceof InstancedGeometry) {
                    // Instanced meshes are compared through their base geometry, since that is
                    // what they share.
                    objectGeometry = ((InstancedGeometry) objectGeometry).getBaseGeometry();
                }
                if (objectGeometry == geometry) {
                    isUnused.set(false);
                    // Returns false once another object uses the geometry, which leaves isUnused
                    // false.
                    return false;
                }
                return true;
            });
            if (isUnused.get()) {
                // The geometry is freed through queueEvent on the GL view rather than directly on
                // the calling thread.
                glView.queueEvent(geometry::onDestroy);
            }
        }
    }

    /**
     * Chamada quando a peça é criada.
     */
    public void onCreate(final PieceView pieceView) {
        // Opacity comes from the alpha of the first color: alpha 0x80 gives about 0.50, which lies
        // in the 0.45 to 0.95 band and switches the material to weighted blended transparency.
        // Alpha 0xFF (1.0) or 0x40 (0.25) leaves the material unchanged.
        float opacity = Color.alpha(pieceView.colors[0]) / 255.0f;
        if (opacity >= 0.45f && opacity <= 0.95f && pieceView.acceptsTransparency()) {
            Material viewObjectMaterial = pieceView.viewMesh.getMaterial();
            viewObjectMaterial.setOpacity(opacity);
            viewObjectMaterial.setTransparency(Material.Transparency.WEIGHTED_BLENDED);
        }
        if (DebugMode.isEnabled(DebugMode.PIECE_COLLIDER)) {
            Material material = DebugDraw.createMaterial(id);
            // Each collider shape gets its own debug mesh in the scene.
            for (final Shape shape : pieceView.colliderShape.shapes) {
                Mesh mesh = new Mesh(shape.toGeometry(), material) {
                    @Override
                    public void updateMatrix() {
                        // Copying the collider mesh's position and rotation before each matrix
                        // update keeps the debug shape on top of the collider as it moves.
                        position.copy(pieceView.colliderMesh.position);
                        quaternion.copy(pieceView.colliderMesh.quaternion);
                        super.updateMatrix();
                    }
                };
                mesh.setName("debugObject-Piece-" + mesh.id);
                helper.getScene().addChild(mesh);
            }
        }
    }

    /**
     * Verifica se a peça usa malha instanciada.
     */
    public boolean isUseInstancedMesh() {
        return false;
    }

    /**
     * Verifica se a peça pode ser espelhada.
     */
    public boolean canMirror() {
        return false;
    }

    /**
     * Chamado quando a peça é espelhada. Substitui a peça pela versão espelhada quando possível.
     */
    public void onMirror(PieceView view, Vector3 up, Vector3 forward, Vector3 normal) {
        // Always false in the base class, so only subclasses that allow mirroring swap the piece.
        if (canMirror()) {
            Piece mirrorPiece = helper.getMirrorPieceFor(this);
            // The view's scale and config attributes are carried over to the mirrored piece; when
            // an attribute is absent, null is passed instead.
            Vector3 scale = view.hasAttribute("scale") ? (Vector3) view.getAttribute("scale") : null;
            ContentValues config = view.hasAttribute("config") ? (ContentValues) view.getAttribute("config") : null;
            view.update(mirrorPiece, null, null, scale, config);
        }
    }

    /**
     * Retorna uma nova peça a partir dos dados definidos nesta.
     */
    @Override
    public Piece clone() {
        try {
            // The runtime class must have a public constructor that takes a PieceHelper, otherwise
            // the result is null. The new instance is filled by copy, so it starts with no cached
            // geometry, image or animation name.
            return getClass().getConstructor(PieceHelper.class).newInstance(helper).copy(this);
        } catch (InvocationTargetException | IllegalAccessException | InstantiationException | NoSuchMethodException ignored) {
            return null;
        }
    }

    public void reset() {
    }

    @Override
    public Piece copy(Piece source) {
        type = source.type;
        id = source.id;
        filename = source.filename;
        colliderType = source.colliderType;
        width = source.width;
        height = source.height;
        depth = source.depth;
        canBeUsedInVehicle = source.canBeUsedInVehicle;
        powerFactor = source.powerFactor;
        enabled = source.enabled;
        scaleMode = source.scaleMode;
        scaleStep = source.scaleStep;
        // The scale vectors and the marker list are assigned by reference, so the copy shares them
        // with the source.
        minScale = source.minScale;
        maxScale = source.maxScale;
        dynamic = source.dynamic;
        group = source.group;
        groupCover = source.groupCover;
        interactionMode = source.interactionMode;
        premiumPack = source.premiumPack;
        markers = source.markers;
        return this;
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    public ArrayList<Marker> getMarkersWithTag(String tag) {
        // Returns null when the piece has no markers, but an empty list when markers exist and
        // none carries the tag.
        if (markers == null) return null;
        ArrayList<Marker> result = new ArrayList<>(1);
        for (Marker marker : markers) {
            if (marker.tag != null && marker.tag.equals(tag)) result.add(marker);
        }
        return result;
    }

    public Marker getMarkerByName(String name) {
        if (markers == null) return null;
        for (Marker marker : markers) {
            if (marker.name.equals(name)) return marker;
        }
        return null;
    }

    public Marker getClosestMarker(Vector3 point, Object3D object3D) {
        // A single marker is returned without measuring, even if it has vertices. The markers list
        // must not be null here.
        if (markers.size() == 1) return markers.get(0);
        float lastDistance = Float.MAX_VALUE;
        Marker closestMarker = null;
        Vector3 markerCenter = new Vector3();
        for (Marker marker : markers) {
            // Markers that have vertices are never candidates; if all markers have them, the
            // result is null.
            if (marker.vertices != null) continue;
            // The marker centre is moved into world space by the object's position and rotation
            // before the distance is measured.
            marker.getCenter(markerCenter)
                    .transform(object3D.position, object3D.quaternion);
            float currentDistance = markerCenter.distanceTo(point);
            if (currentDistance < lastDistance) {
                closestMarker = marker;
                lastDistance = currentDistance;
            }
        }
        return closestMarker;
    }

    /**
     * Define o nome da animação da peça.
     */
    public void setAnimationName(String name) {
        animationName = name;
    }

    public String getAnimationName() {
        return animationName;
    }

    public PieceListAnimation instantiatePieceAnimation() {
        if (animationName == null) return null;
        try {
            // The class name is built from the package name plus ".animation.", the animation
            // name, and "PieceAnimation": "Door" resolves to
            // "<package>.animation.DoorPieceAnimation". That class needs a no-argument
            // constructor, and any failure to find or create it yields null.
            String className = animationName + "PieceAnimation";
            String packageName = helper.context.getPackageName() + ".animation.";
            return (PieceListAnimation) Class.forName(packageName + className).newInstance();
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Retorna os pontos de encaixe da peça.
     */
    public ArrayList<Pair<Vector3, Vector3>> getSnappingPoints(final PieceView pieceView, ArrayList<Class> ignoredPieceTypes) {
        return null;
    }
}
