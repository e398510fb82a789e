package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.animation.CubicBezierInterpolator;
import com.pelmerio.bricks3dengine.animation.Easing;

import java.util.Random;

/**
 * Random terrain height maps. A map starts as fractal value noise: random values on a lattice of
 * roughness cells across the map, smoothly interpolated, plus finer octaves at half the weight
 * each. It is then blurred smoothness times, stretched to 0..1, shaped by the easing and then the
 * interpolator curve, scaled to heightMultiplier and rounded down to a multiple of heightMod.
 */
public class MapGenerator {

    private final Random random = new Random();
    private float roughness = 8;
    private float smoothness = 2;
    private float heightMultiplier = 1;
    private int heightMod = 0;
    private Easing easing = Easing.quadEaseIn;
    private CubicBezierInterpolator interpolator;

    /**
     * Lattice cells across the map for the coarsest octave: 2 gives a few broad hills, 32 many
     * small ones.
     */
    public void setRoughness(float roughness) {
        this.roughness = roughness;
    }

    public float getRoughness() {
        return roughness;
    }

    /**
     * Number of 3x3 blur passes (rounded), 0 for none.
     */
    public void setSmoothness(float smoothness) {
        this.smoothness = smoothness;
    }

    public float getSmoothness() {
        return smoothness;
    }

    /**
     * The highest height of a map.
     */
    public void setHeightMultiplier(float heightMultiplier) {
        this.heightMultiplier = heightMultiplier;
    }

    /**
     * Heights are rounded down to multiples of heightMod, making terraces; 0 keeps them exact.
     */
    public void setHeightMod(int heightMod) {
        this.heightMod = heightMod;
    }

    /**
     * Shapes the normalized heights; an ease-in keeps more of the map low.
     */
    public void setEasing(Easing easing) {
        this.easing = easing;
    }

    public Easing getEasing() {
        return easing;
    }

    /**
     * A curve applied after the easing; null for none.
     */
    public void setInterpolator(CubicBezierInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * A new size x size map, heights from 0 to heightMultiplier, indexed [row][column].
     */
    public float[][] generateHeightMap(int size) {
        float[][] map = new float[size][size];
        if (size == 0) {
            return map;
        }
        int cells = Math.max(1, Math.round(roughness));
        float weight = 1;
        while (true) {
            addNoiseOctave(map, cells, weight);
            if (cells >= size - 1) break;
            cells *= 2;
            weight *= 0.5f;
        }

        int passes = Math.round(smoothness);
        for (int i = 0; i < passes; i++) {
            map = blur(map);
        }

        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (float[] row : map) {
            for (float h : row) {
                min = Math.min(min, h);
                max = Math.max(max, h);
            }
        }
        float range = max > min ? max - min : 1;
        for (float[] row : map) {
            for (int x = 0; x < size; x++) {
                float h = (row[x] - min) / range;
                if (easing != null) {
                    h = easing.calculate(h, 0f, 1f, 1f);
                }
                if (interpolator != null) {
                    h = interpolator.getInterpolation(h);
                }
                h = Math.max(0f, Math.min(1f, h)) * heightMultiplier;
                if (heightMod > 0) {
                    h = (float) Math.floor(h / heightMod) * heightMod;
                }
                row[x] = h;
            }
        }
        return map;
    }

    /**
     * Adds value noise of cells x cells lattice cells across the map, values 0 to weight.
     */
    private void addNoiseOctave(float[][] map, int cells, float weight) {
        int size = map.length;
        float[][] lattice = new float[cells + 1][cells + 1];
        for (float[] row : lattice) {
            for (int i = 0; i < row.length; i++) {
                row[i] = random.nextFloat() * weight;
            }
        }
        float step = size > 1 ? (float) cells / (size - 1) : 0;
        for (int y = 0; y < size; y++) {
            float fy = y * step;
            int y0 = Math.min((int) fy, cells - 1);
            float ty = smoothStep(fy - y0);
            for (int x = 0; x < size; x++) {
                float fx = x * step;
                int x0 = Math.min((int) fx, cells - 1);
                float tx = smoothStep(fx - x0);
                float top = lattice[y0][x0] + (lattice[y0][x0 + 1] - lattice[y0][x0]) * tx;
                float bottom = lattice[y0 + 1][x0] + (lattice[y0 + 1][x0 + 1] - lattice[y0 + 1][x0]) * tx;
                map[y][x] += top + (bottom - top) * ty;
            }
        }
    }

    private static float smoothStep(float t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * One pass of a 3x3 mean; at the border only the positions inside the map count.
     */
    private static float[][] blur(float[][] map) {
        int size = map.length;
        float[][] result = new float[size][size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float sum = 0;
                int count = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int ny = y + dy, nx = x + dx;
                        if (ny >= 0 && ny < size && nx >= 0 && nx < size) {
                            sum += map[ny][nx];
                            count++;
                        }
                    }
                }
                result[y][x] = sum / count;
            }
        }
        return result;
    }
}
