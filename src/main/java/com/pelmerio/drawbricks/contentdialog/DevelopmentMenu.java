/*
 * Development tools menu. Its items export the character or scene, save or export everything after
 * confirmation, open the animator and image generator screens, show scene info, and generate a
 * maze. Every item click ends by dismissing the menu. File exports report back through
 * onPostExecute.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.CustomTextView;
import com.pelmerio.drawbricks.CharacterAnimationActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.PieceImageGeneratorActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DevelopmentUtils;
import com.pelmerio.drawbricks.app.PreloaderDialog;
import com.pelmerio.drawbricks.file.FileManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a development menu to the user with access to the development tools.
 */
public class DevelopmentMenu extends ContentDialog implements FileManager.OnFileActionTaskListener {
    private final MainActivity activity;

    public DevelopmentMenu(MainActivity activity) {
        super(activity, R.layout.development_menu);
        this.activity = activity;
        // The menu is built as soon as it is constructed, rather than waiting for show().
        create();
    }

    @Override
    public void create() {
        View.OnClickListener onClickListener = view -> {
            int id = view.getId();
            if (id == R.id.MIExportCharacter) {
                this.activity.fileManager.exportCharacterAsync(this);
            } else if (id == R.id.MIExportSceneOBJ || id == R.id.MIExportSceneJSON) {
                // The scene export asks for a file name first. The clicked item decides the format
                // passed to the file manager: OBJ or JSON.
                ContentDialog.show(this.activity, Type.PROMPT, "File name:", inputText -> {
                    String fileType = id == R.id.MIExportSceneOBJ ? "OBJ" : "JSON";
                    this.activity.fileManager.exportSceneAsync(inputText.toString(), fileType, this);
                    return true;
                });
            } else if (id == R.id.MISaveAllBuildings) {
                ContentDialog.show(this.activity, ContentDialog.Type.CONFIRM, R.string.are_you_sure_you_want_to_continue, responseText -> {
                    this.activity.fileManager.saveAllBuildings();
                    return true;
                });
            } else if (id == R.id.MIExportAllCharacters) {
                ContentDialog.show(this.activity, ContentDialog.Type.CONFIRM, R.string.are_you_sure_you_want_to_continue, responseText -> {
                    this.activity.fileManager.exportAllCharacters();
                    return true;
                });
            } else if (id == R.id.MICharacterAnimator) {
                this.activity.startActivity(new Intent(this.activity, CharacterAnimationActivity.class));
            } else if (id == R.id.MIPieceImageGenerator) {
                this.activity.startActivity(new Intent(this.activity, PieceImageGeneratorActivity.class));
            } else if (id == R.id.MISceneInfo) {
                new SceneInfoDialog(this.activity).show();
            } else if (id == R.id.MIGenerateMaze) {
                // Maze generation runs on a background thread while a preloader is shown. The
                // preloader is closed through its UI-thread variant because the close happens off
                // the UI thread.
                PreloaderDialog preloader = new PreloaderDialog(this.activity);
                preloader.show();
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    DevelopmentUtils.generateMaze(this.activity);
                    preloader.closeOnUiThread();
                });
                executor.shutdown();
            }
            // Runs after every branch, so follow-up prompts and confirmations are shown before the
            // menu dismisses.
            this.dismiss();
        };
        LinearLayout listContainer = this.findViewById(R.id.LLMenuList);
        for (int i = 0; i < listContainer.getChildCount(); i++) {
            // Only CustomTextView children of the list are treated as menu items.
            if ((listContainer.getChildAt(i)) instanceof CustomTextView) {
                listContainer.getChildAt(i).setOnClickListener(onClickListener);
            }
        }

        // Marks the dialog as built.
        this.created = true;
    }

    @Override
    public void onPostExecute(boolean exportSuccess) {
        // Called by the file manager when an export finishes. The activity's preloader is closed
        // whatever the outcome, and a toast is shown only on success.
        activity.preloaderDialog.close();
        if (exportSuccess) {
            AppUtils.showToast(activity, R.string.successfully_saved_file);
        }
    }
}
