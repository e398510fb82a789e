package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * The ground grid of the editor: a square from -size to size on x and z at y = 0, one cell per
 * piece unit (PieceHelper.SCALE). Unless its size is fixed it grows with the pieces placed on it.
 * Besides the drawn mesh it has a ghost mesh, never drawn, that sits in the activity's objects so
 * that taps on the empty ground hit something.
 */
public class VisualGrid {
    public static final int MIN_SIZE = 512;
    /**
     * The size grows in steps of this many units, with at least MARGIN left around the pieces.
     */
    public static final int SIZE_STEP = 512;
    public static final int MARGIN = 128;
    public static final int LINE_COLOR = 0x545454;

    protected final MainActivity activity;
    protected final Mesh mesh;
    public final Mesh ghostMesh;
    protected final Texture texture;
    protected int size = MIN_SIZE;
    private boolean fixedSize = false;

    public VisualGrid(MainActivity activity) {
        this.activity = activity;
        texture = createTexture();
        MeshMaterial material = new MeshMaterial(texture);
        material.setEnableLighting(false);
        material.setTransparent(true);
        // Drawn under the pieces that lie on the ground.
        material.setPolygonOffset(true);
        material.setPolygonOffsetFactor(1f);
        material.setPolygonOffsetUnits(1f);
        if (useTextureAsMask()) {
            material.setColor(LINE_COLOR);
            material.setTextureCombine(Material.TextureCombine.MULTIPLY);
        }
        mesh = new Mesh(null, material);
        mesh.setFrustumCulling(false);
        ghostMesh = new Mesh();
        update();
    }

    /**
     * A cell with a line on two of its edges, repeated over the grid.
     */
    protected Texture createTexture() {
        final int cell = 32;
        DataTexture dataTexture = new DataTexture(cell, cell, Format.RGBA8);
        for (int i = 0; i < cell; i++) {
            dataTexture.setPixel(i, 0, 0x40000000);
            dataTexture.setPixel(0, i, 0x40000000);
        }
        dataTexture.setWrapMode(WrapMode.REPEAT);
        dataTexture.setFilter(Filter.NEAREST);
        return dataTexture;
    }

    /**
     * With a mask texture the material colour draws the lines where the texture is opaque.
     */
    protected boolean useTextureAsMask() {
        return false;
    }

    public boolean isFixedSize() {
        return fixedSize;
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
    }

    public int getSize() {
        return size;
    }

    /**
     * Takes effect with update().
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Rebuilds the grid for the current size.
     */
    public void update() {
        Geometry geometry = new PlaneGeometry(size * 2f, size * 2f).rotateX((float) (-Math.PI / 2));
        Geometry oldGeometry = mesh.getGeometry();
        mesh.setGeometry(geometry);
        ghostMesh.setGeometry(geometry);
        // One texture cell per piece unit.
        texture.scale.set(size * 2f / PieceHelper.SCALE, size * 2f / PieceHelper.SCALE);
        // The activity has no view yet while its first grid is built.
        if (activity.getGLView() != null) {
            if (oldGeometry != null) {
                activity.getGLView().queueEvent(oldGeometry::onDestroy);
            }
            activity.render();
        }
    }

    /**
     * Fits the grid to the pieces of the scene: it grows or shrinks to cover them all, never below
     * MIN_SIZE. A fixed size grid does not change.
     */
    public void expand() {
        if (isFixedSize()) return;
        Box3 box = new Box3();
        Box3 pieceBox = new Box3();
        synchronized (activity.objects) {
            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object)) continue;
                box.union(((PieceView) object.getTag()).computeBoundingBox(pieceBox, true));
            }
        }
        resize(computeSize(box));
    }

    /**
     * Grows the grid, if needed, so that it also covers the box.
     */
    public void expand(Box3 box) {
        if (isFixedSize()) return;
        resize(Math.max(size, computeSize(box)));
    }

    private void resize(int newSize) {
        if (newSize != size) {
            size = newSize;
            update();
        }
    }

    /**
     * The smallest size covering the box on x and z with a margin, in SIZE_STEP steps.
     */
    private static int computeSize(Box3 box) {
        if (box.min.x > box.max.x) return MIN_SIZE;
        float extent = Math.max(Math.max(Math.abs(box.min.x), Math.abs(box.max.x)),
                Math.max(Math.abs(box.min.z), Math.abs(box.max.z))) + MARGIN;
        return Math.max(MIN_SIZE, (int) Math.ceil(extent / SIZE_STEP) * SIZE_STEP);
    }

    /**
     * Shows the grid and makes the empty ground tappable.
     */
    public void addToScene() {
        if (mesh.getParent() == null) {
            activity.getScene().addChild(mesh);
        }
        if (!activity.objects.contains(ghostMesh)) {
            activity.objects.add(ghostMesh);
        }
        activity.render();
    }

    public void removeFromScene() {
        mesh.remove();
        activity.objects.remove(ghostMesh);
        activity.render();
    }
}
