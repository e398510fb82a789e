/*
 * Holds voxels sharing one grid origin and cell size, and computes the measures used to split them
 * by planes. clip and selectOnSurface fill other sets with references to the same Voxel objects;
 * clip also marks voxels near the plane as on-surface. computeClippedVolumes and intersect measure
 * or sample the set against a plane, and computeConvexHull hulls the whole set. computeBB must run
 * before computePrincipalAxes, which reads the barycenter it sets, and getEigenValue reads what
 * computePrincipalAxes leaves in diagMatrix.
 */
package com.pelmerio.bricks3dengine.extras.vhacd;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoxelSet {

    /**
     * World position of grid coordinate (0,0,0), copied into every set filled by clip or
     * selectOnSurface.
     */
    protected final float[] minBB = new float[3];
    protected final float[] minBBPoints = new float[3];
    protected final float[] maxBBPoints = new float[3];
    protected final short[] minBBVoxels = new short[3];
    protected final short[] maxBBVoxels = new short[3];
    protected final short[] barycenter = new short[3];
    protected final ArrayList<Voxel> voxels = new ArrayList<>();
    protected ConvexHull convexHull;
    protected float scale;
    protected float unitVolume;
    protected int numVoxelsOnSurface = 0;
    protected int numVoxelsInsideSurface = 0;
    /**
     * Reused across calls, so computeConvexHull reads faces and vertices from it straight after
     * its last compute.
     */
    private final QuickHull quickHull = new QuickHull();
    private final float[] covMatrix = Matrix3.getInstance();
    private final float[] diagMatrix = Matrix3.getInstance();

    /**
     * Maps the integer coordinate straight to world space. For example, coord 4 with scale 0.5 and
     * origin 1 gives 3.
     */
    private void getPoint(Voxel voxel, Vector3 result) {
        result.set(
                voxel.coord[0] * scale + minBB[0],
                voxel.coord[1] * scale + minBB[1],
                voxel.coord[2] * scale + minBB[2]
        );
    }

    /**
     * Appends the eight corners of the cube of side scale around the voxel's grid point: four at k
     * - 0.5, then four at k + 0.5, in the same i, j order.
     */
    private void getPoints(Voxel voxel, List<Vector3> points) {
        short i = voxel.coord[0];
        short j = voxel.coord[1];
        short k = voxel.coord[2];

        Collections.addAll(points,
                new Vector3(
                        (i - 0.5f) * scale + minBB[0],
                        (j - 0.5f) * scale + minBB[1],
                        (k - 0.5f) * scale + minBB[2]
                ),
                new Vector3(
                        (i + 0.5f) * scale + minBB[0],
                        (j - 0.5f) * scale + minBB[1],
                        (k - 0.5f) * scale + minBB[2]
                ),
                new Vector3(
                        (i + 0.5f) * scale + minBB[0],
                        (j + 0.5f) * scale + minBB[1],
                        (k - 0.5f) * scale + minBB[2]
                ),
                new Vector3(
                        (i - 0.5f) * scale + minBB[0],
                        (j + 0.5f) * scale + minBB[1],
                        (k - 0.5f) * scale + minBB[2]
                ),
                new Vector3(
                        (i - 0.5f) * scale + minBB[0],
                        (j - 0.5f) * scale + minBB[1],
                        (k + 0.5f) * scale + minBB[2]
                ),
                new Vector3(
                        (i + 0.5f) * scale + minBB[0],
                        (j - 0.5f) * scale + minBB[1],
                        (k + 0.5f) * scale + minBB[2]
                ),
                new Vector3(
                        (i + 0.5f) * scale + minBB[0],
                        (j + 0.5f) * scale + minBB[1],
                        (k + 0.5f) * scale + minBB[2]
                ),
                new Vector3(
                        (i - 0.5f) * scale + minBB[0],
                        (j + 0.5f) * scale + minBB[1],
                        (k + 0.5f) * scale + minBB[2]
                )
        );
    }

    /**
     * Distance exactly zero counts as positive. A voxel within one scale of the plane, or already
     * on-surface, becomes on-surface. With scale 0.5, a voxel at 0.3 goes positive as on-surface,
     * while an inside voxel at -2 stays inside on the negative side. Voxel objects are shared, so
     * the type change also shows in this set. Bounding box and barycenter of the results are not
     * set here.
     */
    protected void clip(Plane plane, VoxelSet positiveVoxelSet, VoxelSet negativeVoxelSet) {
        System.arraycopy(minBB, 0, positiveVoxelSet.minBB, 0, 3);
        System.arraycopy(minBB, 0, negativeVoxelSet.minBB, 0, 3);

        positiveVoxelSet.voxels.clear();
        negativeVoxelSet.voxels.clear();

        positiveVoxelSet.scale = negativeVoxelSet.scale = scale;
        positiveVoxelSet.unitVolume = negativeVoxelSet.unitVolume = unitVolume;
        positiveVoxelSet.numVoxelsOnSurface = 0;
        negativeVoxelSet.numVoxelsOnSurface = 0;
        positiveVoxelSet.numVoxelsInsideSurface = 0;
        negativeVoxelSet.numVoxelsInsideSurface = 0;

        Vector3 point = new Vector3();

        for (Voxel voxel : voxels) {
            getPoint(voxel, point);
            final float distanceToPoint = plane.distanceToPoint(point);

            if (distanceToPoint >= 0f) {
                if (voxel.type == Volume.TYPE_ON_SURFACE || distanceToPoint <= scale) {
                    voxel.type = Volume.TYPE_ON_SURFACE;
                    positiveVoxelSet.voxels.add(voxel);
                    positiveVoxelSet.numVoxelsOnSurface++;
                } else {
                    positiveVoxelSet.voxels.add(voxel);
                    positiveVoxelSet.numVoxelsInsideSurface++;
                }
            } else {
                if (voxel.type == Volume.TYPE_ON_SURFACE || -distanceToPoint <= scale) {
                    voxel.type = Volume.TYPE_ON_SURFACE;
                    negativeVoxelSet.voxels.add(voxel);
                    negativeVoxelSet.numVoxelsOnSurface++;
                } else {
                    negativeVoxelSet.voxels.add(voxel);
                    negativeVoxelSet.numVoxelsInsideSurface++;
                }
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException on an empty set, since the bounds start from the first
     * voxel. The barycenter is the per-axis mean rounded to the nearest cell: x coordinates 1, 2
     * and 4 give mean 2.33, then 2.
     */
    protected void computeBB() {
        System.arraycopy(voxels.get(0).coord, 0, minBBVoxels, 0, 3);
        System.arraycopy(voxels.get(0).coord, 0, maxBBVoxels, 0, 3);

        float[] s = new float[3];

        for (int p = 0; p < voxels.size(); p++) {
            for (int i = 0; i < 3; i++) {
                s[i] += voxels.get(p).coord[i];

                if (minBBVoxels[i] > voxels.get(p).coord[i]) {
                    minBBVoxels[i] = voxels.get(p).coord[i];
                }
                if (maxBBVoxels[i] < voxels.get(p).coord[i]) {
                    maxBBVoxels[i] = voxels.get(p).coord[i];
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            minBBPoints[i] = minBBVoxels[i] * scale + minBB[i];
            maxBBPoints[i] = maxBBVoxels[i] * scale + minBB[i];
            barycenter[i] = (short) ((s[i] / voxels.size()) + 0.5f);
        }
    }

    /**
     * Counts the sides without building new sets, with distance zero counted as positive. For
     * example, 6 of 10 voxels positive with unitVolume 0.125 give 0.75 and 0.5.
     */
    protected void computeClippedVolumes(Plane plane, float[] clippedVolumes) {
        clippedVolumes[0] = 0;
        clippedVolumes[1] = 0;

        int positiveAmount = 0;
        int negativeAmount;

        Vector3 point = new Vector3();

        for (Voxel voxel : voxels) {
            getPoint(voxel, point);
            positiveAmount += plane.distanceToPoint(point) >= 0 ? 1 : 0;
        }

        negativeAmount = voxels.size() - positiveAmount;
        float volume = unitVolume;

        clippedVolumes[0] = positiveAmount * volume;
        clippedVolumes[1] = negativeAmount * volume;
    }

    /**
     * Only on-surface voxels contribute, each as its eight cube corners. Points are hulled in
     * batches that close once they reach 65536 points (8192 voxels). Each batch hull's vertices
     * are gathered into convexHullPoints, and a final hull over those gives the result.
     */
    protected ConvexHull computeConvexHull() {
        final int maxPoints = 65536;
        final int numVoxels = voxels.size();
        int amountOfVertices = 0;
        int index = 0;
        ArrayList<Vector3> buffer = new ArrayList<>();
        ArrayList<Vector3> convexHullPoints = new ArrayList<>();

        while (index < numVoxels) {
            while (amountOfVertices < maxPoints && index < numVoxels) {
                Voxel voxel = voxels.get(index);

                if (voxel.type == Volume.TYPE_ON_SURFACE) {
                    getPoints(voxel, buffer);
                    amountOfVertices += 8;
                }

                index++;
            }

            quickHull.compute(buffer).getVertices(convexHullPoints);

            buffer.clear();
            amountOfVertices = 0;
        }

        quickHull.compute(convexHullPoints);

        ConvexHull convexHull = new ConvexHull();
        convexHull.faces = quickHull.getFaces(true);
        convexHull.vertices = quickHull.getVertices();

        return convexHull;
    }

    /**
     * Combined volume of the on-surface cells. For example, 40 such cells with unitVolume 0.125
     * give 5.
     */
    protected float computeMaxVolumeError() {
        return unitVolume * numVoxelsOnSurface;
    }

    /**
     * Builds the covariance of voxel coordinates about the barycenter, in grid units, averaged
     * over the voxel count. Only the upper triangle is summed, then mirrored, since the matrix is
     * symmetric. Needs the barycenter from computeBB.
     */
    protected void computePrincipalAxes() {
        int numVoxels = voxels.size();
        covMatrix[0] = covMatrix[4] = covMatrix[8] = covMatrix[1] = covMatrix[2] = covMatrix[5] = 0f;

        for (int i = 0; i < numVoxels; i++) {
            Voxel voxel = voxels.get(i);
            float vx = voxel.coord[0] - barycenter[0];
            float vy = voxel.coord[1] - barycenter[1];
            float vz = voxel.coord[2] - barycenter[2];
            covMatrix[0] += vx * vx;
            covMatrix[4] += vy * vy;
            covMatrix[8] += vz * vz;
            covMatrix[1] += vx * vy;
            covMatrix[2] += vx * vz;
            covMatrix[5] += vy * vz;
        }

        covMatrix[0] /= numVoxels;
        covMatrix[4] /= numVoxels;
        covMatrix[8] /= numVoxels;
        covMatrix[1] /= numVoxels;
        covMatrix[2] /= numVoxels;
        covMatrix[5] /= numVoxels;
        covMatrix[3] = covMatrix[1];
        covMatrix[6] = covMatrix[2];
        covMatrix[7] = covMatrix[5];

        // The eigenvalues end up in the diagonal positions of diagMatrix (read by getEigenValue).
        Matrix3.diagonalize(covMatrix, diagMatrix);
    }

    protected float computeVolume() {
        return unitVolume * voxels.size();
    }

    /**
     * An index of 0, 1 or 2 reads row-major element 0, 4 or 8.
     */
    protected float getEigenValue(int index) {
        return diagMatrix[index * 3 + index];
    }

    /**
     * Unlike getPoint, this adds half a cell, giving the cell's upper face along axis i.
     */
    protected float getPointAt(short coord, int i) {
        return (coord + 0.5f) * scale + minBB[i];
    }

    /**
     * Voxels within one scale of the plane add all eight corners to their side. Farther voxels are
     * thinned by a per-side counter that keeps every skip-th one: skip 3 keeps the 3rd, 6th and so
     * on, and skip 1 keeps all. Distance zero counts as positive.
     */
    protected void intersect(Plane plane, ArrayList<Vector3> positiveVertices, ArrayList<Vector3> negativeVertices, int skip) {
        int positiveAmount = 0;
        int negativeAmount = 0;

        Vector3 point = new Vector3();

        for (Voxel voxel : voxels) {
            getPoint(voxel, point);
            float distanceToPoint = plane.distanceToPoint(point);

            if (distanceToPoint >= 0) {
                if (distanceToPoint <= scale) {
                    getPoints(voxel, positiveVertices);
                } else {
                    if (++positiveAmount == skip) {
                        getPoints(voxel, positiveVertices);
                        positiveAmount = 0;
                    }
                }
            } else if (-distanceToPoint <= scale) {
                getPoints(voxel, negativeVertices);
            } else {
                if (++negativeAmount == skip) {
                    getPoints(voxel, negativeVertices);
                    negativeAmount = 0;
                }
            }
        }
    }

    /**
     * Refills voxelSet with references to this set's on-surface voxels only, copying grid origin
     * and cell size; its inside count stays zero.
     */
    protected void selectOnSurface(VoxelSet voxelSet) {
        System.arraycopy(minBB, 0, voxelSet.minBB, 0, 3);

        voxelSet.voxels.clear();
        voxelSet.scale = scale;
        voxelSet.unitVolume = unitVolume;
        voxelSet.numVoxelsOnSurface = 0;
        voxelSet.numVoxelsInsideSurface = 0;

        for (Voxel voxel : voxels) {
            if (voxel.type == Volume.TYPE_ON_SURFACE) {
                voxelSet.voxels.add(voxel);
                voxelSet.numVoxelsOnSurface++;
            }
        }
    }
}
