/*
 * Hides tapped pieces and shows them all again on request, with a hidden count on the options
 * panel. Hiding a piece makes its view invisible, marks it "hidden", and records it; showAll
 * reverses this for every recorded view. onClear only forgets the list and leaves the views
 * hidden.
 */
package com.pelmerio.drawbricks.tool;

import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class HideTool extends Tool {

    private final ArrayList<PieceView> hiddenPieces = new ArrayList<>(0);

    public HideTool(MainActivity activity) {
        super(activity);

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool previousTool, Tool nextTool) {
        if (nextTool == this) {
            // Each activation re-binds the show-all button and refreshes the count and its enabled
            // state.
            toolOptionsView.findViewById(R.id.BTShowAll).setOnClickListener(view -> showAll());
            update();
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!(PieceHelper.isPiece(hit.object))) {
            return;
        }

        PieceView view = (PieceView) hit.object.getTag();
        view.setVisible(false, true);
        view.setAttribute("hidden", true);

        hiddenPieces.add(view);

        update();
    }

    private void update() {
        ((TextView) toolOptionsView.findViewById(R.id.TVHiddenPieces)).setText(hiddenPieces.size() + " " + activity.getString(R.string.hidden_pieces));
        toolOptionsView.findViewById(R.id.BTShowAll).setEnabled(!hiddenPieces.isEmpty());
        activity.render();
    }

    @Override
    public void onClear() {
        hiddenPieces.clear();
    }

    public void showAll() {
        if (hiddenPieces.isEmpty()) {
            return;
        }

        for (PieceView view : hiddenPieces) {
            view.setVisible(true, true);
            view.removeAttribute("hidden");
        }

        hiddenPieces.clear();
        update();
    }
}
