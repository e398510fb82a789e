package com.pelmerio.bricks3dengine.texture;

/**
 * What a texture shows outside 0..1: the edge texels stretched, the texture repeated, or repeated
 * with every other copy mirrored.
 */
public enum WrapMode {
    CLAMP_TO_EDGE,
    REPEAT,
    MIRRORED_REPEAT
}
