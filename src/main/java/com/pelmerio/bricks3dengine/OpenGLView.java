/*
 * Renders a scene of meshes, lines and lights into an Android GLSurfaceView using OpenGL ES 2.0,
 * and can read the finished frame back as a Bitmap. The view holds the scene, camera, scratch
 * matrices and per-frame lists, and the inner renderer reads them on the GL thread. init sets up
 * the surface and must run before render. render stores the scene and camera and asks for one
 * frame. On each frame the renderer builds its shader program if needed, sorts visible objects
 * into opaque and transparent lists, uploads lights, and draws the opaque list before the blended
 * transparent list.
 */
package com.pelmerio.bricks3dengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.pelmerio.bricks3dengine.geometries.BufferGeometry;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.objects.Group;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLView extends GLSurfaceView {
    /**
     * Called on the GL thread at the end of every drawn frame, after both object lists are
     * rendered, so a frame readback such as generateBitmap can run here.
     */
    public interface OnDrawFrameListener {
        void onDrawFrame();
    }

    /**
     * Owns every GL resource: the program, uniform locations, textures and vertex buffers. All its
     * methods run on the GL thread that GLSurfaceView drives.
     */
    public class OpenGLRenderer implements GLSurfaceView.Renderer {
        /**
         * Uniform and attribute locations for the current programHandle; replaced each time
         * createGLProgram links a new program.
         */
        private Properties properties;

        /**
         * One-slot scratch array reused by glGenTextures for every texture upload.
         */
        private int[] textureHandle = new int[1];
        private int programHandle = 0;
        /**
         * Cleared in onSurfaceChanged so the next onDrawFrame rebuilds the program for the new
         * surface.
         */
        private boolean programCreated = false;
        /**
         * Last front-face winding sent to GL; null means nothing has been set yet, so the first
         * setFlipSided call always issues glFrontFace.
         */
        private Boolean currentFlipSided = null;
        /**
         * Orders items by descending z, so the item with the largest projected z is drawn first;
         * equal z falls back to descending object id so the order is stable from frame to frame.
         */
        private Comparator<RenderableItem> comparator = new Comparator<RenderableItem>() {
            @Override
            public int compare(RenderableItem a, RenderableItem b) {
                if (b.z != a.z) {
                    return Float.compare(b.z, a.z);
                } else {
                    return Float.compare(b.object.id, a.object.id);
                }
            }
        };

        /**
         * Uploads a texture's bitmap to a new GL texture and records its id on the Texture;
         * applyMaterial calls this only while the id is still 0.
         */
        private void generateGLTexture(Texture texture) {
            GLES20.glGenTextures(1, textureHandle, 0);
            // If GL hands back no name, the texture keeps id 0 and the upload is tried again the
            // next time a material uses it.
            if (textureHandle[0] == 0) return;

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
            // The same setting drives minification and magnification; no mipmaps are generated, so
            // GL_LINEAR or GL_NEAREST are the only min filters used.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, texture.isLinearFilter() ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, texture.isLinearFilter() ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
            // Tile modes 1, 2 and 3 pick clamp, repeat and mirrored repeat for both axes; any
            // other value leaves GL's default wrap mode in place.
            switch (texture.getTileMode()) {
                case 1:
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                            GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                            GLES20.GL_CLAMP_TO_EDGE);
                    break;
                case 2:
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                            GLES20.GL_REPEAT);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                            GLES20.GL_REPEAT);
                    break;
                case 3:
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                            GLES20.GL_MIRRORED_REPEAT);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                            GLES20.GL_MIRRORED_REPEAT);
                    break;
            }

            // Uses the bitmap's own format and size at mip level 0 while the new texture is still
            // bound from above.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.getImage(), 0);
            texture.setTextureID(textureHandle[0]);
        }

        /**
         * Replaces a geometry's four GL buffers (positions, normals, UVs, indices) with fresh ones
         * and fills them from the geometry's client-side buffers. onDrawFrame calls it whenever
         * the geometry reports that its buffers need an update.
         */
        private void generateGLBuffers(BufferGeometry geometry) {
            int[] oldBufferHandle = {geometry.getVerticesBufferIdx(), geometry.getNormalsBufferIdx(),
                    geometry.getUVsBufferIdx(), geometry.getIndicesBufferIdx()};
            // Frees the previous buffers first; ids that are still 0 on a first upload are ignored
            // by glDeleteBuffers.
            GLES20.glDeleteBuffers(4, oldBufferHandle, 0);
            int[] bufferHandle = new int[4];
            GLES20.glGenBuffers(4, bufferHandle, 0);

            // Rebuilds the client-side NIO buffers from the geometry's arrays before they are read
            // below.
            geometry.updateDataBuffers();
            FloatBuffer vertices = geometry.getVerticesBuffer();
            FloatBuffer normals = geometry.getNormalsBuffer();
            FloatBuffer uvs = geometry.getUVsBuffer();

            if (vertices != null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle[0]);
                // Size is in bytes: 4 per float, so a 36-float position buffer uploads 144 bytes.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices,
                        GLES20.GL_STATIC_DRAW);
                geometry.setVerticesBufferIdx(bufferHandle[0]);
                // The client buffer object stays non-null after upload; renderObjects tests it for
                // null to decide which attributes to enable.
                vertices.limit(0);
            }
            if (normals != null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle[1]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, normals.capacity() * 4, normals,
                        GLES20.GL_STATIC_DRAW);
                geometry.setNormalsBufferIdx(bufferHandle[1]);
                normals.limit(0);
            }
            if (uvs != null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle[2]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, uvs.capacity() * 4, uvs,
                        GLES20.GL_STATIC_DRAW);
                geometry.setUVsBufferIdx(bufferHandle[2]);
                uvs.limit(0);
            }
            if (geometry.isIndexed()) {
                ShortBuffer indices = geometry.getIndicesBuffer();
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferHandle[3]);
                // Indices are 16-bit, so the byte size is capacity * 2; a 36-index buffer uploads
                // 72 bytes.
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.capacity() * 2,
                        indices, GLES20.GL_STATIC_DRAW);
                geometry.setIndicesBufferIdx(bufferHandle[3]);
                indices.limit(0);
            }

            // Unbinds so that later buffer calls do not change these buffers by accident.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            if (geometry.isIndexed()) GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

            // Clearing the flag stops onDrawFrame from uploading this geometry again on every
            // frame.
            geometry.setBuffersNeedUpdate(false);
        }

        /**
         * Builds and links the one shader program used for every draw. The number of directional
         * lights in the scene is baked into the vertex shader, so the uniform array sizes match
         * the count that setupLights later fills.
         */
        private void createGLProgram() {
            directionalLightCount = 0;
            int objectCount = scene.getObjectCount();
            for (int i = 0; i < objectCount; i++) {
                Object3D object = scene.objectAtIndex(i);
                if (object instanceof DirectionalLight) {
                    directionalLightCount++;
                }
            }
            // The placeholder feeds the #define at the top of the vertex shader; with a count of 0
            // the directional uniforms and the lighting loop are compiled out.
            String vertexShader = ShaderLib.vertexShaderCode.replace("%DIR_LIGHT_COUNT%", String.valueOf(directionalLightCount));

            // Deletes the program built for an earlier surface before making a new one.
            if (programHandle != 0) GLES20.glDeleteProgram(programHandle);
            programHandle = GLES20.glCreateProgram();
            int vertexShaderHandle = ShaderLib.loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
            int fragmentShaderHandle = ShaderLib.loadShader(GLES20.GL_FRAGMENT_SHADER, ShaderLib.fragmentShaderCode);
            GLES20.glAttachShader(programHandle, vertexShaderHandle);
            GLES20.glAttachShader(programHandle, fragmentShaderHandle);
            GLES20.glLinkProgram(programHandle);
            // Shaders can be deleted once linked; GL keeps them alive while they are still
            // attached to the program.
            GLES20.glDeleteShader(vertexShaderHandle);
            GLES20.glDeleteShader(fragmentShaderHandle);

            // Locations must be read after linking, since Properties queries programHandle in its
            // field initializers.
            properties = new Properties();
            programCreated = true;
        }

        /**
         * Sets clockwise winding as front for flipped materials and counter-clockwise otherwise,
         * skipping the GL call when the state already matches.
         */
        private void setFlipSided(boolean flipSided) {
            if (currentFlipSided == null || currentFlipSided != flipSided) {
                if (flipSided) {
                    GLES20.glFrontFace(GLES20.GL_CW);
                } else {
                    GLES20.glFrontFace(GLES20.GL_CCW);
                }
                currentFlipSided = flipSided;
            }
        }

        /**
         * Sends a material's render state and uniforms. Mesh materials set culling, winding,
         * opacity, lighting and either a bound texture or a flat color; line materials set color,
         * opacity and line width. enableTexture is only ever set to 1 here, so callers reset it
         * after drawing.
         */
        private void applyMaterial(Material material) {
            if (material instanceof MeshMaterial) {
                MeshMaterial meshMaterial = (MeshMaterial) material;
                // side 3 is double-sided, side 2 is back-sided
                if (meshMaterial.getSide() != 3) {
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                } else {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                }

                // Back-sided materials flip the front face instead of changing the cull face, so
                // the default back-face culling then removes the faces that would normally be
                // kept.
                setFlipSided(meshMaterial.getSide() == 2);

                GLES20.glUniform1f(properties.opacity, meshMaterial.getOpacity());
                GLES20.glUniform1i(properties.enableLighting, meshMaterial.isEnableLighting() ? 1 : 0);

                if (meshMaterial.getTexture() != null) {
                    Texture texture = meshMaterial.getTexture();
                    // Uploads the texture on first use, inside the draw loop, because GL calls are
                    // only valid on this thread.
                    if (texture.getTextureID() == 0) generateGLTexture(texture);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureID());
                    GLES20.glUniform1i(properties.texMap, 0);
                    GLES20.glUniform1i(properties.enableTexture, 1);
                } else {
                    // Color channels are scaled from 0–255 to 0–1; for example 0xff8040 gives
                    // (1.0, 0.502, 0.251). Alpha in the int is ignored, since opacity comes from
                    // its own uniform.
                    int color = meshMaterial.getColor();
                    GLES20.glUniform3f(properties.color,
                            (float) Color.red(color) / 255,
                            (float) Color.green(color) / 255,
                            (float) Color.blue(color) / 255);
                }
            } else if (material instanceof LineMaterial) {
                LineMaterial lineMaterial = (LineMaterial) material;
                int color = lineMaterial.getColor();
                GLES20.glUniform3f(properties.color, (float) Color.red(color) / 255,
                        (float) Color.green(color) / 255,
                        (float) Color.blue(color) / 255);
                GLES20.glUniform1f(properties.opacity, material.getOpacity());
                // Lines never touch enableLighting, so they rely on renderObjects having reset it
                // to 0 after each mesh, which gives them full, unlit brightness.
                GLES20.glLineWidth(lineMaterial.getLineWidth());
            }
        }

        /**
         * Draws each item in list order. For meshes it binds whichever position, normal and UV
         * buffers exist, sets the object's matrices, then draws either the whole geometry with one
         * material or one range per group with a MultiMaterial. Lines bind only positions and are
         * drawn as GL_LINES.
         */
        private void renderObjects(ArrayList<RenderableItem> objects) {
            for (int i = 0, length = objects.size(); i < length; i++) {
                RenderableItem renderableItem = objects.get(i);
                Object3D object = renderableItem.object;
                BufferGeometry geometry = object.getGeometry();

                if (object instanceof Mesh) {
                    if (geometry.getVerticesBuffer() != null) {
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                                geometry.getVerticesBufferIdx());
                        GLES20.glEnableVertexAttribArray(properties.position);
                        GLES20.glVertexAttribPointer(properties.position, 3, GLES20.GL_FLOAT,
                                false, 0, 0);
                    }

                    if (geometry.getNormalsBuffer() != null) {
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                                geometry.getNormalsBufferIdx());
                        GLES20.glEnableVertexAttribArray(properties.normal);
                        GLES20.glVertexAttribPointer(properties.normal, 3, GLES20.GL_FLOAT,
                                false, 0, 0);
                    }

                    if (geometry.getUVsBuffer() != null) {
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                                geometry.getUVsBufferIdx());
                        GLES20.glEnableVertexAttribArray(properties.texCoords);
                        GLES20.glVertexAttribPointer(properties.texCoords, 2, GLES20.GL_FLOAT,
                                false, 0, 0);
                    }

                    // The world matrix is sent as modelViewMatrix; the shader multiplies it by
                    // projScreenMatrix (projection times inverse camera), which together give clip
                    // space.
                    GLES20.glUniformMatrix4fv(properties.modelViewMatrix, 1, false,
                            object.matrixWorld.elements, 0);
                    GLES20.glUniformMatrix3fv(properties.normalMatrix, 1, false,
                            object.normalMatrix.elements, 0);

                    if (geometry.isIndexed()) {
                        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                                geometry.getIndicesBufferIdx());
                    }

                    // With a MultiMaterial each group picks its own material and draws only its
                    // own range; a geometry without groups draws nothing for this object.
                    if (object.getMaterial() instanceof MultiMaterial) {
                        MultiMaterial multiMaterial = (MultiMaterial) object.getMaterial();
                        Material[] materials = multiMaterial.getMaterials();
                        ArrayList<Group> groups = geometry.getGroups();

                        if (groups != null) {
                            for (Group group : groups) {
                                // An out-of-range material index falls back to the last material;
                                // index 5 with three materials uses materials[2].
                                Material material =
                                        group.materialIndex < materials.length ? materials[group.materialIndex] :
                                                materials[materials.length - 1];

                                applyMaterial(material);

                                if (!geometry.isIndexed()) {
                                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, group.start,
                                            group.count);
                                } else {
                                    // The offset is in bytes of 16-bit indices, so a group
                                    // starting at index 6 begins 12 bytes into the element buffer.
                                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, group.count,
                                            GLES20.GL_UNSIGNED_SHORT, group.start * 2);
                                }

                                // Cleared after every group so that a following group without a
                                // texture does not sample the texture of the previous one.
                                GLES20.glUniform1i(properties.enableTexture, 0);
                            }
                        }
                    } else {
                        applyMaterial(object.getMaterial());

                        if (geometry.isIndexed()) {
                            GLES20.glDrawElements(GLES20.GL_TRIANGLES, geometry.getIndices().length,
                                    GLES20.GL_UNSIGNED_SHORT, 0);
                        } else {
                            // Three floats per vertex, so a 36-float array draws 12 vertices, or 4
                            // triangles.
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, geometry.getVertices().length / 3);
                        }

                        GLES20.glUniform1i(properties.enableTexture, 0);
                    }
                    // Attributes are disabled after each mesh so that a following line does not
                    // read normal or UV arrays left bound by this mesh.
                    GLES20.glDisableVertexAttribArray(properties.texCoords);
                    GLES20.glDisableVertexAttribArray(properties.normal);
                    GLES20.glDisableVertexAttribArray(properties.position);
                    GLES20.glUniform1i(properties.enableLighting, 0);
                } else if (object instanceof Line) {
                    if (geometry.getVerticesBuffer() != null) {
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                                geometry.getVerticesBufferIdx());
                        GLES20.glEnableVertexAttribArray(properties.position);
                        GLES20.glVertexAttribPointer(properties.position, 3, GLES20.GL_FLOAT,
                                false, 0, 0);
                    }

                    GLES20.glUniformMatrix4fv(properties.modelViewMatrix, 1, false,
                            object.matrixWorld.elements, 0);

                    applyMaterial(object.getMaterial());

                    // Vertices are taken in pairs, so 12 floats draw 4 vertices, or 2 segments.
                    GLES20.glDrawArrays(GLES20.GL_LINES, 0, geometry.getVertices().length / 3);
                    GLES20.glDisableVertexAttribArray(properties.position);
                }
            }
        }

        /**
         * Collects this frame's lights into shader uniforms. Ambient colors are summed into one
         * color. Each directional light adds a color scaled by its intensity and its position,
         * which the shader uses as a direction.
         */
        private void setupLights() {
            int lightCount = lights.size();
            float ambientR = 0, ambientG = 0, ambientB = 0;
            // Both arrays are sized from the count baked into the program, three floats per light.
            float[] directionalColors = new float[directionalLightCount * 3];
            float[] directionalPositions = new float[directionalLightCount * 3];
            int index = 0;

            for (int i = 0; i < lightCount; i++) {
                Light light = lights.get(i);
                int lightColor = light.getColor();

                if (light instanceof AmbientLight) {
                    // Ambient lights add up, so two ambient lights of 0x808080 give about 1.004
                    // per channel; the sum is not clamped here.
                    ambientR += (float) Color.red(lightColor) / 255;
                    ambientG += (float) Color.green(lightColor) / 255;
                    ambientB += (float) Color.blue(lightColor) / 255;
                } else if (light instanceof DirectionalLight) {
                    light.updateMatrixWorld();
                    float intensity = ((DirectionalLight) light).getIntensity();

                    // Intensity scales the normalized color; pure red at intensity 0.5 gives (0.5,
                    // 0, 0).
                    directionalColors[index] = ((float) Color.red(lightColor) / 255) * intensity;
                    directionalColors[index + 1] = ((float) Color.green(lightColor) / 255) * intensity;
                    directionalColors[index + 2] = ((float) Color.blue(lightColor) / 255) * intensity;

                    // The world position is sent as the direction; the shader transforms it with w
                    // = 0, so only the camera's rotation applies and translation is ignored.
                    directionalPositions[index] = light.position.x;
                    directionalPositions[index + 1] = light.position.y;
                    directionalPositions[index + 2] = light.position.z;

                    index += 3;
                }
            }

            // With no directional lights the count is 0 and the locations are -1 because the
            // uniforms were compiled out, so GL ignores these calls.
            GLES20.glUniform3fv(properties.directionalLightColor, directionalLightCount,
                    directionalColors, 0);
            GLES20.glUniform3fv(properties.directionalLightDirection, directionalLightCount,
                    directionalPositions, 0);
            GLES20.glUniform3f(properties.ambientLightColor, ambientR, ambientG, ambientB);
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        }

        /**
         * Runs on creation and on every size change. It sets the viewport, depth test and clear
         * color, and marks the program for rebuilding.
         */
        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            programCreated = false;

            GLES20.glViewport(0, 0, width, height);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // LEQUAL lets a fragment at the same depth as an earlier one still pass, so coplanar
            // draws such as lines over faces are not dropped.
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glDepthMask(true);

            // clearColor is only read here, so a new value set with setClearColor shows after the
            // next surface change.
            GLES20.glClearColor(
                    (float) Color.red(clearColor) / 255,
                    (float) Color.green(clearColor) / 255,
                    (float) Color.blue(clearColor) / 255,
                    (float) Color.alpha(clearColor) / 255);

            // Called on the GL thread with the new surface size.
            if (onReadyListener != null) onReadyListener.onReady(width, height);
        }

        /**
         * Draws one frame. It refreshes world matrices, builds the view and projection-view
         * matrices, sorts visible meshes and lines into opaque and transparent lists with their
         * projected z, then draws the opaque list without blending and the transparent list with
         * alpha blending on top.
         */
        @Override
        public void onDrawFrame(GL10 gl10) {
            // Nothing is drawn until render has supplied both a scene and a camera.
            if (camera == null || scene == null) return;

            if (!programCreated) createGLProgram();

            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            scene.updateMatrixWorld();
            if (camera.getParent() == null) camera.updateMatrixWorld();

            // The view matrix is the inverse of the camera's world matrix, so it must follow the
            // camera's matrix update above.
            camera.matrixWorldInverse.getInverse(camera.matrixWorld);

            // Projection times view maps world positions to clip space; it is used both for the
            // projected z used in sorting and in the vertex shader.
            projScreenMatrix.multiplyMatrices(camera.projectionMatrix, camera.matrixWorldInverse);

            opaqueObjects.clear();
            transparentObjects.clear();
            lights.clear();

            int objectCount = scene.getObjectCount();
            for (int i = 0; i < objectCount; i++) {
                // An index that falls outside the scene's current range is logged and skipped, and
                // the loop moves on to the next object.
                try {
                    Object3D object = scene.objectAtIndex(i);
                    if (object instanceof Light) {
                        lights.add((Light) object);
                    } else if (object instanceof Mesh || object instanceof Line) {
                        object.updateMatrixWorld();

                        // GL buffers are (re)built lazily, on the GL thread, the first time a
                        // changed geometry is seen.
                        if (object.getGeometry().isBuffersNeedUpdate())
                            generateGLBuffers(object.getGeometry());

                        Material material = object.getMaterial();
                        if (material != null && material.isVisible()) {
                            // vector3 is shared scratch, so its z is copied into the
                            // RenderableItem right away; the z is only refreshed while sorting is
                            // on.
                            if (sortObjects) {
                                vector3.setFromMatrixPosition(object.matrixWorld);
                                vector3.applyProjection(projScreenMatrix);
                            }
                            // The normal matrix is derived from view times world, so normals end
                            // up in view space, the same space the shader moves light directions
                            // into.
                            modelViewMatrix.multiplyMatrices(camera.matrixWorldInverse, object.matrixWorld);
                            object.normalMatrix.getNormalMatrix(modelViewMatrix);

                            (object.getMaterial().isTransparent() ? transparentObjects : opaqueObjects)
                                    .add(new RenderableItem(object, vector3.z));
                        }
                    }
                } catch (IndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                }
            }

            // Both lists use the same order; for the transparent list this decides which layers
            // blend over which.
            if (sortObjects) {
                Collections.sort(opaqueObjects, comparator);
                Collections.sort(transparentObjects, comparator);
            }

            // The program must be in use before any glUniform call, including those in
            // setupLights.
            GLES20.glUseProgram(programHandle);
            setupLights();
            // Opaque objects are drawn first without blending, so that transparent objects then
            // blend over a depth buffer already filled by solid geometry.
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glUniformMatrix4fv(properties.cameraMatrixWorldInverse, 1, false,
                    camera.matrixWorldInverse.elements, 0);
            GLES20.glUniformMatrix4fv(properties.projScreenMatrix, 1, false,
                    projScreenMatrix.elements, 0);

            renderObjects(opaqueObjects);

            if (transparentObjects.size() > 0) {
                GLES20.glEnable(GLES20.GL_BLEND);
                // Standard alpha blending: the result is src * alpha + dst * (1 - alpha), where
                // alpha is the material opacity, times the texture alpha when textured.
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                renderObjects(transparentObjects);
            }

            if (onDrawFrameListener != null) onDrawFrameListener.onDrawFrame();
        }

        /**
         * Looks up every uniform and attribute location of programHandle at construction. A name
         * that is missing or compiled out yields -1, which GL silently ignores in later uniform
         * and attribute calls.
         */
        private class Properties {
            public final int ambientLightColor = GLES20.glGetUniformLocation(programHandle,
                    "ambientLightColor");
            public final int directionalLightColor = GLES20.glGetUniformLocation(programHandle,
                    "directionalLightColor");
            public final int directionalLightDirection = GLES20.glGetUniformLocation(programHandle,
                    "directionalLightDirection");
            public final int cameraMatrixWorldInverse = GLES20.glGetUniformLocation(programHandle,
                    "cameraMatrixWorldInverse");
            public final int projScreenMatrix = GLES20.glGetUniformLocation(programHandle,
                    "projScreenMatrix");
            public final int modelViewMatrix = GLES20.glGetUniformLocation(programHandle,
                    "modelViewMatrix");
            public final int enableTexture = GLES20.glGetUniformLocation(programHandle,
                    "enableTexture");
            public final int enableLighting = GLES20.glGetUniformLocation(programHandle,
                    "enableLighting");
            public final int texMap = GLES20.glGetUniformLocation(programHandle, "texMap");
            public final int color = GLES20.glGetUniformLocation(programHandle, "color");
            public final int opacity = GLES20.glGetUniformLocation(programHandle, "opacity");
            public final int normalMatrix = GLES20.glGetUniformLocation(programHandle, "normalMatrix");
            public final int position = GLES20.glGetAttribLocation(programHandle, "position");
            public final int normal = GLES20.glGetAttribLocation(programHandle, "normal");
            public final int texCoords = GLES20.glGetAttribLocation(programHandle, "texCoords");

            public Properties() {
            }
        }
    }

    /**
     * One object queued for drawing this frame, with the projected z it had when it was queued.
     */
    private static class RenderableItem {
        public final Object3D object;
        public final float z;

        public RenderableItem(Object3D object, float z) {
            this.object = object;
            this.z = z;
        }
    }

    /**
     * GLSL source for the single program. The vertex shader computes per-vertex lighting (ambient
     * plus the clamped dot product of each light direction with the normal) and the clip position.
     * The fragment shader multiplies that lighting by the texture or by the flat color and uses
     * opacity as alpha.
     */
    public static class ShaderLib {
        /**
         * The %DIR_LIGHT_COUNT% token must be replaced before compiling; createGLProgram does
         * this.
         */
        public static final String vertexShaderCode = TextUtils.join("\n", new String[]{
                "#define DIR_LIGHT_COUNT %DIR_LIGHT_COUNT%",

                "uniform mat4 cameraMatrixWorldInverse;",
                "uniform mat4 modelViewMatrix;",
                "uniform mat4 projScreenMatrix;",
                "uniform mat3 normalMatrix;",
                "uniform bool enableLighting;",

                "uniform vec3 ambientLightColor;",
                "#if DIR_LIGHT_COUNT > 0",
                "uniform vec3 directionalLightColor[DIR_LIGHT_COUNT];",
                "uniform vec3 directionalLightDirection[DIR_LIGHT_COUNT];",
                "#endif",

                "attribute vec3 position;",
                "attribute vec2 texCoords;",
                "attribute vec3 normal;",

                "varying vec2 vTexCoords;",
                "varying vec3 vLightWeighting;",

                "void main() {",
                "if (!enableLighting) {",
                "vLightWeighting = vec3(1.0);",
                "}",
                "else {",
                "vLightWeighting = ambientLightColor;",
                "#if DIR_LIGHT_COUNT > 0",
                "for (int i = 0; i < DIR_LIGHT_COUNT; i++) {",
                "vec3 transformedNormal = normalize(normalMatrix * normal);",
                "vec4 lDirection = cameraMatrixWorldInverse * vec4(directionalLightDirection[i], 0.0);",
                "float directionalLightWeighting = max(dot(transformedNormal, normalize(lDirection.xyz)), 0.0);",
                "vLightWeighting += directionalLightColor[i] * directionalLightWeighting;",
                "}",
                "#endif",
                "}",
                "gl_Position = projScreenMatrix * (modelViewMatrix * vec4(position, 1.0));",
                "vTexCoords = texCoords;",
                "}"
        });

        /**
         * With a texture, alpha is opacity times the texture's alpha; without one, alpha is
         * opacity alone and the lighting does not touch it.
         */
        public static final String fragmentShaderCode = TextUtils.join("\n", new String[]{
                "precision mediump float;",
                "uniform bool enableTexture;",
                "uniform sampler2D texMap;",
                "uniform vec3 color;",
                "uniform float opacity;",
                "varying vec2 vTexCoords;",
                "varying vec3 vLightWeighting;",
                "void main() {",
                "    if (enableTexture) {",
                "        gl_FragColor = vec4(vLightWeighting, opacity) * texture2D(texMap, vTexCoords);",
                "\t }",
                "\t else gl_FragColor = vec4(color, opacity) * vec4(vLightWeighting, 1.0);",
                "}"
        });

        /**
         * Creates and compiles a shader of the given type and returns its handle; compile status
         * is not queried here.
         */
        public static int loadShader(int type, String shaderCode) {
            int shader = GLES20.glCreateShader(type);

            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);

            return shader;
        }
    }

    private Scene scene;
    /**
     * A perspective camera whose projectionMatrix and matrixWorld are read on every frame.
     */
    private Camera.PerspectiveCamera camera;
    /**
     * Projection times inverse camera, rebuilt each frame and sent to the shader as
     * projScreenMatrix.
     */
    private Matrix4 projScreenMatrix = new Matrix4();
    /**
     * Scratch view-times-world matrix, used only to derive each object's normal matrix.
     */
    private Matrix4 modelViewMatrix = new Matrix4();
    /**
     * When true, both object lists are sorted by projected z on every frame.
     */
    private boolean sortObjects = true;
    private ArrayList<RenderableItem> opaqueObjects;
    private ArrayList<RenderableItem> transparentObjects;
    private ArrayList<Light> lights;
    /**
     * Written by createGLProgram and read by setupLights to size the light arrays.
     */
    private int directionalLightCount = 0;
    private Vector3 vector3 = new Vector3();
    /**
     * ARGB int, opaque light gray by default.
     */
    private int clearColor = 0xfff0f0f0;
    private OnReadyListener onReadyListener;
    private OnDrawFrameListener onDrawFrameListener;

    public OpenGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        opaqueObjects = new ArrayList<>();
        transparentObjects = new ArrayList<>();
        lights = new ArrayList<>();
    }

    public int getClearColor() {
        return clearColor;
    }

    public void setClearColor(int clearColor) {
        this.clearColor = clearColor;
    }

    public OnReadyListener getOnReadyListener() {
        return onReadyListener;
    }

    public void setOnReadyListener(OnReadyListener onReadyListener) {
        this.onReadyListener = onReadyListener;
    }

    /**
     * GLSurfaceView needs the client version and config chooser set before setRenderer, and
     * setRenderMode only after it, so this order is required. It asks for 8 bits per RGBA channel,
     * a 24-bit depth buffer and no stencil.
     */
    public void init() {
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        setRenderer(new OpenGLRenderer());
        // Frames are drawn only on request, as render does, not continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Stores the scene and camera for the renderer and asks for one frame. The request is posted
     * to the GL thread, so the frame is drawn after any earlier queued GL events.
     */
    public void render(Scene scene, Camera.PerspectiveCamera camera) {
        this.scene = scene;
        this.camera = camera;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                requestRender();
            }
        });
    }

    public Scene getScene() {
        return scene;
    }

    public Camera.PerspectiveCamera getCamera() {
        return camera;
    }

    /**
     * Reads the current framebuffer into an ARGB Bitmap, optionally scaled. It reads from the GL
     * context current on the calling thread, so it belongs on the render thread, such as in an
     * OnDrawFrameListener. A GLException returns null.
     */
    public Bitmap generateBitmap(int width, int height) {
        int measuredWidth = getWidth();
        int measuredHeight = getHeight();

        // Two full-size buffers: one for the raw GL rows and one for the flipped, channel-swapped
        // result.
        int[] bitmapBuffer = new int[measuredWidth * measuredHeight];
        int[] bitmapSource = new int[measuredWidth * measuredHeight];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        Bitmap result = null;

        try {
            GLES20.glReadPixels(0, 0, measuredWidth, measuredHeight, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, intBuffer);
            // Flip rows vertically and swap the red and blue channels
            int offset1, offset2;
            // GL rows start at the bottom, so row i is written to row height - 1 - i; in a 4-row
            // image, row 0 becomes row 3.
            for (int i = 0; i < measuredHeight; ++i) {
                offset1 = i * measuredWidth;
                offset2 = (measuredHeight - i - 1) * measuredWidth;
                for (int j = 0; j < measuredWidth; ++j) {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    // Bits 16–23 and 0–7 trade places while alpha and green stay: 0x11223344
                    // becomes 0x11443322.
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            return result;
        }

        result = Bitmap.createBitmap(bitmapSource, measuredWidth, measuredHeight,
                Bitmap.Config.ARGB_8888);

        // If only one of the sizes is positive, the other is derived from the view's aspect ratio.
        // If both are positive, they are used as given, so the aspect ratio can change. If both
        // are 0, the bitmap stays at view size.
        if (width > 0 || height > 0) {
            // For a 1080x1920 view and width 540, height becomes round(0.5 * 1920) = 960, and
            // width is recomputed from it as round(960 / 1920 * 1080) = 540.
            if (width > 0 && height == 0) {
                height = Math.round(((float) width / (float) measuredWidth) * measuredHeight);
                width = Math.round((float) height / (float) measuredHeight * measuredWidth);
            } else if (width == 0 && height > 0) {
                width = Math.round(((float) height / (float) measuredHeight) * measuredWidth);
                height = Math.round((float) width / (float) measuredWidth * measuredHeight);
            }
            // The final argument turns on bilinear filtering while scaling.
            result = Bitmap.createScaledBitmap(result, width, height, true);
        }

        return result;
    }

    /**
     * Returns the frame at the view's own size.
     */
    public Bitmap generateBitmap() {
        return generateBitmap(0, 0);
    }

    public void setOnDrawFrameListener(OnDrawFrameListener onDrawFrameListener) {
        this.onDrawFrameListener = onDrawFrameListener;
    }

    /**
     * Called from onSurfaceChanged on the GL thread with the surface width and height in pixels.
     */
    public interface OnReadyListener {
        void onReady(float width, float height);
    }
}
