/*
 * Opens the character animator and the piece image generator from MainActivity's development menu
 * and checks what they show and produce. The animator's controls are TextWidgets in a FlexLayout
 * tree drawn on its GL view. widgets walks that tree by reflection from the activity's container
 * field, and tapWidget taps a widget's centre and renders one frame. Bone rotations are compared
 * through the absolute quaternion dot product, where 1 means the same rotation. The generator test
 * checks the written files against the app's piece list and the counts on screen.
 */
package com.pelmerio.drawbricks.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.TextWidget;
import com.pelmerio.drawbricks.CharacterAnimationActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.PieceImageGeneratorActivity;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * The screens of the development menu: the character animator (90) and the piece image generator
 * (91), started from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class DeveloperScreensTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @After
    public void tearDown() {
        host.finish();
    }

    private void openScreen(String item) {
        // Each call starts MainActivity afresh and keeps it, because the generator test later
        // reads its piece list.
        activity = host.start();
        host.click("BTMenu");
        host.click("MIDevelopmentMenu");
        host.click(item);
    }

    // The animator's UI is drawn on its GL view: its widgets are found in its container.

    private List<TextWidget> widgets(String text) {
        List<TextWidget> found = new ArrayList<>();
        collect(ReflectionHelpers.getField(host.front(), "container"), text, found);
        return found;
    }

    /**
     * Walks depth first, parent before children, so widgets lists matches in tree order; choose
     * relies on this for its first and last match.
     */
    private static void collect(FlexLayout widget, String text, List<TextWidget> found) {
        if (widget instanceof TextWidget && text.equals(((TextWidget) widget).getText())) {
            found.add((TextWidget) widget);
        }
        List<FlexLayout> children = ReflectionHelpers.getField(widget, "children");
        for (FlexLayout child : children) {
            collect(child, text, found);
        }
    }

    private void tapWidget(FlexLayout widget) {
        // Taps the widget's centre. For example, a widget at x 100 with width 40 is tapped at x
        // 120.
        host.tap(widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
        host.frame();
    }

    /**
     * Opens a combo box (the first widget with its current text) and taps the item (the last
     * widget with that text, in the popup).
     */
    private void choose(String current, String item) {
        // The first widget with the current text is the combo box. The popup's items come later in
        // the tree, so the last widget with the item text is the entry to tap.
        tapWidget(widgets(current).get(0));
        List<TextWidget> items = widgets(item);
        tapWidget(items.get(items.size() - 1));
    }

    private SkinnedMesh character() {
        for (Object3D child : ((CharacterAnimationActivity) host.front()).getRenderer().getScene().getChildren()) {
            if (child instanceof SkinnedMesh) {
                return (SkinnedMesh) child;
            }
        }
        return null;
    }

    /**
     * The frame cells of the timeline row of that bone that hold a keyframe marker.
     */
    private List<Integer> markers(String boneName) {
        // The bone name's parent is its timeline row. Cell 0 is the name itself, so cell i stands
        // for frame i - 1, and a marker in cell 5 means frame 4.
        FlexLayout row = ReflectionHelpers.getField(widgets(boneName).get(0), "parent");
        List<FlexLayout> cells = ReflectionHelpers.getField(row, "children");
        List<Integer> found = new ArrayList<>();
        for (int i = 1; i < cells.size(); i++) {
            if (!((List<?>) ReflectionHelpers.getField(cells.get(i), "children")).isEmpty()) {
                found.add(i - 1);
            }
        }
        return found;
    }

    private static float dot(Quaternion a, Quaternion b) {
        // q and -q give the same rotation, so callers compare the absolute value against 1.
        return a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
    }

    @Test
    public void theAnimatorPlaysTheChosenAnimationAndSeeksToATimelineFrame() {
        openScreen("MICharacterAnimator");
        host.frame();
        assertTrue(host.front() instanceof CharacterAnimationActivity);
        choose("idle", "walk");
        // One row per animated bone, with a marker on the frames of its keyframes (24 fps).
        SkinnedMesh mesh = character();
        AnimationObject legL = null;
        // Finds the walk animation's track for the bone named LegL. If more than one track
        // matches, the last one is kept.
        for (AnimationObject object : mesh.animationSet.get("walk").getAnimationObjects()) {
            if (mesh.getBoneAt(object.getIndex()).getName().equals("LegL")) {
                legL = object;
            }
        }
        assertNotNull(legL);
        // Keyframe times are multiplied by the frame count. If the walk lasts 1 second it has 24
        // frames, and a keyframe time of 0.5 lands on frame 12.
        int frames = Math.round(mesh.animationSet.get("walk").getDuration() * 24f);
        List<Integer> expected = new ArrayList<>();
        for (AnimationKeyframe keyframe : legL.getKeyframes()) {
            expected.add(Math.round(keyframe.getTime() * frames));
        }
        assertEquals(expected, markers("LegL"));

        // A tap on the frame of the second keyframe poses the leg as that keyframe.
        AnimationKeyframe second = legL.getKeyframes()[1];
        // The first widget whose text is the second keyframe's frame number is tapped.
        tapWidget(widgets(String.valueOf(expected.get(1))).get(0));
        Bone leg = mesh.getBoneAt(legL.getIndex());
        assertEquals(1f, Math.abs(dot(leg.quaternion, second.quaternion)), 1e-4f);

        // Played, the pose moves on from frame to frame.
        FlexLayout play = ReflectionHelpers.getField(widgets("walk").get(0), "parent");
        tapWidget(((List<FlexLayout>) ReflectionHelpers.getField(play, "children")).get(1));
        // A clone is taken because leg.quaternion is read again on every check, so the pose is
        // compared with this snapshot.
        Quaternion before = leg.quaternion.clone();
        host.frameUntil(() -> Math.abs(dot(leg.quaternion, before)) < 0.9999f);
    }

    @Test
    public void theChosenCharacterIsShownAndKeptForTheNextVisit() {
        openScreen("MICharacterAnimator");
        host.frame();
        // The robot's skeleton has exactly these four bones, in this order.
        choose("character", "robot");
        List<String> bones = new ArrayList<>();
        for (Bone bone : character().getBones()) {
            bones.add(bone.getName());
        }
        assertEquals(Arrays.asList("LegL", "LegR", "Body", "Head"), bones);

        // After leaving and reopening the animator, it shows the robot again with its four bones
        // and the robot entry in its combo box.
        host.back();
        host.click("BTMenu");
        host.click("MIDevelopmentMenu");
        host.click("MICharacterAnimator");
        host.frame();
        assertEquals(4, character().getBones().length);
        assertFalse(widgets("robot").isEmpty());
    }

    @Test
    public void generateWritesOneImagePerPieceIdIntoAClearedFolder() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        File folder = FileManager.getPieceImageDir(context);
        // A file placed in the folder beforehand must be gone afterwards, since the folder must
        // hold only the generated images.
        assertTrue(new File(folder, "stale.png").createNewFile());
        openScreen("MIPieceImageGenerator");
        assertTrue(host.front() instanceof PieceImageGeneratorActivity);
        host.click("BTGenerate");
        host.frameUntil(() -> ((TextView) host.view("TextView")).getText().toString().startsWith("Finished"));

        Set<String> expected = new TreeSet<>();
        for (Piece piece : activity.getPieceHelper().getPieces()) {
            // Only pieces with an id below 10000 get an image, one file named <id>.png each.
            if (piece.getId() < 10000) {
                expected.add(piece.getId() + ".png");
            }
        }
        assertEquals(expected, new TreeSet<>(Arrays.asList(folder.list())));
        assertEquals("Finished, " + expected.size() + " pieces processed", ((TextView) host.view("TextView")).getText().toString());
        assertEquals(expected.size(), ((GridView) host.view("GridView")).getCount());
        // The image for piece 1 is 144 pixels wide.
        assertEquals(144, ImageIO.read(new File(folder, "1.png")).getWidth());
    }
}
