package com.pelmerio.drawbricks.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.AIManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the host's part for the app under Robolectric, for the tests and the program's start
 * (start/): starts MainActivity, stands in for the GL thread (surface created, surface changed,
 * a frame after each action), opens the activities the app starts as the front screen and hands
 * their results back to the one that asked, and acts on the front window: the topmost showing
 * dialog or popup of the front activity, else the activity itself.
 */
public class AppHost {
    /**
     * The screen, for @Config(qualifiers = ...): 1280x720 pixels, landscape.
     */
    public static final String QUALIFIERS = "w1280dp-h720dp-land-mdpi";
    public static final int WIDTH = 1280, HEIGHT = 720;

    /**
     * Thrown for a command the front window cannot take (no such view, wrong kind of view).
     */
    public static class HostException extends RuntimeException {
        HostException(String message) {
            super(message);
        }
    }

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        /**
         * The request code the screen below started it with, or -1.
         */
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final ArrayDeque<Screen> screens = new ArrayDeque<>();
    private final Set<View> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> openWindows = new HashSet<>();
    private final Map<String, Intent> externalAnswers = new HashMap<>();
    private Intent nextExternalAnswer;
    /**
     * The down time of each touch held on a view, until its up.
     */
    private final Map<View, Long> downTimes = new HashMap<>();
    private final List<Intent> externalStarts = new ArrayList<>();
    private final Consumer<String> events;
    private int toastCount = 0;
    /**
     * The sounds played so far in this Robolectric environment, which earlier hosts told.
     */
    private int soundCount = AssetSoundPoolShadow.playedSince(0).size();
    private long lastFrameTime = 0;
    private float frameTime = 0;

    public AppHost() {
        this(event -> {
        });
    }

    /**
     * events receives a line for each activity, dialog and popup that opens, each toast and each
     * sound played.
     */
    public AppHost(Consumer<String> events) {
        this.events = events;
    }

    public MainActivity start() {
        return start(new Intent());
    }

    public MainActivity start(Intent intent) {
        open(MainActivity.class, intent, -1);
        frame();
        return (MainActivity) screens.getLast().controller.get();
    }

    /**
     * The front activity, or null once the first one has finished.
     */
    public Activity front() {
        final Screen screen = screens.peek();
        return screen != null ? screen.controller.get() : null;
    }

    /**
     * The next start of another app's screen with this intent action (document picker, share
     * chooser...) ends with RESULT_OK and data, instead of as cancelled.
     */
    public void answerExternal(String action, Intent data) {
        externalAnswers.put(action, data);
    }

    /**
     * The next start of another app's screen for a result that answerExternal does not answer
     * (whatever its action: a document or image picker) ends with RESULT_OK and data.
     */
    public void answerNextExternal(Intent data) {
        nextExternalAnswer = data;
    }

    /**
     * The intents of the other apps' screens the app started (browser, share chooser, document
     * picker...), oldest first.
     */
    public List<Intent> externalStarts() {
        return externalStarts;
    }

    public boolean isFinished() {
        return screens.isEmpty();
    }

    /**
     * Closes every screen, front first. The AI worker of a play mode still on loops until it is
     * destroyed, which closing the activity does not do: it is stopped here.
     */
    public void finish() {
        boolean top = true;
        while (!screens.isEmpty()) {
            final ActivityController<? extends Activity> controller = screens.pop().controller;
            if (controller.get() instanceof MainActivity && ((MainActivity) controller.get()).getCharacterControl() != null) {
                final AIManager ai = ReflectionHelpers.getField(((MainActivity) controller.get()).getCharacterControl(), "aiManager");
                if (ai != null) {
                    ai.destroy();
                }
            }
            if (top) {
                controller.pause().stop();
                top = false;
            }
            controller.destroy();
        }
    }

    /**
     * Lets the app run (main looper, background loads), opens and closes the screens it asked
     * for, then draws a frame on each shown GL view of the front activity, as the GL thread would.
     */
    public void frame() {
        // The app's clock follows real time, so that animations end between typed commands,
        // unless setFrameTime fixed the time a frame takes.
        final long now = System.currentTimeMillis();
        if (lastFrameTime > 0) {
            final long millis = frameTime > 0 ? Math.round(frameTime * 1000) : Math.min(now - lastFrameTime, 5000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
        lastFrameTime = now;
        settle();
        for (View view : glViews()) {
            draw(view);
        }
        // Nothing draws the windows here, and a scroll view's fling or spring back at its edge
        // moves on only in draw's computeScroll: run it, as a drawn frame would.
        for (View root : roots()) {
            computeScroll(root);
        }
        settle();
        report();
    }

    /**
     * Draws a frame on the GL view, its surface created and sized first the first time (a screen
     * that the last frame opened has none yet), as the GL thread does.
     */
    private void draw(View view) {
        final GLRenderer renderer = view instanceof GLView ? ((GLView) view).getRenderer() : ((GLTextureView) view).getRenderer();
        if (surfaces.add(view)) {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth() > 0 ? view.getWidth() : WIDTH, view.getHeight() > 0 ? view.getHeight() : HEIGHT);
        }
        renderer.setFrameTime(frameTime);
        renderer.onDrawFrame(null);
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Draws count frames in a row; the app's clock (and so its physics and animations) advances
     * only through frames.
     */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /**
     * From now on each frame advances the app's clock by seconds, as a GL thread drawing at a
     * steady rate would, whatever time the frame took here: physics, animations and the system
     * clock (timers, delayed messages) then move by the number of frames alone, and a frame after a
     * long load does not take one long step. 0 (the default) goes back to the time that passed
     * between frames.
     */
    public void setFrameTime(float seconds) {
        frameTime = seconds;
    }

    /**
     * Draws count frames in a row at the frame time set by setFrameTime (which must be set), then
     * a frame(): unlike frames(count), only the main looper's due work runs between them and
     * nothing is waited for (background loads, screens to open). For long stretches of play in a
     * scene already loaded, where frames() would mostly wait.
     */
    public void playFrames(int count) {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        final List<View> views = glViews();
        for (int i = 0; i < count; i++) {
            looper.idleFor(Duration.ofMillis(Math.round(frameTime * 1000)));
            for (View view : views) {
                draw(view);
            }
        }
        frame();
    }

    /**
     * Runs frames until done holds, for work the app hands to threads of its own (a network
     * answer posted to the main looper, a load on an executor); fails after 20 s.
     */
    public void frameUntil(BooleanSupplier done) {
        final long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new HostException("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            frame();
        }
    }

    /**
     * Waits until no thread of the app's own background work that frame() does not follow
     * (AsyncTask, executors, plain threads) is running, letting the main looper run meanwhile,
     * then runs frame(): for a job whose result comes after the action's own frame (a file saved
     * or opened, a history step, a gallery listing).
     */
    public void awaitBackground() {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        final long deadline = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
            looper.idle();
            quiet = backgroundWorking() || !looper.isIdle() ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        frame();
    }

    private static boolean backgroundWorking() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            final String name = thread.getName();
            if ((name.startsWith("AsyncTask #") || name.startsWith("pool-") || name.startsWith("Thread-"))
                    && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A touch down and up at x, y on the front activity's GL view.
     */
    public void tap(float x, float y) {
        drag(x, y, x, y);
    }

    /**
     * A touch down at x1, y1, ten moves to x2, y2 and an up there, on the front activity's GL view;
     * as a finger's, the moves come one a frame.
     */
    public void drag(float x1, float y1, float x2, float y2) {
        holdAndDrag(x1, y1, x2, y2, 0);
    }

    /**
     * A long press: a touch down at x1, y1 held still for holdMillis of the app's clock (its
     * delayed callbacks run), then ten moves to x2, y2, one a frame, and an up there, on the front
     * activity's GL view.
     */
    public void holdAndDrag(float x1, float y1, float x2, float y2, long holdMillis) {
        holdAndDrag(glView(), x1, y1, x2, y2, holdMillis);
    }

    /**
     * A drag from x1, y1 to x2, y2 of the front window (its pixels in shot), its moves one a
     * frame: a finger's swipe over whatever is there, which scrolls a list or scroll view.
     */
    public void swipe(float x1, float y1, float x2, float y2) {
        holdAndDrag(window(), x1, y1, x2, y2, 0);
    }

    private void holdAndDrag(View view, float x1, float y1, float x2, float y2, long holdMillis) {
        final long downTime = SystemClock.uptimeMillis();
        final int steps = x1 == x2 && y1 == y2 ? 0 : 10;
        touch(view, downTime, downTime, MotionEvent.ACTION_DOWN, x1, y1);
        if (holdMillis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        }
        for (int i = 1; i <= steps; i++) {
            frame();
            touch(view, downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        touch(view, downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2);
        frame();
    }

    /**
     * One touch event (MotionEvent.ACTION_DOWN, _MOVE or _UP) at x, y of the view with that id
     * name in the front window, then a frame; a down without its up holds a button or pad.
     */
    public void touch(String id, int action, float x, float y) {
        touch(shownView(id), action, x, y);
    }

    /**
     * A touch down and up at x, y of the front window (its pixels in shot), on whatever is there.
     */
    public void touch(float x, float y) {
        touch(window(), MotionEvent.ACTION_DOWN, x, y);
        touch(window(), MotionEvent.ACTION_UP, x, y);
    }

    /**
     * The same on a given view (the front window's root takes a touch at a point of the window).
     */
    public void touch(View view, int action, float x, float y) {
        final long time = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTimes.put(view, time);
        }
        final Long downTime = action == MotionEvent.ACTION_UP ? downTimes.remove(view) : downTimes.get(view);
        touch(view, downTime != null ? downTime : time, time, action, x, y);
        frame();
    }

    private static void touch(View view, long downTime, long eventTime, int action, float x, float y) {
        final MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * performClick on the view with that id name (or, for views that have no id, that tag) in the
     * front window.
     */
    public void click(String id) {
        shownView(id).performClick();
        frame();
    }

    public void text(String id, String text) {
        final View view = shownView(id);
        if (!(view instanceof TextView)) {
            throw new HostException(id + " is no text view");
        }
        ((TextView) view).setText(text);
        frame();
    }

    /**
     * A click on item position of the list or grid with that id name in the front window.
     */
    public void item(String id, int position) {
        final View view = shownView(id);
        if (!(view instanceof AdapterView) || position < 0 || position >= ((AdapterView<?>) view).getCount()) {
            throw new HostException(id + " has no item " + position);
        }
        final AdapterView<?> adapterView = (AdapterView<?>) view;
        adapterView.performItemClick(adapterView.getChildAt(position - adapterView.getFirstVisiblePosition()),
                position, adapterView.getItemIdAtPosition(position));
        frame();
    }

    /**
     * A click on item position of the first list in the front window, for lists that have no id
     * of their own (a dropdown, a popup menu).
     */
    public void popupItem(int position) {
        final AdapterView<?> list = firstList(window());
        if (list == null || position < 0 || position >= list.getCount()) {
            throw new HostException("no list item " + position + " in the front window (" + describe(window()) + ")");
        }
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        frame();
    }

    private static AdapterView<?> firstList(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final AdapterView<?> found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The back key, to the front window.
     */
    public void back() {
        final View window = window();
        final Dialog dialog = dialogOf(window);
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (window == front().getWindow().peekDecorView()) {
            front().onBackPressed();
        } else {
            // a popup window closes on the back key
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        frame();
    }

    /**
     * Writes a picture of the front window to file as PNG.
     */
    public void shot(File file) throws IOException {
        final View window = window();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The root view of the front window.
     */
    public View window() {
        final Activity front = front();
        final List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (activityOf(roots.get(i)) == front && !isTextPanel(roots.get(i))) {
                return roots.get(i);
            }
        }
        return front.getWindow().getDecorView();
    }

    /**
     * The view with that id name (or, for views that have no id, that tag) in the front window;
     * where several share it (each HUD has its own pad and pause button), the shown one.
     */
    public View view(String id) {
        final View window = window();
        final Context context = window.getContext();
        final int resId = context.getResources().getIdentifier(id, "id", context.getPackageName());
        final List<View> found = new ArrayList<>();
        collectViews(window, resId, id, found);
        if (found.isEmpty()) {
            throw new HostException("no view " + id + " in the front window (" + describe(window) + ")");
        }
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return found.get(0);
    }

    /**
     * view(id), which a user can only touch while it shows.
     */
    public View shownView(String id) {
        final View view = view(id);
        if (!view.isShown()) {
            throw new HostException(id + " is not shown");
        }
        return view;
    }

    private static void collectViews(View view, int resId, String tag, List<View> found) {
        if (resId != 0 ? view.getId() == resId : tag.equals(view.getTag())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectViews(((ViewGroup) view).getChildAt(i), resId, tag, found);
            }
        }
    }

    private void open(Class<? extends Activity> activityClass, Intent intent, int requestCode) {
        final Screen below = screens.peek();
        if (below != null) {
            below.controller.pause();
        }
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        events.accept("activity " + activityClass.getSimpleName());
        controller.setup();
        if (below != null) {
            below.controller.stop();
        }
        screens.push(new Screen(controller, requestCode));
    }

    /**
     * Runs the main looper and waits for the background loader until both are quiet; opens the
     * activities the app started and closes those that finished.
     */
    private void settle() {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        final long deadline = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
            looper.idle();
            if (openStarted() | closeFinished() || !looper.isIdle() || loading()) {
                quiet = 0;
            } else {
                quiet++;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * True while a thread of the app's background loader (AsyncLoader) is at work.
     */
    private static boolean loading() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AsyncLoader") && thread.getState() != Thread.State.WAITING) {
                return true;
            }
        }
        return false;
    }

    private boolean openStarted() {
        final Activity front = front();
        if (front == null) {
            return false;
        }
        final ShadowActivity shadow = shadowOf(front);
        boolean any = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            // The same start is kept in the list of plain starts too.
            shadow.getNextStartedActivity();
            any = true;
            final Intent intent = started.intent;
            final Class<? extends Activity> activityClass = activityClass(intent);
            if (activityClass != null) {
                open(activityClass, intent, started.requestCode);
            } else {
                // Another app's screen (browser, share, document picker) is not run here.
                events.accept("external " + intent);
                externalStarts.add(intent);
                if (started.requestCode >= 0) {
                    Intent answer = externalAnswers.remove(intent.getAction());
                    if (answer == null) {
                        answer = nextExternalAnswer;
                        nextExternalAnswer = null;
                    }
                    shadowOf(front()).callOnActivityResult(started.requestCode, answer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
                }
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            final Class<?> found = Class.forName(component.getClassName());
            return Activity.class.isAssignableFrom(found) ? (Class<? extends Activity>) found : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean closeFinished() {
        boolean any = false;
        Screen top;
        while ((top = screens.peek()) != null && top.controller.get().isFinishing()) {
            any = true;
            screens.pop();
            final Activity activity = top.controller.get();
            final ShadowActivity shadow = shadowOf(activity);
            top.controller.pause().stop().destroy();
            events.accept("closed " + activity.getClass().getSimpleName());
            final Screen below = screens.peek();
            if (below != null) {
                below.controller.restart();
                if (top.requestCode >= 0) {
                    shadowOf(below.controller.get()).callOnActivityResult(top.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                below.controller.resume();
            }
        }
        return any;
    }

    /**
     * Tells the windows that opened, the toasts shown and the sounds played since the last call.
     */
    private void report() {
        final List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastCount < toasts.size(); toastCount++) {
            events.accept("toast " + ReflectionHelpers.getField(shadowOf(toasts.get(toastCount)), "text"));
        }
        for (String sound : AssetSoundPoolShadow.playedSince(soundCount)) {
            soundCount++;
            events.accept("sound " + sound);
        }
        final List<View> roots = roots();
        openWindows.retainAll(roots);
        for (View root : roots) {
            if (!isActivityWindow(root) && !isTextPanel(root) && openWindows.add(root)) {
                events.accept(describe(root));
            }
        }
    }

    /**
     * The shown root views of all windows, bottom first. A sub-window (a popup) whose parent
     * window has closed or is hidden is gone with it, as on a device.
     */
    private static List<View> roots() {
        final List<View> roots = new ArrayList<>();
        final Set<IBinder> windows = new HashSet<>();
        final List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View view : views) {
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            final boolean orphan = params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW && !windows.contains(params.token);
            if (view.getVisibility() == View.VISIBLE && !orphan) {
                roots.add(view);
                windows.add(view.getWindowToken());
            }
        }
        return roots;
    }

    /**
     * A text field's selection handles (popups of android.widget.Editor) and its text toolbar (a
     * panel above the sub-panels), which a touch on the field opens: they are not the window the
     * user works in.
     */
    private static boolean isTextPanel(View root) {
        return ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_ABOVE_SUB_PANEL
                || isEditorView(root);
    }

    private static boolean isEditorView(View view) {
        if (view.getClass().getName().startsWith("android.widget.Editor$")) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (isEditorView(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isActivityWindow(View root) {
        for (Screen screen : screens) {
            if (screen.controller.get().getWindow().peekDecorView() == root) {
                return true;
            }
        }
        return false;
    }

    private Activity activityOf(View root) {
        for (Screen screen : screens) {
            if (screen.controller.get().getWindow().peekDecorView() == root) {
                return screen.controller.get();
            }
        }
        Context context = root.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static Dialog dialogOf(View root) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow() != null && dialog.getWindow().peekDecorView() == root) {
                return dialog;
            }
        }
        return null;
    }

    private String describe(View root) {
        final Activity activity = activityOf(root);
        if (activity != null && activity.getWindow().peekDecorView() == root) {
            return "activity " + activity.getClass().getSimpleName();
        }
        final Dialog dialog = dialogOf(root);
        final String text = firstText(root);
        return (dialog != null ? "dialog " + dialog.getClass().getName().replaceFirst(".*\\.", "") : "popup")
                + (text != null ? ": " + text : "");
    }

    private static String firstText(View view) {
        // The first shown label (no text field) of two characters or more names the window.
        if (view instanceof TextView && !(view instanceof EditText) && view.isShown() && ((TextView) view).getText().length() > 1) {
            final String text = ((TextView) view).getText().toString().replace('\n', ' ');
            return text.length() > 80 ? text.substring(0, 80) + "..." : text;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * The GL views shown in the front activity's windows.
     */
    private List<View> glViews() {
        final List<View> found = new ArrayList<>();
        final Activity front = front();
        if (front != null) {
            for (View root : roots()) {
                if (activityOf(root) == front) {
                    collectGLViews(root, found);
                }
            }
        }
        return found;
    }

    private static void collectGLViews(View view, List<View> found) {
        if ((view instanceof GLView || view instanceof GLTextureView) && view.isShown()) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectGLViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private View glView() {
        final Activity front = front();
        final List<View> found = new ArrayList<>();
        collectGLViews(front.getWindow().getDecorView(), found);
        if (found.isEmpty()) {
            throw new HostException("no GL view in " + front.getClass().getSimpleName());
        }
        return found.get(0);
    }
}
