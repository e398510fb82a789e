package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.geometries.Geometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Several materials on one mesh, each drawing a range of it: a range is a start and a count of
 * vertices, or of indices when the geometry is indexed. Each range has an index that get and set
 * use, usually the group its vertices belong to.
 */
public class MultiMaterial extends Material {

    private ArrayList<Range> ranges = new ArrayList<>();

    /**
     * Cuts the geometry into runs of consecutive vertices of the same group; group g is drawn
     * with materials[g] (the last material for groups beyond the array).
     */
    public static MultiMaterial createFromGeometry(Geometry geometry, Material[] materials) {
        MultiMaterial multiMaterial = new MultiMaterial();
        boolean indexed = geometry.isIndexed();
        int count = indexed ? geometry.indices.length() : geometry.vertices.count();
        int start = 0;
        int currentGroup = -1;
        for (int i = 0; i <= count; i++) {
            int group = -1;
            if (i < count) {
                int vertex = indexed ? geometry.indices.get(i) : i;
                group = geometry.groups.isEmpty() ? 0 : Math.max(0, Math.round(geometry.groups.get(vertex)));
            }
            if (i == count || (i > 0 && group != currentGroup)) {
                if (i > start) {
                    int index = Math.min(currentGroup, materials.length - 1);
                    multiMaterial.add(materials[index], index, start, i - start);
                }
                start = i;
            }
            currentGroup = group;
        }
        return multiMaterial;
    }

    /**
     * Draws count vertices (or indices) from start with the material.
     */
    public MultiMaterial add(Material material, int index, int start, int count) {
        ranges.add(new Range(material, index, start, count));
        return this;
    }

    /**
     * The material of the first range with that index, null when there is none.
     */
    public Material get(int index) {
        for (Range range : ranges) {
            if (range.index == index) return range.material;
        }
        return null;
    }

    /**
     * Puts the material on every range with that index.
     */
    public MultiMaterial set(int index, Material material) {
        for (Range range : ranges) {
            if (range.index == index) range.material = material;
        }
        return this;
    }

    public ArrayList<Range> getRanges() {
        return ranges;
    }

    /**
     * The distinct materials, in the order of their first range.
     */
    public ArrayList<Material> getMaterials() {
        ArrayList<Material> materials = new ArrayList<>();
        for (Range range : ranges) {
            if (!materials.contains(range.material)) materials.add(range.material);
        }
        return materials;
    }

    @Override
    public boolean isTransparent() {
        for (Range range : ranges) {
            if (range.material.isTransparent()) return true;
        }
        return super.isTransparent();
    }

    @Override
    public void onDestroy() {
        for (Material material : getMaterials()) {
            material.onDestroy();
        }
    }

    /**
     * Clones the materials too; ranges that shared a material share its clone.
     */
    @Override
    public MultiMaterial clone() {
        MultiMaterial multiMaterial = (MultiMaterial) super.clone();
        IdentityHashMap<Material, Material> clones = new IdentityHashMap<>();
        multiMaterial.ranges = new ArrayList<>();
        for (Range range : ranges) {
            Material clone = clones.get(range.material);
            if (clone == null) {
                clone = range.material.clone();
                clones.put(range.material, clone);
            }
            multiMaterial.ranges.add(new Range(clone, range.index, range.start, range.count));
        }
        return multiMaterial;
    }

    public static class Range {
        public Material material;
        public final int index;
        public final int start;
        public final int count;

        Range(Material material, int index, int start, int count) {
            this.material = material;
            this.index = index;
            this.start = start;
            this.count = count;
        }
    }
}
