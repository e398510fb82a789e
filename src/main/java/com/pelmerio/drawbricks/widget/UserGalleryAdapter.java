/*
 * Backs the gallery list. loadData scans the gallery directory or one of its subfolders on a
 * background thread and builds FileInfo entries. It sorts them with folders first and newest
 * first, then swaps them into the adapter on the UI thread while a preloader dialog is shown.
 * Parsed .brk files are kept in fileCache keyed by path, so reloads reuse them; removeItem and
 * removeFileFromCache drop entries from it. getView binds folder rows with a folder icon and item
 * count. File rows get an image loaded by FileImageLoadTask, a piece count, and a vehicle-class
 * icon when the type is "vehicle". A shared lock serializes the scanning work with removals and
 * hasDirectories.
 */
package com.pelmerio.drawbricks.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.UserGalleryActivity;
import com.pelmerio.drawbricks.file.FileImageLoadTask;
import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserGalleryAdapter extends BaseAdapter {
    private final ArrayList<FileInfo> data = new ArrayList<>();
    private final UserGalleryActivity activity;
    private final ArrayAssoc<FileInfo> fileCache = new ArrayAssoc<>();
    private final Object lock = new Object();
    /**
     * -1 means nothing is selected. Both loadData and removeItem reset it to -1.
     */
    private int selectedPosition = -1;
    /**
     * When true, each bind shows the placeholder image before the new load starts. Setting it to
     * false leaves the previous picture visible until the load replaces it.
     */
    private boolean clearImageView = true;

    public UserGalleryAdapter(UserGalleryActivity activity) {
        this.activity = activity;
    }

    /**
     * Carrega a lista de itens de uma pasta em uma thread assíncrona.
     *
     * @param folderName       O nome da pasta. NULL para carregar a pasta raiz.
     * @param excludeTerrain   Se os itens com terreno devem ser excluídos da lista.
     * @param excludeFiles Se os arquivos devem ser excluídos da lista.
     * @param runnable         Uma Runnable para ser executada após término do carregamento.
     */
    public void loadData(@Nullable final String folderName, final boolean excludeTerrain, final boolean excludeFiles, @Nullable final Runnable runnable) {
        activity.simplePreloaderDialog.show();
        // Each call creates its own single-thread executor and shuts it down right after
        // submitting, so the thread ends when the task finishes. Overlapping calls run on separate
        // threads, and the lock makes them scan one at a time.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            synchronized (lock) {
                File dir = FileManager.getGalleryDir(activity);
                // listFiles returns null when the path is not a readable directory. In that case
                // an empty list is published.
                File[] files = (folderName != null ? new File(dir, folderName) : dir).listFiles();
                final ArrayList<FileInfo> items = new ArrayList<>();
                if (files != null) {
                    for (File item : files) {
                        // Folders are listed only at the root, so subfolders inside a folder are
                        // ignored. Files count only if they end in .brk and excludeFiles is false.
                        if (folderName == null && item.isDirectory()) {
                            items.add(new FileInfo(item, true));
                        } else if (!excludeFiles && item.getName().endsWith(".brk")) {
                            String filePath = item.getPath();
                            if (fileCache.containsKey(filePath)) {
                                FileInfo fileInfo = fileCache.get(filePath);
                                // A cache hit reuses the FileInfo already built for that path.
                                if (!excludeTerrain || !fileInfo.hasTerrain) {
                                    items.add(fileInfo);
                                }
                            } else {
                                FileInfo fileInfo = new FileInfo(item, false);
                                // A file filtered out by excludeTerrain is never cached, so it is
                                // parsed again on the next load.
                                if (!excludeTerrain || !fileInfo.hasTerrain) {
                                    items.add(fileInfo);
                                    fileCache.put(filePath, fileInfo);
                                }
                            }
                        }
                    }
                    // Boolean.compare with the arguments reversed puts directories first, and ties
                    // sort by lastModified descending. A folder plus files modified at 200 and 100
                    // come out as folder, 200, 100.
                    Collections.sort(items, (o1, o2) -> {
                        int result = Boolean.compare(o2.isDirectory, o1.isDirectory);
                        if (result == 0) {
                            result = Long.compare(o2.lastModified, o1.lastModified);
                        }
                        return result;
                    });
                }
                // The list is swapped on the UI thread because getView reads it there. The
                // runnable runs after the adapter is notified and before the dialog closes.
                activity.runOnUiThread(() -> {
                    data.clear();
                    data.addAll(items);
                    selectedPosition = -1;
                    notifyDataSetChanged();
                    if (runnable != null) {
                        runnable.run();
                    }
                    activity.simplePreloaderDialog.close();
                });
            }
        });
        executor.shutdown();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.user_gallery_list_item, parent, false);
            view.setTag(new ViewHolder(view));
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Cancels the image load still pending from this recycled row's previous item.
        if (viewHolder.imageView.getTag() != null) {
            FileImageLoadTask task = (FileImageLoadTask) viewHolder.imageView.getTag();
            task.interrupt();
            viewHolder.imageView.setTag(null);
        }
        if (clearImageView) {
            viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            viewHolder.imageView.setBackgroundColor(0xFFFFFFFF);
            viewHolder.imageView.setImageResource(R.drawable.unknown);
        }
        viewHolder.vehicleClass.setVisibility(View.GONE);
        FileInfo fileInfo = data.get(position);
        viewHolder.name.setText(fileInfo.getDisplayName(activity) + "");
        viewHolder.container.setSelected(selectedPosition == position);
        if (fileInfo.isDirectory) {
            viewHolder.itemCount.setText(fileInfo.itemCount + " " + activity.getString(R.string.items));
            viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Folder rows use a transparent background instead of the white placeholder
            // background.
            viewHolder.imageView.setBackgroundColor(0);
            viewHolder.imageView.setImageResource(R.drawable.icon_folder);
        } else {
            // The task is stored on the ImageView's tag so a later bind of this row can interrupt
            // it.
            FileImageLoadTask imageLoadTask = new FileImageLoadTask(viewHolder.imageView);
            viewHolder.imageView.setTag(imageLoadTask);
            imageLoadTask.load(fileInfo);
            viewHolder.itemCount.setText(fileInfo.itemCount + " " + activity.getString(R.string.pieces));
            // Only file rows reach this check, and it requires their type to be non-null.
            if (fileInfo.type.equals("vehicle")) {
                viewHolder.vehicleClass.setImageResource(VehicleClass.getIcon(fileInfo.vehicleClass));
                viewHolder.vehicleClass.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int value) {
        // Unlike removeItem, this does not notify the adapter, so the caller must refresh the list
        // to show the highlight.
        this.selectedPosition = value;
    }

    public FileInfo getSelectedItem() {
        // Returns null while nothing is selected.
        return selectedPosition != -1 ? data.get(selectedPosition) : null;
    }

    public void setClearImageView(boolean value) {
        this.clearImageView = value;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reloaded.
        return position;
    }

    public boolean hasDirectories() {
        // The list is read under the lock, so this waits for any scan in progress.
        synchronized (lock) {
            for (FileInfo item : data) {
                if (item.isDirectory) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeItem(FileInfo fileInfo) {
        synchronized (lock) {
            // The cache entry is dropped by path, and the list entry is removed by equality. The
            // selection is cleared because positions shift after a removal.
            removeFileFromCache(fileInfo.toFile());
            data.remove(fileInfo);
            selectedPosition = -1;
            notifyDataSetChanged();
        }
    }

    public void removeFileFromCache(File file) {
        synchronized (lock) {
            fileCache.remove(file.getPath());
        }
    }

    private static class ViewHolder {
        private final LinearLayout container;
        private final ImageView imageView;
        private final TextView name;
        private final TextView itemCount;
        private final ImageView vehicleClass;

        private ViewHolder(View view) {
            container = view.findViewById(R.id.LLContainer);
            imageView = view.findViewById(R.id.ImageView);
            name = view.findViewById(R.id.TVName);
            itemCount = view.findViewById(R.id.TVItemCount);
            vehicleClass = view.findViewById(R.id.IVVehicleClass);
        }
    }
}
