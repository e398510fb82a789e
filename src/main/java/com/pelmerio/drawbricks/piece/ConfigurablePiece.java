package com.pelmerio.drawbricks.piece;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

/**
 * Piece base class for configurable pieces.
 */
public abstract class ConfigurablePiece extends Piece implements BaseConfigurablePiece {

    /**
     * The saved values of the state.
     */
    private ContentValues savedValues;

    /**
     * The configurable values of the piece.
     */
    protected final ContentValues values = new ContentValues();

    /**
     * Define if the content dialog must be automatically shown on piece selection.
     */
    protected boolean showContentDialogOnPieceSelection = true;

    /**
     * Define if the settings tool must be automatically selected on piece selection.
     */
    protected boolean useSettingsTool = false;

    /**
     * Constructor for serialization/initialization of configurable pieces.
     *
     * @param helper      the piece helper.
     * @param resetValues the boolean to define if the values must be reset or not.
     */
    public ConfigurablePiece(PieceHelper helper, boolean resetValues) {
        // reset() runs inside the constructor, so a subclass override executes before that
        // subclass's own field initializers have run.
        super(helper);
        if (resetValues)
            reset();
    }

    /**
     * Constructor for serialization/initialization of configurable pieces.
     *
     * @param helper the piece helper.
     */
    public ConfigurablePiece(PieceHelper helper) {
        this(helper, true);
    }

    /**
     * Loads the piece values.
     *
     * @param values the piece values.
     */
    @Override
    public void load(ContentValues values) {
        // A null argument leaves both the current values and any saved state untouched.
        if (values == null)
            return;
        // Clearing first means keys missing from the loaded values do not survive, and any pending
        // saved state is dropped.
        reset();
        this.values.putAll(values);
    }

    /**
     * Saves the current state so it can be restored later.
     *
     * @return a reference to this instance.
     */
    public ConfigurablePiece saveState() {
        // Takes a clone so that later edits to values cannot alter the snapshot.
        savedValues = values.clone();
        return this;
    }

    /**
     * Restores the previously saved state.
     *
     * @return a reference to this instance.
     */
    public ConfigurablePiece restoreState() {
        if (savedValues != null) {
            // This merges rather than replaces, so keys added after saveState stay. The snapshot
            // is used up, so a second restore does nothing.
            values.putAll(savedValues);
            savedValues = null;
        }
        return this;
    }

    /**
     * @return the piece values.
     */
    public ContentValues getValues() {
        return values;
    }

    /**
     * Resets the piece values to its initial state.
     */
    @Override
    public void reset() {
        // Also drops the snapshot, so a later restoreState has nothing to apply.
        values.clear();
        savedValues = null;
    }

    /**
     * @return true if this piece must display the content dialog on selection.
     */
    public boolean isShowContentDialogOnPieceSelection() {
        return showContentDialogOnPieceSelection;
    }

    /**
     * @return true if this piece must use the settings tool on selection.
     */
    @Override
    public boolean isUseSettingsTool() {
        return useSettingsTool;
    }

    /**
     * Triggered when some piece setting has changed.
     *
     * @param instance the piece instance.
     */
    @Override
    public void onConfigChanged(PieceView instance) {
        // Stores a copy so the instance attribute keeps this configuration even if values change
        // afterwards.
        instance.setAttribute("config", values.clone());
        MainActivity activity = helper.getActivity();
        if (activity != null) {
            activity.render();
        }
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable itemsSelectionListener) {
        // By default the piece has no content dialog.
        return null;
    }

    /**
     * By default a scale change yields no new values.
     */
    public ContentValues onScaleChange(ContentValues data, Vector3 scale) {
        return null;
    }

    /**
     * Configures a field for sync with the values.
     *
     * @param view        the view.
     * @param values      the piece values.
     * @param runnable    the runnable.
     */
    private static void setupConfigurableField(View view, ContentValues values, Runnable runnable) {
        if (view.getTag() == null)
            return;
        // The tag has the form "key" or "key|fallback", split at the first pipe, e.g.
        // "size-1|{32,16}". Views without a tag are skipped.
        String data = view.getTag().toString();
        String fallback = null;
        if (data.contains("|")) {
            int pipeIndex = data.indexOf("|");
            fallback = data.substring(pipeIndex + 1).trim();
            data = data.substring(0, pipeIndex).trim();
        }
        // This is non-null only for a brace-wrapped fallback. Scalar fallbacks are parsed per
        // widget type below.
        float[] fallbackValues = parseFallbackArray(fallback);
        final String key = data;
        if (view instanceof NumberPicker) {
            NumberPicker numberPicker = (NumberPicker) view;
            // A dash selects one element of a float array, as "name-index". Only the first two
            // parts after splitting are used.
            if (data.contains("-")) {
                final String[] dataArr = data.split("\\-");
                // With no stored array and no array fallback, the picker keeps its own value.
                if (values.containsKey(dataArr[0]) || fallbackValues != null) {
                    float[] array = values.getFloatArray(dataArr[0], fallbackValues);
                    numberPicker.setValue(array[Integer.parseInt(dataArr[1])]);
                }
            } else {
                // For a plain key the fallback must be a plain number. A brace list here makes
                // parseFloat throw.
                numberPicker.setValue(values.getFloat(data, fallback != null ? Float.parseFloat(fallback) : 0));
            }
            // The listener is attached only after the initial value is set, so filling the field
            // neither writes back nor runs the runnable.
            if (runnable != null) {
                numberPicker.setOnValueChangeListener((picker, value) -> {
                    if (key.contains("-")) {
                        final String[] dataArr = key.split("\\-");
                        // The array is seeded from a clone, so edits never write into the fallback
                        // array that every later callback shares.
                        if (!values.containsKey(dataArr[0]) && fallbackValues != null)
                            values.put(dataArr[0], fallbackValues.clone());
                        float[] array = values.getFloatArray(dataArr[0]);
                        if (array != null) {
                            array[Integer.parseInt(dataArr[1])] = value;
                            // The array is written back so that the stored entry is this array.
                            values.put(dataArr[0], array);
                        }
                    } else {
                        values.put(key, value);
                    }
                    runnable.run();
                });
            }
        } else if (view instanceof ComboBox) {
            ComboBox comboBox = (ComboBox) view;
            comboBox.setSelectedItem(values.getInt(data, fallback != null ? Integer.parseInt(fallback) : 0));
            if (runnable != null) {
                comboBox.setOnItemSelectedListener(item -> {
                    // This stores the item's id, not its position in the list.
                    values.put(key, item.id);
                    runnable.run();
                });
            }
        } else if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            checkBox.setChecked(values.getBoolean(data, fallback != null ? Boolean.parseBoolean(fallback) : false));
            if (runnable != null) {
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    values.put(key, isChecked);
                    runnable.run();
                });
            }
        } else if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            if (data.contains("-")) {
                final String[] dataArr = data.split("\\-");
                if (values.containsKey(dataArr[0]) || fallbackValues != null) {
                    float[] array = values.getFloatArray(dataArr[0], fallbackValues);
                    seekBar.setValue(array[Integer.parseInt(dataArr[1])]);
                }
            } else {
                seekBar.setValue(values.getFloat(data, fallback != null ? Float.parseFloat(fallback) : 0));
            }
            if (runnable != null) {
                seekBar.setOnValueChangeListener((bar, value) -> {
                    if (key.contains("-")) {
                        final String[] dataArr = key.split("\\-");
                        if (!values.containsKey(dataArr[0]) && fallbackValues != null)
                            values.put(dataArr[0], fallbackValues.clone());
                        float[] array = values.getFloatArray(dataArr[0]);
                        if (array != null) {
                            array[Integer.parseInt(dataArr[1])] = value;
                            values.put(dataArr[0], array);
                        }
                    } else {
                        values.put(key, value);
                    }
                    runnable.run();
                });
            }
        } else if (view instanceof SelectableButtonGroup) {
            SelectableButtonGroup selectableButtonGroup = (SelectableButtonGroup) view;
            Object selectableButtonTagItems = selectableButtonGroup.getTag(R.id.selectable_button_group_items_tag);
            // With a String[] under the items tag, the item text is stored; otherwise the selected
            // position is stored.
            String[] items = selectableButtonTagItems instanceof String[] ? (String[]) selectableButtonTagItems : null;
            if (items != null) {
                String value = values.getString(data, fallback);
                for (int i = 0; i < items.length; i++) {
                    // If the stored text matches no item, the current selection is left as it is.
                    if (items[i].equals(value)) {
                        selectableButtonGroup.setSelectedPosition(i);
                        break;
                    }
                }
            } else {
                selectableButtonGroup.setSelectedPosition(values.getInt(data, fallback != null ? Integer.parseInt(fallback) : 0));
            }
            if (runnable != null) {
                selectableButtonGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        values.put(key, items != null ? items[position] : position);
                        runnable.run();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        }
    }

    /**
     * Configures all the fields in a dialog.
     *
     * @param dialog     the dialog.
     * @param viewIds    the view ids.
     * @param values     the piece values.
     * @param runnable   the runnable.
     */
    protected static void setupConfigurableFields(Dialog dialog, int[] viewIds, ContentValues values, Runnable runnable) {
        for (int id : viewIds) {
            View view = dialog.findViewById(id);
            // Only the direct children of a container are bound. SelectableButtonGroup is a
            // ViewGroup but is bound as one field.
            if (view instanceof ViewGroup && !(view instanceof SelectableButtonGroup)) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    setupConfigurableField(child, values, runnable);
                }
            } else {
                setupConfigurableField(view, values, runnable);
            }
        }
        // Runs once after binding, so the caller reacts to the initial values.
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Transforms a string into a fallback array.
     *
     * @param data the input data.
     * @return the fallback array.
     */
    private static float[] parseFallbackArray(String data) {
        float[] fallbackValues = null;
        // Only the "{a,b,...}" form gives an array; null or any other text gives null. parseFloat
        // ignores surrounding spaces, so "{32, 16}" gives [32, 16].
        if (data != null && data.startsWith("{") && data.endsWith("}")) {
            data = data.replace("{", "")
                    .replace("}", "")
                    .trim();
            String[] items = data.split(",");
            fallbackValues = new float[items.length];
            for (int i = 0; i < fallbackValues.length; i++)
                fallbackValues[i] = Float.parseFloat(items[i]);
        }
        return fallbackValues;
    }
}
