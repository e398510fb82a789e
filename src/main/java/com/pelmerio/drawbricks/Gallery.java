/*
 * Lets the user pick, rename or delete saved gallery files, and hands the chosen file's path back
 * to the activity that started it. onCreate inflates the layout and load() binds a GalleryAdapter
 * to the grid. That adapter is the shared state: it holds the file list and the selected position.
 * A tap sets the selection, and the confirm and delete buttons read it. A long press opens a
 * rename dialog, confirm returns the path as a result and finishes, and delete asks first, then
 * removes the file from disk and from the adapter.
 */
package com.pelmerio.drawbricks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.pelmerio.util.SimpleDialog;
import com.pelmerio.widget.GalleryAdapter;

import java.io.File;

public class Gallery extends Activity
{
    /**
     * Set by load() and read later by the button handlers, which get the adapter back through it;
     * it must be set before any button can be handled.
     */
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery);

        load();
    }

    private void load()
    {
        // Kept as a final local so the anonymous listeners below can show toasts and read strings
        // from this activity.
        final Context context = this;
        // The single adapter instance captured by both listeners, so a rename or selection made in
        // one is seen by the other and by the buttons.
        final GalleryAdapter adapter = new GalleryAdapter(this);

        gridView = (GridView) findViewById(R.id.GridView);
        // The grid shows the empty-text view on its own whenever the adapter has no items.
        gridView.setEmptyView(findViewById(R.id.TVEmptyView));
        gridView.setAdapter(adapter);

        // Set the behavior when the user holds the gallery item
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                                            {
                                                // Opens a rename dialog for the pressed item,
                                                // prefilled with its current name.
                                                public boolean onItemLongClick (AdapterView<?> parent, View view, final int position,
                                                                                long id)
                                                {
                                                    // The File is captured now, so the confirm callback
                                                    // renames the file that was pressed even if the
                                                    // dialog stays open for a while.
                                                    final File file = adapter.getItem(position);
                                                    // The current display name comes from the item
                                                    // view's tag, which the adapter is expected to set;
                                                    // a view without a tag would throw here.
                                                    final String oldName = view.getTag().toString();
                                                    // SimpleDialog.show returns the dialog's view, and
                                                    // its EditText is fetched so the current name can be
                                                    // filled in after the dialog is built.
                                                    final EditText fileNameEditText = (EditText)SimpleDialog.show(Gallery.this,R.string.new_name,
                                                                                                                  new SimpleDialog.OnConfirmListener()
                                                                                                                  {
                                                                                                                      public void onConfirm(String text)
                                                                                                                      {
                                                                                                                          // Confirming with the unchanged name does nothing,
                                                                                                                          // so a file is never renamed onto itself.
                                                                                                                          if (!text.equals(oldName))
                                                                                                                          {
                                                                                                                              // The new name is always placed in the gallery
                                                                                                                              // directory with a .brk suffix; typing "house" gives
                                                                                                                              // house.brk.
                                                                                                                              File renamedFile = new File(GalleryAdapter.getGalleryDir(),
                                                                                                                                                          text + ".brk");
                                                                                                                              // An existing file of that name is never
                                                                                                                              // overwritten; the user gets a toast and nothing
                                                                                                                              // else changes.
                                                                                                                              if (renamedFile.isFile())
                                                                                                                              {
                                                                                                                                  Toast.makeText(context,
                                                                                                                                                 context.getString(R.string
                                                                                                                                                                           .there_already_file_with_that_name),
                                                                                                                                                 Toast.LENGTH_SHORT).show();
                                                                                                                              }
                                                                                                                              else
                                                                                                                              {
                                                                                                                                  // The adapter is only updated when renameTo reports
                                                                                                                                  // success; if it fails, the grid keeps the old file
                                                                                                                                  // and no message is shown.
                                                                                                                                  if (file.renameTo(renamedFile))
                                                                                                                                  {
                                                                                                                                  adapter.setItem(position,
                                                                                                                                                  renamedFile);
                                                                                                                                  }
                                                                                                                              }
                                                                                                                          }
                                                                                                                      }
                                                                                                                  }, 2).findViewById(R.id.EditText);
                                                    // Prefills the field with the old name so the user
                                                    // edits it rather than typing a new one.
                                                    fileNameEditText.setText(oldName);

                                                    // Returning false reports the long press as not
                                                    // handled to the grid.
                                                    return false;
                                                }
                                            }
        );

        // When the user clicks the gallery item
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                        {
                                            public void onItemClick (AdapterView<?> parent, View view, int position, long id)
                                            {
                                                // Selection lives in the adapter;
                                                // notifyDataSetChanged redraws the grid so the newly
                                                // selected item can be shown as selected.
                                                adapter.setSelectedPosition(position);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
        );
    }


    /**
     * Called when the back button is pressed
     * @param view
     */
    public void onBTBackClick(View view)
    {
        // Finishes without calling setResult, so the caller gets the default result and no
        // filename.
        finish();
    }

    /**
     * Called when the confirm button is pressed
     * @param view
     */
    public void onBTConfirmClick(View view)
    {
        // Reads the adapter back from the grid, which load() set up in onCreate.
        GalleryAdapter adapter = (GalleryAdapter)gridView.getAdapter();
        // Null means no item has been tapped yet.
        final File file = adapter.getSelectedItem();

        if (file == null)
        {
            Toast.makeText(this, R.string.no_file_selected, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Intent resultIntent = new Intent();
            // The caller reads the full path under the "filename" key.
            resultIntent.putExtra("filename", file.getPath());

            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Called when the delete button is pressed
     * @param view
     */
    public void onBTDeleteClick(View view)
    {
        final GalleryAdapter adapter = (GalleryAdapter)gridView.getAdapter();
        final File file = adapter.getSelectedItem();

        if (file == null)
        {
            Toast.makeText(this, R.string.no_file_selected, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Deletion only happens after the user confirms; the text argument of the callback is
            // not used here.
            SimpleDialog.show(this, R.string.delete_selected_item, new SimpleDialog.OnConfirmListener()
            {
                public void onConfirm(String text)
                {
                    // The file is removed from disk first, and then its entry is dropped from the
                    // adapter after the deletion attempt.
                    file.delete();

                    adapter.removeItem(file);
                }
            });
        }
    }

}
