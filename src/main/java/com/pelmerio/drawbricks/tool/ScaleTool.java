/*
 * Provides a scaling tool that places buttons on the six sides of the first active piece and
 * resizes the piece when one is pressed. update redraws each button for the piece's current
 * orientation and stores in button.tag whether pressing it grows or shrinks the size printed on
 * it. The invert flag reverses that choice. onActionSelection tunes the step picker for a newly
 * picked piece and toggles invert when the active piece is picked again. onButtonClick reads
 * button.tag and invert, turns the pressed side into a per-axis change, clamps it, has the pencil
 * tool replace the piece, then saves a history entry.
 */
package com.pelmerio.drawbricks.tool;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.Locale;

public class ScaleTool extends TransformControlsTool {

    /**
     * When true, every button's grow/shrink choice and the axis delta in onButtonClick are
     * reversed; picking the active piece again toggles it, and onChange clears it.
     */
    private boolean invert = false;

    /**
     * createButtons is static because it must run as the super-constructor argument, before any
     * instance state exists.
     */
    public ScaleTool(MainActivity activity) {
        super(activity, createButtons());
        TransformControlsTool.Button[] buttons = getButtons();
        for (TransformControlsTool.Button button : buttons) {
            button.canvas.setColor(0xffffff);
            button.canvas.setTextSize(64);
        }
        // Turns on the tool options view, whose NPStep picker supplies the step that onButtonClick
        // multiplies by.
        useToolOptions = true;
    }

    /**
     * Builds one button per axis direction, each with its own 256x256 canvas that update redraws.
     */
    private static TransformControlsTool.Button[] createButtons(){
        TransformControlsTool.Button[] buttons = new TransformControlsTool.Button[6];
        buttons[0] = new TransformControlsTool.Button(Side.FORWARD, new GLCanvas(256, 256));
        buttons[1] = new TransformControlsTool.Button(Side.BACK, new GLCanvas(256, 256));
        buttons[2] = new TransformControlsTool.Button(Side.LEFT, new GLCanvas(256, 256));
        buttons[3] = new TransformControlsTool.Button(Side.RIGHT, new GLCanvas(256, 256));
        buttons[4] = new TransformControlsTool.Button(Side.UP, new GLCanvas(256, 256));
        buttons[5] = new TransformControlsTool.Button(Side.DOWN, new GLCanvas(256, 256));
        return buttons;
    }

    @Override
    public void update() {
        super.update();
        // Reads only the first active object, so update must run while one is set.
        Object3D object = activeObjects.get(0);
        PieceView pieceView = (PieceView) object.getTag();

        // Sizes are kept in units of 32, so a piece 64 wide shows 2.0 on its left and right
        // buttons.
        Vector3 pieceSize = new Vector3(pieceView.width, pieceView.height, pieceView.depth).multiply(1.0F / 32.0F);
        Vector3 buttonDirection = new Vector3();

        int cornerColor = ContextCompat.getColor(activity, R.color.colorAccent);
        int highlightColor = ContextCompat.getColor(activity, R.color.colorHighlight);

        // When PieceHelper returns a snapped rotation, the quaternion is swapped for it so button
        // directions round cleanly to local axes; the original is put back after the loop.
        Vector3 deg90Rotation = PieceHelper.alignRotationTo90Degrees(object.quaternion);
        Quaternion initialRotation = null;
        if (deg90Rotation != null) {
            initialRotation = object.quaternion.clone();
            object.quaternion.setFromEulerAngles(deg90Rotation);
        }

        for (TransformControlsTool.Button button : getButtons()) {
            button.canvas.clear(0xffffff);
            // Maps the button's world direction into the piece's local frame and rounds it toward
            // an axis vector, e.g. (1,0,0) for the side facing local +X.
            Transform.worldDirectionToLocal(object.quaternion, button.mesh.getWorldDirection(), buttonDirection).round();

            // Positive local axes start as selected and negative ones do not; the comparison below
            // keeps this while invert is false and negates it while invert is true.
            boolean selected = (buttonDirection.isAlmostEquals(Vector3.up) || buttonDirection.isAlmostEquals(Vector3.forward) || buttonDirection.isAlmostEquals(Vector3.right));
            boolean isBrickEnd = (buttonDirection.isAlmostEquals(Vector3.up) || buttonDirection.isAlmostEquals(Vector3.down));

            selected = selected == !invert;

            // onButtonClick reads this flag to choose between growing and shrinking.
            button.tag = selected;

            // draw buttons.

            button.canvas.setColor(isBrickEnd ? highlightColor : cornerColor);
            // Buttons on local up and down use the highlight color; the other four sides use the
            // accent color.
            button.canvas.drawPolygon(128, 0, 256, 128, 256, 256, 0, 256, 0, 128, 128, 0);

            button.canvas.setColor(isBrickEnd ? 0xdda72f : 0x489fc0);
            button.canvas.drawRect(16, 144, 224, 96);
            button.canvas.drawRect(96, 72, 64, 16);

            // The vertical bar appears only on selected buttons, so the two states are drawn
            // differently.
            if (selected) {
                button.canvas.drawRect(120, 48, 16, 64);
            }

            // draw text.

            button.canvas.setColor(0xffffff);
            button.canvas.setTextSize(64);

            // abs() drops the sign so both opposite buttons of an axis show the same size: for
            // local (0,-1,0) and height 96, the text is 96/32 = 3.0.
            float distance = buttonDirection.abs().dot(pieceSize);

            // Locale.ENGLISH keeps a dot as the decimal separator on every device, giving 3.0
            // rather than 3,0.
            String txt = String.format(Locale.ENGLISH, "%.1f", distance);
            button.canvas.drawText(txt, 128,192, GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);
        }

        // Restores the piece's own rotation so the temporary snap never persists.
        if (initialRotation != null) {
            object.quaternion.copy(initialRotation);
        }
    }

    @Override
    public void onChange(Tool previousTool, Tool newTool) {
        // invert is cleared on every tool change, before super.onChange runs.
        invert = false;
        super.onChange(previousTool, newTool);
        if (newTool == this) {
            // Becoming the active tool resets the step to 1.0; onActionSelection retunes it per
            // piece.
            NumberPicker npStep = (NumberPicker) toolOptionsView.findViewById(R.id.NPStep);
            npStep.setValue(1.0F);
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) return;

        PieceView pieceView = (PieceView) hit.object.getTag();

        // Configurable pieces with a stored config may refuse scaling; every other piece counts as
        // scalable.
        boolean canScale = true;
        if (pieceView.piece instanceof BaseConfigurablePiece && pieceView.hasAttribute("config")) {
            BaseConfigurablePiece configPiece = (BaseConfigurablePiece) pieceView.piece;
            ContentValues config = (ContentValues) pieceView.getAttribute("config");
            canScale = configPiece.canScale(config);
        }

        if (pieceView.piece.getScaleMode() != null && canScale) {
            // The picker is retuned only when a different piece is picked, so picking the same one
            // keeps the user's step. Scale step 0.5 gives range 0.5 to 4 and value 1; scale step 3
            // gives range 3 to 3 and value 3.
            if (activeObjects == null || activeObjects.get(0) != hit.object) {
                NumberPicker npStep = (NumberPicker) toolOptionsView.findViewById(R.id.NPStep);

                float pieceScaleStep = pieceView.piece.getScaleStep();

                npStep.setMinValue(pieceScaleStep);
                npStep.setMaxValue(pieceScaleStep > 2 ? pieceScaleStep : 4);
                npStep.setStep(pieceScaleStep);
                npStep.setValue(Math.max(1, pieceScaleStep));
            }

            // Picking the already active piece flips grow/shrink and redraws the buttons before
            // super.onActionSelection runs.
            if (isActiveObject(hit.object)) {
                invert = !invert;
                update();
            }

            super.onActionSelection(hit);

        } else {
            AppUtils.showToast(activity, R.string.you_cannot_scale_this_piece);
        }
    }

    @Override
    protected void onButtonClick(TransformControlsTool.Button button) {
        // The switch below needs a non-null scale mode; onActionSelection passes only pieces that
        // have one to super.
        Object3D object = activeObjects.get(0);
        PieceView pieceView = (PieceView) object.getTag();
        Piece.ScaleMode scaleMode = pieceView.piece.getScaleMode();

        Vector3 ep = new Vector3();

        Vector3 buttonDirection = button.mesh.getWorldDirection().round();
        // Here isBrickEnd is true for buttons facing world +Y, +Z or +X, unlike the local up/down
        // test in update; it only sets the end-point offset for NON_UNIFORM.
        boolean isBrickEnd = buttonDirection.isAlmostEquals(Vector3.up) || buttonDirection.isAlmostEquals(Vector3.forward) || buttonDirection.isAlmostEquals(Vector3.right);

        // ep starts as the local axis of the pressed side, e.g. (0,0,-1), and is negated when
        // invert is set; NON_UNIFORM has no case below and keeps it as is.
        Transform.worldDirectionToLocal(object.quaternion, buttonDirection, ep).round();
        if (invert) ep.negate();

        switch (scaleMode) {
            case ALL_UNIFORM: {
                short initialWidth = pieceView.piece.getWidth();
                short initialHeight = pieceView.piece.getHeight();
                short initialDepth = pieceView.piece.getDepth();

                // the piece size follows the axis that has the smallest value.

                float rate = (float) Mathf.min(initialWidth, initialHeight, initialDepth)
                        / Mathf.max(initialWidth, initialHeight, initialDepth);

                // Every axis moves by the same signed unit, +1 for selected buttons and -1
                // otherwise, whichever side was pressed.
                ep.set((Boolean) button.tag ? 1 : -1);

                // Only a strictly smallest dimension is slowed: width 8, height 32, depth 32 give
                // rate 0.25 and ep (0.25,1,1); when the smallest value is tied, no axis is
                // reduced.
                if (initialWidth < initialHeight && initialWidth < initialDepth) {
                    ep.x *= rate;
                } else if (initialHeight < initialWidth && initialHeight < initialDepth) {
                    ep.y *= rate;
                } else if (initialDepth < initialWidth && initialDepth < initialHeight) {
                    ep.z *= rate;
                }

                break;
            }
            case XY_UNIFORM: {
                // updates x and y at the same time.
                boolean right = buttonDirection.isAlmostEquals(Vector3.up)
                        || buttonDirection.isAlmostEquals(Vector3.down);

                // ep.x is written first, so both axes end with ep.y when the button faces world up
                // or down, and with ep.x otherwise.
                ep.x = right ? ep.y : ep.x;
                ep.y = right ? ep.y : ep.x;
                break;
            }
            case YZ_UNIFORM: {
                // updates y and z at the same time.
                boolean right = buttonDirection.isAlmostEquals(Vector3.up)
                        || buttonDirection.isAlmostEquals(Vector3.down);

                // Both axes take ep.y for world up/down buttons and ep.z for the rest.
                ep.y = right ? ep.y : ep.z;
                ep.z = right ? ep.y : ep.z;
                break;
            }
            case XZ_UNIFORM: {
                // updates x and z at the same time.
                boolean right = buttonDirection.isAlmostEquals(Vector3.left)
                        || buttonDirection.isAlmostEquals(Vector3.right);

                // Both axes take ep.x for world left/right buttons and ep.z for the rest.
                ep.x = right ? ep.x : ep.z;
                ep.z = right ? ep.x : ep.z;
                break;
            }
        }

        NumberPicker npStep = (NumberPicker) toolOptionsView.findViewById(R.id.NPStep);

        float step = npStep.getValue();

        // When the scale step is at least 1 and the minimum is the shared globalMinScale instance
        // (compared by reference), Vector3.one is used instead.
        Vector3 minScale = pieceView.piece.getMinScale();
        Vector3 maxScale = pieceView.piece.getMaxScale();

        // add default minimum scale.
        minScale = pieceView.piece.getScaleStep() >= 1.0F && minScale == Piece.globalMinScale
                ? Vector3.one
                : minScale;

        // The current size in 32-unit steps plus ep times step, then clamped: width 64 gives 2,
        // and ep.x 1 with step 1 raises it to 3 unless maxScale is lower.
        Vector3 scale = new Vector3(pieceView.width, pieceView.height, pieceView.depth).multiply(1.0F / 32.0F);
        scale.add(ep.multiply(step)).clamp(minScale, maxScale);

        ContentValues config = pieceView.piece instanceof BaseConfigurablePiece
                ? (ContentValues) pieceView.getAttribute("config")
                : null;

        if (pieceView.piece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = (ConfigurablePiece) pieceView.piece;
            // The config is loaded between saveState and restoreState for the size lookups below;
            // restoreState runs before onScaleChange.
            configurablePiece.saveState().load(config);
        }

        // Base dimensions default to the piece's own; a configurable piece with a config replaces
        // each one with its config-specific value unless that value is zero.
        short pieceWidth = pieceView.piece.getWidth();
        short pieceHeight = pieceView.piece.getHeight();
        short pieceDepth = pieceView.piece.getDepth();

        if (pieceView.piece instanceof BaseConfigurablePiece && pieceView.hasAttribute("config")) {
            config = (ContentValues) pieceView.getAttribute("config");
            BaseConfigurablePiece configPiece = (BaseConfigurablePiece) pieceView.piece;

            pieceWidth = configPiece.getWidth(config);
            if (pieceWidth == 0) pieceWidth = pieceView.piece.getWidth();

            pieceHeight = configPiece.getHeight(config);
            if (pieceHeight == 0) pieceHeight = pieceView.piece.getHeight();

            pieceDepth = configPiece.getDepth(config);
            if (pieceDepth == 0) pieceDepth = pieceView.piece.getDepth();
        }

        // convert the scale to the config scale.
        scale.x = scale.x * 32 / pieceWidth;
        // The size becomes a multiple of the base dimension, e.g. scale.x 3 with pieceWidth 32
        // gives 3*32/32 = 3.
        scale.y = scale.y * 32 / pieceHeight;
        scale.z = scale.z * 32 / pieceDepth;

        if (pieceView.piece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = (ConfigurablePiece) pieceView.piece;
            // ConfigurablePiece turns the scale into an updated config, which is handed to the
            // pencil replacement.
            config = configurablePiece.restoreState().onScaleChange(config, scale);
        }

        Vector3 endPoint = null;

        if (scaleMode == Piece.ScaleMode.NON_UNIFORM) {
            // Only NON_UNIFORM pieces get an end point: half the rounded bounding box along the
            // pressed axis, measured from the current position.
            Vector3 boxSize = pieceView.computeBoundingBox().getSize().round();

            // The offset is -0.5 when button.tag matches isBrickEnd, else 0.5: for a selected
            // world +X button and a box 64 wide, endPoint = position + (-32,0,0).
            float offset = (boolean) button.tag == isBrickEnd ? -0.5F : 0.5F;
            endPoint = buttonDirection.abs()
                    .multiply(boxSize)
                    .multiply(offset)
                    .add(object.position);
        }

        PencilTool pencil = (PencilTool) activity.tools.get("pencil");

        // The replacement's collider becomes active so the buttons follow the new piece; the
        // history entry is saved afterwards.
        setActiveObject(pencil.replace(pieceView, config, scale, endPoint).colliderMesh);

        activity.historyManager.save(R.string.scale_tool);
    }

}
