package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A gear around the Z axis: a round hub plus one convex tooth per numTeeth. The gear is not convex,
 * so collisions are tested part by part; every part is given in the gear's own frame.
 */
public class GearShape extends Shape {

    public final float innerRadius;
    public final float teethHeight;
    public final int numTeeth;
    public final float depth;
    /**
     * The hub first, then the teeth.
     */
    public final PolyhedronShape[] parts;

    private final Box3 partAABB = new Box3();

    /**
     * @param innerRadius The radius of the hub.
     * @param teethHeight How far the teeth stand out of the hub.
     * @param numTeeth    The number of teeth.
     * @param depth       The thickness along Z.
     */
    public GearShape(float innerRadius, float teethHeight, int numTeeth, float depth) {
        super(Shape.GEAR);

        this.innerRadius = innerRadius;
        this.teethHeight = teethHeight;
        this.numTeeth = numTeeth;
        this.depth = depth;

        parts = new PolyhedronShape[numTeeth + 1];

        // The hub is a Y cylinder turned a quarter about X, which keeps the faces' winding.
        CylinderShape cylinder = new CylinderShape(innerRadius, depth, Math.max(12, numTeeth));
        Vector3[] hubVertices = new Vector3[cylinder.vertices.length];
        for (int i = 0; i < hubVertices.length; i++) {
            Vector3 v = cylinder.vertices[i];
            hubVertices[i] = new Vector3(v.x, -v.z, v.y);
        }
        parts[0] = new PolyhedronShape(hubVertices, cylinder.faces);

        // Each tooth is a box bent into a trapezoid: its -x side sits just inside the hub and its
        // +x side is the narrower tip. Base and tip take 50% and 30% of the tooth pitch.
        float pitch = (float) (2 * Math.PI * innerRadius / numTeeth);
        float baseRadius = innerRadius * 0.95f;
        float tipRadius = innerRadius + teethHeight;
        float baseHalfWidth = pitch * 0.25f;
        float tipHalfWidth = pitch * 0.15f;
        float halfDepth = depth / 2;

        short[][] faces = BoxShape.getBuilder(1, 1, 1).getFaces();
        for (int k = 0; k < numTeeth; k++) {
            double angle = 2 * Math.PI * k / numTeeth;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            Vector3[] vertices = new Vector3[8];
            for (int i = 0; i < 8; i++) {
                // Bits of the box vertex order: x from 1 and 2, y from 2 and 3, z from 4.
                boolean tip = i == 1 || i == 2 || i == 5 || i == 6;
                boolean positiveSide = i == 2 || i == 3 || i == 6 || i == 7;
                float radial = tip ? tipRadius : baseRadius;
                float side = (tip ? tipHalfWidth : baseHalfWidth) * (positiveSide ? 1 : -1);
                float z = i >= 4 ? halfDepth : -halfDepth;
                vertices[i] = new Vector3(radial * cos - side * sin, radial * sin + side * cos, z);
            }
            parts[k + 1] = new PolyhedronShape(vertices, faces);
        }

        computeBoundingRadius();
    }

    @Override
    public void computeBoundingRadius() {
        float radius = innerRadius + teethHeight;
        float pitch = (float) (2 * Math.PI * innerRadius / numTeeth);
        float tipHalfWidth = pitch * 0.15f;
        float baseHalfWidth = pitch * 0.25f;
        float baseRadius = innerRadius * 0.95f;
        float radiusSq = Math.max(radius * radius + tipHalfWidth * tipHalfWidth,
                baseRadius * baseRadius + baseHalfWidth * baseHalfWidth);
        boundingRadius = (float) Math.sqrt(radiusSq + depth * depth / 4);
    }

    @Override
    public void computeAABB(Vector3 position, Quaternion quaternion, Box3 output) {
        synchronized (partAABB) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].computeAABB(position, quaternion, partAABB);
                if (i == 0) {
                    output.copy(partAABB);
                } else {
                    output.union(partAABB);
                }
            }
        }
    }

    @Override
    public Geometry toGeometry() {
        Geometry geometry = new Geometry();
        for (PolyhedronShape part : parts) {
            geometry.merge(part.toGeometry());
        }
        return geometry;
    }
}
