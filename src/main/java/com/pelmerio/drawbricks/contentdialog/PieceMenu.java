/*
 * Piece picker with two grids, one for texture-brick pieces and one for all other pieces. Both are
 * filled from the activity's piece helper on the first show(). In the main grid, tapping a grouped
 * piece while no group is selected selects that group. A tap on a piece inside a selected group
 * marks it as the group cover and makes it the current piece. Choosing a piece selects the default
 * tool, updates the activity's current piece and closes the menu. show() marks the current piece
 * in both adapters and refilters them only after setNeedsUpdate(true).
 */
package com.pelmerio.drawbricks.contentdialog;

import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceAdapter;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.TextureBrickPiece;

import java.util.ArrayList;

public class PieceMenu extends ContentDialog implements AdapterView.OnItemLongClickListener {
    private final MainActivity activity;
    /**
     * Set through setNeedsUpdate and cleared once show() has refiltered both adapters, or by
     * reset().
     */
    private boolean needsUpdate = false;
    private PieceAdapter pieceAdapter;
    private PieceAdapter textureBrickAdapter;

    public PieceMenu(MainActivity activity) {
        super(activity, R.layout.piece_menu);
        this.activity = activity;
    }

    @Override
    public void create() {
        PieceHelper pieceHelper = activity.getPieceHelper();

        ArrayList<Piece> pieceList = new ArrayList<>();
        ArrayList<Piece> textureBrickList = new ArrayList<>();

        for (Piece piece : pieceHelper.getPieces()) {
            // Pieces with an id of 10000 or more are left out of both grids.
            if (piece.getId() >= 10000) {
                continue;
            }

            if (piece instanceof TextureBrickPiece) {
                textureBrickList.add(piece);
            } else {
                pieceList.add(piece);
            }
        }

        pieceAdapter = new PieceAdapter(activity, pieceList);

        final GridView pieceGridView = findViewById(R.id.GVPieces);
        pieceGridView.setAdapter(pieceAdapter);
        pieceGridView.setOnItemLongClickListener(this);
        pieceGridView.setOnItemClickListener((parent, view, position, id) -> {
            Piece piece = pieceAdapter.getItem(position);

            // A null item resets the selected group to -1 (no group) and reattaches the adapter.
            // If a grid state was saved in the tag when the group was selected, that state is
            // restored.
            if (piece == null) {
                pieceAdapter.setSelectedGroup(-1);
                pieceGridView.setAdapter(pieceAdapter);

                if (pieceGridView.getTag() != null) {
                    pieceGridView.onRestoreInstanceState((Parcelable) pieceGridView.getTag());
                }
            } else if (pieceAdapter.getSelectedGroup() == -1 && piece.getGroup() != -1) {
                // Saving the grid state in its tag before selecting a group lets the null-item
                // branch restore the position on the way back.
                pieceGridView.setTag(pieceGridView.onSaveInstanceState());
                pieceAdapter.setSelectedGroup(piece.getGroup());
                pieceAdapter.notifyDataSetChanged();
            } else {
                if (piece.getGroup() != -1) {
                    // Clearing the cover flag on every piece of the group first leaves the tapped
                    // piece as its only cover in this list.
                    resetPiecesGroupCover(pieceList, piece.getGroup());
                    piece.setGroupCover(true);
                }

                onPieceSelection(piece);
            }
        });

        textureBrickAdapter = new PieceAdapter(activity, textureBrickList);

        GridView textureBrickGridView = findViewById(R.id.GVTextureBricks);
        textureBrickGridView.setAdapter(textureBrickAdapter);
        textureBrickGridView.setOnItemLongClickListener(this);
        textureBrickGridView.setOnItemClickListener((parent, view, position, id) -> {
            onPieceSelection(textureBrickAdapter.getItem(position));
        });

        created = true;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    private void onPieceSelection(Piece piece) {
        activity.setDefaultToolSelected();
        activity.setCurrentPiece(piece);
        activity.updateCurrentPiece(true);
        dismiss();
    }

    private void resetPiecesGroupCover(ArrayList<Piece> pieces, short id) {
        for (Piece piece : pieces) {
            if (piece.getGroup() == id) {
                piece.setGroupCover(false);
            }
        }
    }

    public void reset() {
        // Does nothing before the first create(), since the adapters do not exist yet.
        if (!created) {
            return;
        }

        pieceAdapter.setSelectedGroup(-1);
        textureBrickAdapter.setSelectedGroup(-1);
        needsUpdate = false;
    }

    @Override
    public void show() {
        if (!created) {
            create();
        }

        Piece selectedPiece = activity.getCurrentPiece();
        pieceAdapter.setSelectedItem(selectedPiece);
        textureBrickAdapter.setSelectedItem(selectedPiece);

        if (needsUpdate) {
            pieceAdapter.filterData();
            textureBrickAdapter.filterData();
            needsUpdate = false;
        }

        pieceAdapter.notifyDataSetChanged();
        textureBrickAdapter.notifyDataSetChanged();

        super.show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Piece piece = (Piece) parent.getItemAtPosition(position);

        if (piece != null) {
            AppUtils.showToast(activity, piece.getName());
        }

        return true;
    }
}
