package com.pelmerio.bricks3dphysics.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;

import org.junit.Test;

/**
 * Vehicles at the app's scale (64 units a metre, gravity -640), stepped by their world.
 */
public class VehicleTest {
    private static final float DT = 1 / 60f;

    private static World createWorld(boolean withGround) {
        World world = new World();
        world.setGravity(0, -640, 0);
        if (withGround) {
            Body ground = new Body();
            ground.addShape(new PlaneShape());
            ground.quaternion.setFromAxisAngle(new Vector3(1, 0, 0), -1.5707964f);
            world.addBody(ground);
        }
        return world;
    }

    private static <T extends Vehicle> T build(T vehicle, World world, float y) {
        vehicle.getBody().addShape(new BoxShape(128, 40, 256));
        vehicle.getBody().setMass(1000);
        vehicle.getBody().position.set(0, y, 0);
        return vehicle;
    }

    private static void run(World world, float seconds) {
        for (int i = 0; i < Math.round(seconds / DT); i++) {
            world.step(DT);
        }
    }

    private static Vector3 heading(Body body) {
        return new Vector3(0, 0, 1).applyQuaternion(body.quaternion);
    }

    @Test
    public void landVehicleAcceleratesOnItsWheelsAndSteersRight() {
        World world = createWorld(true);
        LandVehicle car = build(new LandVehicle(), world, 60);
        for (int i = 0; i < 4; i++) {
            VehicleWheel wheel = new VehicleWheel();
            wheel.localPosition.set(i % 2 == 0 ? 64 : -64, -20, i < 2 ? 100 : -100);
            wheel.setRightAxis(new Vector3(-1, 0, 0));
            wheel.setRadius(24);
            wheel.setFrictionSlip(1);
            wheel.setEngineForce(100000);
            car.addWheel(wheel);
        }
        car.addToWorld(world);
        Body body = car.getBody();

        run(world, 1);
        // Held up by the wheels: the chassis rests a wheel radius plus 20 above the ground.
        assertEquals(44, body.position.y, 3);
        assertTrue(car.getWheels().get(3).isFront() && car.getWheels().get(3).isOnGround());

        car.setAccelerationInput(1);
        run(world, 3);
        assertTrue("speed " + body.linearVelocity, body.linearVelocity.z > 600);
        assertEquals(body.linearVelocity.z * 3.6f, car.getCurrentSpeedKmh(), 1);
        assertEquals(0, body.position.x, 5);
        assertEquals(44, body.position.y, 3);

        // Steering right turns the nose toward -x (the vehicle faces +z).
        car.setSteeringInput(1);
        run(world, 2);
        assertTrue("heading " + heading(body), heading(body).x < -0.3f);
        assertTrue(body.position.x < -100);

        // Braked with no throttle, it comes to a stop.
        car.setSteeringInput(0);
        car.setAccelerationInput(0);
        for (VehicleWheel wheel : car.getWheels()) {
            wheel.setBrakeForce(200000);
        }
        run(world, 3);
        assertEquals(0, body.linearVelocity.length(), 5);
    }

    @Test
    public void seaVehicleFloatsAtItsBuoyancyAndIsPushedByItsEngine() {
        World world = createWorld(false);
        WaterMesh water = new WaterMesh(8192, null, null);
        float[] restingHeights = new float[2];
        SeaVehicle boat = null;
        for (int i = 0; i < 2; i++) {
            boat = build(new SeaVehicle(), world, 100 + 300 * i);
            boat.getBody().position.x = 1000 * i;
            boat.setWaterMesh(water);
            boat.setBuoyancyForce(3 + 3 * i);
            boat.addToWorld(world);
        }
        VehicleEngine engine = new VehicleEngine();
        engine.setEngineForce(1000000);
        engine.localPosition.set(0, -20, -128);
        boat.addEngine(engine);

        run(world, 10);
        restingHeights[0] = world.getBodyAt(0).position.y;
        restingHeights[1] = boat.getBody().position.y;
        // Two layers of voxels 20 tall: buoyancy 3 balances the weight with the lower layer two
        // thirds under water, buoyancy 6 with it a third under water.
        assertEquals(20 - 13.3f, restingHeights[0], 2);
        assertEquals(20 - 6.7f, restingHeights[1], 2);
        assertEquals(0, world.getBodyAt(0).linearVelocity.length(), 2);

        boat.setThrottleInput(1);
        run(world, 5);
        assertTrue("velocity " + boat.getBody().linearVelocity, boat.getBody().linearVelocity.z > 100);
        assertEquals(restingHeights[1], boat.getBody().position.y, 8);
    }

    @Test
    public void aerialVehicleClimbsWithThrottleAndSinksWithout() {
        World world = createWorld(true);
        AerialVehicle aircraft = build(new AerialVehicle(), world, 20);
        aircraft.setThrottleChangeSpeed(0);
        VehicleEngine rotor = new VehicleEngine();
        rotor.setForwardAxis(Vector3.up);
        // Twice the weight at full spin.
        rotor.setEngineForce(2 * 1000 * 640);
        aircraft.addEngine(rotor);
        aircraft.addToWorld(world);
        Body body = aircraft.getBody();

        run(world, 2);
        assertEquals(20, body.position.y, 2);

        aircraft.setThrottleInput(1);
        run(world, 6);
        assertTrue("altitude " + aircraft.getAltitude(), aircraft.getAltitude() > 1000);
        assertEquals(aircraft.getAltitude() * 3.28084f, aircraft.getAltitudeFt(), 1);
        assertTrue(heading(body).y < 0.05f && heading(body).y > -0.05f);

        // Without throttle the engine runs down and the vehicle comes down again.
        aircraft.setThrottleInput(0);
        float fastestDescent = 0;
        for (int i = 0; i < 12 / DT; i++) {
            world.step(DT);
            fastestDescent = Math.min(fastestDescent, body.linearVelocity.y);
        }
        assertTrue(fastestDescent < -100);
        assertEquals(20, body.position.y, 2);
    }
}
