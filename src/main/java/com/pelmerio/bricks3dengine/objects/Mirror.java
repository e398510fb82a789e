/*
 * Renders a planar reflection. Each render() poses a second camera as the mirror image of the
 * scene camera across the mirror's plane, clips away what lies behind that plane, and draws the
 * whole scene into an off-screen target. The resulting texture, and a matrix that maps world
 * positions into it, are exposed for a material to sample. updateTextureMatrix must run before
 * drawing because it both places the mirror camera and edits its projection, so render() calls it
 * first.
 */
package com.pelmerio.bricks3dengine.objects;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Scene;

public class Mirror extends Object3D {

    private final Plane mirrorPlane = new Plane();
    private final Vector3 normal = Vector3.forward.clone();
    private final Vector3 mirrorWorldPosition = new Vector3();
    private final Vector3 cameraWorldPosition = new Vector3();
    private final Vector3 lookAtPosition = new Vector3();
    private final Vector3 view = new Vector3();
    private final Vector3 up = new Vector3();

    private final Vector4 clipPlane = new Vector4();
    private final Vector4 q = new Vector4();

    /**
     * Scratch rotation that is reused. It first holds the mirror's rotation for the normal, then
     * the camera's rotation for the look and up vectors, so the normal must be computed before the
     * matrix is overwritten.
     */
    private float[] rotationMatrix = Matrix4.getInstance();
    /**
     * Amount subtracted from the clip-z coefficient after the near plane is replaced; the default
     * is 0.005.
     */
    private float clipBias = 0.005f;

    private GLRenderer renderer;
    private final float[] textureMatrix = Matrix4.getInstance();
    private Camera mirrorCamera;
    private RenderTarget renderTarget;

    private Camera camera;

    public Mirror(GLRenderer renderer, Camera camera, float width, float height) {
        this.renderer = renderer;
        this.camera = camera;

        // The target size is truncated, e.g. 512.9 by 300.2 gives 512 by 300.
        renderTarget = new RenderTarget((int) width, (int) height);

        // Starts as a clone of the scene camera; its position, up and look direction are set again
        // on every render.
        mirrorCamera = camera.clone();
    }

    private void updateTextureMatrix() {
        updateMatrixWorld();
        camera.updateMatrixWorld();

        mirrorWorldPosition.setFromMatrixPosition(matrixWorld);
        cameraWorldPosition.setFromMatrixPosition(camera.matrixWorld);

        Matrix4.extractRotation(rotationMatrix, matrixWorld);

        // The mirror faces along its local +Z. Only the rotation is applied, so the mirror's
        // position does not shift the normal.
        normal.set(0, 0, 1);
        normal.applyMatrix4(rotationMatrix);

        // The camera-to-mirror offset is reflected about the normal, negated and re-based at the
        // mirror; the result becomes the mirror camera's position.
        view.copy(mirrorWorldPosition);
        view.sub(cameraWorldPosition);
        view.reflect(normal).negate();
        view.add(mirrorWorldPosition);

        Matrix4.extractRotation(rotationMatrix, camera.matrixWorld);

        // A point one unit ahead of the camera (its local -Z) is mirrored the same way to give the
        // mirror camera's look target.
        lookAtPosition.set(0, 0, -1);
        lookAtPosition.applyMatrix4(rotationMatrix);
        lookAtPosition.add(cameraWorldPosition);

        Vector3 target = mirrorWorldPosition.clone();
        target.sub(lookAtPosition);
        target.reflect(normal).negate();
        target.add(mirrorWorldPosition);

        // The camera's up is taken as its local -Y and mirrored without re-basing, since it is a
        // direction rather than a point.
        up.set(0, -1, 0);
        up.applyMatrix4(rotationMatrix);
        up.reflect(normal).negate();

        mirrorCamera.position.copy(view);
        mirrorCamera.up.copy(up);
        mirrorCamera.lookAt(target);

        // Rebuilt first because the edits at the end of this method overwrite entries of this
        // matrix in place.
        mirrorCamera.updateProjectionMatrix();
        mirrorCamera.updateMatrixWorld();

        // Refreshed here because the texture matrix and the plane transform below both read it.
        Matrix4.getInverse(mirrorCamera.matrixWorldInverse, mirrorCamera.matrixWorld);

        // The bias maps clip coordinates from -w..w to 0..w, e.g. x = -w gives 0 and x = w gives
        // w, that is 0 and 1 after the divide. Combined with the projection and the view below,
        // world positions map to texture coordinates in the render target.
        Matrix4.set(textureMatrix,
                0.5f, 0.0f, 0.0f, 0.5f,
                0.0f, 0.5f, 0.0f, 0.5f,
                0.0f, 0.0f, 0.5f, 0.5f,
                0.0f, 0.0f, 0.0f, 1.0f);
        Matrix4.multiplyMatrices(textureMatrix, textureMatrix, mirrorCamera.projectionMatrix);
        Matrix4.multiplyMatrices(textureMatrix, textureMatrix, mirrorCamera.matrixWorldInverse);

        // The mirror plane, moved into the mirror camera's view space, replaces the projection's
        // near plane so that geometry behind the mirror is clipped from the reflection.
        mirrorPlane.setFromNormalAndCoplanarPoint(normal, mirrorWorldPosition);
        mirrorPlane.applyMatrix4(mirrorCamera.matrixWorldInverse);

        clipPlane.set(mirrorPlane.normal.x, mirrorPlane.normal.y, mirrorPlane.normal.z, mirrorPlane.constant);

        // q is the clip-space corner opposite the plane, chosen by the signs of the plane's x and
        // y and brought back to camera space with the projection's entries. The plane is then
        // scaled so that its dot product with q is 2.
        float m8 = mirrorCamera.projectionMatrix[8];
        float m9 = mirrorCamera.projectionMatrix[9];
        float m14 = mirrorCamera.projectionMatrix[14];
        float m5 = mirrorCamera.projectionMatrix[5];
        float m0 = mirrorCamera.projectionMatrix[0];
        q.x = (Mathf.sign(clipPlane.x) + m8) / m0;
        q.y = (Mathf.sign(clipPlane.y) + m9) / m5;
        q.z = -1.0f;
        q.w = (1.0f + mirrorCamera.projectionMatrix[10]) / m14;
        clipPlane.multiplyScalar(2.0f / clipPlane.dot(q));

        // These entries produce clip z. clipBias, subtracted from the z coefficient only, shifts
        // the clip plane slightly off the mirror surface.
        mirrorCamera.projectionMatrix[2] = clipPlane.x;
        mirrorCamera.projectionMatrix[6] = clipPlane.y;
        mirrorCamera.projectionMatrix[10] = clipPlane.z + 1.0f - this.clipBias;
        mirrorCamera.projectionMatrix[14] = clipPlane.w;
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    public Texture getTexture() {
        // A RenderTarget is also a Texture, so this returns the same object as getRenderTarget;
        // materials are matched against it by identity.
        return renderTarget;
    }

    public float[] getTextureMatrix() {
        // The live array, rewritten on every render, is returned rather than a copy.
        return textureMatrix;
    }

    public float getClipBias() {
        return clipBias;
    }

    public void setClipBias(float clipBias) {
        this.clipBias = clipBias;
    }

    private void setVisibilityOfMaterials(Object3D object, boolean visible) {
        if (object == null) return;

        Material material = object.getMaterial();

        if (material != null && material instanceof MeshMaterial) {
            MeshMaterial meshMaterial = (MeshMaterial) material;
            Texture mirrorTexture = meshMaterial.getMirrorTexture();
            if (mirrorTexture != null) {
                // Identity comparison means only materials that sample this mirror's own target
                // are toggled; materials of other mirrors are left as they are.
                if (mirrorTexture == renderTarget) {
                    meshMaterial.setVisible(visible);
                }
            }
        }

        // Children are visited whatever the parent's material is, so the whole subtree is covered
        // depth-first.
        for (int i = 0, l = object.getChildCount(); i < l; i++) {
            setVisibilityOfMaterials(object.getChildAt(i), visible);
        }
    }

    public void render() {
        updateTextureMatrix();

        Object3D object;
        // Climbs to the root object; the loop body is empty.
        for (object = this; object.getParent() != null; object = object.getParent()) ;
        // When the root is not a Scene nothing is drawn, though the mirror camera and the texture
        // matrix have already been updated.
        if (object instanceof Scene) {
            Scene scene = (Scene) object;
            // Hidden so the mirror's own surface is not drawn into the texture it samples, and
            // shown again straight after the draw.
            setVisibilityOfMaterials(scene, false);
            renderer.drawFrame(scene, mirrorCamera, renderTarget);
            setVisibilityOfMaterials(scene, true);
            // Rebinds the default framebuffer so that later drawing no longer goes into the render
            // target.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

}
