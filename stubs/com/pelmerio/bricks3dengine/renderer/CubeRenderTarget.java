// Stand-in for a GL cube-map render target (the renderer is not rebuilt, see README): six
// square faces of one size that nothing is drawn into; shaders sample it as a cube map.
package com.pelmerio.bricks3dengine.renderer;

public class CubeRenderTarget extends RenderTarget {

    public CubeRenderTarget(int size) {
        super(size, size);
    }
}
