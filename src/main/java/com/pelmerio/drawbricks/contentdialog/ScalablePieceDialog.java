/*
 * Resize dialog for a placed piece: it previews a clone of the piece in a GL view and sets its
 * scale with up to three number pickers. The pickers are linked according to the piece's scale
 * mode. Every picker change goes through one listener, which copies the value to the linked
 * pickers and redraws the preview from the clone's new dimensions. On confirm, the picker values
 * become scale factors relative to the original piece's dimensions and go to the confirm listener.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.ConfigurablePieceDisplay;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;

public class ScalablePieceDialog extends ContentDialog {
    private final PieceView pieceView;
    private final Piece piece;

    public ScalablePieceDialog(MainActivity activity, PieceView pieceView) {
        super(activity, R.layout.scalable_piece_dialog);
        // Resizing in the preview calls setDimension on this clone, not on the piece of the view.
        this.piece = pieceView.piece.clone();
        this.pieceView = pieceView;
    }

    @Override
    public void create() {
        GLTextureView textureView = findViewById(R.id.GLTextureView);
        Scene scene = textureView.getRenderer().getScene();

        final Geometry baseGeometry = piece.getGeometry();
        // The mesh starts with an empty geometry of the same kind as the piece's, and update()
        // copies the resized geometry into it each time.
        final Geometry geometry = (baseGeometry instanceof IndexedGeometry) ? new IndexedGeometry() : new Geometry();
        final Mesh mesh = new Mesh(geometry, this.piece.createMaterial(pieceView.colors));

        // Copying the collider mesh's rotation makes the preview face the same way as the view's
        // piece.
        mesh.quaternion.copy(pieceView.colliderMesh.quaternion);

        scene.addChild(mesh);

        Piece.ScaleMode scaleMode = piece.getScaleMode();
        NumberPicker npScaleX = findViewById(R.id.NPScaleX);
        NumberPicker npScaleY = findViewById(R.id.NPScaleY);
        NumberPicker npScaleZ = findViewById(R.id.NPScaleZ);

        Vector3 minScale = piece.getMinScale();
        Vector3 maxScale = piece.getMaxScale();

        float step = piece.getScaleStep();

        npScaleX.setStep(step);
        npScaleY.setStep(step);
        npScaleZ.setStep(step);

        // When steps are whole numbers and the piece uses the shared default minimum (compared by
        // reference), the minimum becomes one on each axis.
        if (step >= 1 && minScale == Piece.globalMinScale) {
            minScale = Vector3.one;
        }

        npScaleX.setMinValue(minScale.x);
        npScaleY.setMinValue(minScale.y);
        npScaleZ.setMinValue(minScale.z);

        npScaleX.setMaxValue(maxScale.x);
        npScaleY.setMaxValue(maxScale.y);
        npScaleZ.setMaxValue(maxScale.z);

        // Uniform modes hide the pickers whose value is mirrored from another. ALL_UNIFORM keeps
        // only X as size, XZ_UNIFORM hides Z and XY_UNIFORM hides Y. YZ_UNIFORM hides Y and labels
        // Z as height.
        switch (scaleMode) {
            case ALL_UNIFORM:
                ((TextView) findViewById(R.id.TVScaleX)).setText(R.string.size);
                findViewById(R.id.TVScaleY).setVisibility(View.GONE);
                findViewById(R.id.TVScaleZ).setVisibility(View.GONE);
                npScaleY.setVisibility(View.GONE);
                npScaleZ.setVisibility(View.GONE);
                break;
            case XZ_UNIFORM:
                ((TextView) findViewById(R.id.TVScaleX)).setText(R.string.size);
                findViewById(R.id.TVScaleZ).setVisibility(View.GONE);
                npScaleZ.setVisibility(View.GONE);
                break;
            case XY_UNIFORM:
                ((TextView) findViewById(R.id.TVScaleX)).setText(R.string.width);
                findViewById(R.id.TVScaleY).setVisibility(View.GONE);
                npScaleY.setVisibility(View.GONE);
                break;
            case YZ_UNIFORM:
                ((TextView) findViewById(R.id.TVScaleZ)).setText(R.string.height);
                findViewById(R.id.TVScaleY).setVisibility(View.GONE);
                npScaleY.setVisibility(View.GONE);
                break;
        }

        final ConfigurablePieceDisplay display = new ConfigurablePieceDisplay(textureView) {
            @Override
            public void update() {
                // setDimension receives the X, Z and Y picker values in that order.
                piece.setDimension(npScaleX.getValue(), npScaleZ.getValue(), npScaleY.getValue());
                geometry.copy(piece.getGeometry());
                fitCameraToObject(mesh);
            }
        };

        NumberPicker.OnValueChangeListener onValueChangeListener = (picker, value) -> {
            if (scaleMode == Piece.ScaleMode.ALL_UNIFORM) {
                npScaleX.setValue(value);
                npScaleY.setValue(value);
                npScaleZ.setValue(value);
            } else if (scaleMode == Piece.ScaleMode.XZ_UNIFORM && picker != npScaleY) {
                npScaleX.setValue(value);
                npScaleZ.setValue(value);
            } else if (scaleMode == Piece.ScaleMode.XY_UNIFORM && picker != npScaleZ) {
                npScaleX.setValue(value);
                npScaleY.setValue(value);
            } else if (scaleMode == Piece.ScaleMode.YZ_UNIFORM && picker != npScaleX) {
                npScaleY.setValue(value);
                npScaleZ.setValue(value);
            }

            display.update();
        };

        npScaleX.setOnValueChangeListener(onValueChangeListener);
        npScaleY.setOnValueChangeListener(onValueChangeListener);
        npScaleZ.setOnValueChangeListener(onValueChangeListener);

        // Pickers start at the view's dimensions divided by 32, so a width of 64 starts at 2. The
        // confirm handler multiplies by 32 again.
        npScaleX.setValue(pieceView.width * 0.03125F);
        npScaleY.setValue(pieceView.height * 0.03125F);
        npScaleZ.setValue(pieceView.depth * 0.03125F);

        findViewById(R.id.BTConfirm).setOnClickListener(view -> {
            Vector3 scale = new Vector3();
            // Each factor is the chosen size over the original piece's size on that axis: a picker
            // value of 2 with a piece width of 32 gives scale.x = 2 * 32 / 32 = 2.
            scale.x = npScaleX.getValue() * 32 / pieceView.piece.getWidth();
            scale.y = npScaleY.getValue() * 32 / pieceView.piece.getHeight();
            scale.z = npScaleZ.getValue() * 32 / pieceView.piece.getDepth();
            // Without a confirm listener the dialog just closes. With one, it closes only when the
            // listener returns true.
            if (onConfirmListener == null || onConfirmListener.onConfirm(scale)) {
                dismiss();
            }
        });

        // Draws the preview once with the initial picker values.
        display.update();
    }
}
