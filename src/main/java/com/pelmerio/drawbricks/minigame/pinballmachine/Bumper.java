/*
 * Gives one playfield bumper its point value and a short flash when hit. The minigame builds one
 * per bumper element and calls onBeginContact when the ball touches its body. The flash darkens
 * this bumper's color entries in the shared material, and a timer puts the stored color back 100
 * ms later.
 */
package com.pelmerio.drawbricks.minigame.pinballmachine;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.drawbricks.piece.PinballMachinePiece;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bumper {
    private final PinballMachineMinigame minigame;
    private final int score;
    private final int colorOffset;
    private final int color;

    public Bumper(PinballMachineMinigame minigame, PinballMachinePiece.Element element) {
        this.minigame = minigame;

        Material material = minigame.getMaterial();

        Pattern pattern = Pattern.compile("^Bumper([0-9]+)");
        Matcher matcher = pattern.matcher(element.name);
        // Digits right after the leading "Bumper" set the points: "Bumper5" gives 50, and a name
        // with no digits gives 10.
        score = matcher.find() ? 10 * Integer.parseInt(matcher.group(1)) : 10;

        // Three color entries per group, with group 1 at offset 0, so group 3 gives offset 6; the
        // color read here is what the timer restores.
        colorOffset = (element.group - 1) * 3;
        color = ColorUtils.toIntColor(material.getColors(), colorOffset);
    }

    public void onBeginContact() {
        minigame.setScore(minigame.getScore() + score);

        Material material = minigame.getMaterial();
        ColorUtils.toFloatArray(
                ColorUtils.setBrightness(color, 0.3f), material.getColors(), colorOffset);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Material material = minigame.getMaterial();
                ColorUtils.toFloatArray(color, material.getColors(), colorOffset);
                // Cancelling after the single run ends the timer's background thread.
                timer.cancel();
            }
        }, 100);
    }
}
