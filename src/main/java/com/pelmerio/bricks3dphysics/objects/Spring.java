package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.TubeGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * A spring that connects two bodies.
 */
public class Spring implements EventListeners.OnDrawVisualListener {

    /**
     * worldPointA and worldPointB are scratch buffers shared by getCurrentLength, update and
     * onDrawVisual, which is why those methods are synchronized. update overwrites both with lever
     * arms, so their contents are only valid inside a single call.
     */
    private final Vector3 localPointA = new Vector3();
    private final Vector3 localPointB = new Vector3();
    private final Vector3 worldPointA = new Vector3();
    private final Vector3 worldPointB = new Vector3();
    private float stiffness = 100;
    private float damping = 1;
    private Object3D visualObject;
    private int color = 0xd0d0d0;
    private float restLength;

    public final Body bodyA;
    public final Body bodyB;

    /**
     * Constructor.
     *
     * @param bodyA  The first connected body.
     * @param pivotA The point relative to bodyA at which the spring is attached.
     * @param bodyB  The second connected body.
     * @param pivotB The point relative to bodyB at which the spring is attached.
     */
    public Spring(Body bodyA, Vector3 pivotA, Body bodyB, Vector3 pivotB) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.localPointA.copy(pivotA);
        this.localPointB.copy(pivotB);
        // The rest length is the distance at construction time, so the spring starts unstretched.
        // The bodies must already be in place before the spring is created.
        restLength = getCurrentLength();
    }

    /**
     * Constructor.
     *
     * @param bodyA The first connected body.
     * @param bodyB The second connected body.
     */
    public Spring(Body bodyA, Body bodyB) {
        // With zero pivots the spring attaches at each body's origin. The pivots are copied into
        // the local points, so the shared zero vector is never modified.
        this(bodyA, Vector3.zero, bodyB, Vector3.zero);
    }

    /**
     * Get the current length of the spring.
     *
     * @return The current length.
     */
    public synchronized float getCurrentLength() {
        // Moves the local pivots into world space using each body's current position and rotation.
        localPointA.transform(bodyA.position, bodyA.quaternion, worldPointA);
        localPointB.transform(bodyB.position, bodyB.quaternion, worldPointB);
        return worldPointA.distanceTo(worldPointB);
    }

    /**
     * Get the rest length of the spring.
     *
     * @return The rest length of the spring.
     */
    public float getRestLength() {
        return restLength;
    }

    /**
     * Set the rest length of the spring.
     *
     * @param restLength The rest length of the spring.
     */
    public void setRestLength(float restLength) {
        this.restLength = restLength;
    }

    /**
     * Get the stiffness of the spring. Higher values stiffen the spring, which makes the spring harder to compress and stretch.
     *
     * @return The stiffness of the spring.
     */
    public float getStiffness() {
        return stiffness;
    }

    /**
     * Set the stiffness of the spring.
     *
     * @param stiffness The stiffness coefficient.
     */
    public void setStiffness(float stiffness) {
        this.stiffness = stiffness;
    }

    /**
     * Get the amount of damping the spring introduces. Higher values introduce more damping, and spring oscillations dissipate more quickly.
     *
     * @return The amount of damping.
     */
    public float getDamping() {
        return damping;
    }

    /**
     * Set the amount of damping the spring introduces.
     *
     * @param damping Higher values introduce more damping, and spring oscillations dissipate more quickly.
     */
    public void setDamping(float damping) {
        this.damping = damping;
    }

    /**
     * Apply the spring forces on the relevant bodies
     */
    public synchronized void update() {
        localPointA.transform(bodyA.position, bodyA.quaternion, worldPointA);
        localPointB.transform(bodyB.position, bodyB.quaternion, worldPointB);

        Vector3 tempV = Vector3Pool.get();
        Vector3 extForce = Vector3Pool.get();
        Vector3 vel = Vector3Pool.get();
        Vector3 force = Vector3Pool.get();

        // The direction from A to B must be taken before the next two lines turn the world points
        // into offsets from each body's position.
        tempV.subVectors(worldPointB, worldPointA);
        worldPointA.subVectors(worldPointA, bodyA.position);
        worldPointB.subVectors(worldPointB, bodyB.position);

        // The distance must be read before normalizing, because normalizing makes tempV unit
        // length.
        float dist = tempV.length();
        tempV.normalize();

        // This is the relative velocity of the attachment points: (vB + wB × rB) - (vA + wA × rA).
        vel.subVectors(bodyB.linearVelocity, bodyA.linearVelocity);
        bodyB.angularVelocity.cross(worldPointB, extForce);
        vel.add(extForce);
        bodyA.angularVelocity.cross(worldPointA, extForce);
        vel.sub(extForce);

        // Hooke's law plus damping along the spring axis. For example, with stiffness 100, rest
        // length 2, length 2.5 and no relative velocity, f = -50. The negative value pulls the two
        // points together.
        float f = -stiffness * (dist - restLength) - damping * vel.dot(tempV);
        tempV.multiply(f, force);

        // Equal and opposite forces are applied to the two bodies. Each torque is its lever arm
        // crossed with the force.
        bodyA.force.sub(force);
        bodyB.force.add(force);
        bodyA.torque.sub(worldPointA.cross(force));
        bodyB.torque.add(worldPointB.cross(force));

        // Every pooled vector taken above must be returned here, otherwise the pool is drained.
        Vector3Pool.free(tempV).free(extForce).free(vel).free(force);
    }

    /**
     * Create the visual geometry of the spring.
     *
     * @param radius     The radius of the spring's arms.
     * @param restLength The rest length of the spring.
     * @return The geometry of the visual object.
     */
    public static Geometry createVisualGeometry(float radius, float restLength) {
        // The tube is 17.5% of the radius. The helix radius leaves a tube width on each side, so
        // with radius 1 the tube is 0.175, the helix is 0.65 and the outer edge reaches 0.825.
        float radiusTube = radius * 0.175f;
        float radiusDirector = radius - radiusTube * 2;
        // The pitch is one eighth of the rest length. For t from 0 to 1, the angle
        // 2πt·restLength/zDirector therefore makes 8 full turns while z runs from 0 to restLength.
        float zDirector = restLength / 8;

        Curve curve = new Curve() {
            @Override
            public Vector getPoint(float t) {
                double x = 2 * (float) Math.PI * t * restLength / zDirector;
                return new Vector3((float) (radiusDirector * Math.cos(x)), (float) (radiusDirector * Math.sin(x)), restLength * t);
            }
        };

        // Centering puts the origin at the coil's midpoint. This matches the position set at the
        // midpoint of A and B, so scaling z stretches the coil evenly toward both ends.
        return new TubeGeometry(curve, radiusTube, 100, 6).center();
    }

    /**
     * Set the color that represents the spring in the form of a hexadecimal format, eg: 0x110011
     *
     * @param color The hexadecimal color
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Called before the spring is drawn.
     *
     * @param parent The container which will contain the spring's shapes.
     * @param index  The index of the drawn element.
     */
    @Override
    public synchronized void onDrawVisual(Object3D parent, int index) {
        localPointA.transform(bodyA.position, bodyA.quaternion, worldPointA);
        localPointB.transform(bodyB.position, bodyB.quaternion, worldPointB);

        Vector3 tempVector = Vector3Pool.get();
        tempVector.subVectors(worldPointB, worldPointA).normalize();
        float currentDist = getCurrentLength();

        // The visual is built only on the first draw. The color, rest length and the smaller of
        // the two bounding radii are read at that moment only.
        if (visualObject == null) {
            float radius = Math.min(bodyA.computeBoundingRadius(), bodyB.computeBoundingRadius());
            Geometry geometry = createVisualGeometry(radius, restLength);
            MeshLambertMaterial material = new MeshLambertMaterial(color);
            material.setFaceCulling(Material.FaceCulling.NONE);
            visualObject = new Object3D();
            visualObject.setName("Spring-" + bodyA.id + "_" + bodyB.id);
            visualObject.addChild(new Mesh(geometry, material));
        }

        // Set object position.
        visualObject.position.copy(worldPointA).add(worldPointB).multiply(0.5f);

        // Look at.
        visualObject.quaternion.lookAt(tempVector);

        // Apply the scale of z to be able to increase the distance between points A and B.
        visualObject.getChildAt(0).scale.z = currentDist / restLength;

        // The visual is added to the parent again on every draw.
        parent.addChild(visualObject);
        // The direction vector has been used by lookAt and can go back to the pool.
        Vector3Pool.free(tempVector);
    }
}
