/*
 * Holds one voxel's integer grid coordinates and its Volume type.
 */
package com.pelmerio.bricks3dengine.extras.vhacd;

public class Voxel {

    protected final short[] coord = new short[3];
    protected byte type;

}
