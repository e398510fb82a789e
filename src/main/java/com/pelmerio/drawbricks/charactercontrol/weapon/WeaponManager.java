/*
 * Base class for the behaviour of one character's weapons. It holds a right-hand equipment and
 * mesh, an optional left-hand pair, the owning WeaponManagers and the character's PieceView.
 * WeaponManagers builds the instances, calls init() once, then calls update() every step and
 * onCollision() for contacts on a weapon mesh. The update, collision and destroy hooks do nothing
 * here, so subclasses supply the behaviour. animateBone is a shared helper for turning a skeleton
 * bone during weapon animations.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public abstract class WeaponManager implements EventListeners.OnDestroyListener {
    protected final PieceView pieceView;
    /**
     * Starts in chase view and changes only through setViewMode(), so subclasses can make aiming
     * or animation depend on the current camera mode.
     */
    protected TargetCamera.ViewMode viewMode = TargetCamera.ViewMode.CHASE_VIEW;

    /**
     * The left pair is null when the single-weapon constructor is used. The right pair holds
     * whatever the caller passed, which may also be null.
     */
    public final Equipment weaponL;
    public final Object3D weaponMeshL;
    public final Equipment weaponR;
    public final Object3D weaponMeshR;
    public final WeaponManagers weaponManagers;

    /**
     * Becomes true only in init(). Nothing in this class sets it back to false.
     */
    protected boolean initialized = false;

    /**
     * Constructor of the WeaponManager class for a single (right) weapon.
     */
    public WeaponManager(WeaponManagers weaponManagers, PieceView pieceView, Equipment weaponR, Object3D weaponMeshR) {
        this(weaponManagers, pieceView, weaponR, weaponMeshR, null, null);
    }

    /**
     * Constructor of the WeaponManager class for double weapons.
     */
    public WeaponManager(WeaponManagers weaponManagers, PieceView pieceView,
                         Equipment weaponR, Object3D weaponMeshR,
                         Equipment weaponL, Object3D weaponMeshL) {
        this.weaponManagers = weaponManagers;
        this.weaponR = weaponR;
        this.weaponMeshR = weaponMeshR;
        this.weaponL = weaponL;
        this.weaponMeshL = weaponMeshL;
        this.pieceView = pieceView;
    }

    public void init() {
        initialized = true;
    }

    public abstract short getAIVisionDistance();

    public void setViewMode(TargetCamera.ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void onDestroy() {

    }

    public void update(float timeStep) {

    }

    /**
     * Do something here when a collision occurs.
     */
    public void onCollision(Body body, ContactConstraint contactConstraint, boolean bodyIsCharacter) {

    }

    /**
     * Rotate the given bone around the given axis by the animated angle.
     */
    public static void animateBone(Bone bone, int axis, int startAngle, int stopAngle, ValueAnimation<Float> animation) {
        // Angles come in as whole degrees and are lerped in radians by the animation's current
        // value. For example, start 0, stop 90 and a value of 0.5 give an angle of π/4.
        float startAngleRad = Mathf.toRadians(startAngle);
        float stopAngleRad = Mathf.toRadians(stopAngle);
        float progress = animation.getCurrentValue();
        float angle = Mathf.lerp(startAngleRad, stopAngleRad, progress);
        Vector3 localAxis;
        // Axis index 0 selects right and 1 selects up; any other value falls back to forward. The
        // same index also picks which Euler angle is read from the bone below.
        switch (axis) {
            case 0:
                localAxis = Vector3.right;
                break;
            case 1:
                localAxis = Vector3.up;
                break;
            default:
                localAxis = Vector3.forward;
        }
        // The quaternion is set from the chosen axis and the bone's current angle on that axis
        // minus the interpolated angle, rather than from the interpolated angle alone.
        float angleOfSkeleton = bone.quaternion.getEulerAngleAt(axis);
        float difference = angleOfSkeleton - angle;
        bone.quaternion.setFromAxisAngle(localAxis, difference);
    }
}
