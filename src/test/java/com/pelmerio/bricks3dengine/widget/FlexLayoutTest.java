/*
 * Lays out widget trees with FlexLayout and checks both the computed boxes and touch dispatch. A
 * tree is built from widgets sized in pixels, percentages or "auto"; update computes their
 * positions, and then getX, getY, getWidth and getHeight are read. Touches go through one shared
 * TouchEvent that receives a fresh MotionEvent on each call, so a down, its moves and an up form
 * one gesture. dispatchTouchEvent reports whether the tree used it.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlexLayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 10 px is the tolerance within which TouchEvent still counts a gesture as a tap.
     */
    private final TouchEvent<FlexLayout> touch = new TouchEvent<>(10f);

    /**
     * Coordinates are in the root's space. The result is whether the tree consumed the event.
     */
    private boolean send(FlexLayout root, int action, float x, float y) {
        touch.update(MotionEvent.obtain(0, 0, action, x, y, 0));
        return root.dispatchTouchEvent(touch);
    }

    @Test
    public void rowsAndKeysShareTheRoomAndAnchoredBoxesSitBesideTheirAnchor() {
        // Like the virtual keyboard: rows of "100%" in a 100 px column, keys of "100%" and "200%".
        BoxWidget root = new BoxWidget(context, 300f, 100f);
        root.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        FlexLayout[] rows = new FlexLayout[2];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new FlexLayout("100%", "100%");
            rows[i].setMargin(5);
            root.addChild(rows[i]);
        }
        BoxWidget a = new BoxWidget(context, "100%", "100%");
        BoxWidget b = new BoxWidget(context, "100%", "100%");
        BoxWidget wide = new BoxWidget(context, "200%", "100%");
        rows[1].addChild(a);
        rows[1].addChild(b);
        rows[1].addChild(wide);

        BoxWidget popup = new BoxWidget(context, 50f, 20f);
        popup.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        popup.setAlignSelf(FlexLayout.AlignSelf.RIGHT_BOTTOM);
        popup.setMarginLeft(-10);
        popup.setAnchor(a);
        root.addChild(popup);
        root.update();

        // Each row has margins of 5 above and below, so the two rows share 100 - 4 * 5 = 80 and
        // get 40 each; row 1 starts at 5 + 40 + 5 + 5 = 55.
        assertEquals(40f, rows[0].getHeight(), 1e-3f);
        assertEquals(5f, rows[0].getY(), 1e-3f);
        assertEquals(55f, rows[1].getY(), 1e-3f);
        // The rows are 300 wide (100% plus margins spills over, as in CSS): keys of 1:1:2.
        assertEquals(75f, a.getWidth(), 1e-3f);
        assertEquals(150f, wide.getWidth(), 1e-3f);
        assertEquals(5f + 75f * 2, wide.getX(), 1e-3f);
        assertEquals(40f, wide.getHeight(), 1e-3f);
        // RIGHT_BOTTOM puts the popup at its anchor's right edge (5 + 75) and bottom (55 + 40),
        // and the left margin of -10 moves it left.
        assertEquals(5f + 75f - 10f, popup.getX(), 1e-3f);
        assertEquals(55f + 40f, popup.getY(), 1e-3f);

        // RIGHT_TOP opens the box above its anchor.
        popup.setAlignSelf(FlexLayout.AlignSelf.RIGHT_TOP);
        root.update();
        // The 20 px popup now ends at the anchor's top, 55.
        assertEquals(55f - 20f, popup.getY(), 1e-3f);
    }

    @Test
    public void tapClicksAndDragScrolls() {
        BoxWidget root = new BoxWidget(context, 100f, 50f);
        root.setOverflow(FlexLayout.Overflow.SCROLL_Y);
        root.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        TextWidget[] items = new TextWidget[5];
        int[] clicks = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            items[i] = new TextWidget(context, "100%", "auto");
            // The fixed 30 px height replaces "auto", so the five items stack to 150 px in a 50 px
            // box.
            items[i].setHeight(30f);
            items[i].setOnClickListener(widget -> clicks[index]++);
            root.addChild(items[i]);
        }
        root.update();

        // y 35 lies in item 1, which spans 30 to 60, and a 2 px move stays within the tolerance,
        // so this gesture is a click.
        assertTrue(send(root, MotionEvent.ACTION_DOWN, 50, 35));
        assertTrue(send(root, MotionEvent.ACTION_UP, 52, 37));
        assertEquals(1, clicks[1]);

        // A drag up by 60 px clicks nothing and scrolls the list by 60.
        assertTrue(send(root, MotionEvent.ACTION_DOWN, 50, 45));
        assertTrue(send(root, MotionEvent.ACTION_MOVE, 50, 15));
        assertTrue(send(root, MotionEvent.ACTION_MOVE, 50, -15));
        assertTrue(send(root, MotionEvent.ACTION_UP, 50, -15));
        // The scroll reaches child positions only after update.
        root.update();
        assertEquals(1, clicks[0] + clicks[1] + clicks[2] + clicks[3] + clicks[4]);
        assertEquals(-60f, items[0].getY(), 1e-3f);

        // The scroll stops where the last item reaches the bottom (150 - 50 = 100).
        send(root, MotionEvent.ACTION_DOWN, 50, 45);
        // A 245 px drag from 45 to -200 would overshoot the end, so the offset is clamped.
        send(root, MotionEvent.ACTION_MOVE, 50, -200);
        send(root, MotionEvent.ACTION_UP, 50, -200);
        root.update();
        assertEquals(-100f, items[0].getY(), 1e-3f);

        // Touches outside the tree are left to what lies behind it; hidden boxes take none.
        assertFalse(send(root, MotionEvent.ACTION_DOWN, 150, 20));
        root.setVisible(false);
        assertFalse(send(root, MotionEvent.ACTION_DOWN, 50, 20));
    }
}
