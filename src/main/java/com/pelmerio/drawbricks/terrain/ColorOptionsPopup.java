/*
 * Popup menu for recolouring terrain: five terrain layer entries followed by one water entry, each
 * showing its current colour as a tint. Choosing an entry opens a single shared colour picker
 * preset to that tint. Confirming writes the colour into the terrain or water material, runs the
 * callback and refreshes the row's tint.
 */
package com.pelmerio.drawbricks.terrain;

import android.view.View;
import android.widget.ListPopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.material.TerrainMaterial;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.widget.MenuAdapter;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.R;

import java.util.ArrayList;

public abstract class ColorOptionsPopup {
    public static void show(final TerrainManager terrainManager, View anchor, final Runnable callback) {
        final AppCompatActivity activity = terrainManager.getActivity();
        ListPopupWindow listPopupWindow = new ListPopupWindow(activity);
        listPopupWindow.setAnchorView(anchor);
        listPopupWindow.setContentWidth((int) UnitUtils.dpToPx(180));
        final TerrainMaterial terrainMaterial = terrainManager.getTerrainMaterial();
        final WaterMaterial waterMaterial = terrainManager.getWaterMaterial();
        ArrayList<MenuAdapter.MenuItem> menuItems = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String title = activity.getString(R.string.color) + " " + (i + 1);
            int imageId = ImageUtils.getImageResourceId(activity, "icon_layer_" + (i + 1));
            menuItems.add(new MenuAdapter.MenuItem(title, imageId, null, terrainMaterial.getLayerAt(i).color));
        }
        // Without a water material the water row shows opaque white, and confirming it changes
        // only that row's tint.
        int defaultWaterColor = waterMaterial != null ? waterMaterial.getColor() : 0xFFFFFFFF;
        // Its number is the list size plus one, so after five layers it reads as colour 6.
        menuItems.add(new MenuAdapter.MenuItem(activity.getString(R.string.color) + " " + (menuItems.size() + 1), R.drawable.icon_water, null, defaultWaterColor));
        final MenuAdapter menuAdapter = new MenuAdapter(activity, menuItems.toArray(new MenuAdapter.MenuItem[0]));
        final ColorPicker colorPicker = new ColorPicker(activity);
        colorPicker.setUseColorHistory(false);
        listPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            final MenuAdapter.MenuItem menuItem = menuAdapter.getItem(position);
            // One picker serves every row, so it is reset and given a new confirm listener on each
            // click.
            colorPicker.reset();
            colorPicker.setCurrentColor(menuItem.tint);
            colorPicker.setOnConfirmListener(color -> {
                // The last position is always the water row; any other position is used directly
                // as the terrain layer index.
                if (position == menuAdapter.getCount() - 1) {
                    if (waterMaterial != null) {
                        waterMaterial.setColor(color);
                    }
                } else {
                    terrainMaterial.setLayerColor(position, color);
                    // Layer 0 also recolours the ground mesh material, and layer 3 is copied to
                    // layer 5, which has no row of its own.
                    if (position == 0) {
                        terrainManager.getGroundMesh().getMaterial().setColor(color);
                    } else if (position == 3) {
                        terrainMaterial.setLayerColor(5, color);
                    }
                }
                if (callback != null) {
                    callback.run();
                }
                // Updating the tint keeps the row swatch and the picker's next starting colour in
                // step with the material.
                menuItem.tint = color;
                menuAdapter.notifyDataSetChanged();
            });
            colorPicker.show();
        });
        listPopupWindow.setAdapter(menuAdapter);
        listPopupWindow.show();
    }
}
