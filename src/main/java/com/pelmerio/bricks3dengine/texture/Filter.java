package com.pelmerio.bricks3dengine.texture;

/**
 * How texels are picked when a texture is drawn smaller or larger than it is; the MIPMAP ones
 * (minification only) make the upload build mipmaps.
 */
public enum Filter {
    LINEAR,
    NEAREST,
    LINEAR_MIPMAP_LINEAR,
    LINEAR_MIPMAP_NEAREST,
    NEAREST_MIPMAP_LINEAR,
    NEAREST_MIPMAP_NEAREST
}
