package com.pelmerio.bricks3dengine.controls;

import android.content.res.Resources;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Moves a camera around a target point: one finger orbits (or pans, in pan mode), two fingers
 * pinch to zoom. Touches and zoomIn/zoomOut only gather changes; update() applies them, keeping
 * the distance to the target within minDistance..maxDistance and the polar angle (from +Y, so 0
 * looks straight down; by default up to PI/2, the horizon) within minPolarAngle..maxPolarAngle,
 * and turns the camera to the target.
 */
public class OrbitControls {

    /**
     * Distance factor of one zoomIn() or zoomOut() step.
     */
    public static final float ZOOM_STEP = 1.25f;
    private static final float EPS = 0.000001f;

    public final Vector3 target = new Vector3();
    /**
     * The camera's position when the controls were made; reset() goes back to it.
     */
    public final Vector3 initialPosition = new Vector3();
    private final Vector3 initialTarget = new Vector3();

    private final PerspectiveCamera camera;

    private float minDistance = 0;
    private float maxDistance = Float.POSITIVE_INFINITY;
    private float minPolarAngle = 0;
    private float maxPolarAngle = (float) Math.PI / 2f;
    private boolean enableRotate = true;
    private boolean enablePan = false;
    private boolean enableZoom = true;

    // Pending changes, applied by update().
    private float thetaDelta = 0;
    private float phiDelta = 0;
    private float scale = 1;
    private final Vector3 panOffset = new Vector3();
    private boolean changed = false;

    private float theta;
    private float lastX;
    private float lastY;
    private float lastPinchDistance;
    private int lastPointerCount;

    public OrbitControls(PerspectiveCamera camera) {
        this.camera = camera;
        initialPosition.copy(camera.position);
        initialTarget.copy(target);
        // The camera starts aimed at the target, as after reset().
        update(true);
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public void setMaxDistance(float maxDistance) {
        this.maxDistance = maxDistance;
    }

    public void setMinPolarAngle(float minPolarAngle) {
        this.minPolarAngle = minPolarAngle;
    }

    public void setMaxPolarAngle(float maxPolarAngle) {
        this.maxPolarAngle = maxPolarAngle;
    }

    public boolean isEnablePan() {
        return enablePan;
    }

    /**
     * In pan mode a one-finger drag pans, unless rotation is also on.
     */
    public void setEnablePan(boolean enablePan) {
        this.enablePan = enablePan;
    }

    public void setEnableRotate(boolean enableRotate) {
        this.enableRotate = enableRotate;
    }

    public void setEnableZoom(boolean enableZoom) {
        this.enableZoom = enableZoom;
    }

    /**
     * Angle about +Y of the camera around the target, 0 when it is on the target's +Z side.
     */
    public float getAzimuthalAngle() {
        return theta;
    }

    public void zoomIn() {
        zoomIn(ZOOM_STEP);
    }

    /**
     * Divides the distance to the target by factor at the next update.
     */
    public void zoomIn(float factor) {
        scale /= factor;
        changed = true;
    }

    public void zoomOut() {
        zoomOut(ZOOM_STEP);
    }

    public void zoomOut(float factor) {
        scale *= factor;
        changed = true;
    }

    /**
     * Back to the camera position and target the controls started with.
     */
    public void reset() {
        target.copy(initialTarget);
        camera.position.copy(initialPosition);
        thetaDelta = 0;
        phiDelta = 0;
        scale = 1;
        panOffset.set(0, 0, 0);
        update(true);
    }

    public void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        if (action == MotionEvent.ACTION_DOWN || pointerCount != lastPointerCount) {
            // The gesture restarts whenever a finger comes or goes, so nothing jumps.
            lastX = centerX(event);
            lastY = centerY(event);
            lastPinchDistance = pointerCount > 1 ? pinchDistance(event) : 0;
            lastPointerCount = pointerCount;
            return;
        }
        if (action != MotionEvent.ACTION_MOVE) return;

        float height = Math.max(1f, Resources.getSystem().getDisplayMetrics().heightPixels);
        float x = centerX(event);
        float y = centerY(event);
        float dx = x - lastX;
        float dy = y - lastY;
        lastX = x;
        lastY = y;

        if (pointerCount > 1) {
            if (enableZoom) {
                float distance = pinchDistance(event);
                if (lastPinchDistance > 0 && distance > 0) {
                    // Spreading the fingers comes closer.
                    scale *= lastPinchDistance / distance;
                    changed = true;
                }
                lastPinchDistance = distance;
            }
            if (enablePan) pan(dx, dy, height);
        } else if (enableRotate) {
            // A drag across the whole screen height turns a full circle.
            thetaDelta -= (float) (2 * Math.PI) * dx / height;
            phiDelta -= (float) (2 * Math.PI) * dy / height;
            changed = true;
        } else if (enablePan) {
            pan(dx, dy, height);
        }
    }

    /**
     * Moves the target (and the camera with it) so the point under the finger follows it.
     */
    private void pan(float dx, float dy, float screenHeight) {
        camera.updateMatrixWorld();
        float[] m = camera.matrixWorld;
        float distance = camera.position.distanceTo(target);
        float worldPerPixel = 2 * distance * camera.getTanAngle() / screenHeight;
        // Columns 0 and 1 of the camera's world matrix are its right and up axes.
        float right = -dx * worldPerPixel;
        float up = dy * worldPerPixel;
        panOffset.x += m[0] * right + m[4] * up;
        panOffset.y += m[1] * right + m[5] * up;
        panOffset.z += m[2] * right + m[6] * up;
        changed = true;
    }

    private static float centerX(MotionEvent event) {
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); i++) sum += event.getX(i);
        return sum / event.getPointerCount();
    }

    private static float centerY(MotionEvent event) {
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); i++) sum += event.getY(i);
        return sum / event.getPointerCount();
    }

    private static float pinchDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Applies pending changes; returns whether the camera was moved.
     */
    public boolean update() {
        return update(false);
    }

    /**
     * With force, the camera is placed (within the limits) and turned to the target even when
     * nothing is pending, e.g. after the camera or target were set by hand.
     */
    public boolean update(boolean force) {
        if (!changed && !force) return false;

        target.add(panOffset);
        float ox = camera.position.x + panOffset.x - target.x;
        float oy = camera.position.y + panOffset.y - target.y;
        float oz = camera.position.z + panOffset.z - target.z;

        float radius = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
        float theta = (float) Math.atan2(ox, oz);
        float phi = radius > 0 ? (float) Math.acos(Math.max(-1, Math.min(1, oy / radius))) : 0;

        theta += thetaDelta;
        phi += phiDelta;
        phi = Math.max(minPolarAngle, Math.min(maxPolarAngle, phi));
        phi = Math.max(EPS, Math.min((float) Math.PI - EPS, phi));

        radius *= scale;
        radius = Math.max(minDistance, Math.min(maxDistance, radius));

        float sinPhi = (float) Math.sin(phi);
        camera.position.set(
                target.x + radius * sinPhi * (float) Math.sin(theta),
                target.y + radius * (float) Math.cos(phi),
                target.z + radius * sinPhi * (float) Math.cos(theta));
        camera.lookAt(target);
        camera.updateMatrixWorld();
        this.theta = theta;

        thetaDelta = 0;
        phiDelta = 0;
        scale = 1;
        panOffset.set(0, 0, 0);
        changed = false;
        return true;
    }
}
