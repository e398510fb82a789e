package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.SceneTheme;

import java.util.ArrayList;

// Adaptador que mostra a grade com as cores do tema do ambiente.
public class SceneThemeAdapter extends BaseAdapter {

    /**
     * Rebuilt from the inflater context once; getView reuses it for every cell.
     */
    private final LayoutInflater inflater;
    private final ArrayList<SceneTheme> data;
    private SceneTheme selectedItem;

    public SceneThemeAdapter(Context context, ArrayList<SceneTheme> data){
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount(){
        return data.size();
    }

    @Override
    public SceneTheme getItem(int position){
        return data.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if (convertView == null){
            // Passing parent with attachToRoot false gives the cell the grid's layout params while
            // leaving attachment to the grid.
            convertView = this.inflater.inflate(R.layout.scene_theme_list_item, parent, false);
        }

        SceneTheme item = this.data.get(position);

        // Limpa a imagem do tema.

        ImageView imageView = convertView.findViewById(R.id.ImageView);
        // A recycled cell may still hold an earlier drawable, so it is cleared and only the
        // background color shows.
        imageView.setImageDrawable(null);

        // Mostra a caixa da seleção?

        if (item == this.selectedItem){
            convertView.findViewById(R.id.IVSelected).setVisibility(View.VISIBLE);
        }else{
            convertView.findViewById(R.id.IVSelected).setVisibility(View.GONE);
        }

        // Altera a cor de fundo para a cor do tema.

        imageView.setBackgroundColor(item.getColor());

        return convertView;
    }

    public SceneTheme getSelectedItem(){
        return this.selectedItem;
    }

    // Define qual item da lista de ambiente está selecionado e atualiza a grade.

    public void setSelectedItem(SceneTheme data){
        // getView matches the selection by reference, so only this exact list element is
        // highlighted; null highlights none.
        this.selectedItem = data;
        notifyDataSetChanged();
    }

}
