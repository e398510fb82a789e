package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.World;

import java.util.ArrayList;

/**
 * Sea vehicle.
 */
public class SeaVehicle extends Vehicle {

    private final ArrayList<Vector3> voxels = new ArrayList<>(0);

    private final Vector3 forcePerVoxel = new Vector3();
    private final Vector3 voxelSize = new Vector3();

    private float throttleInput = 0;

    private float throttleChangeSpeed = 0.6F;
    private float steeringInput;
    private float steeringMultiplier = 12;
    private float throttle;

    private float voxelScale = 0.5F;
    private float buoyancyForce = 3F;

    private WaterMesh waterMesh;

    private final ArrayList<VehicleEngine> engines = new ArrayList<>();

    private boolean needsUpdate = false;

    public SeaVehicle(Body chassisBody) {
        super(chassisBody);
    }

    public SeaVehicle() {
        super();
    }

    /**
     * Sets how strongly the vehicle turns: the yaw torque at full steering input per unit of
     * engine force.
     */
    public void setSteeringForce(float steeringForce) {
        this.steeringMultiplier = steeringForce;
    }

    /**
     * Lowers (negative) or raises the point about which buoyancy and thrust turn the hull, in the
     * chassis frame; a low point keeps the hull upright.
     */
    public void setCenterOfMassOffsetY(float offsetY) {
        this.centerOfMassOffset.y = offsetY;
    }

    @Override
    public void addToWorld(World world) {
        super.addToWorld(world);
        // Voxels depend on the body's bounds, so they are rebuilt on the next step after joining a
        // world.
        needsUpdate = true;
    }

    public float getBuoyancyForce() {
        return buoyancyForce;
    }

    /**
     * The strength of the buoyancy force. This controls how the vehicle floats.
     *
     * @param buoyancyForce The buoyancy force strength.
     */
    public void setBuoyancyForce(float buoyancyForce) {
        this.buoyancyForce = buoyancyForce;
    }

    public float getVoxelScale() {
        return voxelScale;
    }

    /**
     * The size of the voxels used to describe the buoyancy, as a fraction of the chassis bounding box.
     *
     * @param voxelScale The resolution of the voxels.
     */
    public void setVoxelScale(float voxelScale) {
        this.voxelScale = voxelScale;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean value) {
        this.needsUpdate = value;
    }

    /**
     * Adds an engine.
     *
     * @param engine The engine to be added.
     */
    public void addEngine(VehicleEngine engine) {
        engine.vehicle = this;
        engine.setVehicleBody(chassisBody);
        engines.add(engine);
    }

    /**
     * Gets the engines.
     *
     * @return The engine array.
     */
    @Override
    public ArrayList<VehicleEngine> getEngines() {
        return engines;
    }

    /**
     * Sets the water mesh.
     *
     * @param waterMesh The water mesh.
     */
    public void setWaterMesh(WaterMesh waterMesh) {
        this.waterMesh = waterMesh;
    }

    /**
     * Returns the steering value of the vehicle.
     *
     * @return The steering value.
     */
    public float getSteeringInput() {
        return steeringInput;
    }

    /**
     * Sets the steering value of the vehicle.
     *
     * @param value your value between -1 and 1.
     */
    public void setSteeringInput(float value) {
        this.steeringInput = Mathf.clamp(value, -1, 1);
    }

    public float getThrottleInput() {
        return throttleInput;
    }

    /**
     * Sets the throttle value of the vehicle.
     *
     * @param value your value between -1 and 1.
     */
    public void setThrottleInput(float value) {
        this.throttleInput = Mathf.clamp(value, -1, 1);
    }

    public float getSteeringMultiplier() {
        return steeringMultiplier;
    }

    public void setSteeringMultiplier(float steeringMultiplier) {
        this.steeringMultiplier = steeringMultiplier;
    }

    private void calculateForwardForce() {
        int length = engines.size();

        float thrust = throttle * (length > 0 ? maxEngineForce / length : 0);

        for (int i = 0; i < length; i++) {
            VehicleEngine engine = engines.get(i);
            Transform.pointToWorldSpace(chassisBody.position, chassisBody.quaternion, engine.localPosition, tempVector1);

            // Thrust is scaled by how much of the engine is under water, so an engine in the air
            // pushes nothing. The engine is taken to be as tall as a buoyancy voxel.
            float depth = getSubmergedFactor(tempVector1, voxelSize.y);

            Transform.vectorToWorldSpace(chassisBody.quaternion, engine.forwardAxis, forward);

            tempVector1.sub(getCenterOfMassPosition());
            Transform.vectorToLocalSpace(chassisBody.quaternion, tempVector1, tempVector1);
            // The lever arm is flattened to the center-of-mass height in chassis space, so thrust
            // adds no pitching torque from the engine's depth.
            tempVector1.y = 0;
            Transform.vectorToWorldSpace(chassisBody.quaternion, tempVector1, tempVector1);

            chassisBody.applyForce(forward.multiplyScalar(depth * thrust), tempVector1);
        }
    }

    private void calculateTorque() {
        tempVector1.setZero();

        Transform.vectorToWorldSpace(chassisBody.quaternion, upAxis, up);
        // Yaw torque depends only on steering and maxEngineForce, not on speed, throttle or
        // submersion.
        // Positive input steers right, which is clockwise about up.
        tempVector1.add(up.multiplyScalar(-steeringInput * (maxEngineForce * steeringMultiplier)));

        chassisBody.applyTorque(tempVector1);
    }

    // Fraction (0 to 1) of a part of the given size that lies below the water surface.
    private float getSubmergedFactor(Vector3 position, float size) {
        // A non-positive size would divide by zero; without a water mesh nothing counts as
        // submerged.
        if (size <= 0 || waterMesh == null) {
            return 0;
        }

        // Treats the part as a vertical span of the given size centered on position. With water
        // level 0 and size 1: y = 0.5 gives 0, y = 0 gives 0.5, and y = -0.5 gives 1.
        return  Mathf.clamp01((waterMesh.getWaterLevel(position) - position.y + (size / 2)) / size);
    }

    private void applyBuoyancyForce() {
        if (waterMesh == null || voxels.isEmpty()) {
            return;
        }

        // At full submersion the total buoyancy is mass * buoyancyForce against gravity, split
        // evenly across voxels. For example, mass 100, gravity -9.8, buoyancyForce 3 and 8 voxels
        // give 367.5 upward per voxel.
        forcePerVoxel.copy(world.gravity).negate();
        forcePerVoxel.multiplyScalar(chassisBody.getMass() * buoyancyForce).divideScalar(voxels.size());

        int length = voxels.size();
        for (int i = 0; i < length; i++) {
            Vector3 voxel = voxels.get(i);
            Transform.pointToWorldSpace(chassisBody.position, chassisBody.quaternion, voxel, tempVector1);

            float submergedFactor = getSubmergedFactor(tempVector1, voxelSize.y);

            waterMesh.getWaterNormal(tempVector1, tempVector2);
            // Rotation from up to the local wave normal, slerped toward identity as the voxel
            // sinks. Shallow voxels are pushed along the wave normal, and deeply submerged ones
            // straight against gravity.
            tempQuaternion1.setFromUnitVectors(upAxis, tempVector2);
            tempQuaternion1.slerp(Quaternion.identity, submergedFactor);

            force.copy(forcePerVoxel).multiplyScalar(submergedFactor).applyQuaternion(tempQuaternion1);

            tempVector1.sub(getCenterOfMassPosition());

            chassisBody.applyForce(force, tempVector1);
        }
    }

    @Override
    public void step(float deltaTime) {
        super.step(deltaTime);

        // Thrust follows this eased throttle, while the engines below receive the raw input.
        throttle = Mathf.lerp(throttle, throttleInput, throttleChangeSpeed * deltaTime);

        // Voxels are rebuilt before applyBuoyancyForce, which returns early while the list is
        // empty.
        if (needsUpdate) {
            cutIntoVoxels();
            needsUpdate = false;
        }

        // The engines together give the vehicle's force, shared among them.
        maxEngineForce = 0;
        int length = engines.size();
        for (int i = 0; i < length; i++) {
            engines.get(i).update(deltaTime, throttleInput);
            maxEngineForce += engines.get(i).getEngineForce();
        }

        applyBuoyancyForce();
        calculateForwardForce();
        calculateTorque();
    }

    // Fills the chassis bounding box with a grid of voxels, starting from its min corner,
    // and stores their centers in the chassis local space. They are used to estimate
    // how much of the hull is submerged.
    private void cutIntoVoxels() {
        voxels.clear();

        chassisBody.computeAABB();
        chassisBody.aabb.getSize(voxelSize);
        voxelSize.multiplyScalar(voxelScale);

        // The voxel count per axis is round(1 / voxelScale). A scale of 0.5 gives 2 per axis, 8 in
        // all. A scale of 0.3 gives 3 per axis, which cover only 0.9 of the box.
        int length = Math.round(1 / voxelScale);

        for (int x = 0; x < length; x++) {
            for (int y = 0; y < length; y++) {
                for (int z = 0; z < length; z++) {
                    float px = chassisBody.aabb.min.x + voxelSize.x * (x + 0.5F);
                    float py = chassisBody.aabb.min.y + voxelSize.y * (y + 0.5F);
                    float pz = chassisBody.aabb.min.z + voxelSize.z * (z + 0.5F);

                    Vector3 voxel = new Vector3(px, py, pz);

                    // Stored in chassis local space so the voxels move and rotate with the body
                    // without being rebuilt.
                    Transform.pointToLocalSpace(chassisBody.position, chassisBody.quaternion, voxel, voxel);
                    voxels.add(voxel);
                }
            }
        }
    }

}
