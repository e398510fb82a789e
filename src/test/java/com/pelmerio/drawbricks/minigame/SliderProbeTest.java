package com.pelmerio.drawbricks.minigame;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.SpringConstraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;

import org.junit.Test;

public class SliderProbeTest {
    void run(float h, boolean spring) { run(h, spring, 10); }
    void run(float h, boolean spring, int its) {
        World world = new World();
        com.pelmerio.bricks3dphysics.solver.IterativeSolver sub = org.robolectric.util.ReflectionHelpers.getField(world.getSolver(), "subSolver");
        sub.setIterations(its);
        world.setGravity(0, -640, 0);
        Body a = new Body();
        a.setMass(5);
        a.addShape(new SphereShape(3));
        a.position.set(0, 0, 0);
        world.addBody(a);
        Body b = new Body();
        b.setMass(0);
        b.addShape(new SphereShape(3));
        b.position.set(0, 0, 16);
        world.addBody(b);
        SpringConstraint c = new SpringConstraint(a, new Vector3(0, 0, h), new Vector3(0, 0, 1), b, new Vector3(0, 0, -h));
        if (spring) {
            c.setStiffness(SpringConstraint.calculateStiffness(a, b, 4f));
            c.setDamping(0.6f);
        } else c.setStiffness(0);
        world.addConstraint(c);
        for (int i = 0; i < 120; i++) {
            world.step(1 / 60f);
            if (i % 20 == 0) System.out.println("its " + its + " h " + h + " spring " + spring + " step " + i + " a " + a.position + " q " + a.quaternion);
        }
    }

    @Test
    public void sag() {
        run(1.5f, true);
        run(1.5f, false);
        run(0f, false);
        run(1.5f, true, 200);
        run(1.5f, false, 200);
    }
}
