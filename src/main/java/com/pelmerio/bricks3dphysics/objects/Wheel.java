/*
 * Models one wheel attached to a chassis Body. Each update spins the wheel from the chassis
 * velocity at its position, places the wheel and its collision shapes in world space, and casts a
 * ray downward from the wheel. It then either pushes the chassis with a spring-damper force or
 * adds a contact constraint with the ground body. The raycastHit filled by the ray is shared
 * state, read by later steps and by the next update. Steering and rotation from the start of each
 * update are kept so the drawn wheel can be interpolated between steps, and the shapes can also be
 * drawn as wireframes.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.geometries.EdgesGeometry;
import com.pelmerio.bricks3dengine.helpers.AxisHelper;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.RaycastWorld;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.List;

public class Wheel implements EventListeners.OnDrawVisualListener {
    /**
     * Wheel-local up and right axes. Steering turns about up and rolling turns about right, and
     * their cross product up × right is the rolling direction used by updateRotation, (0, 0, -1)
     * with these defaults.
     */
    public final Vector3 upAxis = new Vector3(0, 1, 0);
    public final Vector3 rightAxis = new Vector3(1, 0, 0);
    /**
     * World position of the wheel, recomputed from localPosition and the chassis pose in
     * updateTransform. It is the ray origin and the point where chassis velocity is sampled for
     * rolling.
     */
    public final Vector3 position = new Vector3();
    public final Vector3 localPosition = new Vector3();
    /**
     * Extra rotation applied after steering and rolling when orienting the shapes and the visual
     * object.
     */
    public final Quaternion quaternion = new Quaternion();
    /**
     * Result of the latest downward ray. It is reset before each cast and read by the suspension,
     * contact and rolling steps.
     */
    public final RaycastHit raycastHit = new RaycastHit();
    protected float radius;
    private float suspensionDistance = 1;
    private float suspensionStiffness = 100;
    private float suspensionDamping = 10;
    private boolean suspensionEnabled = false;
    private boolean canUpdateSteering = true;
    /**
     * Steering and rotation as they were at the start of the latest update, used as the lerp start
     * in updateVisualObject.
     */
    private float previousSteering;
    private float previousRotation;
    protected boolean steeringEnabled = true;
    protected float steering;
    protected float engineForce;
    protected float rotation;
    protected float deltaRotation;
    protected float rollInfluence = 0.01f;
    protected float contactDamping = 0.2f;
    protected float skidInfo = 1;
    protected float frictionSlip = 5;
    protected boolean front = false;
    private Body chassisBody;
    protected Runnable onUpdateVisualObject;
    protected List<ShapeChild> shapes;
    protected Object3D visualObject;
    private Object tag;

    public void setSteeringEnabled(boolean val) {
        this.steeringEnabled = val;
    }

    public void setEngineForce(float val) {
        this.engineForce = val;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float val) {
        this.radius = val;
    }

    public float getSteering() {
        return steering;
    }

    public float getRotation() {
        return rotation;
    }

    public float getFrictionSlip() {
        return frictionSlip;
    }

    public void setFrictionSlip(float val) {
        this.frictionSlip = val;
    }

    public float getSkidInfo() {
        return skidInfo;
    }

    /**
     * Grounded only when the last ray hit something that has a body; a hit without a body counts
     * as airborne.
     */
    public boolean isOnGround() {
        return raycastHit.hasHit && raycastHit.body != null;
    }

    public float getSuspensionDistance() {
        return suspensionDistance;
    }

    public void setSuspensionDistance(float val) {
        this.suspensionDistance = val;
    }

    public float getSuspensionStiffness() {
        return suspensionStiffness;
    }

    public void setSuspensionStiffness(float val) {
        this.suspensionStiffness = val;
    }

    public float getSuspensionDamping() {
        return suspensionDamping;
    }

    public void setSuspensionDamping(float val) {
        this.suspensionDamping = val;
    }

    public boolean isSuspensionEnabled() {
        return suspensionEnabled;
    }

    public void setSuspensionEnabled(boolean val) {
        suspensionEnabled = val;
    }

    public float getDeltaRotation() {
        return deltaRotation;
    }

    public boolean isFront() {
        return front;
    }

    public float getRollInfluence() {
        return rollInfluence;
    }

    public void setRollInfluence(float value) {
        rollInfluence = value;
    }

    /**
     * When canUpdateSteering is false the visual object is drawn with zero steering, while the
     * physics shapes still steer.
     */
    public void setVisualObject(Object3D visualObject, boolean canUpdateSteering) {
        this.visualObject = visualObject;
        this.canUpdateSteering = canUpdateSteering;
    }

    public Body getChassisBody() {
        return this.chassisBody;
    }

    public void setChassisBody(Body chassisBody) {
        this.chassisBody = chassisBody;
    }

    public List<ShapeChild> getShapes() {
        return this.shapes;
    }

    public void setShapes(List<ShapeChild> shapes) {
        this.shapes = shapes;
    }

    public Object getTag() {
        return this.tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Runnable getOnUpdateVisualObject() {
        return onUpdateVisualObject;
    }

    public void setOnUpdateVisualObject(Runnable onUpdateVisualObject) {
        this.onUpdateVisualObject = onUpdateVisualObject;
    }


    public Object3D getVisualObject() {
        return this.visualObject;
    }

    public void setVisualObject(Object3D visualObject) {
        setVisualObject(visualObject, true);
    }

    /**
     * Casts from the wheel position along the chassis's down direction for suspensionDistance plus
     * radius, so with the default suspension and radius 0.5 the ray is 1.5 long. Needs a chassis
     * body that belongs to a world.
     */
    private void castRay() {
        Vector3 rayEnd = Vector3Pool.get();
        rayEnd.copy(upAxis).applyQuaternion(this.chassisBody.quaternion);

        float distance = suspensionDistance + this.radius;
        rayEnd.negate().multiply(distance).add(this.position);

        raycastHit.reset();
        // The ray-ignore layer is set on the chassis only for this ray test. It must be unset
        // right after, before any other query sees it.
        this.chassisBody.layers.set(RaycastWorld.IGNORE_LAYER);
        this.chassisBody.world.rayTest(this.position, rayEnd, this.raycastHit);
        this.chassisBody.layers.unset(RaycastWorld.IGNORE_LAYER);

        Vector3Pool.free(rayEnd);
    }

    private void updateSuspension() {
        if (this.isOnGround()) {
            Vector3 velocity = Vector3Pool.get();
            Vector3 relativePosition = Vector3Pool.get();

            this.chassisBody.getVelocityAtWorldPoint(this.raycastHit.point, velocity);

            float normalVelocity = this.raycastHit.normal.dot(velocity);
            // Compression is how much shorter the hit is than the full ray. With suspension 1,
            // radius 0.5 and a hit at 1.2 it is 0.3, giving 30 at stiffness 100, and a normal
            // velocity of -1 adds 10 of damping for 40 in all. The max clamp keeps the spring from
            // pulling the chassis toward the ground.
            float compression = suspensionDistance + this.radius - this.raycastHit.distance;
            float suspensionForce = Math.max(0, compression * this.suspensionStiffness - this.suspensionDamping * normalVelocity);

            // The velocity vector is reused as the force output, since its value is no longer
            // needed.
            Vector3 force = this.raycastHit.normal.multiply(suspensionForce, velocity);
            // The force acts at the hit point, given relative to the chassis position, so it also
            // turns the chassis.
            Vector3 point = this.raycastHit.point.sub(this.chassisBody.position, relativePosition);

            this.chassisBody.applyForce(force, point);

            Vector3Pool.free(velocity).free(relativePosition);
        }
    }

    /**
     * Must run before castRay each step, because the ray starts from the position computed here.
     * Each shape takes the wheel's local position and an orientation of steering about up, then
     * rolling about right, then quaternion.
     */
    public void updateTransform() {
        localPosition.transform(this.chassisBody.position, this.chassisBody.quaternion, this.position);

        if (this.shapes != null) {
            Quaternion rotationQuaternion = QuaternionPool.get();

            for (ShapeChild child : this.shapes) {
                child.position.copy(this.localPosition);
                child.quaternion.setFromAxisAngle(upAxis, steering);
                child.quaternion.multiply(rotationQuaternion.setFromAxisAngle(rightAxis, rotation));
                child.quaternion.multiply(this.quaternion);
            }

            QuaternionPool.free(rotationQuaternion);
        }
    }

    /**
     * Only updates deltaRotation while grounded; in the air the last value keeps spinning the
     * wheel and shrinks by 1% per call. The ground test sees the previous ray's hit, because
     * update calls this before castRay.
     */
    private void updateRotation(float timeStep) {
        if (this.isOnGround()) {
            Vector3 velocity = Vector3Pool.get();
            Vector3 axis = Vector3Pool.get();
            Vector3 proj = Vector3Pool.get();

            axis.crossVectors(upAxis, rightAxis).applyQuaternion(this.chassisBody.quaternion);
            this.chassisBody.getVelocityAtWorldPoint(this.position, velocity);
            // Removing the component along the ground normal keeps the rolling direction in the
            // ground plane, so motion into or away from the ground does not spin the wheel.
            this.raycastHit.normal.multiply(axis.dot(this.raycastHit.normal), proj);

            axis.sub(proj);

            // Distance over radius gives the angle: 10 units/s along the axis with timeStep 1/60
            // and radius 0.5 gives about -0.333 radians. A zero radius makes the result infinite
            // or NaN.
            this.deltaRotation = axis.dot(velocity) * -1 * timeStep / radius;
            Vector3Pool.free(velocity).free(axis).free(proj);
        }

        this.rotation += this.deltaRotation;
        // The decay also applies on the ground, so getDeltaRotation returns 99% of the value
        // computed this step.
        this.deltaRotation *= 0.99f;
    }

    /**
     * Blends between the values saved at the start of the latest update and the current ones;
     * alpha 0 gives the previous state and 1 the current. The callback runs even without a visual
     * object.
     */
    public void updateVisualObject(float interpolationAlpha) {
        if (this.visualObject != null) {
            Vector3 localRightAxis = Vector3Pool.get();
            Vector3 localUpAxis = Vector3Pool.get();
            Quaternion rotationQuaternion = QuaternionPool.get();

            float steering;

            if (this.canUpdateSteering) {
                steering = Mathf.lerp(previousSteering, this.steering, interpolationAlpha
                );
            } else {
                steering = 0;
            }

            float rotation = Mathf.lerp(previousRotation, this.rotation, interpolationAlpha);
            Object3D bodyVisualObject = this.chassisBody.getVisualObject();

            // When the chassis has a visual object that is not this wheel's parent, the axes are
            // converted with worldDirectionToLocal against quaternion and quaternion is not
            // applied. Otherwise the orientation is built the same way as in updateTransform.
            if (bodyVisualObject != null && this.visualObject.getParent() != bodyVisualObject) {
                Transform.worldDirectionToLocal(this.quaternion, rightAxis, localRightAxis);
                Transform.worldDirectionToLocal(this.quaternion, upAxis, localUpAxis);
                this.visualObject.quaternion.setFromAxisAngle(localUpAxis, steering);
                this.visualObject.quaternion.multiply(rotationQuaternion.setFromAxisAngle(localRightAxis, rotation));
            } else {
                this.visualObject.quaternion.setFromAxisAngle(upAxis, steering);
                this.visualObject.quaternion.multiply(rotationQuaternion.setFromAxisAngle(rightAxis, rotation));
                this.visualObject.quaternion.multiply(this.quaternion);
            }

            Vector3Pool.free(localRightAxis).free(localUpAxis);
            QuaternionPool.free(rotationQuaternion);
        }

        if (this.onUpdateVisualObject != null) {
            this.onUpdateVisualObject.run();
        }
    }

    private void createContactConstraint() {
        if (this.isOnGround()) {
            // A negative depth means the hit is closer than the radius, so the ground is inside
            // the wheel: a hit at 0.4 with radius 0.5 gives -0.1. A depth of zero or more adds no
            // constraint.
            float depth = this.raycastHit.distance - this.radius;

            if (depth < 0) {
                ContactConstraint constraint = this.chassisBody.world.narrowphase.createContactConstraint();
                constraint.bodyA = this.chassisBody;
                constraint.bodyB = this.raycastHit.body;
                constraint.setRestitution(0.01f);
                // With zero friction this constraint only resists penetration along the normal.
                constraint.setFriction(0);
                constraint.setPenetrationDepth(depth);
                // The contact normal points opposite the ground normal. Point A is the hit point
                // shifted along it by depth, stored relative to the chassis position, and point B
                // is the hit point relative to the ground body.
                this.raycastHit.normal.negate(constraint.normal);
                constraint.normal.multiply(depth, constraint.localPointA).add(this.raycastHit.point).sub(constraint.bodyA.position);
                this.raycastHit.point.sub(constraint.bodyB.position, constraint.localPointB);
                this.chassisBody.world.narrowphase.addContactConstraint(constraint);
            }
        }
    }

    /**
     * The order matters. Previous values are saved first for interpolation, rolling uses the last
     * step's hit, and the transform sets the ray origin before the new ray is cast.
     * suspensionEnabled chooses between the spring force and the contact constraint.
     */
    public void update(float timeStep) {
        this.previousSteering = this.steering;
        this.previousRotation = this.rotation;

        this.updateRotation(timeStep);
        this.updateTransform();
        this.castRay();

        if (this.suspensionEnabled) {
            this.updateSuspension();
        } else {
            this.createContactConstraint();
        }
    }

    /**
     * Writes into out the chassis orientation followed by steering about up and rolling about
     * right, normalized. Unlike updateTransform it does not include quaternion.
     */
    protected Quaternion getWorldQuaternion(Quaternion out) {
        Quaternion rotationQuaternion = QuaternionPool.get();
        rotationQuaternion.setFromAxisAngle(upAxis, steering);
        this.chassisBody.quaternion.multiply(rotationQuaternion, out);
        rotationQuaternion.setFromAxisAngle(rightAxis, rotation);
        out.multiply(rotationQuaternion).normalize();
        QuaternionPool.free(rotationQuaternion);
        return out;
    }

    @Override
    public void onDrawVisual(Object3D rootObject, int index) {
        // Without shapes nothing is drawn.
        if (this.shapes == null) {
            return;
        }
        for (ShapeChild shapeChild : this.shapes) {
            // The color depends on whether the wheel is marked as front.
            int color = this.front ? 0x00FFFF : 0xFF00FF;
            EdgesGeometry edgesGeometry = new EdgesGeometry(shapeChild.shape.toGeometry(), 22.5f);
            LineMaterial material = new LineMaterial(color, 2);
            material.setTransparent(true);
            material.setDepthTest(false);

            // The name ties the container to the index and shape id. A repeat call finds the
            // container, destroys and removes its old children, detaches it and adds it back with
            // new ones instead of stacking duplicates.
            String name = "physicsObject-" + index + "-" + shapeChild.id;
            Object3D hullContainer = rootObject.getChildByName(name);

            if (hullContainer != null) {
                hullContainer.forEach(object3D -> {
                    object3D.onDestroy();
                    return true;
                });
                hullContainer.removeAllChildren();
                rootObject.removeChild(hullContainer);
            } else {
                hullContainer = new Object3D();
                hullContainer.setName(name);
            }

            hullContainer.position.copy(this.localPosition);

            Line wireFrame = new Line(edgesGeometry, material);
            wireFrame.setName(name);
            wireFrame.setRenderOrder((byte) 1);
            wireFrame.quaternion.copy(shapeChild.quaternion);

            hullContainer.addChild(wireFrame);

            // The axis helper is sized to the radius and shows the right, up and rolling
            // directions.
            Vector3 forwardAxis = new Vector3().crossVectors(this.upAxis, this.rightAxis);
            hullContainer.addChild(new AxisHelper().create(this.radius, this.rightAxis, this.upAxis, forwardAxis, false));
            rootObject.addChild(hullContainer);
        }
    }

    public void setContactDamping(float value) {
        this.contactDamping = value;
    }

    public float getContactDamping() {
        return contactDamping;
    }

}
