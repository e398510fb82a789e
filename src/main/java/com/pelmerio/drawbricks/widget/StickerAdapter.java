/*
 * Supplies the grid of sticker choices, one cell per name in StickerBrickPiece.STICKERS, showing
 * each image from the "stickers/<name>.png" asset. It tracks a single selected index, which
 * getView compares with each position to mark that cell's selection box. getItemPosition maps a
 * sticker name back to its index.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.StickerBrickPiece;

// Adaptador que mostra a grade dos stickers que podem ser escolhidos.
public class StickerAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts at 0, so the first sticker shows as selected until another position is set.
     */
    private int selectedPosition = 0;

    public StickerAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount(){
        return StickerBrickPiece.STICKERS.length;
    }

    @Override
    public Object getItem(int position){
        return StickerBrickPiece.STICKERS[position];
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if (convertView == null){
            convertView = LayoutInflater.from(this.context).inflate(R.layout.sticker_list_item, null);
            // Keeping the image view as the tag lets recycled cells skip the lookup; getView reads
            // it back from the tag.
            convertView.setTag(convertView.findViewById(R.id.ImageView));
        }

        // Altera o estilo da célula caso ela seja a selecionada.

        boolean selected = (position == this.selectedPosition);
        View selectionBox = convertView.findViewById(R.id.FLSelectionBox);
        selectionBox.setSelected(selected);

        // Exibe a imagem do sticker.

        ImageView imageView = (ImageView) convertView.getTag();
        // The bitmap is decoded from assets on every bind, including for recycled cells.
        imageView.setImageBitmap(ImageUtils.getBitmapFromAsset(this.context, "stickers/" + StickerBrickPiece.STICKERS[position] + ".png"));

        return convertView;
    }

    public void setSelectedPosition(int position){
        this.selectedPosition = position;
        // Rebinding the visible cells clears the box on the old selection and shows it on the new
        // one.
        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return this.selectedPosition;
    }

    public int getItemPosition(String name){
        for (int i = 0; i < StickerBrickPiece.STICKERS.length; i++){
            if (StickerBrickPiece.STICKERS[i].equals(name)){
                return i;
            }
        }
        // Any name not in the list, including null, gives -1; no position equals -1, so if it is
        // set as the selection, no cell appears selected.
        return -1;
    }

}
