package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationSet;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;

/**
 * A mesh deformed by a skeleton. Its bones are copies of the geometry's bones, linked by their
 * parent indices into a hierarchy under this mesh (roots are direct children), so each mesh poses
 * independently. The bind pose is the bones' pose at construction, taken in this mesh's own frame.
 * The animation set plays the geometry's animations on these bones.
 */
public class SkinnedMesh extends Mesh {

    public final AnimationSet animationSet;
    private final Bone[] bones;
    private final Skeleton skeleton;

    public SkinnedMesh(Geometry geometry, Material material) {
        super(geometry, material);

        Bone[] source = geometry.getBones();
        int count = source != null ? source.length : 0;
        bones = new Bone[count];
        for (int i = 0; i < count; i++) {
            // Only the bone itself: the hierarchy comes from the parent indices below.
            bones[i] = new Bone().copy(source[i], false);
        }
        for (int i = 0; i < count; i++) {
            int parentIndex = bones[i].getParentIndex();
            if (parentIndex >= 0 && parentIndex < count && parentIndex != i) {
                bones[parentIndex].addChild(bones[i]);
            } else {
                // Not through an override: subclasses (e.g. the character editor's preview) take
                // only their equipment meshes through addChild.
                super.addChild(bones[i]);
            }
        }

        // This mesh has no parent yet and an identity transform, so the world matrices computed
        // here are in its own frame.
        updateMatrix();
        skeleton = new Skeleton(bones);

        animationSet = new AnimationSet(bones);
        Animation[] animations = geometry.getAnimations();
        if (animations != null) {
            animationSet.setAnimations(animations);
        }
    }

    public Bone[] getBones() {
        return bones;
    }

    public Bone getBoneAt(int index) {
        return bones[index];
    }

    public Bone getBoneByName(String name) {
        return skeleton.getBoneByName(name);
    }

    public AnimationSet getAnimationSet() {
        return animationSet;
    }

    /**
     * The bone the object is attached to, or null.
     */
    public Bone getBoneWithAttachedObject(Object3D object) {
        for (Bone bone : bones) {
            if (bone.getAttachedObjects().contains(object)) return bone;
        }
        return null;
    }

    /**
     * Back to the bind pose.
     */
    public void pose() {
        skeleton.pose();
        updateAttachedObjects();
    }

    /**
     * Back to the bind pose, then the named animation is started from its beginning with every
     * other one stopped, and its first frame is applied. An unknown name leaves the bind pose.
     */
    public void pose(String animationName) {
        pose();
        Animation[] animations = animationSet.getAnimations();
        if (animations != null) {
            for (Animation animation : animations) {
                animation.stop();
            }
        }
        Animation animation = animationSet.get(animationName);
        if (animation != null) {
            animation.play(0);
            animationSet.update(0);
            updateAttachedObjects();
        }
    }

    private void updateAttachedObjects() {
        for (Bone bone : bones) {
            bone.updateAttachedObjects();
        }
    }

    /**
     * Objects attached to bones are placed after the bones' current pose first.
     */
    @Override
    public void updateMatrix() {
        if (bones != null) updateAttachedObjects();
        super.updateMatrix();
    }

    /**
     * A removed child is also detached from its bone.
     */
    @Override
    public void removeChild(Object3D child) {
        if (bones != null) {
            for (Bone bone : bones) {
                bone.detachObject(child);
            }
        }
        super.removeChild(child);
    }
}
