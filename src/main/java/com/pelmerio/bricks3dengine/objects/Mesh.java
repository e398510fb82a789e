package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;

/**
 * An object drawn as triangles of its geometry with its material; either may be null, e.g. for
 * collider meshes that are only picked and never drawn.
 */
public class Mesh extends Object3D {

    public Mesh() {
    }

    public Mesh(Geometry geometry, Material material) {
        super(geometry, material);
    }

    @Override
    public Mesh clone() {
        return (Mesh) new Mesh().copy(this, true);
    }
}
