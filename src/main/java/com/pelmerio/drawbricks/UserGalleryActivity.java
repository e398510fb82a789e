/*
 * Lists the saved brick files and folders of the gallery directory in a grid over an animated,
 * tiled-texture 3D background, and lets the user either pick a file to hand back to the caller or
 * manage files through a popup menu. Two fields drive the screen: currentFolder (null for the
 * gallery root) and fileToMove (non-null while the user picks a target folder). Each change to
 * them is followed by load(), which updates the title and menu buttons and asks the adapter to
 * reload. Confirm either finishes the move or returns the chosen file's path on the launching
 * intent.
 */
package com.pelmerio.drawbricks;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.contentdialog.CustomContentDialog;
import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.widget.UserGalleryAdapter;

import java.io.File;

public class UserGalleryActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public static final String ACTION_APPEND_FILE = "append_file";
    public static final String ACTION_OPEN_FILE = "open_file";
    /**
     * Null means the gallery root; otherwise a folder name under the gallery directory, used by
     * getCurrentDir, the title and the menu layout.
     */
    private String currentFolder = null;
    /**
     * True when the activity was started with no action or with ACTION_APPEND_FILE; it is only
     * passed on to adapter.loadData.
     */
    private boolean skipIfHasTerrain;
    /**
     * Non-null puts the screen in folder-picking mode, and it is only set at the root. Back
     * cancels this mode and Confirm moves the file into the selected folder.
     */
    private File fileToMove = null;

    private final UserGalleryAdapter adapter = new UserGalleryAdapter(this);
    private GridView gridView;
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_gallery_activity);

        // These keys must match the ones passed to AppUtils.startActivityForResult in importFile
        // and exportFile.
        AppUtils.registerActivityResultLaunchers(this, "EXPORT_FILE", "IMPORT_FILE");

        GLView glView = findViewById(R.id.GLView);

        renderer = glView.getRenderer();
        renderer.setClearColor(Color.WHITE);

        gridView = findViewById(R.id.GridView);

        final Intent intent = getIntent();
        // A missing action is treated the same as ACTION_APPEND_FILE, so only ACTION_OPEN_FILE or
        // any other explicit action leaves this false.
        skipIfHasTerrain = intent.getAction() == null || intent.getAction().equals(ACTION_APPEND_FILE);

        Texture texture = new Texture(this, R.drawable.brick_background);
        texture.setWrapMode(WrapMode.REPEAT);
        texture.scale.set(12f);

        TextureBackground background = new TextureBackground(texture);
        background.setAnimate(true);
        renderer.getScene().setBackground(background);
        renderer.setCamera(new Camera());
        glView.init();

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        load();
    }

    /**
     * Unwinds one level of state per press: move mode first, then the open folder, and only then
     * the activity itself.
     */
    @Override
    public void onBackPressed() {
        if (fileToMove != null) {
            fileToMove = null;
            load();
        } else if (currentFolder != null) {
            currentFolder = null;
            load();
        } else {
            super.onBackPressed();
        }
    }

    public void onBTBackClick(View view) {
        onBackPressed();
    }

    /**
     * Has two roles. In move mode the selection is the target folder; otherwise the selection is
     * the file to return.
     */
    public void onBTConfirmClick(View view) {
        final FileInfo info = getSelectedFile();
        if (info == null)
            return;

        if (fileToMove != null) {
            // The selected item's name is resolved as a folder directly under the gallery root, so
            // the target is never nested inside another folder.
            final File destDir = new File(FileManager.getGalleryDir(this), info.name);
            final File destFile = new File(destDir, fileToMove.getName());

            if (destFile.exists()) {
                AppUtils.showToast(this, R.string.there_already_file_with_that_name);
            } else {
                FileUtils.move(fileToMove, destFile);
                // The old path is dropped from the adapter cache because the file no longer exists
                // there.
                adapter.removeFileFromCache(fileToMove);
                fileToMove = null;
                load();
            }
        } else {
            if (info.isDirectory) {
                AppUtils.showToast(this, R.string.no_file_selected);
                return;
            }

            // The launching intent is reused so the caller gets back its own action together with
            // "filename" and "is_vehicle".
            final Intent resultIntent = getIntent();
            resultIntent.putExtra("filename", info.path);
            resultIntent.putExtra("is_vehicle", info.type.equals("vehicle"));
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Shows the no-selection toast itself, so callers only need to return when this gives null.
     */
    private FileInfo getSelectedFile() {
        final FileInfo info = adapter.getSelectedItem();
        if (info == null) {
            AppUtils.showToast(this, R.string.no_file_selected);
            return null;
        }
        return info;
    }

    private void importFile() {
        // The picked document's bytes are written into the current folder under a freshly
        // generated name, so the source file name is not kept.
        AppUtils.startActivityForResult(this, "IMPORT_FILE",
                new ActivityResultContracts.OpenDocument().createIntent(this,
                        new String[]{"application/octet-stream"}), intent -> {
                    if (intent != null && intent.getData() != null) {
                        final byte[] data = FileUtils.read(this, intent.getData());
                        if (data != null) {
                            FileUtils.write(new File(getCurrentDir(), FileManager.generateName()), data);
                            load();
                        }
                    }
                    // Reports the result as handled even when the picker was cancelled or the read
                    // failed.
                    return true;
                });
    }

    private void exportFile() {
        final FileInfo info = getSelectedFile();
        if (info == null)
            return;

        AppUtils.startActivityForResult(this, "EXPORT_FILE",
                new ActivityResultContracts.CreateDocument().createIntent(this, info.name), intent -> {
                    final byte[] data = FileUtils.read(info.toFile());
                    if (intent != null && intent.getData() != null) {
                        if (FileUtils.write(this, intent.getData(), data)) {
                            AppUtils.showToast(UserGalleryActivity.this, R.string.successfully_saved_file);
                        }
                    }
                    return true;
                });
    }

    private void renameFile() {
        final FileInfo info = getSelectedFile();
        if (info == null)
            return;

        final String displayName = info.getDisplayName(UserGalleryActivity.this);
        ContentDialog dialog = ContentDialog.show(this, ContentDialog.Type.PROMPT, R.string.new_name,
                inputText -> {
                    File file = info.toFile();
                    // Runs of slashes and backslashes are removed before trimming so the new name
                    // stays inside the current folder, e.g. "a/b\\c " becomes "abc".
                    String name = inputText.toString().replaceAll("[/\\\\]+", "").trim();
                    if (!name.isEmpty() && !name.equals(displayName)) {
                        // Files get the ".brk" extension added back, while folders keep the bare
                        // name.
                        File newFile = new File(getCurrentDir(), name + (!info.isDirectory ? ".brk" : ""));
                        if (newFile.isFile()) {
                            AppUtils.showToast(UserGalleryActivity.this, R.string.there_already_file_with_that_name);
                            return false;
                        }
                        if (file.renameTo(newFile)) {
                            // Clears the cache entry for the old path and then reloads, which
                            // picks up the renamed entry.
                            adapter.removeFileFromCache(file);
                            load();
                        }
                        return true;
                    } else {
                        return false;
                    }
                });
        // The prompt is pre-filled only after the dialog is shown, because its EditText is looked
        // up from the dialog's own views.
        EditText editText = dialog.findViewById(R.id.EditText);
        editText.setText(displayName);
    }

    private void duplicateFile() {
        final FileInfo info = getSelectedFile();
        if (info == null || info.isDirectory)
            return;

        ContentDialog.show(this, ContentDialog.Type.CONFIRM, R.string.duplicate_selected_item,
                responseText -> {
                    // Starts from the cleaned-up base name with ".brk". uniqueName then adjusts it
                    // against the current folder so the copy never overwrites an existing file.
                    String newName = FileInfo.clearName(info.name) + ".brk";
                    File dir = getCurrentDir();
                    newName = FileUtils.uniqueName(dir, newName);
                    FileUtils.copy(info.toFile(), new File(dir, newName));
                    load();
                    return true;
                });
    }

    private void removeFile() {
        final FileInfo info = getSelectedFile();
        if (info == null)
            return;

        ContentDialog.show(this, ContentDialog.Type.CONFIRM, R.string.remove_selected_item,
                responseText -> {
                    // The grid entry is removed in place, without a reload, and only when the
                    // delete succeeded.
                    if (FileUtils.delete(info.toFile())) {
                        adapter.removeItem(info);
                    }
                    return true;
                });
    }

    private void newFolder() {
        // Folders are created only at the root, which is also why the menu hides this item inside
        // a folder.
        if (currentFolder != null) return;

        ContentDialog.show(this, ContentDialog.Type.PROMPT, R.string.new_folder, inputText -> {
            // Only the base name of the input is kept, and separators are stripped so the folder
            // is always created directly in the gallery root.
            String newName = FileUtils.getBasename(inputText.toString())
                    .replaceAll("[/\\\\]+", "")
                    .trim();
            if (newName.isEmpty()) return false;

            File file = new File(FileManager.getGalleryDir(this), newName);
            if (file.isDirectory()) {
                AppUtils.showToast(this, R.string.there_already_file_with_that_name);
                return false;
            }

            file.mkdir();
            load();
            return true;
        });
    }

    private void moveFile() {
        final FileInfo info = getSelectedFile();
        if (info == null)
            return;

        // Inside a folder, moving can only go back to the root, after a confirmation and with a
        // name-clash check. At the root it enters folder-picking mode instead.
        if (currentFolder != null) {
            ContentDialog.show(this, ContentDialog.Type.CONFIRM,
                    R.string.do_you_want_to_move_the_file_to_the_home_folder,
                    responseText -> {
                        File file = info.toFile();
                        File destFile = new File(FileManager.getGalleryDir(UserGalleryActivity.this), file.getName());
                        if (destFile.exists()) {
                            AppUtils.showToast(UserGalleryActivity.this, getString(R.string.there_already_file_with_that_name));
                        } else if (FileUtils.move(file, destFile)) {
                            adapter.removeFileFromCache(file);
                            load();
                        }
                        return true;
                    });
        } else {
            fileToMove = info.toFile();
            load();
        }
    }

    public void onBTMenuClick(View view) {
        View menuView;
        // The menu view is inflated and wired only once and then reused from the popup. Each
        // item's action runs before the popup is dismissed.
        if (popupWindow == null) {
            menuView = LayoutInflater.from(this).inflate(R.layout.user_gallery_menu, null);
            CustomContentDialog.setViewsOnClickListener(menuView.findViewById(R.id.LLMenuList), menuItem -> {
                switch (menuItem.getId()) {
                    case R.id.MIRemove:
                        removeFile();
                        break;
                    case R.id.MIRename:
                        renameFile();
                        break;
                    case R.id.MIDuplicate:
                        duplicateFile();
                        break;
                    case R.id.MIMove:
                        moveFile();
                        break;
                    case R.id.MINewFolder:
                        newFolder();
                        break;
                    case R.id.MIImport:
                        importFile();
                        break;
                    case R.id.MIExport:
                        exportFile();
                        break;
                }
                popupWindow.dismiss();
            });
        } else {
            menuView = popupWindow.getContentView();
        }

        // Visibility is recomputed on every open because it depends on the current folder and the
        // selection. At the root, Duplicate is hidden for a selected folder, and Move needs at
        // least one folder and a selection that is not a folder.
        if (currentFolder != null) {
            menuView.findViewById(R.id.VLine).setVisibility(View.GONE);
            menuView.findViewById(R.id.MINewFolder).setVisibility(View.GONE);
            menuView.findViewById(R.id.MIDuplicate).setVisibility(View.VISIBLE);
            menuView.findViewById(R.id.MIMove).setVisibility(View.VISIBLE);
        } else {
            FileInfo info = adapter.getSelectedItem();
            menuView.findViewById(R.id.VLine).setVisibility(View.VISIBLE);
            menuView.findViewById(R.id.MINewFolder).setVisibility(View.VISIBLE);
            menuView.findViewById(R.id.MIDuplicate).setVisibility(info == null
                    || !info.isDirectory ? View.VISIBLE : View.GONE);
            menuView.findViewById(R.id.MIMove).setVisibility(adapter.hasDirectories()
                    && (info == null || !info.isDirectory) ? View.VISIBLE : View.GONE);
        }
        popupWindow = AppUtils.showPopupWindow(view, menuView, 220, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final FileInfo info = adapter.getItem(position);
        // Folders open on tap only outside move mode. In move mode, and for files, a tap just
        // selects, like a long press.
        if (fileToMove == null && info.isDirectory) {
            currentFolder = info.name;
            load();
        } else {
            onItemLongClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The flag stays false for the redraw that notifyDataSetChanged triggers. The posted
        // runnable sets it back to true on a later pass of the UI thread.
        adapter.setSelectedPosition(position);
        adapter.setClearImageView(false);
        adapter.notifyDataSetChanged();

        gridView.post(() -> adapter.setClearImageView(true));
        return true;
    }

    /**
     * Refreshes the title and menu from the state fields, then reloads the grid contents through
     * the adapter.
     */
    private void load() {
        final TextView titleTextView = findViewById(R.id.TVTitle);
        final LinearLayout menuButtons = findViewById(R.id.LLMenuButton);

        // In move mode the menu buttons are hidden, so no other file action can start until the
        // move is confirmed or cancelled.
        if (fileToMove != null) {
            titleTextView.setText(R.string.select_a_folder);
            menuButtons.setVisibility(View.GONE);
        } else {
            if (currentFolder != null) {
                titleTextView.setText(currentFolder);
                menuButtons.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setText(R.string.gallery);
                menuButtons.setVisibility(View.VISIBLE);
            }
        }

        final View warningView = findViewById(R.id.LLWarning);
        // The empty-folder warning is hidden before each reload and shown again in the callback
        // only if the adapter ends up with zero items.
        warningView.setVisibility(View.GONE);

        adapter.loadData(currentFolder, skipIfHasTerrain, fileToMove != null, () -> {
            if (adapter.getCount() == 0)
                warningView.setVisibility(View.VISIBLE);

            // The adapter is re-attached after each load, so the grid always reflects the freshly
            // loaded data.
            gridView.setAdapter(adapter);
        });
    }

    /**
     * Resolves to the open folder inside the gallery directory, or to the gallery directory itself
     * at the root. Import, rename and duplicate write here.
     */
    private File getCurrentDir() {
        return currentFolder != null ? new File(FileManager.getGalleryDir(this), currentFolder) :
                FileManager.getGalleryDir(this);
    }
}
