/*
 * Renders a TV model whose screen is a live off-screen canvas. createMaterial pairs a body
 * material in the piece colour with a front material textured by the render target of a 256x160
 * GLCanvas. That canvas is stored as the material's tag so it can be drawn into later.
 * drawColorBars paints a no-signal test card onto such a canvas.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.R;

public class TVPiece extends ModelPiece {
    public TVPiece(PieceHelper pieceHelper) {
        super(pieceHelper);
    }

    /**
     * Draws the colour bars image on a canvas that represents a TV signal when there is none.
     */
    public void drawColorBars(GLCanvas canvas) {
        canvas.clear(0xff000000);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        int[] colors = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff};
        int[] colors2 = {0x0000ff, 0x000000, 0xff00ff, 0x000000, 0x00ffff, 0x000000, 0xffffff};
        // Seven equal columns: the top 85% takes colors and the bottom 15% takes colors2, and the
        // lower half of that strip is then painted over by a grey ramp; on 256x160 a bar is about
        // 36.6 wide, the top section 136 tall and each bottom strip 12.
        float barWidth = (float) canvas.getWidth() / colors.length;
        float barTopHeight = canvasHeight - 0.15f * canvasHeight;
        float barMiddleHeight = canvasHeight * 0.075f;

        float left = 0;
        for (int i = 0; i < colors.length; i++, left += barWidth) {
            canvas.setColor(colors[i]);
            canvas.drawRect(left, 0, barWidth, barTopHeight);
            canvas.setColor(colors2[i]);
            canvas.drawRect(left, barTopHeight, barWidth, canvasHeight);

            // The ramp fraction is i / 6, so the first column is pure white, the last pure black,
            // and the ones between step evenly.
            canvas.setColor(ColorUtils.interpolate(0xffffff, 0x000000, (float) i / (colors.length - 1)));
            canvas.drawRect(left, barTopHeight + barMiddleHeight, barWidth, canvasHeight);
        }

        // Black signal box.
        canvas.setColor(0x000000);
        float boxWidth = canvasWidth * 0.84375f;
        float boxHeight = canvasHeight * 0.3125f;
        // The box is 84.375% by 31.25% of the canvas, centred horizontally and within the top
        // section; on 256x160 that is 216 by 50 at (20, 43).
        canvas.drawRect((canvasWidth - boxWidth) / 2f, (barTopHeight - boxHeight) / 2f, boxWidth, boxHeight);

        // No Signal
        canvas.setColor(0xffffff);
        String noSignalText = helper.context.getString(R.string.no_signal);
        canvas.setFont(FontUtils.getFont(helper.context, "PressStart2P"));
        // The text size is fitted to the box less 10 units of width, and the text is centred on
        // the box.
        canvas.setTextSize(canvas.getTextSizeForBox(noSignalText, boxWidth - 10, boxHeight));
        canvas.drawText(noSignalText, canvasWidth / 2f, barTopHeight / 2f, GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);
    }

    @Override
    public Material createMaterial(int... colors) {
        // getGeometry runs first because MultiMaterial.createFromGeometry below reads
        // cachedGeometry.
        getGeometry();
        MeshMaterial frontMaterial = (MeshMaterial) super.createMaterial(0xffffff);

        GLCanvas glCanvas = new GLCanvas(256, 160);
        glCanvas.setAntialias(false);
        // The screen canvas starts opaque black with antialiasing off and gets a post-process
        // manager on the piece's renderer.
        glCanvas.clear(0xff000000);
        glCanvas.setPostProcessManager(new PostProcessManager(helper.getRenderer()));
        frontMaterial.setTexture(glCanvas.getRenderTarget());

        // The body in colors[0] comes first and the screen second, so colors needs at least one
        // entry.
        Material[] materials = {super.createMaterial(colors[0]), frontMaterial};
        MultiMaterial multiMaterial = MultiMaterial.createFromGeometry(cachedGeometry, materials);
        multiMaterial.setTag(glCanvas);
        return multiMaterial;
    }
}
