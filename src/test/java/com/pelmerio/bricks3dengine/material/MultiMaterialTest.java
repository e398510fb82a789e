/*
 * Checks that MultiMaterial.createFromGeometry splits a merged geometry's indices into one range
 * per group run, each range with a material. It also checks that clone deep-copies the materials
 * while ranges that shared one material still share its copy.
 */
package com.pelmerio.bricks3dengine.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;

import org.junit.Test;

public class MultiMaterialTest {

    @Test
    public void createFromGeometryDrawsEachGroupRunWithItsMaterial() {
        // Each box contributes 36 indices (12 triangles), under groups 0, 1 and 5.
        Geometry geometry = new Geometry()
                .merge(new BoxGeometry(1, 1, 1).setGroups(0))
                .merge(new BoxGeometry(1, 1, 1).setGroups(1))
                .merge(new BoxGeometry(1, 1, 1).setGroups(5));
        MeshMaterial body = new MeshMaterial(0x111111);
        MeshMaterial screen = new MeshMaterial(0x222222);
        MultiMaterial multiMaterial = MultiMaterial.createFromGeometry(geometry, new Material[]{body, screen});

        assertEquals(3, multiMaterial.getRanges().size());
        MultiMaterial.Range last = multiMaterial.getRanges().get(2);
        // The third run starts after two boxes, at 2 * 36 = 72.
        assertEquals(72, last.start);
        assertEquals(36, last.count);
        // Groups past the array take the last material.
        assertSame(screen, last.material);
        assertSame(screen, multiMaterial.get(1));

        MultiMaterial copy = multiMaterial.clone();
        assertNotSame(screen, copy.get(1));
        assertSame("ranges that shared a material share its clone", copy.get(1), copy.getRanges().get(2).material);
        copy.get(1).setColor(0x333333);
        // A change of color on the clone leaves the original material alone.
        assertEquals(0x222222, screen.getColor());
    }
}
