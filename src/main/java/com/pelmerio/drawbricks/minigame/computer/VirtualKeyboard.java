/*
 * Builds an on-screen keyboard from text layouts stored as Android string resources and turns taps
 * into characters passed to a callback. The constructor loads every available layout and builds
 * the container; show() creates buttons for the current layout and attaches the container to the
 * minigame's desktop layout, and hide() detaches it. Button taps only queue the raw key string.
 * update(), called repeatedly while the keyboard is visible, drains that queue under the same
 * lock, switches layout for keys with an "@index" suffix and maps the rest to characters. At least
 * one layout resource must exist, because the first one found becomes the current layout.
 */
package com.pelmerio.drawbricks.minigame.computer;

import android.util.SparseArray;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.widget.BoxWidget;
import com.pelmerio.bricks3dengine.widget.ButtonWidget;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.ImageWidget;
import com.pelmerio.bricks3dengine.widget.WidgetStyleList;
import com.pelmerio.drawbricks.MainActivity;

import java.util.ArrayDeque;
import java.util.Locale;

class VirtualKeyboard {
    private final ComputerMinigame minigame;

    /**
     * Parsed layouts keyed by their resource number (0 to 5); a number gets an entry only if its
     * string resource exists.
     */
    private final SparseArray<String[][]> layouts = new SparseArray<>();
    /**
     * Raw key strings that were tapped but not yet handled; both the click listeners and update()
     * use this deque, so every access locks on it.
     */
    private final ArrayDeque<String> pressedKeys = new ArrayDeque<>();

    private final BoxWidget container;

    /**
     * Stays -1 until the constructor finds a layout, then holds the first loaded layout number;
     * later it is replaced by the suffix of each layout-switch key.
     */
    private int currentLayoutIdx = -1;
    private boolean visible = false;
    /**
     * The shift key toggles this and any key with an "@" layout suffix clears it; it only decides
     * whether the shift button is drawn as selected.
     */
    private boolean shiftKeyActive = false;
    private Callback<Character> callback;

    public VirtualKeyboard(ComputerMinigame minigame) {
        this.minigame = minigame;

        // Checks resource names virtual_keyboard_layout_0 through virtual_keyboard_layout_5; gaps
        // are allowed, and the lowest existing number becomes the starting layout.
        for (byte layoutIdx = 0; layoutIdx <= 5; layoutIdx++) {
            String[][] keys = this.loadLayout("virtual_keyboard_layout_" + layoutIdx);
            if (keys != null) {
                if (currentLayoutIdx == -1) {
                    currentLayoutIdx = layoutIdx;
                }
                layouts.put(layoutIdx, keys);
            }
        }

        container = new BoxWidget(minigame.getActivity(), "100%", 300.0f);
        container.setName("Keyboard");
        container.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        container.setAlignContent(FlexLayout.Alignment.CENTER);
        container.setAlignSelf(FlexLayout.AlignSelf.CENTER_BOTTOM);
        container.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        container.style.setBackgroundLinearGradient(90, 0x78909C, 0x546E7A);
        container.style.setBoxShadow(0, -10, 10, 0, 0.4f);
        container.setPaddingTop(5);
        container.setPaddingBottom(5);
    }

    /**
     * Rebuilds every row and button for currentLayoutIdx from scratch, which is why it runs on
     * show() and after each layout switch; removeAllChildren() discards the previous buttons
     * together with their listeners.
     */
    private void createButtons() {
        final MainActivity activity = minigame.getActivity();
        final String[][] keys = layouts.get(currentLayoutIdx);

        container.removeAllChildren();

        for (int i = 0; i < keys.length; i++) {
            final FlexLayout row = new FlexLayout("100%", "100%");
            row.setAlignContent(FlexLayout.Alignment.CENTER);
            row.setMargin(5);
            this.container.addChild(row);

            for (int j = 0; j < keys[i].length; j++) {
                final String key = keys[i][j];
                // Special keys are recognised by prefix, so "{SHIFT}@1" still counts as shift
                // while its suffix selects a layout.
                final boolean enterKey = key.startsWith("{ENTER}");
                final boolean spaceKey = key.startsWith("{SPACE}");
                final boolean shiftKey = key.startsWith("{SHIFT}");
                final boolean backKey = key.startsWith("{BKSP}");

                ButtonWidget button = new ButtonWidget(activity, spaceKey ? "250%" : "100%", "100%");
                // A key has the form "label@layout", e.g. "?123@2" shows "?123" and switches to
                // layout 2. A string made only of separators splits into an empty array, so the
                // whole key becomes the label.
                final String[] parts = key.split("@");
                final String label = parts.length > 0 ? parts[0] : key;
                WidgetStyleList styleList = button.getStyleList();

                if (enterKey || spaceKey || shiftKey || backKey) {
                    if (!spaceKey) {
                        button.setPadding(5);
                        button.setAlignContent(FlexLayout.Alignment.CENTER);
                        ImageWidget image = new ImageWidget(activity, "auto", "100%");
                        // Strips the braces and lowercases the name to choose the icon, e.g.
                        // "{BKSP}" becomes "icon_key_bksp.png"; the space key gets neither an icon
                        // nor text.
                        String name = label.substring(1, label.length() - 1).toLowerCase(Locale.ENGLISH);
                        image.setTexture(minigame.getTexture("icon_key_" + name + ".png"));
                        button.addChild(image);
                        if (shiftKey) {
                            // The selected style is a darker clone of the default look, and
                            // setSelected restores the shift toggle state after a rebuild.
                            styleList.selectedStyle = button.style.clone();
                            styleList.selectedStyle.setBackgroundLinearGradient(90,
                                    ColorUtils.setBrightness(0xCFD8DC, -0.1f),
                                    ColorUtils.setBrightness(0xB0BEC5, -0.1f));
                            button.setSelected(shiftKeyActive);
                        }
                    }
                } else {
                    button.setText(label);
                }

                if (enterKey) {
                    button.style.setBackgroundLinearGradient(90, 0x26C6DA, 0x00BCD4);
                    styleList.pressedStyle.setBackgroundLinearGradient(90,
                            ColorUtils.setBrightness(0x26C6DA, 0.1f),
                            ColorUtils.setBrightness(0x00BCD4, 0.1f));
                }

                button.setMargin(5);

                // The listener does no layout or character work itself; it only records the key so
                // update() can handle keys in tap order.
                button.setOnClickListener(view -> {
                    synchronized (pressedKeys) {
                        if (shiftKey) {
                            shiftKeyActive = !shiftKeyActive;
                        } else if (parts.length == 2) {
                            // Any layout-switch key other than shift turns shift off, so the shift
                            // button is drawn unselected on the rebuilt layout.
                            shiftKeyActive = false;
                        }
                        pressedKeys.add(key);
                    }
                });

                row.addChild(button);
            }
        }
    }


    private String[][] loadLayout(String name) {
        final MainActivity activity = minigame.getActivity();
        // getIdentifier returns 0 when no string resource has this name, and the constructor
        // treats the resulting null as a missing layout.
        final int stringId = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        if (stringId == 0) return null;
        final String keyboard = activity.getString(stringId);

        // Each line is one row, and keys are separated by single spaces after trimming: "q w e\n a
        // s" gives [[q,w,e],[a,s]]; two spaces in a row would produce an empty key.
        String[] lines = keyboard.split("\n");
        String[][] layout = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            layout[i] = lines[i].trim().split(" ");
        }

        return layout;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void show(Callback<Character> callback) {
        // Further calls while the keyboard is shown are ignored, so the first callback stays in
        // effect until hide().
        if (this.visible) return;
        this.callback = callback;
        this.createButtons();
        minigame.desktopLayout.addChild(this.container);
        this.visible = true;
    }

    public void hide() {
        if (!this.visible) return;
        this.visible = false;
        // Keys still in the queue are not cleared here; update() does nothing while hidden, so
        // those keys are processed after the next show().
        this.callback = null;
        this.container.remove();
    }

    /**
     * Each call handles every key queued since the previous call, in tap order.
     */
    public void update() {
        if (!this.visible) return;

        // Ensures the keyboard is drawn in front.
        while (this.container.bringToFront()) ;

        synchronized (pressedKeys) {
            while (!pressedKeys.isEmpty()) {
                final String key = pressedKeys.poll();
                String[] parts = key.split("@");
                char c = 0;

                if (parts.length == 2 && !parts[1].isEmpty()) {
                    // Layout-switch keys only rebuild the buttons and never reach the callback.
                    // The suffix must parse as an int and name a loaded layout, because
                    // createButtons() uses layouts.get() directly.
                    currentLayoutIdx = Integer.parseInt(parts[1]);
                    createButtons();
                    continue;
                }

                if (callback != null) {
                    if (key.startsWith("{SPACE}")) {
                        c = ' ';
                    } else if (key.startsWith("{BKSP}")) {
                        c = '\b';
                    } else if (key.startsWith("{ENTER}")) {
                        c = '\n';
                    } else if (key.length() == 1) {
                        c = key.charAt(0);
                    }
                    callback.call(c);
                }
            }
        }
    }

}
