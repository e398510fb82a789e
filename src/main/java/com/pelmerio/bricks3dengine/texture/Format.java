package com.pelmerio.bricks3dengine.texture;

/**
 * Pixel format a texture is stored in on the GPU; RGB8 drops alpha.
 */
public enum Format {
    RGB8,
    RGBA8
}
