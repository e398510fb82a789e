package com.pelmerio.bricks3dengine.controls;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;

import java.util.ArrayList;

/**
 * Sizes a rectangle lying on a surface: the rectangle is centred on the position, in the plane
 * whose normal is direction, and is size.x wide and size.y high. Four handles on its edges
 * (buttons 3 right, 4 top, 5 left, 6 bottom) resize it symmetrically when dragged, within
 * minSize..maxSize and in steps of the grid size when snapping; two buttons above its corners
 * confirm (1, right) and discard (2, left) when tapped. Handles keep the same size on screen
 * (handleSize and buttonSize pixels). The listener hears the id of each button tapped or handle
 * moved. sizeViewMultiplier converts the size into the units it is shown in (getViewSize).
 */
public class Transform2DControls {

    public static final int BUTTON_CONFIRM = 1;
    public static final int BUTTON_DISCARD = 2;
    public static final int HANDLE_RIGHT = 3;
    public static final int HANDLE_TOP = 4;
    public static final int HANDLE_LEFT = 5;
    public static final int HANDLE_BOTTOM = 6;

    public final Vector3 size = new Vector3(64, 64, 64);
    public final Vector3 minSize = new Vector3(0, 0, 0);
    public final Vector3 maxSize = new Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
    /**
     * Normal of the surface the rectangle lies on (unit length).
     */
    public final Vector3 direction = new Vector3(0, 0, 1);

    private final PerspectiveCamera camera;
    private final Vector3 position = new Vector3();
    private final Raycaster raycaster = new Raycaster();
    private final Object3D container = new Object3D();
    private final ArrayList<Object3D> buttons = new ArrayList<>();
    private Line outline;

    private int color = 0xFFFFFF;
    private float sizeViewMultiplier = 1f;
    private boolean snapToGrid = false;
    private float gridSize = 1f;
    private float handleSize = 24f;
    private float buttonSize = 24f;
    private OnButtonClickListener onButtonClickListener;

    private boolean initialized = false;
    private boolean needsUpdate = true;
    private int activeButton = 0;

    public Transform2DControls(PerspectiveCamera camera) {
        this.camera = camera;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSizeViewMultiplier(float sizeViewMultiplier) {
        this.sizeViewMultiplier = sizeViewMultiplier;
    }

    /**
     * The size in display units: size times sizeViewMultiplier.
     */
    public Vector3 getViewSize(Vector3 target) {
        target.set(size.x * sizeViewMultiplier, size.y * sizeViewMultiplier, size.z * sizeViewMultiplier);
        return target;
    }

    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    public void setGridSize(float gridSize) {
        this.gridSize = gridSize;
    }

    public void setHandleSize(float handleSize) {
        this.handleSize = handleSize;
    }

    public void setButtonSize(float buttonSize) {
        this.buttonSize = buttonSize;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The live centre; changes to it show at the next update.
     */
    public Vector3 getPosition() {
        return position;
    }

    public void setPosition(Vector3 position) {
        this.position.copy(position);
        needsUpdate = true;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * Builds the handles on first use and shows them in the scene.
     */
    public void addToScene(Context context, Scene scene) {
        if (outline == null) build();
        scene.addChild(container);
        initialized = true;
        update(true);
    }

    public void removeFromScene() {
        container.remove();
        initialized = false;
        activeButton = 0;
    }

    private void build() {
        LineMaterial lineMaterial = new LineMaterial();
        ArrayList<Integer> colors = new ArrayList<>();
        for (int i = 0; i < 5; i++) colors.add(color);
        lineMaterial.setColors(colors);
        lineMaterial.setLineWidth(2f);
        lineMaterial.setDepthTest(false);
        outline = new Line(new Geometry().setVertices(new float[15]), lineMaterial);
        outline.setLineStrip(true);
        outline.getGeometry().vertices.setDynamic(true);
        outline.setRenderOrder(1);
        container.addChild(outline);

        PlaneGeometry square = new PlaneGeometry(1, 1);
        MeshMaterial handleMaterial = new MeshMaterial(color);
        handleMaterial.setDepthTest(false);
        addButton(BUTTON_CONFIRM, square, new MeshMaterial(0x4CAF50));
        addButton(BUTTON_DISCARD, square, new MeshMaterial(0xF44336));
        for (int id = HANDLE_RIGHT; id <= HANDLE_BOTTOM; id++) {
            addButton(id, square, handleMaterial);
        }
    }

    private void addButton(int id, Geometry geometry, MeshMaterial material) {
        material.setDepthTest(false);
        Mesh mesh = new Mesh(geometry, material);
        mesh.setTag(id);
        mesh.setRenderOrder(2);
        buttons.add(mesh);
        container.addChild(mesh);
    }

    /**
     * Places the rectangle and the handles; without force only after a change.
     */
    public void update(boolean force) {
        if (!initialized || outline == null || (!needsUpdate && !force)) return;
        needsUpdate = false;

        // The plane's axes: u to the right, v up, direction out of the surface.
        Vector3 n = direction.clone().normalize();
        Vector3 u = Math.abs(n.y) > 0.99f ? new Vector3(1, 0, 0) : new Vector3(0, 1, 0).cross(n).normalize();
        Vector3 v = n.clone().cross(u).normalize();

        // Slightly off the surface, so the outline is not hidden in it.
        container.position.set(position.x + n.x * 0.5f, position.y + n.y * 0.5f, position.z + n.z * 0.5f);
        float[] basis = {u.x, u.y, u.z, 0, v.x, v.y, v.z, 0, n.x, n.y, n.z, 0, 0, 0, 0, 1};
        Object3D.setQuaternionFromRotationMatrix(basis, container.quaternion);

        float w = size.x / 2f;
        float h = size.y / 2f;
        Geometry geometry = outline.getGeometry();
        geometry.vertices.put(new float[]{-w, -h, 0, w, -h, 0, w, h, 0, -w, h, 0, -w, -h, 0});
        geometry.vertices.setNeedsUpdate(true);

        // Constant size on screen: world units per pixel at the rectangle's distance.
        float distance = camera.position.distanceTo(position);
        float screenHeight = Math.max(1f, Resources.getSystem().getDisplayMetrics().heightPixels);
        float pixel = 2f * distance * camera.getTanAngle() / screenHeight;
        float handle = handleSize * pixel;
        float button = buttonSize * pixel;

        for (Object3D mesh : buttons) {
            int id = (Integer) mesh.getTag();
            float scale = id <= BUTTON_DISCARD ? button : handle;
            mesh.scale.set(scale, scale, 1);
            switch (id) {
                case BUTTON_CONFIRM:
                    mesh.position.set(w + button, h + button, 0);
                    break;
                case BUTTON_DISCARD:
                    mesh.position.set(-w - button, h + button, 0);
                    break;
                case HANDLE_RIGHT:
                    mesh.position.set(w, 0, 0);
                    break;
                case HANDLE_TOP:
                    mesh.position.set(0, h, 0);
                    break;
                case HANDLE_LEFT:
                    mesh.position.set(-w, 0, 0);
                    break;
                case HANDLE_BOTTOM:
                    mesh.position.set(0, -h, 0);
                    break;
            }
        }
        container.updateMatrix();
    }

    /**
     * Returns false when the controls took the event (a handle or button was touched), so the
     * caller leaves it alone; true otherwise.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!initialized) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            activeButton = pick(event);
            return activeButton == 0;
        }
        if (activeButton == 0) return true;

        if (action == MotionEvent.ACTION_MOVE) {
            if (activeButton >= HANDLE_RIGHT) resize(event);
        } else if (action == MotionEvent.ACTION_UP) {
            int tapped = activeButton;
            activeButton = 0;
            if (tapped <= BUTTON_DISCARD && pick(event) == tapped && onButtonClickListener != null) {
                onButtonClickListener.onButtonClick(tapped);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            activeButton = 0;
        }
        return false;
    }

    private int pick(MotionEvent event) {
        raycaster.setFromMotionEventAndCamera(event, camera);
        raycaster.setBackfaceCulling(false);
        RaycastHit<Object3D> hit = raycaster.intersectObjects(buttons);
        return hit.hasHit ? (Integer) hit.object.getTag() : 0;
    }

    private void resize(MotionEvent event) {
        raycaster.setFromMotionEventAndCamera(event, camera);
        Vector3 n = direction.clone().normalize();
        float denominator = n.dot(raycaster.direction);
        if (Math.abs(denominator) < 1e-6f) return;
        float t = (n.x * (position.x - raycaster.origin.x) + n.y * (position.y - raycaster.origin.y)
                + n.z * (position.z - raycaster.origin.z)) / denominator;
        if (t < 0) return;
        Vector3 point = new Vector3(raycaster.origin.x + raycaster.direction.x * t - position.x,
                raycaster.origin.y + raycaster.direction.y * t - position.y,
                raycaster.origin.z + raycaster.direction.z * t - position.z);
        Vector3 u = Math.abs(n.y) > 0.99f ? new Vector3(1, 0, 0) : new Vector3(0, 1, 0).cross(n).normalize();
        Vector3 v = n.clone().cross(u).normalize();

        if (activeButton == HANDLE_RIGHT || activeButton == HANDLE_LEFT) {
            size.x = limit(2 * Math.abs(point.dot(u)), minSize.x, maxSize.x);
        } else {
            size.y = limit(2 * Math.abs(point.dot(v)), minSize.y, maxSize.y);
        }
        needsUpdate = true;
        update(false);
        if (onButtonClickListener != null) onButtonClickListener.onButtonClick(activeButton);
    }

    private float limit(float value, float min, float max) {
        if (snapToGrid && gridSize > 0) value = Math.round(value / gridSize) * gridSize;
        return Math.max(min, Math.min(max, value));
    }

    public interface OnButtonClickListener {
        void onButtonClick(int buttonId);
    }
}
