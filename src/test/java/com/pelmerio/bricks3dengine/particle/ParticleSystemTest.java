/*
 * Checks a particle system end to end: a named pool of emitters is added, triggered at a point,
 * advanced with update, and read back through the geometry vertices and the material's
 * per-particle parameters. Each particle takes three floats in both arrays, and alive and the main
 * test both walk them in strides of three. A nonzero first parameter marks a live particle. The
 * steps must come in order: nothing spawns before a trigger, and a pool's emitters can be
 * triggered again only after their particles have died.
 */
package com.pelmerio.bricks3dengine.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Explosions and strike sparks: pools added to a system already in the scene, triggered where
 * something happens.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticleSystemTest {

    @Test
    public void triggeredPoolSpawnsParticlesAtThePositionThatDieAfterTheirAge() {
        ParticleSystem system = new ParticleSystem(RuntimeEnvironment.getApplication());
        Object3D object = system.getObject();
        system.getMaterial().setBlending(Material.Blending.NORMAL);

        ParticleEmitter spark = new ParticleEmitter();
        spark.setDistribution(ParticleEmitter.Distribution.DISC);
        spark.setSprite(ParticleSystem.Sprite.LINE);
        spark.setRadius(0.5f);
        spark.setParticleCount(10);
        spark.setSize(6, 12, 8, 4);
        spark.velocity.set(50);
        spark.setMaxAge(0.2f);
        spark.setDuration(0.01f);
        // Two identical emitters are pooled under one name, and the count assertion expects one
        // emitter per pooled slot.
        system.addPool("strike", 2, spark);
        assertEquals(2, system.getEmitterCount());

        // Nothing lives before a trigger.
        system.update(0.1f);
        assertSame(object, system.getObject());
        assertEquals(Material.Blending.NORMAL, system.getMaterial().getBlending());
        assertEquals(0, alive(system));

        assertTrue(system.triggerEmitter("strike", new Vector3(0, 2, 0)));
        system.update(0.05f);
        int alive = alive(system);
        assertTrue("alive " + alive, alive > 0);
        float[] vertices = object.getGeometry().vertices.array;
        float[] parameters = system.getMaterial().parameters.array;
        // i is a particle's x, i + 1 its y and i + 2 its z in the vertex array, and i / 3 is its
        // index into sprites.
        for (int i = 0; i < parameters.length; i += 3) {
            if (parameters[i] != 0) {
                // On the horizontal disc of radius 0.5 around the trigger position.
                assertEquals(2f, vertices[i + 1], 1e-5f);
                assertTrue(Math.hypot(vertices[i], vertices[i + 2]) <= 0.5f + 1e-5f);
                assertEquals(ParticleSystem.Sprite.LINE.ordinal(), system.getMaterial().sprites.array[i / 3], 0);
            }
        }
        // Default size range from four values: start and end kept, the middle averaged.
        assertEquals(6f, spark.getSize()[0], 0);
        // The four values passed to setSize were 6, 12, 8 and 4, so the middle entry is (12 + 8) /
        // 2 = 10.
        assertEquals(10f, spark.getSize()[1], 0);

        // These ten steps add 0.5 s to the 0.05 s already run, well past the 0.2 s maximum age.
        for (int i = 0; i < 10; i++) {
            system.update(0.05f);
        }
        assertEquals(0, alive(system));

        // Both pooled emitters are free again.
        assertTrue(system.triggerEmitter("strike"));
        assertTrue(system.triggerEmitter("strike"));
        // Both slots are busy after two triggers, so a third trigger returns false.
        assertFalse(system.triggerEmitter("strike"));
    }

    /**
     * Counts the slots whose first parameter is nonzero, so a slot never spawned or already dead
     * counts as zero.
     */
    private static int alive(ParticleSystem system) {
        int count = 0;
        float[] parameters = system.getMaterial().parameters.array;
        for (int i = 0; i < parameters.length; i += 3) {
            if (parameters[i] != 0) count++;
        }
        return count;
    }
}
