package com.pelmerio.bricks3dengine.loaders;

import com.pelmerio.bricks3dengine.core.FloatList;

import java.util.ArrayList;

/**
 * What the OBJ parser has read so far: the file-wide vertex, normal and uv lists the faces index
 * into, the material names met, and the object being filled.
 */
public class OBJParserState {

    public final FloatList vertices = new FloatList();
    public final FloatList normals = new FloatList();
    public final FloatList uvs = new FloatList();
    /**
     * Material names in the order the file first uses them.
     */
    public final ArrayList<String> materials = new ArrayList<>();
    public RawObject object;
    /**
     * The group of the faces that follow: see OBJLoader.
     */
    public int group;
    /**
     * The number of vertices declared before the current object started.
     */
    int objectVertexStart;
    /**
     * Positions of the current object's lines and points.
     */
    final FloatList points = new FloatList();
}
