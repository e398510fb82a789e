/*
 * Checks Chain, which links two bodies with a limited length and reports link positions for
 * drawing, inside a World with strong gravity. First a weight hangs from the anchor and must
 * settle at the chain's length, with the links spread evenly. Then the weight is moved so that the
 * chain goes slack: it must fall freely while the links sag. Finally, while it swings, it must
 * never go further from the anchor point than the chain's length. The link positions are gathered
 * through the callback set with setOnUpdateVisualObject on every step.
 */
package com.pelmerio.bricks3dphysics.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;

import org.junit.Test;

import java.util.ArrayList;

public class ChainTest {
    private static final float DT = 1 / 60f;

    @Test
    public void bodyHangsAtTheChainsLengthAndFallsFreelyWhileSlack() {
        World world = new World();
        // Gravity is scaled up to suit a scene measured in hundreds of units.
        world.setGravity(0, -640, 0);
        Body anchor = new Body();
        anchor.addShape(new SphereShape(10));
        anchor.position.set(0, 1000, 0);
        world.addBody(anchor);
        Body weight = new Body();
        weight.addShape(new SphereShape(10));
        weight.setMass(10);
        weight.position.set(0, 800, 0);
        world.addBody(weight);

        // The attachment points start 180 apart: the anchor's underside at y = 990 and the
        // weight's top at y = 810. The later checks treat 180 as the chain's length.
        Chain chain = new Chain(anchor, new Vector3(0, -10, 0), weight, new Vector3(0, 10, 0));
        chain.setLinkCount(4);
        ArrayList<Vector3> links = new ArrayList<>();
        // The callback is called once per link. Index 0 clears the list, so after each step the
        // list holds only that step's links.
        chain.setOnUpdateVisualObject((index, origin, direction) -> {
            if (index == 0) links.clear();
            links.add(origin.clone());
        });
        assertSame(chain, chain.getConstraint().getTag());
        world.addConstraint(chain.getConstraint());

        for (int i = 0; i < 180; i++) world.step(DT);
        assertEquals(800, weight.position.y, 3);
        assertEquals(0, weight.linearVelocity.length(), 5);
        // Four links, evenly down the taut chain.
        assertEquals(4, links.size());
        // Four links spread over 180 units sit 45 apart, with their centres 22.5 from each end:
        // 967.5 nearest the anchor and 832.5 nearest the weight.
        assertEquals(990 - 22.5f, links.get(0).y, 3);
        assertEquals(810 + 22.5f, links.get(3).y, 3);

        // Slack, the weight falls as if free, and sideways the links sag below the chord.
        weight.position.set(100, 950, 0);
        weight.linearVelocity.setZero();
        world.step(DT);
        world.step(DT);
        // Two free-fall steps from rest give a vertical velocity of −640 × 2/60 ≈ −21.3.
        assertEquals(-640 * 2 * DT, weight.linearVelocity.y, 1);
        // The chord between the two ends has its midpoint at y = 975. A sagging link must hang
        // more than 20 below it.
        assertTrue(links.get(1).y < (990 + 960) / 2f - 20);

        // Then it swings on the chain, never further than its length.
        float longest = 0;
        for (int i = 0; i < 300; i++) {
            world.step(DT);
            // Measures from the anchor's attachment point to the weight's top attachment point,
            // the same two points the chain joins.
            longest = Math.max(longest, new Vector3(0, 990, 0).distanceTo(weight.position.clone().add(new Vector3(0, 10, 0))));
        }
        assertEquals(180, longest, 5);
    }
}
