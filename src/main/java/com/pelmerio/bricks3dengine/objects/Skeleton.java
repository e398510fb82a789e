/*
 * Keeps the inverse of each bone's world matrix as taken at construction, and a flat array of 16
 * floats per bone. pose rebuilds world matrices from those inverses and recomputes each bone's
 * local position, rotation and scale. update writes world times inverse for every bone into
 * boneMatrices.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.math.Matrix4;

public class Skeleton {

    private final float[] matrix = Matrix4.getInstance();
    private final float[] offsetMatrix = Matrix4.getInstance();
    public final float[] boneMatrices;
    private Bone[] bones;

    public Skeleton(Bone[] bones) {
        this.bones = bones;
        boneMatrices = new float[bones.length * 16];
        calculateInverses();
    }

    public void calculateInverses() {
        for (Bone bone : bones) {
            Matrix4.getInverse(bone.matrixInverse, bone.matrixWorld);
        }
    }

    /**
     * The first loop restores every world matrix, so parents are ready before the second loop uses
     * them. A bone with a Bone parent gets inverse parent world times its own world as its local
     * matrix. Null entries are skipped.
     */
    public void pose() {
        for (int i = 0; i < bones.length; i++) {
            if (bones[i] != null) {
                Matrix4.getInverse(bones[i].matrixWorld, bones[i].matrixInverse);
            }
        }
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            if (bone != null) {
                if (bone.parent instanceof Bone) {
                    Matrix4.getInverse(matrix, bone.parent.matrixWorld);
                    Matrix4.multiplyMatrices(matrix, matrix, bone.matrixWorld);
                } else {
                    Matrix4.copy(bone.matrixWorld, matrix);
                }
                Matrix4.decompose(matrix, bone.position, bone.quaternion, bone.scale);
            }
        }
    }

    /**
     * Bone i fills boneMatrices from index i*16, so bone 2 starts at 32. A bone unmoved since
     * calculateInverses gives the identity.
     */
    public void update() {
        for (int i = 0; i < bones.length; i++) {
            Matrix4.multiplyMatrices(offsetMatrix, bones[i].matrixWorld, bones[i].matrixInverse);
            Matrix4.toArray(offsetMatrix, boneMatrices, i * 16);
        }
    }

    public short getBoneCount() {
        return (short) bones.length;
    }

    public Bone getBoneByName(String name) {
        for (int i = 0; i < bones.length; i++) {
            if (bones[i].getName() != null && bones[i].getName().equals(name)) {
                return bones[i];
            }
        }
        return null;
    }

    public Bone[] getBones() {
        return bones;
    }
}
