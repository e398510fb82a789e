package com.pelmerio.drawbricks.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Each minigame started by a character in play mode at its piece, played by touch and left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS, shadows = AssetSoundPoolShadow.class)
public class MinigamesTest {
    private final MinigamePlayer player = new MinigamePlayer();

    @After
    public void tearDown() {
        player.host.finish();
    }

    @Test
    public void digitalPianoKeySoundsItsNote() throws Exception {
        Minigame piano = player.start(200, 32);
        List<?> keys = ReflectionHelpers.getField(piano, "pianoKeys");
        // The keys are numbered left to right: the fourth (D#) is a black one.
        Object key = keys.get(3);
        assertTrue(ReflectionHelpers.<Boolean>getField(key, "sharp"));
        Box3 box = ReflectionHelpers.getField(key, "aabb");
        player.tap(player.world(new Vector3((box.min.x + box.max.x) / 2, box.max.y, (box.min.z + box.max.z) / 2)));

        assertTrue(AssetSoundPoolShadow.wasAssetPlayed("minigames/digital_piano/piano-key-04.ogg"));
        assertFalse(AssetSoundPoolShadow.wasAssetPlayed("minigames/digital_piano/piano-key-03.ogg"));

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
    }
}
