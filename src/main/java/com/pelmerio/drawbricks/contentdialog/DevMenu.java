/*
 * Shows a developer menu dialog whose rows, the CustomTextView children of LLMenuList, share a
 * single click listener that dispatches on the view id. The rows save all buildings, open the
 * piece image generator, or start an asynchronous export that reports through the preloader dialog
 * and a toast. The constructor wires the rows itself through create(), which marks the dialog
 * created so the base show() does not call it again.
 */
package com.pelmerio.drawbricks.contentdialog;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.PieceImageGeneratorActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.bricks3dengine.widget.CustomTextView;

public class DevMenu extends ContentDialog {

    /**
     * Typed as MainActivity for getFileManager and preloaderDialog. It is separate from the base
     * class's AppCompatActivity field of the same name.
     */
    private final MainActivity activity;

    public DevMenu(final MainActivity activity) {
        super(activity, R.layout.dev_menu);
        this.activity = activity;
        // The super constructor has already inflated dev_menu, so findViewById in create() can
        // reach LLMenuList here.
        create();
    }

    @Override
    public void create() {
        final View.OnClickListener optionsMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final FileManager fileManager = activity.getFileManager();

                switch (view.getId()) {
                    case R.id.MISaveAllBuildings:
                        fileManager.saveAllBuildings();
                        break;
                    case R.id.MIPieceImageGenerator:
                        activity.startActivity(new Intent(activity, PieceImageGeneratorActivity.class));
                        break;
                    case R.id.MIExport:
                        fileManager.exportAsync(new FileManager.OnFileOperationTaskListener() {
                            @Override
                            public void onPostExecute(final boolean success) {
                                // The preloader is closed whatever the result. The toast shows
                                // only on success.
                                activity.preloaderDialog.close();
                                if (success) {
                                    Toast.makeText(activity, R.string.successfully_saved_file, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                        break;
                }

                // Runs for every row, including ids the switch ignores. For export, the menu
                // closes right away, before the async work finishes.
                DevMenu.this.dismiss();
            }
        };

        final LinearLayout container = findViewById(R.id.LLMenuList);
        // Only direct children of the container that are CustomTextViews get the listener. Nested
        // rows and other view types stay inactive.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CustomTextView) {
                container.getChildAt(i).setOnClickListener(optionsMenuListener);
            }
        }

        this.created = true;
    }
}
