/*
 * Copies one physics wheel's spin and steering onto its mesh each frame, rotating about a fixed
 * pivot.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.math.Euler;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.physics.vehicle.Wheel;

public class WheelAnimation extends PieceAnimation {
    private final Wheel wheel;
    private final Vector3 pivot;
    private final Object3D wheelMesh;
    private boolean updateSteering = true;

    public WheelAnimation(Wheel wheel, Object3D wheelMesh, Vector3 pivot) {
        this.wheel = wheel;
        this.pivot = pivot;
        this.wheelMesh = wheelMesh;
    }

    public void setUpdateSteering(boolean updateSteering) {
        this.updateSteering = updateSteering;
    }

    @Override
    public void animate(float timeStep) {
        // The wheel transform is refreshed first so the rotation and steering read next are
        // current.
        vehicle.updateWheelTransform(wheel);
        Euler rotation = wheelMesh.getRotation();
        rotation.x = wheel.getRotation();
        // reverse flips only the spin; steering keeps its sign, and with updateSteering off y is
        // held at 0.
        if (reverse) rotation.x *= -1;
        rotation.y = updateSteering ? wheel.getSteering() : 0;
        wheelMesh.setRotation(rotation, pivot);
    }
}
