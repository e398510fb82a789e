/*
 * Checks that AnimationLoader turns one kind's array in a JSON document into Animation objects
 * tied to a given skeleton, and that those animations pose the bones. The test parses FILE for
 * "character" against a two-bone skeleton and inspects names, durations, loop flags and tracks. It
 * then hands the same result to an AnimationSet built over the same bones and advances it. A kind
 * the document lacks gives an empty array.
 */
package com.pelmerio.bricks3dengine.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationSet;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The characters' animations come from res/raw/character_animations.json in this form.
 */
public class AnimationLoaderTest {

    /**
     * "walk" has a LegL track whose keys are out of time order, with a position only on the middle
     * key, and a Tail track for a bone the skeleton lacks; "sit_down" sets loop false and has no
     * tracks; "dragon" is an empty kind.
     */
    private static final String FILE = "{\"character\": ["
            + "{\"name\": \"walk\", \"duration\": 1000, \"objects\": ["
            + "  {\"bone\": \"LegL\", \"keys\": [{\"time\": 1, \"rot\": [0, 0, 0, 1]},"
            + "    {\"time\": 0, \"rot\": [0, 0, 0, 1]}, {\"time\": 0.5, \"rot\": [0.7071, 0, 0, 0.7071], \"pos\": [0, 2, 0]}]},"
            + "  {\"bone\": \"Tail\", \"keys\": [{\"time\": 0, \"rot\": [0, 0, 0, 1]}]}]},"
            + "{\"name\": \"sit_down\", \"duration\": 500, \"loop\": false, \"objects\": []}],"
            + "\"dragon\": []}";

    /**
     * Only the name is set, since tracks are matched to bones by name.
     */
    private static Bone bone(String name) {
        Bone bone = new Bone();
        bone.setName(name);
        return bone;
    }

    @Test
    public void readsAnimationsOfAKindOntoTheSkeletonsBones() throws Exception {
        Bone body = bone("Body");
        Bone leg = bone("LegL");
        Animation[] animations = AnimationLoader.parse(new JSONObject(FILE), "character", new Bone[]{body, leg});

        assertEquals(2, animations.length);
        Animation walk = animations[0];
        assertEquals("walk", walk.getName());
        // The JSON duration of 1000 reads back as 1, and 500 reads back as 0.5, so durations are
        // divided by 1000; walk has no "loop" key and still loops.
        assertEquals(1f, walk.getDuration(), 0);
        assertTrue(walk.isLoop());
        assertFalse(animations[1].isLoop());
        assertEquals(0.5f, animations[1].getDuration(), 0);
        // The track of a bone the skeleton lacks is left out; keyframes are sorted by time.
        assertEquals(1, walk.getAnimationObjects().length);
        // Index 1 is LegL's place in the array given to parse, with Body at 0.
        assertEquals(1, walk.getAnimationObjects()[0].getIndex());
        AnimationKeyframe[] keys = walk.getAnimationObjects()[0].getKeyframes();
        // Sorted, the times run 0, 0.5, 1; keys[0] is the time-0 key, which has no "pos".
        assertEquals(0.5f, keys[1].getTime(), 0);
        assertNull(keys[0].position);

        // Played on the bones, half way through the cycle the leg has the middle keyframe's pose.
        AnimationSet set = new AnimationSet(new Bone[]{body, leg});
        // The set is given the parsed animations, and walk is started before the set is advanced.
        set.setAnimations(animations);
        walk.play();
        // 0.5 seconds is half of walk's 1-second duration, which is exactly the time of the middle
        // key.
        set.update(0.5f);
        assertEquals(0.7071f, leg.quaternion.x, 1e-3f);
        assertEquals(2f, leg.position.y, 1e-5f);

        // The bones don't matter when the kind is absent.
        assertEquals(0, AnimationLoader.parse(new JSONObject(FILE), "robot", new Bone[]{body}).length);
    }
}
