/*
 * Checks that AppUtils hands each activity result only to the callback that was started under the
 * same name, using Robolectric to drive a ComponentActivity and feed results back. The names are
 * registered after create() and before the activity is started. Two requests are then launched
 * under different names, and their results are delivered in reverse order. Once the names are
 * unregistered, starting under one of them must throw IllegalStateException.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void eachResultReachesTheCallbackStartedUnderItsName() {
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).create();
        ComponentActivity activity = controller.get();
        // Registered in onCreate, as the activities do.
        AppUtils.registerActivityResultLaunchers(activity, "OPEN_FILE", "SELECT_BUILDING");
        controller.start().resume();
        ShadowActivity shadow = shadowOf(activity);

        // Arrays let the lambdas, which can only capture effectively final locals, record what
        // each callback received.
        Intent[] results = new Intent[2];
        // Kept apart from results so that a callback run with null can be told from one that never
        // ran.
        boolean[] called = new boolean[2];
        AppUtils.startActivityForResult(activity, "OPEN_FILE", new Intent("open"), result -> {
            called[0] = true;
            results[0] = result;
            return true;
        });
        // Each request's intent is captured right after its launch so that a result can later be
        // sent to that exact request.
        Intent openRequest = shadow.getNextStartedActivityForResult().intent;
        AppUtils.startActivityForResult(activity, "SELECT_BUILDING", new Intent("select"), result -> {
            called[1] = true;
            results[1] = result;
            return true;
        });
        Intent selectRequest = shadow.getNextStartedActivityForResult().intent;

        // The later request is answered first, so routing by launch order would reach the wrong
        // callback.
        shadow.receiveResult(selectRequest, Activity.RESULT_OK, new Intent("start_building").putExtra("id", 7));
        assertTrue(called[1]);
        assertEquals(7, results[1].getIntExtra("id", 0));
        assertTrue("the other name's callback must not run", !called[0]);

        // A cancelled activity gives null.
        shadow.receiveResult(openRequest, Activity.RESULT_CANCELED, null);
        // Needed because results[0] being null alone would also pass if the callback had never
        // run.
        assertTrue(called[0]);
        assertNull(results[0]);

        AppUtils.unregisterActivityResultLaunchers(activity, "OPEN_FILE", "SELECT_BUILDING");
        try {
            AppUtils.startActivityForResult(activity, "OPEN_FILE", new Intent("open"), result -> true);
            // Reached only if no exception was thrown; the catch takes only IllegalStateException,
            // so any other exception also fails the test.
            throw new AssertionError("an unregistered name must be refused");
        } catch (IllegalStateException expected) {
        }
    }
}
