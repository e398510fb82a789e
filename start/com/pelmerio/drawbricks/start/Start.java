package com.pelmerio.drawbricks.start;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.drawbricks.support.AppHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's start (see README): runs MainActivity on Robolectric, which is its host here,
 * and applies the commands read from standard input (or from the file given as the argument),
 * one a line, to the running screen, drawing a frame after each:
 * <pre>
 * tap X Y               a touch down and up on the GL view
 * drag X1 Y1 X2 Y2      a touch from X1 Y1 to X2 Y2 on the GL view, its moves one a frame
 * hold X1 Y1 X2 Y2      a touch held still at X1 Y1 for 600 ms (a long press), then a drag to X2 Y2
 * touch X Y             a touch down and up at X Y of the front window (as in its shot), on
 *                       whatever is there
 * swipe X1 Y1 X2 Y2     a touch from X1 Y1 to X2 Y2 of the front window, its moves one a frame
 *                       (scrolls a list)
 * down ID [X Y]         a touch held down on the shown view ID, at X Y of the window (default:
 *                       the view's middle), until
 * up ID                 lifts it
 * click ID              performClick on the view with that id name (or tag) in the front window
 * item ID N             a click on item N of the list or grid ID in the front window
 * text ID TEXT          sets the text of the text field ID in the front window
 * wait SECONDS          lets that much time pass, in real time too, at 60 frames a second at most
 * file PATH             the next screen of another app that picks or creates a file answers PATH
 * back                  the back key
 * shot FILE.png         a picture of the front window
 * quit
 * </pre>
 * The app's clock moves as on a device drawing 60 frames a second: the time that passes between
 * two commands is played as frames (at most 5 s of them). It prints each activity, dialog and
 * popup that opens and each toast. -Ddrawbricks.server_url points the app at a community server.
 */
public class Start {
    private static final Map<String, Integer> ARGUMENTS = Map.ofEntries(Map.entry("tap", 2), Map.entry("drag", 4),
            Map.entry("hold", 4), Map.entry("touch", 2), Map.entry("swipe", 4), Map.entry("down", 1), Map.entry("up", 1),
            Map.entry("click", 1), Map.entry("item", 2), Map.entry("text", 1), Map.entry("wait", 1), Map.entry("file", 1),
            Map.entry("back", 0), Map.entry("shot", 1), Map.entry("quit", 0));
    private static final float FRAME_TIME = 1 / 60f;
    private static final int MAX_CATCH_UP_FRAMES = 300;

    public static void main(String[] args) throws IOException {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) {
            System.setIn(new FileInputStream(args[0]));
        }
        final Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String word0(String line) {
        return line.split("\\s+", 2)[0];
    }

    /**
     * The numbers of the commands that take numbers (tap, drag, hold, touch, swipe, down, item,
     * wait), by position; null if one is not a number.
     */
    private static float[] numbers(String[] word) {
        final float[] number = new float[word.length];
        if (List.of("tap", "drag", "hold", "touch", "swipe", "down", "item", "wait").contains(word[0])) {
            for (int i = word[0].equals("item") || word[0].equals("down") ? 2 : 1; i < word.length; i++) {
                try {
                    number[i] = Float.parseFloat(word[i]);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return number;
    }

    /**
     * A touch held down (down) on view at x, y of the view, until up.
     */
    private record Held(View view, float x, float y) {
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = AppHost.QUALIFIERS)
    public static class Session {

        @Test
        public void run() throws IOException, InterruptedException {
            ShadowLog.stream = System.err;
            if (System.getProperty("drawbricks.server_url") != null) {
                System.out.println("server " + System.getProperty("drawbricks.server_url"));
            }
            final AppHost host = new AppHost(System.out::println);
            host.setFrameTime(FRAME_TIME);
            host.start();
            final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            final Map<String, Held> held = new HashMap<>();
            long idleSince = System.nanoTime();
            String line;
            while (!host.isFinished() && (line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                final int frames = (int) Math.min(MAX_CATCH_UP_FRAMES, (System.nanoTime() - idleSince) / 1e9 / FRAME_TIME);
                if (frames > 0) {
                    host.playFrames(frames);
                }
                System.out.println("> " + line);
                final String[] word = line.split("\\s+", word0(line).equals("text") ? 3 : 0);
                final Integer arguments = ARGUMENTS.get(word[0]);
                if (arguments == null) {
                    System.out.println("unknown command " + word[0]);
                    continue;
                }
                final float[] number = numbers(word);
                if (word.length < arguments + 1 || number == null) {
                    System.out.println("cannot: " + word[0] + " takes " + arguments + " arguments");
                    continue;
                }
                try {
                    switch (word[0]) {
                        case "tap" -> host.tap(number[1], number[2]);
                        case "drag" -> host.drag(number[1], number[2], number[3], number[4]);
                        case "hold" -> host.holdAndDrag(number[1], number[2], number[3], number[4], 600);
                        case "touch" -> host.touch(number[1], number[2]);
                        case "down" -> {
                            final View view = host.shownView(word[1]);
                            final int[] at = new int[2];
                            view.getLocationInWindow(at);
                            final Held touch = word.length > 3 ? new Held(view, number[2] - at[0], number[3] - at[1])
                                    : new Held(view, view.getWidth() / 2f, view.getHeight() / 2f);
                            held.put(word[1], touch);
                            host.touch(view, MotionEvent.ACTION_DOWN, touch.x(), touch.y());
                        }
                        case "up" -> {
                            final Held touch = held.remove(word[1]);
                            if (touch == null) {
                                System.out.println("cannot: no touch held on " + word[1]);
                            } else {
                                host.touch(touch.view(), MotionEvent.ACTION_UP, touch.x(), touch.y());
                            }
                        }
                        case "swipe" -> host.swipe(number[1], number[2], number[3], number[4]);
                        case "wait" -> {
                            // The app's own threads and timers get the same time as its clock:
                            // the frames due by the real clock are played, those a slow frame
                            // left behind caught up at once.
                            final long start = System.nanoTime();
                            final int total = Math.round(number[1] / FRAME_TIME);
                            for (int played = 0; played < total; ) {
                                final int due = (int) Math.min(total, (System.nanoTime() - start) / 1e9 / FRAME_TIME);
                                if (due > played) {
                                    host.playFrames(due - played - 1);
                                    played = due;
                                } else {
                                    Thread.sleep(1);
                                }
                            }
                        }
                        case "file" -> host.answerNextExternal(new Intent().setData(Uri.fromFile(new File(word[1]).getAbsoluteFile())));
                        case "click" -> host.click(word[1]);
                        case "item" -> host.item(word[1], (int) number[2]);
                        case "text" -> host.text(word[1], word.length > 2 ? word[2] : "");
                        case "back" -> host.back();
                        case "shot" -> host.shot(new File(word[1]));
                        default -> {
                            host.finish();
                            return;
                        }
                    }
                } catch (AppHost.HostException e) {
                    System.out.println("cannot: " + e.getMessage());
                }
                idleSince = System.nanoTime();
            }
            if (host.isFinished()) {
                System.out.println("the app has finished");
            } else {
                host.finish();
            }
        }
    }
}
