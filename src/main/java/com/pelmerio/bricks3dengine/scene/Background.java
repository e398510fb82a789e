package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * What the renderer draws behind the scene, once per frame through update(). A background that
 * draws a mesh keeps it and its own camera here; size scales that mesh and animate lets it move
 * over time.
 */
public abstract class Background {
    public Mesh mesh;
    public float size = 1;
    public boolean animate = false;
    protected Camera camera;

    /**
     * The material the background draws with, or null when it draws no mesh.
     */
    public abstract Material getMaterial();

    public abstract void update(GLRenderer renderer, Scene scene, Camera camera, float viewportWidth, float viewportHeight);

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }
}
