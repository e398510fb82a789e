package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * The texture stretched over the whole view (its own scale sets how often it repeats). When
 * animated it scrolls diagonally by SCROLL_SPEED texture widths per second.
 */
public class TextureBackground extends Background {
    public static final float SCROLL_SPEED = 0.02f;

    private final Texture texture;
    private final MeshMaterial material;

    public TextureBackground(Texture texture) {
        this.texture = texture;
        material = new MeshMaterial(texture);
        // Drawn first and never in front of anything.
        material.setDepthTest(false);
        material.setDepthMask(false);
        mesh = new Mesh(new PlaneGeometry(2, 2), material);
        camera = new OrthographicCamera(-1, 1, 1, -1, 0, 1);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public void update(GLRenderer renderer, Scene scene, Camera camera, float viewportWidth, float viewportHeight) {
        if (animate) {
            float step = renderer.clock.getDeltaTime() * SCROLL_SPEED;
            texture.offset.x = (texture.offset.x + step) % 1f;
            texture.offset.y = (texture.offset.y + step) % 1f;
        }
        mesh.updateMatrix();
        renderer.renderObject(scene, this.camera, mesh, material);
    }
}
