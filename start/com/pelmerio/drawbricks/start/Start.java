package com.pelmerio.drawbricks.start;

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
import java.util.Map;

/**
 * The program's start (see README): runs MainActivity on Robolectric, which is its host here,
 * and applies the commands read from standard input (or from the file given as the argument),
 * one a line, to the running screen, drawing a frame after each:
 * <pre>
 * tap X Y               a touch down and up on the GL view
 * drag X1 Y1 X2 Y2      a touch from X1 Y1 to X2 Y2 on the GL view
 * hold X1 Y1 X2 Y2      a touch held still at X1 Y1 for 600 ms (a long press), then a drag to X2 Y2
 * click ID              performClick on the view with that id name (or tag) in the front window
 * item ID N             a click on item N of the list or grid ID in the front window
 * text ID TEXT          sets the text of the text field ID in the front window
 * back                  the back key
 * shot FILE.png         a picture of the front window
 * quit
 * </pre>
 * It prints each activity, dialog and popup that opens and each toast. -Ddrawbricks.server_url
 * points the app at a community server.
 */
public class Start {
    private static final Map<String, Integer> ARGUMENTS = Map.of("tap", 2, "drag", 4, "hold", 4, "click", 1, "item", 2,
            "text", 1, "back", 0, "shot", 1, "quit", 0);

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
     * The numbers of the commands that take numbers (tap, drag, item), by position; null if one
     * is not a number.
     */
    private static float[] numbers(String[] word) {
        final float[] number = new float[word.length];
        if (word[0].equals("tap") || word[0].equals("drag") || word[0].equals("hold") || word[0].equals("item")) {
            for (int i = word[0].equals("item") ? 2 : 1; i < word.length; i++) {
                try {
                    number[i] = Float.parseFloat(word[i]);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return number;
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = AppHost.QUALIFIERS)
    public static class Session {

        @Test
        public void run() throws IOException {
            ShadowLog.stream = System.err;
            if (System.getProperty("drawbricks.server_url") != null) {
                System.out.println("server " + System.getProperty("drawbricks.server_url"));
            }
            final AppHost host = new AppHost(System.out::println);
            host.start();
            final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while (!host.isFinished() && (line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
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
            }
            if (host.isFinished()) {
                System.out.println("the app has finished");
            } else {
                host.finish();
            }
        }
    }
}
