package com.pelmerio.bricks3dengine.controls;

import android.content.res.Resources;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Turns an offset around a centre the caller chooses: update() sets offset to the point at
 * horizontalOffset distance, rotationX above the horizontal (radians, kept within
 * minRotationX..maxRotationX) and rotationY about +Y from +Z. A drag changes the wanted angles
 * (horizontal drags turn, vertical ones tilt when enabled); each update() moves the current angles
 * a fifth of the way toward them. The caller places the camera at centre + offset.
 */
public class SphericalControls {

    private static final float DAMPING = 0.2f;

    public final Vector3 offset = new Vector3();

    private final PerspectiveCamera camera;
    private float horizontalOffset = 1;
    private float minRotationX = (float) -Math.PI / 2f;
    private float maxRotationX = (float) Math.PI / 2f;
    private boolean enableRotationX = true;

    private float rotationX;
    private float rotationY;
    private float targetRotationX;
    private float targetRotationY;

    private float lastX;
    private float lastY;

    /**
     * The camera's field of view sets how far a drag turns: one screen height turns by it.
     */
    public SphericalControls(PerspectiveCamera camera) {
        this.camera = camera;
    }

    public void setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    public void setMinRotationX(float minRotationX) {
        this.minRotationX = minRotationX;
    }

    public void setMaxRotationX(float maxRotationX) {
        this.maxRotationX = maxRotationX;
    }

    public void setEnableRotationX(boolean enableRotationX) {
        this.enableRotationX = enableRotationX;
    }

    /**
     * Sets the tilt at once, without easing.
     */
    public void setCurrentRotationX(float rotationX) {
        this.rotationX = this.targetRotationX = clampX(rotationX);
    }

    /**
     * Sets the turn at once, without easing.
     */
    public void setCurrentRotationY(float rotationY) {
        this.rotationY = this.targetRotationY = rotationY;
    }

    private float clampX(float value) {
        return Math.max(minRotationX, Math.min(maxRotationX, value));
    }

    public void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            float height = Math.max(1f, Resources.getSystem().getDisplayMetrics().heightPixels);
            float radiansPerPixel = 2f * (float) Math.atan(camera.getTanAngle()) / height;
            targetRotationY -= (event.getX() - lastX) * radiansPerPixel;
            if (enableRotationX) {
                targetRotationX = clampX(targetRotationX + (event.getY() - lastY) * radiansPerPixel);
            }
            lastX = event.getX();
            lastY = event.getY();
        }
    }

    public void update() {
        rotationX += (clampX(targetRotationX) - rotationX) * DAMPING;
        rotationY += (targetRotationY - rotationY) * DAMPING;
        float cosX = (float) Math.cos(rotationX);
        offset.set(
                horizontalOffset * cosX * (float) Math.sin(rotationY),
                horizontalOffset * (float) Math.sin(rotationX),
                horizontalOffset * cosX * (float) Math.cos(rotationY));
    }
}
