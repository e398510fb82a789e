/*
 * Shows a desktop on a piece's screen. onLoad creates a MinigameScreen canvas and a widget tree
 * holding a notepad icon and a hidden notepad window, and each update lays that tree out and draws
 * it onto the canvas. Touches are raycast from the camera onto the screen, moved into canvas
 * coordinates and dispatched to the tree, which is how the icon, close button and page get their
 * clicks. Touching the page shows the VirtualKeyboard with type as its listener, and type edits
 * the line list that updatePage turns back into text widgets. onLoad must run before update, touch
 * handling or exit, since all three use the screen, keyboard and desktop it creates.
 */
package com.pelmerio.drawbricks.minigame.computer;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.BoxWidget;
import com.pelmerio.bricks3dengine.widget.ButtonWidget;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.TextWidget;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.minigame.MinigameScreen;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A computer piece whose screen shows a desktop, drawn with the engine's GL widgets on the
 * screen's canvas. The desktop has one program, a notepad: its icon opens a window whose page
 * brings up the virtual keyboard when touched; typed keys are written on the page (backspace
 * deletes, enter starts a new line) and the window's close button puts both away.
 */
public class ComputerMinigame extends Minigame {
    public static final int SCREEN_WIDTH = 800;
    public static final int SCREEN_HEIGHT = 600;
    /**
     * When enter adds a line beyond this count, the oldest lines are dropped from the top.
     */
    private static final int MAX_LINES = 8;

    private final Raycaster raycaster = new Raycaster();
    /**
     * Reused for every touch and filled from a copy of the motion event that carries canvas
     * coordinates.
     */
    private final TouchEvent<FlexLayout> touchEvent = new TouchEvent<>();
    private final HashMap<String, Texture> textures = new HashMap<>();
    /**
     * Filled by screen.pick with the point on the canvas that a touch ray hits.
     */
    private final Vector2 canvasPoint = new Vector2();
    /**
     * One builder per line of the page. It is empty until the first non-zero key, and from then on
     * it always holds at least one line, because backspace never removes the last one.
     */
    private final ArrayList<StringBuilder> lines = new ArrayList<>();
    private MinigameScreen screen;
    private VirtualKeyboard keyboard;
    private BoxWidget notepadWindow;
    private BoxWidget page;
    /**
     * Set and cleared together with the window's visibility by openNotepad and closeNotepad.
     */
    private boolean notepadOpen = false;
    /**
     * The root of the desktop's widget tree; the keyboard is added to it while shown.
     */
    protected BoxWidget desktopLayout;

    public ComputerMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    /**
     * A texture from the minigame's assets, loaded once.
     */
    public synchronized Texture getTexture(String name) {
        // Textures are cached by name, so later calls return the same instance until exit destroys
        // them and clears the cache.
        Texture texture = textures.get(name);
        if (texture == null) {
            texture = new Texture(activity, getAssetDir() + "/" + name);
            textures.put(name, texture);
        }
        return texture;
    }

    public boolean isKeyboardVisible() {
        return keyboard != null && keyboard.isVisible();
    }

    public boolean isNotepadOpen() {
        return notepadOpen;
    }

    /**
     * The notepad's text, lines joined by new lines.
     */
    public synchronized String getText() {
        StringBuilder text = new StringBuilder();
        // With lines "ab" and "" the result is "ab\n"; with no lines it is an empty string.
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) text.append('\n');
            text.append(lines.get(i));
        }
        return text.toString();
    }

    @Override
    public void onLoad() {
        screen = new MinigameScreen(pieceView, SCREEN_WIDTH, SCREEN_HEIGHT);
        createDesktop();
        keyboard = new VirtualKeyboard(this);
        super.onLoad();
    }

    @Override
    protected void setupCamera() {
        screen.setupCamera(camera);
    }

    private void createDesktop() {
        desktopLayout = new BoxWidget(activity, SCREEN_WIDTH, SCREEN_HEIGHT);
        desktopLayout.setName("Desktop");
        desktopLayout.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        desktopLayout.style.setBackgroundLinearGradient(90, 0x1565C0, 0x0D47A1);
        desktopLayout.setPadding(16);

        ButtonWidget icon = new ButtonWidget(activity, "140", "auto");
        icon.setText(activity.getString(R.string.notepad));
        icon.setPadding(12);
        icon.setOnClickListener(widget -> openNotepad());
        desktopLayout.addChild(icon);

        // The absolute position keeps the window over the icon instead of taking space in the
        // desktop's column.
        notepadWindow = new BoxWidget(activity, "80%", "60%");
        notepadWindow.setName("Notepad");
        notepadWindow.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        notepadWindow.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        notepadWindow.setAlignSelf(FlexLayout.AlignSelf.CENTER_TOP);
        notepadWindow.style.setBackgroundColor(0xECEFF1);
        notepadWindow.style.setBoxShadow(0, 6, 12, 0, 0.4f);

        BoxWidget titleBar = new BoxWidget(activity, "100%", 44f);
        titleBar.setAlignContent(FlexLayout.Alignment.CENTER);
        titleBar.setPadding(6);
        titleBar.style.setBackgroundColor(0x37474F);
        TextWidget title = new TextWidget(activity, "auto", "auto");
        title.setText(activity.getString(R.string.notepad));
        title.style.setColor(0xFFFFFF);
        titleBar.addChild(title);
        // The full-width spacer sits between the title and the close button, pushing the button to
        // the bar's right end.
        BoxWidget spacer = new BoxWidget(activity, "100%", "auto");
        titleBar.addChild(spacer);
        ButtonWidget close = new ButtonWidget(activity, "32", "100%");
        close.setText("X");
        close.setOnClickListener(widget -> closeNotepad());
        titleBar.addChild(close);
        notepadWindow.addChild(titleBar);

        page = new BoxWidget(activity, "100%", "100%");
        page.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        page.setPadding(8);
        // Lines that do not fit the page are clipped.
        page.setOverflow(FlexLayout.Overflow.HIDDEN);
        // Every touch on the page shows the keyboard again, with type receiving its keys.
        page.setOnClickListener(widget -> keyboard.show(this::type));
        notepadWindow.addChild(page);

        // The window starts hidden; the icon's click calls openNotepad.
        notepadWindow.setVisible(false);
        desktopLayout.addChild(notepadWindow);
    }

    public void openNotepad() {
        notepadWindow.setVisible(true);
        notepadOpen = true;
        desktopLayout.requestLayoutUpdate();
    }

    public void closeNotepad() {
        // The typed lines are kept, so reopening the notepad shows the same text.
        keyboard.hide();
        notepadWindow.setVisible(false);
        notepadOpen = false;
        desktopLayout.requestLayoutUpdate();
    }

    /**
     * Writes a key of the virtual keyboard on the page; 0 (keys without a character) does nothing.
     */
    public synchronized boolean type(Character c) {
        // Every key is reported as handled by returning true, including ignored ones.
        if (c == null || c == 0) return true;
        if (lines.isEmpty()) lines.add(new StringBuilder());
        StringBuilder line = lines.get(lines.size() - 1);
        // Backspace on an empty last line removes that line, so ["ab", ""] becomes ["ab"], and a
        // further backspace gives ["a"]; the only line is never removed.
        if (c == '\b') {
            if (line.length() > 0) {
                line.setLength(line.length() - 1);
            } else if (lines.size() > 1) {
                lines.remove(lines.size() - 1);
            }
        } else if (c == '\n') {
            // With MAX_LINES at 8, the enter that makes a ninth line drops the first one.
            lines.add(new StringBuilder());
            // The page keeps its last lines.
            while (lines.size() > MAX_LINES) lines.remove(0);
        } else {
            line.append(c);
        }
        // The page is rebuilt after every key, even when backspace had nothing to delete.
        updatePage();
        return true;
    }

    private void updatePage() {
        // Each line becomes a fresh TextWidget, replacing all the widgets from the last rebuild.
        page.removeAllChildren();
        for (StringBuilder line : lines) {
            TextWidget text = new TextWidget(activity, "100%", "auto");
            text.setText(line.toString());
            text.setTextSize(24);
            text.style.setColor(0x263238);
            text.setOverflow(FlexLayout.Overflow.HIDDEN);
            page.addChild(text);
        }
        page.requestLayoutUpdate();
    }

    @Override
    public void update(float elapsedTime) {
        super.update(elapsedTime);
        keyboard.update();
        desktopLayout.update();
        // The layout is updated first, so a change made by this frame's clicks is drawn in the
        // same frame.
        desktopLayout.draw(elapsedTime, screen.canvas);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        raycaster.setFromMotionEventAndCamera(event, camera);
        // pick gives null when the ray misses the screen; on a hit it writes the canvas point.
        boolean onScreen = screen.pick(raycaster, canvasPoint) != null;
        // A gesture that starts off the screen is not the desktop's.
        if (!onScreen && event.getActionMasked() == MotionEvent.ACTION_DOWN) return;
        // The copy is moved and dispatched so the caller's event stays unchanged; it is recycled
        // after dispatch.
        MotionEvent canvasEvent = MotionEvent.obtain(event);
        // Move and up events off the screen keep their original location, so a gesture begun on
        // the screen still reaches the tree until it ends.
        if (onScreen) {
            canvasEvent.setLocation(canvasPoint.x, canvasPoint.y);
        }
        touchEvent.update(canvasEvent);
        desktopLayout.dispatchTouchEvent(touchEvent);
        canvasEvent.recycle();
    }

    @Override
    public void exit() {
        // The keyboard is hidden and the canvas and cached textures are destroyed before the base
        // exit runs.
        keyboard.hide();
        screen.destroy();
        for (Texture texture : textures.values()) {
            texture.onDestroy();
        }
        textures.clear();
        super.exit();
    }
}
