package com.pelmerio.bricks3dengine.widget;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A box of a widget tree drawn on a GLCanvas, laid out like a CSS flex container: children flow
 * in a row or a column, sizes are pixels, a percentage of the parent's content box or "auto" (the
 * size of the content). Boxes are border-boxes: border and padding lie inside width and height,
 * margins outside. When the children of a box that does not scroll along its main axis need more
 * room than it has, those without an auto size shrink in proportion to their size, so ten keys of
 * width "100%" share a row. ABSOLUTE children leave the flow and sit where their AlignSelf puts
 * them inside the parent, or outside their anchor's box when they have one (RIGHT_BOTTOM: below
 * the anchor, starting at its right edge). Hidden boxes keep their place but are neither drawn nor
 * touched.
 * <p>
 * Layout runs in update() once requestLayoutUpdate() has been called on any box of the tree; the
 * tree is drawn by draw() on its root once requestDraw() has been called. Touches go in through
 * dispatchTouchEvent() on the root.
 */
public class FlexLayout {
    public enum ContentDirection {ROW, COLUMN}

    public enum Alignment {START, CENTER, END}

    public enum PositionType {RELATIVE, ABSOLUTE}

    public enum Overflow {VISIBLE, HIDDEN, SCROLL_X, SCROLL_Y}

    public enum AlignSelf {
        LEFT_TOP(0f, 0f), CENTER_TOP(0.5f, 0f), RIGHT_TOP(1f, 0f),
        LEFT_CENTER(0f, 0.5f), CENTER(0.5f, 0.5f), RIGHT_CENTER(1f, 0.5f),
        LEFT_BOTTOM(0f, 1f), CENTER_BOTTOM(0.5f, 1f), RIGHT_BOTTOM(1f, 1f);

        final float horizontal;
        final float vertical;

        AlignSelf(float horizontal, float vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }
    }

    public interface OnClickListener {
        void onClick(FlexLayout widget);
    }

    private static final int AUTO = 0;
    private static final int PX = 1;
    private static final int PERCENT = 2;

    protected FlexLayout parent;
    protected final List<FlexLayout> children = new CopyOnWriteArrayList<>();
    private String name;

    private int widthUnit;
    private float widthValue;
    private int heightUnit;
    private float heightValue;

    protected float marginLeft, marginTop, marginRight, marginBottom;
    protected float paddingLeft, paddingTop, paddingRight, paddingBottom;
    protected float borderWidth;

    protected ContentDirection contentDirection = ContentDirection.ROW;
    protected Alignment justifyContent = Alignment.START;
    protected Alignment alignContent = Alignment.START;
    private AlignSelf alignSelf = AlignSelf.LEFT_TOP;
    private PositionType positionType = PositionType.RELATIVE;
    protected Overflow overflow = Overflow.VISIBLE;
    private Scroller scroller;
    private FlexLayout anchor;
    private boolean visible = true;
    private OnClickListener onClickListener;

    /**
     * The laid-out border box in canvas pixels.
     */
    protected float x, y, width, height;

    private volatile boolean layoutRequested = true;
    private volatile boolean drawRequested = true;

    private FlexLayout pressedWidget;
    private FlexLayout scrollingX;
    private FlexLayout scrollingY;

    /**
     * Sizes are "auto", a percentage such as "100%" or a number of pixels.
     */
    public FlexLayout(String width, String height) {
        setWidth(width);
        setHeight(height);
    }

    public FlexLayout(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    public FlexLayout(String width, float height) {
        setWidth(width);
        setHeight(height);
    }

    public FlexLayout(float width, String height) {
        setWidth(width);
        setHeight(height);
    }

    private static int parseUnit(String size) {
        return size.equals("auto") ? AUTO : size.endsWith("%") ? PERCENT : PX;
    }

    private static float parseValue(String size) {
        return size.equals("auto") ? 0 : Float.parseFloat(size.endsWith("%") ? size.substring(0, size.length() - 1) : size);
    }

    private void setWidth(String width) {
        widthUnit = parseUnit(width);
        widthValue = parseValue(width);
        if (widthUnit == PX) {
            this.width = widthValue;
        }
        requestLayoutUpdate();
    }

    private void setHeight(String height) {
        heightUnit = parseUnit(height);
        heightValue = parseValue(height);
        if (heightUnit == PX) {
            this.height = heightValue;
        }
        requestLayoutUpdate();
    }

    /**
     * A pixel width is known at once through getWidth(), before any layout.
     */
    public void setWidth(float width) {
        widthUnit = PX;
        widthValue = this.width = width;
        requestLayoutUpdate();
    }

    public void setHeight(float height) {
        heightUnit = PX;
        heightValue = this.height = height;
        requestLayoutUpdate();
    }

    // Tree

    public void addChild(FlexLayout child) {
        if (child.parent != null) {
            child.remove();
        }
        child.parent = this;
        children.add(child);
        requestLayoutUpdate();
    }

    public void remove() {
        FlexLayout oldParent = parent;
        if (oldParent != null) {
            oldParent.children.remove(this);
            parent = null;
            oldParent.requestLayoutUpdate();
        }
    }

    public void removeAllChildren() {
        for (FlexLayout child : children) {
            child.parent = null;
        }
        children.clear();
        requestLayoutUpdate();
    }

    /**
     * Moves this box to the end of its parent's children, where it is drawn last and touched
     * first. Returns false when it already was there (or has no parent).
     */
    public boolean bringToFront() {
        FlexLayout p = parent;
        if (p == null || p.children.indexOf(this) == p.children.size() - 1) {
            return false;
        }
        p.children.remove(this);
        p.children.add(this);
        requestDraw();
        return true;
    }

    private FlexLayout getRoot() {
        FlexLayout root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    // Properties

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }

    public void setMargin(float margin) {
        marginLeft = marginTop = marginRight = marginBottom = margin;
        requestLayoutUpdate();
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
        requestLayoutUpdate();
    }

    public void setPadding(float padding) {
        paddingLeft = paddingTop = paddingRight = paddingBottom = padding;
        requestLayoutUpdate();
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
        requestLayoutUpdate();
    }

    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
        requestLayoutUpdate();
    }

    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
        requestLayoutUpdate();
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        requestLayoutUpdate();
    }

    public void setContentDirection(ContentDirection contentDirection) {
        this.contentDirection = contentDirection;
        requestLayoutUpdate();
    }

    /**
     * Places the content along the main axis (horizontally in a ROW).
     */
    public void setJustifyContent(Alignment justifyContent) {
        this.justifyContent = justifyContent;
        requestLayoutUpdate();
    }

    /**
     * Places the content across the main axis (vertically in a ROW).
     */
    public void setAlignContent(Alignment alignContent) {
        this.alignContent = alignContent;
        requestLayoutUpdate();
    }

    /**
     * Where an ABSOLUTE box sits in its parent, or around its anchor.
     */
    public void setAlignSelf(AlignSelf alignSelf) {
        this.alignSelf = alignSelf;
        requestLayoutUpdate();
    }

    public void setPositionType(PositionType positionType) {
        this.positionType = positionType;
        requestLayoutUpdate();
    }

    /**
     * HIDDEN and the scroll modes keep the content to the box for drawing and touch; SCROLL_X and
     * SCROLL_Y also let a drag move the content along that axis.
     */
    public void setOverflow(Overflow overflow) {
        this.overflow = overflow;
        if (overflow == Overflow.SCROLL_X || overflow == Overflow.SCROLL_Y) {
            scroller = new Scroller(overflow == Overflow.SCROLL_X ? 'X' : 'Y');
        } else {
            scroller = null;
        }
        requestLayoutUpdate();
    }

    /**
     * An ABSOLUTE box with an anchor is placed around the anchor's box, wherever the anchor is in
     * the tree.
     */
    public void setAnchor(FlexLayout anchor) {
        this.anchor = anchor;
        requestLayoutUpdate();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        requestDraw();
    }

    private boolean isShown() {
        for (FlexLayout box = this; box != null; box = box.parent) {
            if (!box.visible) {
                return false;
            }
        }
        return true;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    // Layout

    public void requestLayoutUpdate() {
        for (FlexLayout box = this; box != null; box = box.parent) {
            box.layoutRequested = true;
            box.drawRequested = true;
        }
    }

    /**
     * Lays the tree out from this box, if anything asked for it since the last time.
     */
    public void update() {
        if (!layoutRequested) {
            return;
        }
        layoutRequested = false;
        measure(Float.NaN, Float.NaN);
        List<FlexLayout> anchored = new ArrayList<>();
        arrange(x = marginLeft, y = marginTop, anchored);
        // Anchored boxes go last, when their anchors have their final places. The list may grow
        // while it is walked, with anchored boxes inside anchored boxes.
        for (int i = 0; i < anchored.size(); i++) {
            FlexLayout box = anchored.get(i);
            FlexLayout a = box.anchor;
            float bx = a.x + a.width * box.alignSelf.horizontal - box.width * (1 - box.alignSelf.horizontal) + box.marginLeft;
            float by = a.y + a.height * box.alignSelf.vertical - box.height * (1 - box.alignSelf.vertical) + box.marginTop;
            box.arrange(bx, by, anchored);
        }
    }

    private float horizontalInsets() {
        return paddingLeft + paddingRight + 2 * borderWidth;
    }

    private float verticalInsets() {
        return paddingTop + paddingBottom + 2 * borderWidth;
    }

    private float outerWidth() {
        return width + marginLeft + marginRight;
    }

    private float outerHeight() {
        return height + marginTop + marginBottom;
    }

    private static float resolve(int unit, float value, float base) {
        switch (unit) {
            case PX:
                return value;
            case PERCENT:
                // A percentage of a size that is itself still unknown counts as auto.
                return Float.isNaN(base) ? Float.NaN : base * value / 100f;
            default:
                return Float.NaN;
        }
    }

    /**
     * Sets width and height from the parent's content box size (NaN where that is not known yet).
     */
    void measure(float baseWidth, float baseHeight) {
        float w = resolve(widthUnit, widthValue, baseWidth);
        float h = resolve(heightUnit, heightValue, baseHeight);
        if (Float.isNaN(w) || Float.isNaN(h)) {
            float innerWidth = Float.isNaN(w) ? Float.NaN : Math.max(0, w - horizontalInsets());
            float innerHeight = Float.isNaN(h) ? Float.NaN : Math.max(0, h - verticalInsets());
            float[] content = measureContent(innerWidth, innerHeight);
            if (Float.isNaN(w)) {
                w = content[0] + horizontalInsets();
            }
            if (Float.isNaN(h)) {
                h = content[1] + verticalInsets();
            }
        }
        width = w;
        height = h;
    }

    /**
     * The size of what this box holds, for its auto sizes; a known inner size is given, an unknown
     * one is NaN. Here: the children in the flow, side by side along the main axis.
     */
    protected float[] measureContent(float innerWidth, float innerHeight) {
        float main = 0;
        float cross = 0;
        boolean row = contentDirection == ContentDirection.ROW;
        for (FlexLayout child : children) {
            if (child.positionType == PositionType.ABSOLUTE) {
                continue;
            }
            child.measure(innerWidth, innerHeight);
            main += row ? child.outerWidth() : child.outerHeight();
            cross = Math.max(cross, row ? child.outerHeight() : child.outerWidth());
        }
        return row ? new float[]{main, cross} : new float[]{cross, main};
    }

    protected static float alignOffset(Alignment alignment, float free) {
        switch (alignment) {
            case CENTER:
                return free / 2;
            case END:
                return free;
            default:
                return 0;
        }
    }

    /**
     * Places this box, already measured, at (x, y) and lays its children out inside it.
     */
    void arrange(float x, float y, List<FlexLayout> anchored) {
        this.x = x;
        this.y = y;
        float innerX = x + borderWidth + paddingLeft;
        float innerY = y + borderWidth + paddingTop;
        float innerWidth = Math.max(0, width - horizontalInsets());
        float innerHeight = Math.max(0, height - verticalInsets());
        boolean row = contentDirection == ContentDirection.ROW;
        float mainSize = row ? innerWidth : innerHeight;
        float crossSize = row ? innerHeight : innerWidth;

        List<FlexLayout> flow = new ArrayList<>();
        float used = 0;
        float shrinkBasis = 0;
        for (FlexLayout child : children) {
            child.measure(innerWidth, innerHeight);
            if (child.positionType == PositionType.ABSOLUTE) {
                continue;
            }
            flow.add(child);
            used += row ? child.outerWidth() : child.outerHeight();
            if ((row ? child.widthUnit : child.heightUnit) != AUTO) {
                shrinkBasis += row ? child.width : child.height;
            }
        }

        boolean scrollsMain = overflow == (row ? Overflow.SCROLL_X : Overflow.SCROLL_Y);
        if (!scrollsMain && used > mainSize && shrinkBasis > 0) {
            float excess = Math.min(used - mainSize, shrinkBasis);
            used = 0;
            for (FlexLayout child : flow) {
                if ((row ? child.widthUnit : child.heightUnit) != AUTO) {
                    if (row) {
                        child.width -= child.width * excess / shrinkBasis;
                    } else {
                        child.height -= child.height * excess / shrinkBasis;
                    }
                }
                used += row ? child.outerWidth() : child.outerHeight();
            }
        }

        float crossUsed = 0;
        for (FlexLayout child : flow) {
            crossUsed = Math.max(crossUsed, row ? child.outerHeight() : child.outerWidth());
        }
        float scrollX = 0;
        float scrollY = 0;
        if (scroller != null) {
            float contentWidth = row ? used : crossUsed;
            float contentHeight = row ? crossUsed : used;
            scroller.setMinOffset(0);
            scroller.setMaxOffset(overflow == Overflow.SCROLL_X ? Math.max(0, contentWidth - innerWidth) : Math.max(0, contentHeight - innerHeight));
            if (overflow == Overflow.SCROLL_X) {
                scrollX = scroller.getOffset();
            } else {
                scrollY = scroller.getOffset();
            }
        }

        // Content that overflows a scrolling box starts at its start rather than being centred.
        float free = mainSize - used;
        float position = scrollsMain && free < 0 ? 0 : alignOffset(justifyContent, free);
        for (FlexLayout child : flow) {
            float childCross = row ? child.outerHeight() : child.outerWidth();
            float crossOffset = alignOffset(alignContent, crossSize - childCross);
            float childX;
            float childY;
            if (row) {
                childX = innerX + position + child.marginLeft;
                childY = innerY + crossOffset + child.marginTop;
                position += child.outerWidth();
            } else {
                childX = innerX + crossOffset + child.marginLeft;
                childY = innerY + position + child.marginTop;
                position += child.outerHeight();
            }
            child.arrange(childX - scrollX, childY - scrollY, anchored);
        }

        for (FlexLayout child : children) {
            if (child.positionType != PositionType.ABSOLUTE) {
                continue;
            }
            if (child.anchor != null) {
                anchored.add(child);
                continue;
            }
            float childX = innerX + child.marginLeft + (innerWidth - child.outerWidth()) * child.alignSelf.horizontal;
            float childY = innerY + child.marginTop + (innerHeight - child.outerHeight()) * child.alignSelf.vertical;
            child.arrange(childX, childY, anchored);
        }
    }

    // Drawing

    /**
     * Asks the root to draw the tree on its next draw() call.
     */
    public void requestDraw() {
        getRoot().drawRequested = true;
    }

    /**
     * Draws this box and its children. Called on the root, it draws only when requestDraw() (or a
     * change) asked for it. Children that lie wholly outside a box that keeps its content are
     * skipped.
     */
    public synchronized void draw(float deltaTime, GLCanvas canvas) {
        if (parent == null) {
            if (!drawRequested) {
                return;
            }
            drawRequested = false;
        }
        if (!visible) {
            return;
        }
        onDraw(canvas);
        boolean clips = overflow != Overflow.VISIBLE;
        for (FlexLayout child : children) {
            if (!clips || (child.x < x + width && child.x + child.width > x && child.y < y + height && child.y + child.height > y)) {
                child.draw(deltaTime, canvas);
            }
        }
    }

    /**
     * Draws the box itself, under its children. A plain layout draws nothing.
     */
    protected void onDraw(GLCanvas canvas) {
    }

    // Touch

    private boolean contains(float px, float py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * The deepest shown box under the point, front-most first, or null.
     */
    FlexLayout hitTest(float px, float py) {
        if (!visible) {
            return null;
        }
        boolean inside = contains(px, py);
        if (overflow != Overflow.VISIBLE && !inside) {
            return null;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            FlexLayout hit = children.get(i).hitTest(px, py);
            if (hit != null) {
                return hit;
            }
        }
        return inside ? this : null;
    }

    /**
     * The box itself or its nearest ancestor that scrolls with the given overflow, or null.
     */
    private static FlexLayout findScrolling(FlexLayout box, Overflow overflow) {
        for (; box != null; box = box.parent) {
            if (box.overflow == overflow) {
                return box;
            }
        }
        return null;
    }

    private static FlexLayout findClickable(FlexLayout box) {
        for (; box != null; box = box.parent) {
            if (box.onClickListener != null) {
                return box;
            }
        }
        return null;
    }

    /**
     * Called when a press starts or ends on a box with a click listener.
     */
    protected void setPressed(boolean pressed) {
    }

    private void releasePressed() {
        if (pressedWidget != null) {
            pressedWidget.setPressed(false);
            pressedWidget = null;
        }
    }

    void performClick() {
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }

    /**
     * Gives a gesture, already passed to event.update(), to the tree. The box under the down event
     * becomes the target; the nearest box with a click listener from there up is pressed and is
     * clicked when the gesture ends as a tap still over it. Once the gesture is no longer a tap it
     * drags the nearest scrolling boxes along each axis. Returns true while the gesture belongs to
     * the tree (it went down on a shown box), so the caller can keep it from what lies behind.
     */
    public boolean dispatchTouchEvent(TouchEvent<FlexLayout> event) {
        float px = event.getX();
        float py = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                releasePressed();
                FlexLayout target = hitTest(px, py);
                event.setTarget(target);
                if (target == null) {
                    return false;
                }
                pressedWidget = findClickable(target);
                if (pressedWidget != null) {
                    pressedWidget.setPressed(true);
                }
                scrollingX = findScrolling(target, Overflow.SCROLL_X);
                scrollingY = findScrolling(target, Overflow.SCROLL_Y);
                if (scrollingX != null) {
                    scrollingX.scroller.beginMove(px, py);
                }
                if (scrollingY != null) {
                    scrollingY.scroller.beginMove(px, py);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (event.getTarget() == null) {
                    return false;
                }
                if (!event.isTap()) {
                    releasePressed();
                    for (FlexLayout box : new FlexLayout[]{scrollingX, scrollingY}) {
                        if (box != null && box.scroller != null) {
                            box.scroller.move(px, py);
                            box.requestLayoutUpdate();
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (event.getTarget() == null) {
                    return false;
                }
                FlexLayout clicked = pressedWidget;
                releasePressed();
                scrollingX = scrollingY = null;
                event.setTarget(null);
                if (event.getAction() == MotionEvent.ACTION_UP && event.isTap() && clicked != null
                        && clicked.isShown() && clicked.contains(px, py)) {
                    clicked.performClick();
                }
                return true;
            }
            default:
                return event.getTarget() != null;
        }
    }
}
