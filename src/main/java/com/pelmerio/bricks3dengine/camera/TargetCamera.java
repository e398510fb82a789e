package com.pelmerio.bricks3dengine.camera;

import android.content.res.Resources;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * The play-mode camera that follows a target object.
 * <ul>
 * <li>CHASE_VIEW: behind and above the target at (0, verticalOffset, horizontalOffset) in the
 * target's heading (a negative horizontal offset is behind), turning after the target's heading
 * with rotationDamping (1 = at once) and looking at the target raised by lookOffsetY.</li>
 * <li>FIRST_PERSON_VIEW: at the same offset from the target (an eye position), looking along the
 * target's heading.</li>
 * <li>ORBIT_VIEW: like the chase view, but the heading is only what the user drags, and pinching
 * scales the distance between minZoom and maxZoom.</li>
 * </ul>
 * Dragging turns the view (rotateSpeed times half a turn per screen height) and tilts it within
 * minRotationX..maxRotationX (positive looks down). The position follows with positionDamping
 * (0 = at once, the fraction of the way left each 1/60 s). A CameraRayTest, when set, keeps the
 * camera in front of obstacles.
 */
public class TargetCamera extends PerspectiveCamera {

    private Object3D targetObject;
    private ViewMode viewMode = ViewMode.CHASE_VIEW;
    private CameraRayTest cameraRayTest;

    private float rotationDamping = 1f;
    private float rotateSpeed = 1f;
    private float positionDamping = 0f;
    private float lookOffsetY = 0f;
    private float verticalOffset = 0f;
    private float horizontalOffset = 0f;
    private float minZoom = 1f;
    private float maxZoom = 1f;
    private float minRotationX = (float) -Math.PI / 2f;
    private float maxRotationX = (float) Math.PI / 2f;

    /**
     * User input: tilt and turn relative to the followed heading, and the orbit distance factor.
     */
    private float rotationX = 0f;
    private float rotationY = 0f;
    private float orbitZoom = 1f;
    /**
     * The heading (radians about +Y, 0 along +Z) the camera currently follows.
     */
    private float currentYaw = 0f;
    private boolean needsReset = true;

    private float lastX;
    private float lastY;
    private float lastPinchDistance;
    private int lastPointerCount;

    private final Vector3 targetPosition = new Vector3();
    private final Quaternion targetQuaternion = new Quaternion();
    private final Vector3 lookPoint = new Vector3();
    private final Vector3 desiredPosition = new Vector3();

    /**
     * Takes the lens (field of view, aspect, near, far) of the given camera.
     */
    public TargetCamera(PerspectiveCamera camera) {
        super(camera);
    }

    public void setTargetObject(Object3D targetObject) {
        this.targetObject = targetObject;
        needsReset = true;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public CameraMode getCameraMode() {
        return viewMode == ViewMode.FIRST_PERSON_VIEW ? CameraMode.FIRST_PERSON : CameraMode.THIRD_PERSON;
    }

    public void setCameraMode(CameraMode cameraMode) {
        setViewMode(cameraMode == CameraMode.FIRST_PERSON ? ViewMode.FIRST_PERSON_VIEW : ViewMode.CHASE_VIEW);
    }

    public CameraRayTest getCameraRayTest() {
        return cameraRayTest;
    }

    public void setCameraRayTest(CameraRayTest cameraRayTest) {
        this.cameraRayTest = cameraRayTest;
    }

    public void setRotationDamping(float rotationDamping) {
        this.rotationDamping = rotationDamping;
    }

    public void setRotateSpeed(float rotateSpeed) {
        this.rotateSpeed = rotateSpeed;
    }

    public void setPositionDamping(float positionDamping) {
        this.positionDamping = positionDamping;
    }

    public void setLookOffsetY(float lookOffsetY) {
        this.lookOffsetY = lookOffsetY;
    }

    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public void setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
        orbitZoom = Mathf.clamp(orbitZoom, minZoom, maxZoom);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        orbitZoom = Mathf.clamp(orbitZoom, minZoom, maxZoom);
    }

    public void setMinRotationX(float minRotationX) {
        this.minRotationX = minRotationX;
    }

    public void setMaxRotationX(float maxRotationX) {
        this.maxRotationX = maxRotationX;
    }

    /**
     * Drops the user's turn, tilt and zoom and puts the camera straight at its place behind the
     * target on the next update.
     */
    public void reset() {
        rotationX = Mathf.clamp(0, minRotationX, maxRotationX);
        rotationY = 0;
        orbitZoom = Mathf.clamp(1, minZoom, maxZoom);
        needsReset = true;
        if (targetObject != null) update(0);
    }

    public void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        if (action == MotionEvent.ACTION_DOWN || pointerCount != lastPointerCount) {
            // A finger came or went: restart the gesture from here so the view does not jump.
            lastX = event.getX();
            lastY = event.getY();
            lastPinchDistance = pointerCount > 1 ? pinchDistance(event) : 0;
            lastPointerCount = pointerCount;
            return;
        }
        if (action != MotionEvent.ACTION_MOVE) return;

        if (pointerCount > 1) {
            if (viewMode == ViewMode.ORBIT_VIEW) {
                float distance = pinchDistance(event);
                if (lastPinchDistance > 0 && distance > 0) {
                    // Spreading the fingers comes closer.
                    orbitZoom = Mathf.clamp(orbitZoom * lastPinchDistance / distance, minZoom, maxZoom);
                }
                lastPinchDistance = distance;
            }
            return;
        }

        float height = Resources.getSystem().getDisplayMetrics().heightPixels;
        float radiansPerPixel = rotateSpeed * (float) Math.PI / Math.max(1f, height);
        rotationY -= (event.getX() - lastX) * radiansPerPixel;
        rotationX = Mathf.clamp(rotationX + (event.getY() - lastY) * radiansPerPixel, minRotationX, maxRotationX);
        lastX = event.getX();
        lastY = event.getY();
    }

    private static float pinchDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Moves the camera for delta seconds; nothing happens without a target.
     */
    public void update(float delta) {
        if (targetObject == null) return;

        targetObject.getWorldPosition(targetPosition);
        targetObject.getWorldQuaternion(targetQuaternion);
        Vector3 forward = new Vector3(0, 0, 1).applyQuaternion(targetQuaternion);
        float targetYaw = (float) Math.atan2(forward.x, forward.z);

        boolean snap = needsReset;
        if (snap) {
            currentYaw = targetYaw;
            needsReset = false;
        } else if (viewMode != ViewMode.ORBIT_VIEW) {
            float factor = 1f - (float) Math.pow(1f - Mathf.clamp(rotationDamping, 0, 1), delta * 60f);
            currentYaw += normalizeAngle(targetYaw - currentYaw) * factor;
        }

        lookPoint.set(targetPosition.x, targetPosition.y + lookOffsetY, targetPosition.z);

        float yaw = currentYaw + rotationY;
        if (viewMode == ViewMode.FIRST_PERSON_VIEW) {
            // The eye sits at the offset in the target's heading and looks along the view yaw.
            offsetPosition(targetYaw, 0, 1, desiredPosition);
            followPosition(delta, snap);
            Quaternion turn = new Quaternion().setFromAxisAngle(Vector3.up, yaw + (float) Math.PI);
            Quaternion tilt = new Quaternion().setFromAxisAngle(new Vector3(1, 0, 0), -rotationX);
            quaternion.copy(turn).multiply(tilt);
        } else {
            float zoom = viewMode == ViewMode.ORBIT_VIEW ? orbitZoom : 1f;
            offsetPosition(yaw, rotationX, zoom, desiredPosition);
            if (cameraRayTest != null) cameraRayTest.test(lookPoint, desiredPosition);
            followPosition(delta, snap);
            lookAt(lookPoint);
        }
        updateMatrixWorld();
    }

    /**
     * target + (0, verticalOffset, horizontalOffset) * zoom, tilted by pitch about X and turned by
     * yaw about Y.
     */
    private void offsetPosition(float yaw, float pitch, float zoom, Vector3 out) {
        float y = verticalOffset * zoom;
        float z = horizontalOffset * zoom;
        float cosPitch = (float) Math.cos(pitch), sinPitch = (float) Math.sin(pitch);
        float tiltedY = y * cosPitch - z * sinPitch;
        float tiltedZ = y * sinPitch + z * cosPitch;
        float cosYaw = (float) Math.cos(yaw), sinYaw = (float) Math.sin(yaw);
        out.set(targetPosition.x + tiltedZ * sinYaw, targetPosition.y + tiltedY, targetPosition.z + tiltedZ * cosYaw);
    }

    private void followPosition(float delta, boolean snap) {
        float factor = snap ? 1f : 1f - (float) Math.pow(Mathf.clamp(positionDamping, 0, 1), delta * 60f);
        position.x += (desiredPosition.x - position.x) * factor;
        position.y += (desiredPosition.y - position.y) * factor;
        position.z += (desiredPosition.z - position.z) * factor;
    }

    private static float normalizeAngle(float angle) {
        float twoPi = (float) (Math.PI * 2);
        angle %= twoPi;
        if (angle > Math.PI) angle -= twoPi;
        else if (angle < -Math.PI) angle += twoPi;
        return angle;
    }

    @Override
    public TargetCamera copy(Object3D source, boolean recursive) {
        super.copy(source, recursive);
        if (source instanceof TargetCamera) {
            TargetCamera camera = (TargetCamera) source;
            targetObject = camera.targetObject;
            viewMode = camera.viewMode;
            cameraRayTest = camera.cameraRayTest;
            rotationDamping = camera.rotationDamping;
            rotateSpeed = camera.rotateSpeed;
            positionDamping = camera.positionDamping;
            lookOffsetY = camera.lookOffsetY;
            verticalOffset = camera.verticalOffset;
            horizontalOffset = camera.horizontalOffset;
            minZoom = camera.minZoom;
            maxZoom = camera.maxZoom;
            minRotationX = camera.minRotationX;
            maxRotationX = camera.maxRotationX;
            rotationX = camera.rotationX;
            rotationY = camera.rotationY;
            orbitZoom = camera.orbitZoom;
            currentYaw = camera.currentYaw;
            needsReset = camera.needsReset;
        }
        return this;
    }

    @Override
    public TargetCamera clone() {
        return new TargetCamera(this).copy(this, true);
    }

    public enum ViewMode {
        CHASE_VIEW,
        FIRST_PERSON_VIEW,
        ORBIT_VIEW
    }

    public enum CameraMode {
        FIRST_PERSON,
        THIRD_PERSON
    }
}
