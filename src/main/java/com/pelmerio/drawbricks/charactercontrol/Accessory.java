/*
 * Loads one accessory's texture and OBJ geometry from asset paths built from its name, and hands
 * out meshes that share them. Each mesh is attached to a skeleton's "Head" bone.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.content.Context;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Skeleton;

/**
 * It is responsible for representing an accessory model in the character's head.
 */
public class Accessory {
    private final String name;
    private MeshLambertMaterial material;
    private Geometry geometry;

    public Accessory(Context context, String name) {
        this.name = name;
        Texture texture = new Texture(context, "textures/accessory/" + name + ".png");
        // Uses nearest-neighbour sampling, so texels are not blended when the texture is
        // magnified.
        texture.setFilter(Texture.Filter.NEAREST);
        material = new MeshLambertMaterial(texture);
        // Only the geometry of the first child of the loaded model is kept. Any further children
        // in the OBJ file are ignored.
        geometry = OBJLoader.load(context, "models/accessory/" + name + ".obj").getChildAt(0).getGeometry();
    }

    public String getName() {
        return name;
    }

    /**
     * Each call creates a new mesh that shares this accessory's geometry and material. Calling it
     * twice attaches two meshes to the same head bone.
     */
    public Mesh getMesh(Skeleton skeleton) {
        Mesh mesh = new Mesh(geometry, material);
        mesh.position.set(0, 62, -2);
        skeleton.getBoneByName("Head").attachObject(mesh);
        return mesh;
    }
}
