/*
 * Draws a sky or starfield backdrop as a scaled sphere mesh seen through its own perspective
 * camera. The constructor picks the material from the type. Each update lazily builds the camera
 * and sphere, gives the private camera the scene camera's rotation, optionally advances the sky
 * animation, and renders the mesh through the renderer.
 */
package com.pelmerio.bricks3dengine.scene;

import android.content.Context;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.StarfieldMaterial;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class SkydomeBackground extends Background {
    private final Type type;
    private Material material;

    public SkydomeBackground(Context context, Type type) {
        this.type = type;

        if (type == Type.SKY) {
            material = new SkyMaterial(context);

        } else if (type == Type.STARFIELD) {
            material = new StarfieldMaterial();
        }

        // Depth testing and depth writes are switched off on the material, so the dome draws
        // regardless of existing depth and leaves the depth buffer to later scene geometry.
        material.setDepthTest(false);
        material.setDepthMask(false);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public void update(GLRenderer renderer, Scene scene, Camera camera, float viewportWidth, float viewportHeight) {
        // Built on the first call only, when both the inherited camera and mesh are still null.
        if (this.camera == null && mesh == null) {
            this.camera = new PerspectiveCamera();

            SphereGeometry geometry = new SphereGeometry(1, 30, 15);
            geometry.normals.clear();

            mesh = new Mesh(geometry, material);
        }

        mesh.scale.set(size);
        mesh.updateMatrixWorld();

        Matrix4.copy(camera.projectionMatrix, this.camera.projectionMatrix);

        // Only the rotation of the scene camera is taken, not its position, so the dome turns with
        // the view but stays centred on the viewer however far the camera moves.
        Matrix4.extractRotation(this.camera.matrixWorld, camera.matrixWorld);
        Matrix4.getInverse(this.camera.matrixWorldInverse, this.camera.matrixWorld);

        // Only the sky material animates, stepped by the renderer clock's frame delta.
        if (animate && type == Type.SKY) {
            ((SkyMaterial) material).update(renderer.clock.getDeltaTime());
        }

        renderer.renderObject(scene, this.camera, mesh, material);
    }

    public enum Type {
        SKY,
        STARFIELD
    }
}
