/*
 * Mesh material with lighting turned on; each constructor passes its colour or texture to
 * MeshMaterial first.
 */
package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A mesh lit by the scene's lights, diffuse only.
 */
public class MeshLambertMaterial extends MeshMaterial {

    public MeshLambertMaterial() {
        // MeshMaterial leaves lighting off, so each constructor enables it.
        setEnableLighting(true);
    }

    public MeshLambertMaterial(int color) {
        super(color);
        setEnableLighting(true);
    }

    public MeshLambertMaterial(Texture texture) {
        super(texture);
        setEnableLighting(true);
    }
}
