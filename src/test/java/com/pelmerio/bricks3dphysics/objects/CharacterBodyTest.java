package com.pelmerio.bricks3dphysics.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;

import org.junit.Test;

public class CharacterBodyTest {
    private static final float DT = 1 / 60f;

    @Test
    public void characterWalksTurnsJumpsAndLands() {
        World world = new World();
        world.setGravity(0, -640, 0);
        Body ground = new Body();
        ground.addShape(new PlaneShape());
        ground.quaternion.setFromAxisAngle(new Vector3(1, 0, 0), -1.5707964f);
        world.addBody(ground);

        CharacterBody character = new CharacterBody();
        character.addShape(new CapsuleShape(20, 120));
        character.setMass(50);
        character.setMoveSpeed(2100);
        character.setJumpSpeed(1280);
        character.setFallSpeed(-800);
        character.position.set(0, 2000, 0);
        character.addToWorld(world);

        // It falls no faster than its fall speed (plus one step of gravity), then stands.
        float fastest = 0;
        for (int i = 0; i < 300; i++) {
            world.step(DT);
            fastest = Math.min(fastest, character.linearVelocity.y);
        }
        assertEquals(-800 - 640 * DT, fastest, 1);
        assertEquals(60, character.position.y, 3);

        // Walks forward (+z).
        character.setMoveInput(1);
        for (int i = 0; i < 60; i++) world.step(DT);
        assertTrue("position " + character.position, character.position.z > 150);
        assertEquals(0, character.position.x, 1);

        // Turning left (positive input) heads it toward +x.
        character.setTurnInput(1);
        for (int i = 0; i < 30; i++) world.step(DT);
        character.setTurnInput(0);
        assertTrue(character.quaternion.getAngle(Vector3.up) > 1);
        for (int i = 0; i < 30; i++) world.step(DT);
        assertTrue(character.position.x > 50);

        // Jumps from the ground, cannot jump again in the air, and lands.
        character.stop();
        character.setMoveInput(0);
        character.jump();
        float highest = 0;
        for (int i = 0; i < 15; i++) {
            world.step(DT);
            highest = Math.max(highest, character.position.y);
        }
        assertTrue("height " + highest, highest > 150);
        character.jump();
        world.step(DT);
        assertTrue(character.linearVelocity.y < 1280 * 0.5f);
        for (int i = 0; i < 120; i++) world.step(DT);
        assertEquals(60, character.position.y, 3);
        assertFalse(character.linearVelocity.y > 1);
    }
}
