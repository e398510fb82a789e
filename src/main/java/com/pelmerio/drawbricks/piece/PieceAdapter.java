/*
 * Feeds the piece picker list from a list of pieces, showing only pieces that are enabled and
 * unlocked. setSelectedGroup sets the group and rebuilds filteredData through filterData, which is
 * where getCount, getItem and getView read from. At the top level (group -1) each ungrouped piece
 * and each group cover is listed. Inside a group, a null entry at position 0 stands for the back
 * button, followed by that group's pieces.
 */
package com.pelmerio.drawbricks.piece;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.billing.BillingConstants;

import java.util.ArrayList;

@SuppressWarnings("Convert2Diamond")
public class PieceAdapter extends BaseAdapter {

    private final ArrayList<Piece> data;
    private final ArrayList<Piece> filteredData = new ArrayList<>();
    private final MainActivity activity;
    private final LayoutInflater inflater;
    private Piece selectedItem;
    private int selectedGroup;

    private static class ViewHolder {
        private final ImageView backButton;
        private final ImageView groupButton;
        private final ImageView imageView;
        private final FrameLayout container;

        private ViewHolder(View v) {
            this.backButton = v.findViewById(R.id.IVBackButton);
            this.groupButton = v.findViewById(R.id.IVGroupButton);
            this.container = v.findViewById(R.id.FLContainer);
            this.imageView = v.findViewById(R.id.ImageView);
        }
    }

    public PieceAdapter(MainActivity activity, ArrayList<Piece> pieces) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.data = pieces;
        // Builds the initial top-level list, so the adapter holds items before any group is
        // chosen.
        setSelectedGroup(-1);
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Piece getItem(int i) {
        // May return null for the back-button entry while a group is selected.
        return filteredData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.piece_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        Piece piece = filteredData.get(position);
        // Recycled rows keep the state of an earlier item, so visibility and image are reset
        // before this item is drawn.
        holder.container.setVisibility(View.VISIBLE);
        holder.backButton.setVisibility(View.GONE);
        holder.imageView.setImageBitmap(null);
        // Não tem peça então é botão de voltar.
        if (piece == null) {
            holder.container.setVisibility(View.GONE);
            holder.backButton.setVisibility(View.VISIBLE);
        } else {
            // The group button appears only on covers in the top-level list; inside a group,
            // covers look like any other piece.
            if (selectedGroup == -1 && piece.isGroupCover()) {
                holder.groupButton.setVisibility(View.VISIBLE);
            } else {
                holder.groupButton.setVisibility(View.GONE);
            }
            if (selectedItem != null) {
                // Selection is compared by id, so any Piece object with the same id is shown as
                // selected.
                holder.container.setSelected(piece.getId() == selectedItem.getId());
            }
            holder.imageView.setImageBitmap(piece.getImage());
        }
        return convertView;
    }

    public Piece getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Piece value) {
        selectedItem = value;
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }

    public void setSelectedGroup(int value) {
        selectedGroup = value;
        filterData();
    }

    private boolean checkIfPieceIsUnlocked(Piece piece) {
        short id = piece.getId();
        // A piece is locked to a pack either by its own premiumPack value or by having its id in
        // that pack's id list. Pack 1 is checked before pack 2; pieces in neither pack are always
        // unlocked.
        if (piece.getPremiumPack() == 1 || BillingConstants.premiumPack1Ids.contains((int) id)) {
            return activity.billingProvider.isPremiumPack1Purchased();
        }
        if (piece.getPremiumPack() == 2 || BillingConstants.premiumPack2Ids.contains((int) id)) {
            return activity.billingProvider.isPremiumPack2Purchased();
        }
        return true;
    }

    public void filterData() {
        filteredData.clear();
        // The null placeholder goes first so that the back button is the first row inside a group.
        if (selectedGroup != -1) {
            filteredData.add(null);
        }
        for (Piece piece : data) {
            if (!piece.isEnabled() || !checkIfPieceIsUnlocked(piece)) continue;
            short group = piece.getGroup();
            // Qualquer grupo.
            if (selectedGroup == -1) {
                if (group == -1 || piece.isGroupCover()) {
                    filteredData.add(piece);
                }
                // Grupo selecionado.
            } else if (group == selectedGroup) {
                filteredData.add(piece);
            }
        }
    }
}
