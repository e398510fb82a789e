package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.Material;

/**
 * Appearance: flower. A stem with a leaf, and a head of eight petals round a middle, facing up.
 * Group 0 (the petals) takes the piece's color, group 1 (stem and leaf) is green and group 2 (the
 * middle) yellow. It has no collider: characters walk through it.
 */
public class FlowerPiece extends Piece {
    private static final int STEM_COLOR = 0x43A047;
    private static final int MIDDLE_COLOR = 0xFFD600;

    public FlowerPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.NONE;
    }

    @Override
    public Geometry createGeometry() {
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;
        float halfDepth = depth / 2f;
        float size = Math.min(width, depth);
        float middleRadius = size * 0.15f;
        float headY = halfHeight - middleRadius;
        float petalLength = size * 0.45f;
        float petalThickness = Math.min(middleRadius, size * 0.08f);
        // An even count puts vertices on the spheres' equators, where the petal tips are.
        int segments = Math.max(4, helper.curveSegments / 2);
        segments += segments % 2;

        Geometry geometry = new Geometry();
        // Petals: the tips lie on the ellipse of the piece's footprint, so the four along the axes
        // touch its sides.
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI / 4 * i;
            float tipX = (float) Math.cos(angle) * halfWidth;
            float tipZ = (float) Math.sin(angle) * halfDepth;
            float tipDistance = (float) Math.sqrt(tipX * tipX + tipZ * tipZ);
            float centerDistance = tipDistance - petalLength / 2;
            Geometry petal = new SphereGeometry(1, segments, segments)
                    .scale(petalLength / 2, petalThickness / 2, petalLength / 5)
                    .rotateY((float) -Math.atan2(tipZ, tipX))
                    .translate(tipX / tipDistance * centerDistance, headY, tipZ / tipDistance * centerDistance);
            petal.setGroups(0);
            geometry.merge(petal);
        }
        Geometry middle = new SphereGeometry(middleRadius, segments, segments).translateY(headY);
        middle.setGroups(2);
        geometry.merge(middle);
        // The stem, from the bottom to the head, and a leaf halfway up.
        float stemHeight = headY + halfHeight;
        Geometry stem = new CylinderGeometry(size * 0.04f, size * 0.04f, stemHeight, segments)
                .translateY(-halfHeight + stemHeight / 2);
        stem.setGroups(1);
        geometry.merge(stem);
        Geometry leaf = new SphereGeometry(1, segments, segments)
                .scale(size * 0.15f, size * 0.03f, size * 0.06f)
                .rotateZ(0.5f)
                .translate(size * 0.14f, -halfHeight + stemHeight * 0.4f, 0);
        leaf.setGroups(1);
        geometry.merge(leaf);
        geometry.uvs.clear();
        return geometry;
    }

    @Override
    public Material createMaterial(int... colors) {
        Material material = super.createMaterial(colors);
        material.setColors(colors[0], STEM_COLOR, MIDDLE_COLOR);
        return material;
    }
}
