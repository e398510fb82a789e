package com.pelmerio.bricks3dengine.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.animation.easing.QuadEaseOut;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.junit.Test;

/**
 * The curves doors, weapons and terrain are shaped by, and animations reaching their keyframes
 * and end values.
 */
public class AnimationTest {

    private static final float EPS = 1e-4f;

    @Test
    public void easingCurvesRunFromStartToEndAndBendInBetween() {
        for (Easing easing : Easing.values()) {
            assertEquals(easing.name(), 3f, easing.calculate(0, 3, 4, 2), EPS);
            assertEquals(easing.name(), 7f, easing.calculate(2, 3, 4, 2), EPS);
            // Past the end the value holds.
            assertEquals(easing.name(), 7f, easing.calculate(5, 3, 4, 2), EPS);
        }
        assertEquals(0.25f, Easing.quadEaseIn.calculate(0.5f, 0, 1, 1), EPS);
        assertEquals(0.75f, Easing.quadEaseOut.calculate(0.5f, 0, 1, 1), EPS);
        assertEquals(0.5f, Easing.cubicEaseInOut.calculate(0.5f, 0, 1, 1), EPS);
        assertEquals(0.875f, Easing.cubicEaseOut.calculate(1, 0, 1, 2), EPS);
        assertEquals(0.0625f, Easing.valueOf("quartEaseIn").calculate(0.5f, 0, 1, 1), EPS);
        assertEquals(1 - (float) Math.sqrt(0.75), Easing.circEaseIn.calculate(0.5f, 0, 1, 1), EPS);
        // The older per-class family follows the same curves.
        assertEquals(0.75f, new QuadEaseOut().calculate(50, 0, 1, 100), EPS);

        CubicBezierInterpolator linear = new CubicBezierInterpolator(1 / 3f, 1 / 3f, 2 / 3f, 2 / 3f);
        assertEquals(0.3f, linear.getInterpolation(0.3f), EPS);
        CubicBezierInterpolator easeIn = new CubicBezierInterpolator(0.42f, 0, 1, 1);
        assertEquals(0f, easeIn.getInterpolation(0), EPS);
        assertEquals(1f, easeIn.getInterpolation(1), EPS);
        assertTrue(easeIn.getInterpolation(0.5f) < 0.4f);
    }

    @Test
    public void valueAnimationReachesItsEndValueAndReportsTheEndOnce() {
        final int[] ends = {0};
        ValueAnimation<Float> animation = new ValueAnimation<>();
        animation.setStartValue(10f);
        animation.setEndValue(20f);
        animation.setDuration(500L);
        animation.setOnAnimationListener(new OnAnimationListener() {
            @Override
            public void onAnimationEnd() {
                ends[0]++;
            }
        });
        animation.play();

        animation.update(0.25f);
        assertEquals(15f, animation.getCurrentValue(), EPS);
        assertEquals(0.25f, animation.getElapsedTime(), EPS);
        animation.update(0.3f);
        assertEquals(20f, animation.getCurrentValue(), EPS);
        assertFalse(animation.isPlaying());
        assertTrue(animation.hasEnded());
        animation.update(0.3f);
        assertEquals(1, ends[0]);

        // Eased and restarted: the midpoint follows the curve.
        animation.setEasing(Easing.quadEaseIn);
        animation.setDuration(2f);
        animation.play();
        assertFalse(animation.hasEnded());
        animation.update(1f);
        assertEquals(12.5f, animation.getCurrentValue(), EPS);
    }

    @Test
    public void animationSetPosesBonesAtTheKeyframesAndBlendsByWeight() {
        Bone leg = new Bone();
        Bone arm = new Bone();
        Quaternion bent = new Quaternion().setFromAxisAngle(1, 0, 0, (float) Math.PI / 2);

        AnimationKeyframe start = new AnimationKeyframe(0);
        AnimationKeyframe end = new AnimationKeyframe(1);
        end.quaternion.copy(bent);
        Animation sit = new Animation("sit", 2, false,
                new AnimationObject[]{new AnimationObject(0, new AnimationKeyframe[]{start, end})});
        AnimationKeyframe raised = new AnimationKeyframe(0);
        raised.quaternion.copy(bent);
        Animation wave = new Animation("wave", 1, true,
                new AnimationObject[]{new AnimationObject(1, new AnimationKeyframe[]{raised})});

        AnimationSet set = new AnimationSet(new Bone[]{leg, arm});
        set.setAnimations(new Animation[]{sit, wave});
        sit.play();

        // Half way through the 2 s the leg is half bent; the arm has no active animation.
        set.update(1);
        assertEquals((float) Math.PI / 4, leg.quaternion.getAngle(Vector3.right), EPS);
        assertEquals(1f, arm.quaternion.w, EPS);

        // Past the end the last keyframe holds, though the animation no longer plays.
        set.update(5);
        assertFalse(sit.isPlaying());
        assertEquals(bent.x, leg.quaternion.x, EPS);
        assertEquals(bent.w, leg.quaternion.w, EPS);

        // A fade-in shares the pose with the bind pose by weight, and stops once faded out.
        set.crossFade(null, wave, 1);
        set.update(0.5f);
        assertEquals(0.5f, wave.getWeight(), EPS);
        assertEquals((float) Math.PI / 4, arm.quaternion.getAngle(Vector3.right), EPS);
        set.fadeOut(wave, 0.25f);
        set.update(0.5f);
        assertFalse(wave.isPlaying());
        assertEquals(1f, arm.quaternion.w, EPS);
    }
}
