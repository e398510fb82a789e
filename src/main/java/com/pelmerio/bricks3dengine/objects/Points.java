/*
 * An Object3D subclass holding a geometry and material, whose clone stays a Points.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;

/**
 * Draws one point per vertex of the geometry.
 */
public class Points extends Object3D {

    public Points(Geometry geometry, Material material) {
        super(geometry, material);
    }

    @Override
    public Points clone() {
        // No no-argument constructor exists, so both references are passed in; copy(this, true)
        // then clones the children too.
        return (Points) new Points(geometry, material).copy(this, true);
    }
}
