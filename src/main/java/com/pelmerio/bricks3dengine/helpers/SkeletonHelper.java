/*
 * Draws a skeleton as coloured line segments, one per bone whose parent is also a bone. create
 * collects every Bone under the root, the root included, depth-first. It sizes a Line with two
 * placeholder vertices per such bone, then calls update, which writes each bone's and its parent's
 * positions in root-local space. update reads the bones list and geometry that create sets, so
 * create must run first, and update must be called again whenever bones move.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;

public class SkeletonHelper {
    private ArrayList<Bone> bones;
    private Geometry geometry;
    private Object3D root;

    public SkeletonHelper(Object3D object) {
        root = object;
    }

    public Line create() {
        ArrayList<Vector3> vertices = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();

        bones = getBoneList(root);

        final int color1 = 0x0000FF;
        final int color2 = 0x00FF00;

        // Each segment colours its bone end blue and its parent end green, matching the
        // bone-then-parent vertex order that update writes.
        for (Bone bone : bones) {
            Object3D parent = bone.getParent();

            if (parent instanceof Bone) {
                vertices.add(new Vector3());
                vertices.add(new Vector3());

                colors.add(color1);
                colors.add(color2);
            }
        }

        final LineMaterial material = new LineMaterial();
        material.setColors(colors);
        // With depth test and depth writes off, the lines are not hidden by other geometry drawn
        // in front of them.
        material.setDepthTest(false);
        material.setDepthMask(false);
        material.setTransparent(true);
        material.setLineWidth(2f);

        final Line result = new Line(vertices, material);
        geometry = result.getGeometry();
        geometry.vertices.setDynamic(true);

        // The positions are root-local, so the line takes the root's whole world transform.
        Matrix4.decompose(root.matrixWorld, result.position, result.quaternion, result.scale);

        update();

        return result;
    }

    private ArrayList<Bone> getBoneList(Object3D object) {
        final ArrayList<Bone> result = new ArrayList<>();

        if (object instanceof Bone) result.add((Bone) object);

        synchronized (object.getChildren()) {
            for (Object3D child : object.getChildren()) {
                result.addAll(getBoneList(child));
            }
        }

        return result;
    }

    public void update() {
        float[] matrixWorldInv = Matrix4.getInstance();
        float[] matrix = Matrix4.getInstance();
        Vector3 vector = new Vector3();

        // Multiplying the inverse root world matrix by a bone's world matrix gives the bone's
        // transform relative to the root. For example, a root at world (5,0,0) with no rotation
        // and a bone at (5,2,0) give the vertex (0,2,0).
        Matrix4.getInverse(matrixWorldInv, root.matrixWorld);

        int offset = 0;
        for (int i = 0, n = bones.size(); i < n; i++) {
            final Bone bone = bones.get(i);
            final Object3D parent = bone.getParent();

            if (parent instanceof Bone) {
                Matrix4.multiplyMatrices(matrix, matrixWorldInv, bone.matrixWorld);
                vector.setFromMatrixPosition(matrix);
                geometry.vertices.setValue(offset, vector.x, vector.y, vector.z);

                Matrix4.multiplyMatrices(matrix, matrixWorldInv, parent.matrixWorld);
                vector.setFromMatrixPosition(matrix);
                geometry.vertices.setValue(offset + 1, vector.x, vector.y, vector.z);

                offset += 2;
            }
        }

        geometry.vertices.setNeedsUpdate(true);
    }
}
