/*
 * Base for tools that show an on-screen gizmo over selected pieces: textured button meshes and
 * three circle lines grouped in one container. The container is placed at the midpoint of the
 * selected objects and reoriented and scaled toward the camera every time its matrix updates.
 * Selection goes through setActiveObject or setActiveObjects, which highlight the pieces and
 * rebuild the gizmo through hide then update. onActionDown raycasts against the button meshes and
 * lets onButtonTouchDown choose between a drag and a click. onActionMove passes per-move deltas on
 * a plane, and onActionUp passes the release point on the button. The container is built once and
 * reused until setButtons swaps the button set.
 */
package com.pelmerio.drawbricks.tool;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.CircleGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TransformControlsTool extends Tool {

    /**
     * Holds only the button meshes, which are the raycast targets in onActionDown. The circle
     * lines are not included, so they cannot be pressed.
     */
    private final ArrayList<Object3D> objects = new ArrayList<>();
    /**
     * True while the container is in the scene. hide() returns early when it is false.
     */
    protected boolean visible = false;
    private final float CONTROL_ARROW_OPACITY = 0.75f;
    protected Object3D container;
    protected List<Object3D> activeObjects;
    /**
     * Set when onButtonTouchDown returns true. It gates the move and release handling for the
     * current drag.
     */
    private boolean handleButtonTouchMove = false;
    /**
     * Previous intersection with the drag plane. It is null at the start of each drag, so the
     * first move reports a delta of zero.
     */
    private Vector3 buttonTouchPoint;
    private Button activeButton;
    private Button[] buttons;

    public TransformControlsTool(MainActivity activity, Button[] buttons) {
        super(activity);

        this.buttons = buttons;
    }

    public void update() {
        // The gizmo is built only on the first call. Later calls just reset opacities and move it.
        if (container == null) {
            Vector3 direction = new Vector3();
            Quaternion lineQuaternion = new Quaternion();

            // The anonymous container overrides updateMatrix to turn the circle lines toward the
            // camera and to keep a steady on-screen size. Example: a camera 480 units away gives
            // scale 480 / 6 * 0.0125 = 1.
            container = new Object3D() {
                @Override
                public void updateMatrix() {
                    Camera camera = TransformControlsTool.this.activity.getCamera();
                    direction.copy(camera.position).sub(position).normalize();

                    for (Object3D object : children) {
                        switch (object.getName()) {
                            case "LINE_ZY":
                                object.lookAt(direction);
                                break;
                            case "LINE_Y":
                                // Spins LINE_Y about the up axis by the camera's horizontal angle,
                                // atan2(x, z), so the line faces the viewer.
                                lineQuaternion.setFromAxisAngle(Vector3.up, (float) Math.atan2(direction.x, direction.z));
                                object.quaternion.copy(lineQuaternion);
                                break;
                            case "LINE_Z":
                                lineQuaternion.setFromAxisAngle(Vector3.forward, (float) Math.atan2(direction.y, direction.x));
                                object.quaternion.copy(lineQuaternion);
                                break;
                        }
                    }

                    scale.set(position.distanceTo(camera.position) / 6f * 0.0125f);

                    super.updateMatrix();
                }
            };

            container.setVisible(false);

            // One plane geometry is shared by every button mesh.
            PlaneGeometry geometry = new PlaneGeometry(1, 1);
            geometry.rotateY(3.14159265f).rotateX(1.570796326794897f);

            SparseArray<Texture> textures = new SparseArray<>();

            // Textures are shared per image resource through the SparseArray, so buttons with the
            // same image reuse one Texture. An image id above 0 takes precedence over a canvas
            // render target.
            for (Button button : buttons) {
                Texture texture = button.canvas != null ? button.canvas.getRenderTarget() : null;

                if (button.image > 0) {
                    if (!textures.containsKey(button.image)) {
                        texture = new Texture(activity, button.image);
                        texture.setFilter(Filter.LINEAR);
                        textures.put(button.image, texture);
                    } else {
                        texture = textures.get(button.image);
                    }
                }

                MeshMaterial material = new MeshMaterial(texture);
                material.setTransparent(true);
                material.setFaceCulling(Material.FaceCulling.NONE);
                // With transparency and no depth test, the gizmo draws over the pieces it
                // surrounds.
                material.setDepthTest(false);

                button.mesh = new Mesh(geometry, material);
                // Links the mesh back to its Button, which onActionDown reads after a hit.
                button.mesh.setTag(button);

                objects.add(button.mesh);
                container.addChild(button.mesh);

                Vector3 direction_ = button.side.getDirection();
                button.mesh.scale.set(64f);
                // Each button sits 80 local units along its side direction. For example, a
                // direction of (0,1,0) gives (0,80,0), which the container scale then shrinks or
                // grows.
                button.mesh.position.set(80f).multiply(direction_);

                // The optional 2D scale stretches the plane's x and z, and its y stays at 1.
                if (button.scale != null) {
                    Vector3 scale = new Vector3(button.scale.x, 1f, button.scale.y);
                    button.mesh.scale.multiply(scale);
                }

                button.mesh.lookAt(direction_.multiply(128f));

                if (button.side == Side.UP) {
                    button.mesh.rotateOnWorldAxis(Vector3.up, 3.14159265f);
                }

                // Buttons render after the circle lines, which use order 1, so a side with order 0
                // draws at 1 and higher orders draw later.
                button.mesh.setRenderOrder(button.side.getOrder() + 1);
            }

            createCircleLine("LINE_Z", 0xFDC334, 64f, 16f);
            createCircleLine("LINE_Y", 0x489FC0, 64f, 16f);
            createCircleLine("LINE_ZY", 0x57C8DE, 64f, 16f);
        }

        // Resets every button to the default opacity, undoing the full opacity given to a pressed
        // button.
        for (Button button : buttons) {
            button.mesh.getMaterial().setOpacity(CONTROL_ARROW_OPACITY);
        }

        container.position.copy(midpoint());

        // The container is added to the scene only when it has no parent, so repeated updates do
        // not add it twice.
        if (container.getParent() == null) {
            activity.getScene().addChild(container);
        }

        container.setVisible(true);
        visible = true;
    }

    private void createCircleLine(String name, int color, float radius, float width) {
        LineMaterial material = new LineMaterial(color, 4);
        material.setOpacity(CONTROL_ARROW_OPACITY);
        material.setDepthTest(false);

        ArrayList<Vector3> vertices = null;
        // Any name other than these three leaves vertices null.
        switch (name) {
            case "LINE_Z":
                vertices = CircleGeometry.generateVertices(1, Vector3.forward, 1 / 2f);
                break;
            case "LINE_ZY":
                vertices = CircleGeometry.generateVertices(1, Vector3.forward, 1f);
                break;
            case "LINE_Y":
                vertices = CircleGeometry.generateVertices(1, Vector3.up, 1 / 2f);
                break;
        }


        Line line = new Line(vertices, material);
        line.setLineStrip(true);
        line.setRenderOrder(1);
        line.setName(name);
        // Example: radius 64 and width 16 give a scale of 64 + 16 * 1.5 = 88.
        line.scale.set(radius + width * 1.5f);

        container.addChild(line);
    }

    protected void hide() {
        if (!visible) return;

        if (container != null) {
            container.setVisible(false);
            activity.getScene().removeChild(container);
        }

        visible = false;
        activity.render();
    }

    /**
     * Compares by identity, not by equals. A null selection list means nothing is active.
     */
    public boolean isActiveObject(Object3D object) {
        if (activeObjects != null) for (Object3D targetObject : activeObjects) {
            if (targetObject == object) return true;
        }
        return false;
    }

    /**
     * Single selection: the one object gets the accent highlight, either on its own view mesh or
     * on its sub-mesh of an instanced mesh. hide then update moves the gizmo to it.
     */
    protected void setActiveObject(Object3D object) {
        activeObjects = Collections.singletonList(object);

        PieceView pieceView = (PieceView) activeObjects.get(0).getTag();

        int highlightColor = ContextCompat.getColor(activity, R.color.colorAccent);
        if (pieceView.viewMesh != null) {
            activity.setObjectHighlight(pieceView.viewMesh, highlightColor);
        } else {
            activity.setObjectHighlight(pieceView.instancedMesh, pieceView.subMeshId, highlightColor);
        }

        hide();
        update();
    }

    /**
     * Sets the target objects for the transform controls tool.
     *
     * @param ids The target objects.
     */
    public void setActiveObjects(List<Object3D> ids) {
        // The given list is stored as is and used by midpoint() and the action handlers until the
        // next selection or destroy().
        activeObjects = ids;

        int highlightColor = ContextCompat.getColor(activity, R.color.colorAccent);
        for (Object3D targetObject : activeObjects) {
            PieceView pieceView = (PieceView) targetObject.getTag();
            if (pieceView.viewMesh != null) {
                activity.setObjectHighlight(pieceView.viewMesh, highlightColor, false);
            } else {
                activity.setObjectHighlight(pieceView.instancedMesh, pieceView.subMeshId, highlightColor, false);
            }
        }

        hide();
        update();
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
        // Taps on an object that is already active are ignored, so the gizmo is not rebuilt.
        if (isCanTransformObject(raycastHit.object) && !isActiveObject(raycastHit.object)) {
            setActiveObject(raycastHit.object);
        }
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        // Button hits are checked only while the gizmo is shown and a selection exists.
        if (visible && activeObjects != null) {
            RaycastHit<Object3D> raycastHit = raycaster.intersectObjects(objects);
            if (raycastHit.hasHit) {
                Object3D object = raycastHit.object;

                activeButton = (Button) object.getTag();

                // A true result starts drag tracking and turns off orbit controls. A false result
                // treats the press as a single click.
                if (onButtonTouchDown(activeButton)) {
                    handleButtonTouchMove = true;
                    enableOrbitControls = false;
                } else {
                    onButtonClick(activeButton);
                }

                // Setting this makes isCanTransformObject reject selection taps from here on.
                cancelActionSelection = true;
                activity.getVisualGrid().expand();

                for (Object3D activeObject : activeObjects) {
                    ((PieceView) activeObject.getTag()).updateViewMeshTransform();
                }

                // Recentres the gizmo after the pieces' view meshes are updated.
                update();

                // Must come after update(), which resets every button to the default opacity.
                object.getMaterial().setOpacity(1f);
            }
        }
    }

    /**
     * Converts a touch into 2D coordinates in the active button's frame. The plane normal is the
     * side direction crossed with right, and the inverted lookAt quaternion turns world vectors
     * into that frame. With alignToPlane, the result is the movement since the previous touch on a
     * plane through the world origin. Without it, the result is the hit point relative to the
     * button mesh's position.
     */
    private Vector2 projectTouchPoint(Raycaster raycaster, boolean alignToPlane) {
        Vector3 planeNormal = activeButton.side.getDirection().cross(Vector3.right);
        Quaternion quaternion = new Quaternion().lookAt(planeNormal).inverse();
        Vector2 localPoint = null;
        if (alignToPlane) {
            Plane plane = new Plane(planeNormal, Vector3.zero);
            Vector3 point = new Vector3();
            // A ray that never meets the plane gives a null result, so that move is skipped.
            if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, point) != null) {
                if (buttonTouchPoint == null) {
                    buttonTouchPoint = point.clone();
                }
                // Movement since the previous touch point, in the button's local frame.
                Vector3 localPoint3 = point.clone().sub(buttonTouchPoint).applyQuaternion(quaternion);
                buttonTouchPoint.copy(point);
                localPoint = new Vector2(localPoint3.x, localPoint3.y);
            }
        } else {
            RaycastHit<Object3D> raycastHit = raycaster.intersectObject(activeButton.mesh);
            if (raycastHit.hasHit) {
                Vector3 position = activeButton.mesh.getWorldPosition();
                Vector3 localPoint3 = raycastHit.point.sub(position).applyQuaternion(quaternion);
                localPoint = new Vector2(localPoint3.x, localPoint3.y);
            }
        }
        return localPoint;
    }

    @Override
    public void onActionMove(Raycaster raycaster) {
        if (handleButtonTouchMove) {
            Vector2 localPoint = projectTouchPoint(raycaster, true);
            if (localPoint != null) {
                onButtonTouchMove(activeButton, localPoint.x, localPoint.y);
            }
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        if (handleButtonTouchMove) {
            // The release point is taken on the button mesh itself. If the finger ends off the
            // button, onButtonTouchUp is not called, but the drag state is still cleared.
            Vector2 localPoint = projectTouchPoint(raycaster, false);
            if (localPoint != null) {
                onButtonTouchUp(activeButton, localPoint.x, localPoint.y);
            }
            handleButtonTouchMove = false;
            buttonTouchPoint = null;
        }

        if (activeButton != null) {
            activeButton.mesh.getMaterial().setOpacity(CONTROL_ARROW_OPACITY);
            activeButton = null;
        }

        // Brings back a hidden gizmo when exactly one object is still selected.
        if (activeObjects != null && activeObjects.size() == 1 && !visible) {
            update();
        }
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (oldTool == this) {
            destroy();
        }
    }

    /**
     * Clears the selection and every highlight, then hides the gizmo.
     */
    public void destroy() {
        activeObjects = null;
        activity.removeObjectHighlight();
        hide();
    }

    protected void showErrorMessage() {
        int message = 0;
        if (this instanceof RotateTool) {
            message = R.string.you_cannot_rotate_this_piece;
        } else if (this instanceof MoveTool) {
            message = R.string.you_cannot_move_this_piece;
        } else if (this instanceof ScaleTool) {
            message = R.string.you_cannot_scale_this_piece;
        }
        AppUtils.showToast(activity, message);
    }

    /**
     * Checks if a object can be transformable.
     *
     * @param object The object.
     * @return True if object can be transformable.
     */
    protected boolean isCanTransformObject(Object3D object) {
        // Only pieces qualify, and only while no button press is cancelling selection. Vehicle
        // pieces show the tool's error toast and are rejected.
        if (PieceHelper.isPiece(object) && !cancelActionSelection) {
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView != null && pieceView.isVehiclePiece()) {
                showErrorMessage();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Handler function for when the pointer is pressed on a button.
     *
     * @param button Transform control button.
     * @return Whether the touch should be tracked while it moves.
     */
    protected boolean onButtonTouchDown(Button button) {
        // The default false makes every press a click, handled by onButtonClick.
        return false;
    }

    /**
     * Handler function for when the pointer is dragged on the button.
     *
     * @param button Transform control button.
     * @param x      Local x-axis position.
     * @param y      Local y-axis position.
     */
    protected void onButtonTouchMove(Button button, float x, float y) {
    }

    /**
     * Handler function for when the pointer is released on the button.
     *
     * @param button Transform control button.
     * @param x      Local x-axis position.
     * @param y      Local y-axis position.
     */
    protected void onButtonTouchUp(Button button, float x, float y) {
    }

    /**
     * Handler function for when the pointer is clicked on the button.
     *
     * @param button Transform control button.
     */
    protected void onButtonClick(Button button) {
    }

    /**
     * Gets the centre of the union of all active objects' bounding boxes. Pieces supply their own
     * box through PieceView, and other objects use setFromObject.
     */
    protected Vector3 midpoint() {
        Box3 boundingBoxWorld = new Box3();
        Box3 boundingBox = new Box3();
        for (Object3D object : activeObjects) {
            if (PieceHelper.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                pieceView.computeBoundingBox(boundingBox);
            } else {
                boundingBox.setFromObject(object);
            }
            boundingBoxWorld.union(boundingBox);
        }
        return boundingBoxWorld.getCenter();
    }

    public Button[] getButtons() {
        return this.buttons;
    }

    /**
     * Passing the same array does nothing. Otherwise the container's children are destroyed and
     * the container is detached and dropped, so the next update() rebuilds the gizmo from the new
     * buttons.
     */
    public void setButtons(Button[] buttons) {
        if (this.buttons == buttons) return;

        if (container != null) {
            container.forEach(object -> {
                object.onDestroy();
                return true;
            });
            container.remove();
            container = null;
            objects.clear();
        }

        this.buttons = buttons;
    }

    /**
     * A gizmo button shows either an image resource (image above 0) or a GLCanvas render target.
     * Its mesh is created in update().
     */
    protected static class Button {

        protected Mesh mesh;
        protected final Side side;
        protected final int image;
        protected Object tag;
        protected final GLCanvas canvas;
        /**
         * Optional stretch: x scales the plane's x axis and y scales its z axis.
         */
        protected Vector2 scale;

        public Button(Side side, int image) {
            this(side, image, null);
        }

        public Button(Side side, int image, Vector2 scale) {
            this.side = side;
            this.image = image;
            this.canvas = null;
            this.scale = scale;
        }

        public Button(Side side, GLCanvas canvas) {
            this.side = side;
            this.image = 0;
            this.canvas = canvas;
        }
    }
}
