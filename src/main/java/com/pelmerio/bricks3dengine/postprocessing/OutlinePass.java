/*
 * Draws a coloured outline around selected objects on top of the scene. First, render draws only
 * the selection into a full-size target with a mask material over a white clear colour. It copies
 * that mask into a half-size target, finds edges in it, and may blur them in two separable passes.
 * Last, it draws the scene and adds the edge overlay with additive blending. The selection is kept
 * in selectedObjects and in the flat id list collectedObjectIds that the visibility callback
 * reads; both are rebuilt under the selectedObjects lock. In multiColor mode the pass only owns
 * child single-colour passes, and render runs them in order.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Points;
import com.pelmerio.bricks3dengine.objects.SubMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Background;
import com.pelmerio.bricks3dengine.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * An effect which adds an outline around selected objects.
 */
public class OutlinePass extends Pass {

    /**
     * Unit directions for the blur shader: the first blur runs horizontally into the blur buffer,
     * the second vertically back into the edge buffer.
     */
    public final Vector2 blurDirectionX = new Vector2(1, 0);
    public final Vector2 blurDirectionY = new Vector2(0, 1);

    /**
     * The materials and render targets below stay null until init runs on the first single-colour
     * render.
     */
    private ShaderMaterial copyRenderTargetMaterial;
    private ShaderMaterial edgeDetectionMaterial;
    private RenderTarget renderTargetMaskBuffer;
    private RenderTarget renderTargetMaskDownSampleBuffer;
    private RenderTarget renderTargetBlurBuffer;
    private RenderTarget renderTargetEdgeBuffer;
    private ShaderMaterial separableBlurMaterial;
    private ShaderMaterial overlayMaterial;
    private final MaskMaterial maskMaterial = new MaskMaterial();
    private final List<SelectedObject> selectedObjects = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> collectedObjectIds = Collections.synchronizedList(new ArrayList<>());
    private Texture patternTexture;
    private Context context;
    /**
     * Once true, the targets keep the size taken from the chain's resolution at that first render
     * and are not rebuilt.
     */
    private boolean initialized = false;
    /**
     * Used as the blur kernelRadius; at 0 Step 3 is skipped and the raw edge image goes to the
     * overlay.
     */
    private float edgeThickness = 0f;
    private float edgeStrength = 4f;
    private float edgeGlow = 0f;
    /**
     * Passed to edgeDetectionMaterial.setColor on each render; in single-colour mode the
     * colour-taking add and remove methods overwrite it.
     */
    private int color = 0xffffff;
    private float opacity = 1f;
    private final boolean multiColor;
    /**
     * With multiColor, one single-colour pass per outline colour, in the order the colours were
     * first used. Guarded by selectedObjects.
     */
    private final List<OutlinePass> colorPasses = new ArrayList<>();
    /**
     * False for every colour pass but the first, which draws the scene the others outline on.
     */
    private boolean drawScene = true;

    /**
     * With multiColor, each colour given to addSelectedObject(..., color) gets its own outline in
     * that colour (e.g. one per bone); otherwise all selected objects share one outline, drawn in
     * the colour given last.
     */
    public OutlinePass(boolean multiColor) {
        this.multiColor = multiColor;
        // Also set here, not only in init(), so that the chain does not draw the scene into the
        // read buffer for the first frame.
        this.renderSceneToReadBuffer = false;
    }

    /**
     * The width of the outline, in pixels of the half-size edge target: it is blurred out to
     * this radius.
     */
    public void setLineWidth(float lineWidth) {
        setEdgeThickness(lineWidth);
    }

    public void setPatternTexture(@NonNull Texture patternTexture) {
        // Read only when init builds the overlay material, so a texture set after the first render
        // changes neither its uniform nor its defines.
        this.patternTexture = patternTexture;
    }

    private void init() {
        // This pass draws the scene into writeBuffer itself in Step 4, so the chain must not draw
        // it into the read buffer first.
        this.renderSceneToReadBuffer = false;
        this.context = postProcessing.getRenderer().getContext();

        // The edge, blur and downsample targets are half size, rounded: 1080x1920 gives 540x960,
        // and a width of 1081 gives round(540.5) = 541.
        final int rtWidth = Math.round(postProcessing.resolution.x * 0.5f);
        final int rtHeight = Math.round(postProcessing.resolution.y * 0.5f);

        // The mask is drawn at full resolution, with the size truncated to int, and is only shrunk
        // in Step 1.
        this.renderTargetMaskBuffer = new RenderTarget((int) postProcessing.resolution.x, (int) postProcessing.resolution.y);

        // Create the edge detection material.
        this.edgeDetectionMaterial = getEdgeDetectionMaterial();
        ((Vector2) edgeDetectionMaterial.uniform("resolution").value).set(rtWidth, rtHeight);

        // Create the overlay material.
        this.overlayMaterial = getOverlayMaterial();

        // Create the copy material.
        this.copyRenderTargetMaterial = getCopyRenderTargetMaterial();

        // Create the separable blur material.
        this.separableBlurMaterial = getSeparableBlurMaterial();
        // The blur and edge shaders step one texel of a half-size target, because their resolution
        // uniforms are set to rtWidth and rtHeight.
        this.renderTargetBlurBuffer = new RenderTarget(rtWidth, rtHeight);
        ((Vector2) separableBlurMaterial.uniform("resolution").value).set(rtWidth, rtHeight);

        // Create the edge render target.
        this.renderTargetEdgeBuffer = new RenderTarget(rtWidth, rtHeight);

        // Create the downsample render target used in the edge detection material.
        this.renderTargetMaskDownSampleBuffer = new RenderTarget(rtWidth, rtHeight);

        this.initialized = true;
    }

    /**
     * collectObjectIds adds the id of every object that this object's forEach visits. The same
     * object added twice gets two entries, because there is no duplicate check here.
     */
    public void addSelectedObject(@NonNull Object3D object) {
        synchronized (selectedObjects) {
            selectedObjects.add(new SelectedObject(object));
            collectObjectIds();
        }
    }

    /**
     * All instances of one InstancedMesh share one entry found by reference. Each call appends
     * meshIndex without a duplicate check, and only the instanced mesh's own id goes into
     * collectedObjectIds.
     */
    public void addSelectedObject(@NonNull InstancedMesh instancedMesh, int meshIndex) {
        synchronized (selectedObjects) {
            SelectedObject selectedObject = null;
            for (SelectedObject s : selectedObjects) {
                if (s.instancedMesh == instancedMesh) {
                    selectedObject = s;
                    break;
                }
            }
            if (selectedObject == null) {
                selectedObject = new SelectedObject(instancedMesh);
                selectedObjects.add(selectedObject);
            }
            selectedObject.meshIndices.add(meshIndex);
            collectObjectIds();
        }
    }

    /**
     * Also drops every colour pass, so a multiColor pass then only draws the scene.
     */
    public void removeAllSelectedObjects() {
        synchronized (selectedObjects) {
            selectedObjects.clear();
            collectedObjectIds.clear();
            colorPasses.clear();
        }
    }

    /**
     * Rebuilds the whole id list after every change. Callers hold the selectedObjects lock, and
     * this method also takes the collectedObjectIds lock that setVisibilityCallback uses while
     * walking the scene.
     */
    private void collectObjectIds() {
        synchronized (collectedObjectIds) {
            collectedObjectIds.clear();
            for (SelectedObject selectedObject : selectedObjects) {
                if (selectedObject.instancedMesh != null) {
                    collectedObjectIds.add(selectedObject.instancedMesh.id);
                } else {
                    selectedObject.object.forEach(new Callback<Object3D>() {
                        @Override
                        public boolean call(@NonNull Object3D object) {
                            collectedObjectIds.add(object.id);
                            return true;
                        }
                    });
                }
            }
        }
    }

    public float getEdgeThickness() {
        return edgeThickness;
    }

    public void setEdgeThickness(float edgeThickness) {
        this.edgeThickness = edgeThickness;
    }

    public float getEdgeStrength() {
        return edgeStrength;
    }

    public void setEdgeStrength(float edgeStrength) {
        this.edgeStrength = edgeStrength;
    }

    public float getEdgeGlow() {
        return edgeGlow;
    }

    public void setEdgeGlow(float edgeGlow) {
        this.edgeGlow = edgeGlow;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * Hides or shows everything not selected, so the mask pass draws only the selection. For
     * instanced meshes, hiding turns off every instance and then re-enables the chosen indices.
     * Showing turns every instance back on but those that were hidden before.
     */
    private void setVisibilityOfNonSelectedObjects(boolean visible) {
        // Only render calls this, inside the selectedObjects lock: first with false before the
        // mask draw, then with true after it. The two calls must pair, or hiddenSubMeshIds and
        // hiddenObjects would not be restored.
        final int size = selectedObjects.size();
        for (int i = 0; i < size; i++) {
            final SelectedObject selectedObject = selectedObjects.get(i);
            if (selectedObject == null) {
                continue;
            }
            if (selectedObject.instancedMesh != null) {
                if (!visible) {
                    // The list is recorded afresh on each hide, so the matching show only keeps
                    // hidden what the caller had hidden.
                    selectedObject.hiddenSubMeshIds.clear();
                    for (int j = 0, count = selectedObject.instancedMesh.getSubMeshCount(); j < count; j++) {
                        final SubMesh subMesh = selectedObject.instancedMesh.getSubMeshAt(j);
                        if (!subMesh.isVisible()) {
                            selectedObject.hiddenSubMeshIds.add(subMesh.getId());
                        }
                    }
                    // updateMeshes(false) turns every instance off; then only the selected indices
                    // are turned back on.
                    selectedObject.instancedMesh.updateMeshes(false);
                    final int meshIndicesSize = selectedObject.meshIndices.size();
                    for (int j = 0; j < meshIndicesSize; j++) {
                        final int meshIndex = selectedObject.meshIndices.get(j);
                        selectedObject.instancedMesh.updateMesh(meshIndex, true);
                    }
                } else {
                    selectedObject.instancedMesh.updateMeshes(true);
                    for (int id : selectedObject.hiddenSubMeshIds) {
                        selectedObject.instancedMesh.updateMesh(id, false);
                    }
                }
            }
        }
        // The callback reads this field instead of a parameter, so it must be set before the scene
        // walk.
        visibilityOfNonSelectedObjects = visible;
        // Selected ids are skipped by the callback, so selected objects keep their own visibility.
        renderScene.forEach(setVisibilityCallback);
    }

    private boolean visibilityOfNonSelectedObjects;
    /**
     * The non-selected objects that were hidden before the mask step, which showing leaves hidden.
     */
    private final HashSet<Object3D> hiddenObjects = new HashSet<>();

    /**
     * Only Mesh, Line and Points are toggled, so group nodes stay visible and their children are
     * still visited. The flag is visibilityOfNonSelectedObjects.
     */
    private final Callback<Object3D> setVisibilityCallback = new Callback<Object3D>() {
        @Override
        public boolean call(@NonNull Object3D object) {
            // Only Mesh, Line and Points are toggled, so group nodes stay visible and their
            // children are still visited.
            if ((object instanceof Mesh || object instanceof Line || object instanceof Points)) {
                synchronized (collectedObjectIds) {
                    // indexOf is a linear search, so each visited object costs one pass over the
                    // selected ids.
                    if (collectedObjectIds.indexOf(object.id) == -1) {
                        // When hiding, an object that is already invisible is remembered. When
                        // showing, a remembered object is removed from the set and left hidden,
                        // and every other non-selected object is made visible again.
                        if (!visibilityOfNonSelectedObjects && !object.isVisible()) {
                            hiddenObjects.add(object);
                        } else if (visibilityOfNonSelectedObjects && hiddenObjects.remove(object)) {
                            return true;
                        }
                        object.setVisible(visibilityOfNonSelectedObjects);
                    }
                }
            }
            return true;
        }
    };

    @Override
    public void render(RenderTarget writeBuffer, RenderTarget readBuffer) {
        // A multiColor pass never calls init; only its children do, when they render.
        if (multiColor) {
            renderColorPasses(writeBuffer, readBuffer);
            return;
        }
        if (!initialized) {
            init();
        }

        GLRenderer renderer = postProcessing.getRenderer();

        // With nothing to outline, the scene is still drawn into writeBuffer, because the chain
        // does not draw it into the read buffer for this pass.
        if (selectedObjects.isEmpty() || collectedObjectIds.isEmpty()) {
            renderer.drawFrame(renderScene, renderCamera, writeBuffer);
            return;
        }

        // Saved so the scene draw in Step 4 uses the caller's clear colour again.
        final int oldClearColor = renderer.getClearColor();

        // Step 0: Set the clear color for render target to white and draw only the selected
        // objects with the mask material.
        renderer.setClearColor(0xFFFFFFFF);
        // The background is removed so the mask target holds only the selection over white.
        // Background, mask material and visibility are put back in reverse order before the lock
        // is released, so the scene draw in Step 4 sees the normal scene.
        synchronized (selectedObjects) {
            final Background background = renderScene.getBackground();
            renderScene.setBackground(null);
            setVisibilityOfNonSelectedObjects(false);
            renderScene.setMaskMaterial(maskMaterial);
            renderer.drawFrame(renderScene, renderCamera, renderTargetMaskBuffer);
            renderScene.setMaskMaterial(null);
            setVisibilityOfNonSelectedObjects(true);
            renderScene.setBackground(background);

        }

        // Step 1: Down sample the rendered mask to a half-size texture.
        postProcessing.quad.setMaterial(copyRenderTargetMaterial);
        // The copy material has no blending and no depth test, so the half-size target is simply
        // overwritten with the sampled mask.
        copyRenderTargetMaterial.uniform("texScreen").value = renderTargetMaskBuffer;
        renderer.drawFrame(postProcessing.scene, postProcessing.camera, renderTargetMaskDownSampleBuffer);

        // Step 2: Perform edge detection on the down sampled image derived from mask.
        postProcessing.quad.setMaterial(edgeDetectionMaterial);
        // Edges come from the half-size mask, so one shader texel is two full-size pixels.
        edgeDetectionMaterial.uniform("maskTexture").value = renderTargetMaskDownSampleBuffer;
        edgeDetectionMaterial.setColor(color);
        renderer.drawFrame(postProcessing.scene, postProcessing.camera, renderTargetEdgeBuffer);

        // Step 3: Apply edge blur to the edge image.
        if (edgeThickness > 0) {
            // The horizontal blur goes from the edge buffer to the blur buffer and the vertical
            // one back to the edge buffer, so Step 4 reads the result from renderTargetEdgeBuffer
            // either way.
            postProcessing.quad.setMaterial(separableBlurMaterial);
            separableBlurMaterial.uniform("maskTexture").value = renderTargetMaskDownSampleBuffer;
            separableBlurMaterial.uniform("colorTexture").value = renderTargetEdgeBuffer;
            separableBlurMaterial.uniform("direction").value = blurDirectionX;
            // The shader samples 4 steps on each side, spaced kernelRadius/4 texels apart: a
            // radius of 8 samples at 2, 4, 6 and 8 texels.
            separableBlurMaterial.uniform("kernelRadius").value = edgeThickness;
            renderer.drawFrame(postProcessing.scene, postProcessing.camera, renderTargetBlurBuffer);

            separableBlurMaterial.uniform("colorTexture").value = renderTargetBlurBuffer;
            separableBlurMaterial.uniform("direction").value = blurDirectionY;
            renderer.drawFrame(postProcessing.scene, postProcessing.camera, renderTargetEdgeBuffer);
        }

        // Step 4: Apply the edge overlay.
        postProcessing.quad.setMaterial(overlayMaterial);
        // The overlay multiplies the edge by the mask's red channel, so only pixels where that
        // channel is non-zero get the outline.
        overlayMaterial.uniform("maskTexture").value = renderTargetMaskDownSampleBuffer;
        overlayMaterial.uniform("edgeTexture").value = renderTargetEdgeBuffer;
        overlayMaterial.uniform("edgeStrength").value = edgeStrength;
        overlayMaterial.uniform("edgeGlow").value = edgeGlow;
        overlayMaterial.setOpacity(opacity);
        // The clear colour is restored before the scene draw, so writeBuffer is cleared with the
        // caller's colour and not white.
        renderer.setClearColor(oldClearColor);
        // Only the first colour pass draws the scene; later ones keep what earlier passes left in
        // writeBuffer.
        if (drawScene) renderer.drawFrame(renderScene, renderCamera, writeBuffer);
        final boolean oldAutoClear = renderer.isAutoClear();
        // Auto clear is switched off so the overlay quad is added onto the scene instead of
        // clearing it, then restored.
        renderer.setAutoClear(false);
        renderer.drawFrame(postProcessing.scene, postProcessing.camera, writeBuffer);
        renderer.setAutoClear(oldAutoClear);
    }

    /**
     * Returns false, and adds nothing, when the object is already outlined in that colour.
     */
    public boolean addSelectedObject(@NonNull Object3D object, @ColorInt int color) {
        // In multiColor mode this finds or creates the pass for the colour; otherwise it recolours
        // this pass and adds the object to it.
        synchronized (selectedObjects) {
            final OutlinePass pass = getColorPass(color, true);
            if (pass.indexOfSelectedObject(object) != -1) {
                return false;
            }
            pass.addSelectedObject(object);
            return true;
        }
    }

    /**
     * Returns false, and adds nothing, when the sub-mesh is already outlined in that colour.
     */
    public boolean addSelectedObject(@NonNull InstancedMesh instancedMesh, int subMeshId, @ColorInt int color) {
        synchronized (selectedObjects) {
            final OutlinePass pass = getColorPass(color, true);
            final int index = pass.indexOfSelectedObject(instancedMesh);
            // The mesh may already have an entry for other indices; only an index it already has
            // is refused.
            if (index != -1 && pass.selectedObjects.get(index).meshIndices.contains(subMeshId)) {
                return false;
            }
            pass.addSelectedObject(instancedMesh, subMeshId);
            return true;
        }
    }

    public void removeSelectedObject(@NonNull Object3D object, @ColorInt int color) {
        synchronized (selectedObjects) {
            final OutlinePass pass = getColorPass(color, false);
            if (pass != null) {
                // -1 is passed as the index. A plain-object entry has no index list and is removed
                // whole.
                pass.deselect(object, -1);
                // Emptied colour passes are dropped, so renderColorPasses does not run the outline
                // chain for them.
                removeIfEmpty(pass);
            }
        }
    }

    public void removeSelectedObject(@NonNull InstancedMesh instancedMesh, int subMeshId, @ColorInt int color) {
        synchronized (selectedObjects) {
            final OutlinePass pass = getColorPass(color, false);
            if (pass != null) {
                pass.deselect(instancedMesh, subMeshId);
                removeIfEmpty(pass);
            }
        }
    }

    /**
     * Without multiColor this pass itself, now drawing in that colour. Null when create is false
     * and the colour has no pass.
     */
    @Nullable
    private OutlinePass getColorPass(@ColorInt int color, boolean create) {
        // Single-colour mode has no children: the colour is stored on this pass and applies to all
        // its objects.
        if (!multiColor) {
            this.color = color;
            return this;
        }
        for (OutlinePass pass : colorPasses) {
            if (pass.color == color) {
                return pass;
            }
        }
        if (!create) {
            return null;
        }
        // Children are single-colour passes that are not in the chain's list; renderColorPasses
        // sets up their chain, scene and camera.
        final OutlinePass pass = new OutlinePass(false);
        pass.color = color;
        // Appended, so the order in which colours are first used decides which pass draws the
        // scene: the first one.
        colorPasses.add(pass);
        return pass;
    }

    private void removeIfEmpty(@NonNull OutlinePass pass) {
        // This pass itself is never removed; in single-colour mode colorPasses stays empty.
        if (pass != this && pass.selectedObjects.isEmpty()) {
            colorPasses.remove(pass);
        }
    }

    /**
     * The index of the entry of a plain object, or of an instanced mesh, or -1.
     */
    private int indexOfSelectedObject(@NonNull Object3D object) {
        synchronized (selectedObjects) {
            for (int i = 0; i < selectedObjects.size(); i++) {
                final SelectedObject s = selectedObjects.get(i);
                // Matches by reference on either field, so one call finds plain and instanced
                // entries alike.
                if (s.object == object || s.instancedMesh == object) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Drops the entry of object; for an instanced mesh only the given index, and the entry with
     * its last index.
     */
    private void deselect(@NonNull Object3D object, int meshIndex) {
        synchronized (selectedObjects) {
            final int index = indexOfSelectedObject(object);
            if (index == -1) {
                return;
            }
            final SelectedObject s = selectedObjects.get(index);
            // Whether meshIndices is null is what tells a plain-object entry from an instanced
            // one.
            if (s.meshIndices != null) {
                // Integer.valueOf selects remove(Object), so the index value is removed, not the
                // element at that position.
                s.meshIndices.remove(Integer.valueOf(meshIndex));
            }
            if (s.meshIndices == null || s.meshIndices.isEmpty()) {
                selectedObjects.remove(index);
            }
            collectObjectIds();
        }
    }

    /**
     * Each colour pass runs the whole outline chain for its own objects. The first draws the
     * scene into writeBuffer, the others only add their outline on top.
     */
    private void renderColorPasses(RenderTarget writeBuffer, RenderTarget readBuffer) {
        synchronized (selectedObjects) {
            // With no colours in use, the scene is still drawn, because this pass told the chain
            // not to draw it.
            if (colorPasses.isEmpty()) {
                postProcessing.getRenderer().drawFrame(renderScene, renderCamera, writeBuffer);
                return;
            }
            for (int i = 0; i < colorPasses.size(); i++) {
                final OutlinePass pass = colorPasses.get(i);
                // The chain, scene, camera and shared settings are copied into each child before
                // it renders. patternTexture only has an effect until a child's first render, when
                // the child builds its overlay.
                pass.setPostProcessing(postProcessing);
                pass.setRenderScene(renderScene);
                pass.setRenderCamera(renderCamera);
                pass.edgeThickness = edgeThickness;
                pass.edgeStrength = edgeStrength;
                pass.edgeGlow = edgeGlow;
                pass.opacity = opacity;
                pass.patternTexture = patternTexture;
                pass.drawScene = i == 0;
                // Every child reads the same readBuffer and writes into the same writeBuffer.
                pass.render(writeBuffer, readBuffer);
            }
        }
    }

    /**
     * Edge detection material. The input is the texture mask buffer. The output is an outline.
     */
    @NonNull
    private ShaderMaterial getEdgeDetectionMaterial() {
        // The shader samples the mask one texel right, left, up and down. Half the horizontal and
        // vertical differences of the red channel form a gradient, and its length scales the
        // colour. Where the neighbours match, d is 0; with c1.r = 1 and c2.r = 0, diff1 = 0.5,
        // diff2 = 0 and d = 0.5.
        final ShaderMaterial material = new ShaderMaterial("EdgeDetectionMaterial");
        material.setVertexShader(context, R.raw.common_pass_vert);
        material.setFragmentShader(
                "varying vec2 vUV;",
                "uniform sampler2D maskTexture;",
                "uniform vec2 resolution;",
                "uniform vec3 color;",

                "void main() {",
                "vec2 invSize = 1.0 / resolution;",

                "vec4 uvOffset = vec4(1.0, 0.0, 0.0, 1.0) * vec4(invSize, invSize);",
                "vec4 c1 = texture2D(maskTexture, vUV + uvOffset.xy);",
                "vec4 c2 = texture2D(maskTexture, vUV - uvOffset.xy);",
                "vec4 c3 = texture2D(maskTexture, vUV + uvOffset.yw);",
                "vec4 c4 = texture2D(maskTexture, vUV - uvOffset.yw);",
                "float diff1 = (c1.r - c2.r)*0.5;",
                "float diff2 = (c3.r - c4.r)*0.5;",
                "float d = length(vec2(diff1, diff2));",
                "gl_FragColor = vec4(color, 1.0) * vec4(d);",
                "}");
        material.addUniform("maskTexture", Uniform.Type.t);
        // init overwrites this value with the half-size target size.
        material.addUniform("resolution", Uniform.Type.v2, new Vector2(0.5f, 0.5f));
        return material;
    }

    @NonNull
    private ShaderMaterial getSeparableBlurMaterial() {
        // The shader takes a weighted sum of the centre and 4 samples on each side along
        // direction, with sigma equal to kernelRadius, and divides by the weight sum so the result
        // keeps its brightness. The result is multiplied by the mask's red channel.
        ShaderMaterial material = new ShaderMaterial("SeparableBlurMaterial");
        material.setVertexShader(context, R.raw.common_pass_vert);
        material.setFragmentShader(
                "varying vec2 vUV;",
                "uniform sampler2D maskTexture;",
                "uniform sampler2D colorTexture;",
                "uniform vec2 resolution;",
                "uniform vec2 direction;",
                "uniform float kernelRadius;",

                "float gaussianPdf(float x, float sigma) {",
                "return 0.39894 * exp(-0.5 * x * x / (sigma * sigma)) / sigma;",
                "}",

                "void main() {",
                // 当前mask的数据
                "vec4 maskColor = texture2D(maskTexture, vUV);",
                "vec2 invSize = 1.0 / resolution;",
                "float weightSum = gaussianPdf(0.0, kernelRadius);",
                "vec3 diffuseSum = texture2D(colorTexture, vUV).rgb * weightSum;",
                "vec2 delta = direction * invSize * kernelRadius / 4.0;",
                "vec2 uvOffset = delta;",
                // 固定采样4次
                "for (int i = 1; i <= 4; i++) {",
                "float w = gaussianPdf(kernelRadius * float(i) / 4.0, kernelRadius);",
                "vec3 sample1 = texture2D(colorTexture, vUV + uvOffset).rgb;",
                "vec3 sample2 = texture2D(colorTexture, vUV - uvOffset).rgb;",
                "diffuseSum += (sample1 + sample2) * w;",
                "weightSum += 2.0 * w;",
                "uvOffset += delta;",
                "}",
                "vec4 finalColor = vec4(diffuseSum / weightSum, 1.0);",
                // 只取原mask中的红色部分:一般只取1或者0
                "gl_FragColor = maskColor.r * finalColor;",
                "}");
        material.addUniform("maskTexture", Uniform.Type.t);
        material.addUniform("colorTexture", Uniform.Type.t);
        material.addUniform("resolution", Uniform.Type.v2, new Vector2(0.5f, 0.5f));
        material.addUniform("direction", Uniform.Type.v2);
        // render overwrites this default with edgeThickness before each blur.
        material.addUniform("kernelRadius", Uniform.Type.f, 1f);
        return material;
    }

    @NonNull
    private ShaderMaterial getOverlayMaterial() {
        // The edge is scaled by (1 + edgeGlow), then by edgeStrength and the mask's red channel:
        // an edge of 0.5 with strength 4, glow 0 and mask 1 gives 2.0. With a pattern, (1 -
        // mask.r) * (1 - pattern.r) is added.
        final ShaderMaterial material = new ShaderMaterial("OverlayMaterial");
        material.setVertexShader(context, R.raw.common_pass_vert);
        material.setFragmentShader(
                "varying vec2 vUV;",

                "uniform sampler2D maskTexture;",
                "uniform sampler2D edgeTexture;",

                "#ifdef USE_PATTERN_TEXTURE",
                "uniform sampler2D patternTexture;",
                "#endif",

                "uniform float edgeStrength;",
                "uniform float edgeGlow;",
                "uniform float opacity;",

                "void main() {",
                "vec4 edgeColor = texture2D(edgeTexture, vUV);",
                "vec4 maskColor = texture2D(maskTexture, vUV);",
                "edgeColor += edgeColor * edgeGlow;",

                "vec4 finalColor = edgeStrength * maskColor.r * edgeColor;",

                "#ifdef USE_PATTERN_TEXTURE",
                "vec4 patternColor = texture2D(patternTexture, vUV * PATTERN_TEXTURE_SCALE);",
                "finalColor += (1.0 - maskColor.r) * (1.0 - patternColor.r);",
                "#endif",

                "finalColor.a *= opacity;",
                "gl_FragColor = finalColor;",
                "}"
        );
        // Additive blending with depth testing and depth writes off adds the overlay onto whatever
        // is in writeBuffer, whatever the scene's depth.
        material.setBlending(Material.Blending.ADDITIVE);
        material.setTransparent(true);
        material.setDepthTest(false);
        material.setDepthMask(false);
        material.addUniform("edgeTexture", Uniform.Type.t);
        // These start from the fields at init time and are set again on every render.
        material.addUniform("edgeStrength", Uniform.Type.f, edgeStrength);
        material.addUniform("edgeGlow", Uniform.Type.f, edgeGlow);
        material.addUniform("maskTexture", Uniform.Type.t);

        // The pattern code is only compiled in when a texture was set before init; its scale is
        // fixed in a define.
        if (patternTexture != null) {
            material.addUniform("patternTexture", Uniform.Type.t, patternTexture);
            material.defines.put("PATTERN_TEXTURE_SCALE", "vec2("
                    + patternTexture.scale.toString() + ")");
            material.defines.put("USE_PATTERN_TEXTURE", "1");
        }
        return material;
    }

    private ShaderMaterial getCopyRenderTargetMaterial() {
        final ShaderMaterial material = new ShaderMaterial("CopyRenderTargetMaterial");
        material.setVertexShader(context, R.raw.common_pass_vert);
        material.setFragmentShader(context, R.raw.common_pass_frag);
        material.setDepthTest(false);
        material.setDepthMask(false);
        material.setTransparent(true);
        material.setBlending(Material.Blending.NONE);
        material.addUniform("texScreen", Uniform.Type.t);
        return material;
    }

    /**
     * Either a plain object (object set, meshIndices null) or an instanced mesh with its chosen
     * instance indices (instancedMesh set, meshIndices non-null).
     */
    private static class SelectedObject {

        public final Object3D object;
        public final InstancedMesh instancedMesh;
        public final ArrayList<Integer> meshIndices;
        /**
         * The instances that were hidden before the mask step.
         */
        public final ArrayList<Integer> hiddenSubMeshIds = new ArrayList<>();

        public SelectedObject(@NonNull Object3D object) {
            this.object = object;
            this.instancedMesh = null;
            this.meshIndices = null;
        }

        public SelectedObject(@NonNull InstancedMesh instancedMesh) {
            this.object = null;
            this.instancedMesh = instancedMesh;
            this.meshIndices = new ArrayList<>();
        }
    }
}
