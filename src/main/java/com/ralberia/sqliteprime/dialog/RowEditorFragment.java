/*
 * Shows one column of a table row at a time in a dialog, either read-only or editable, and lets
 * the user step through the columns with the positive and negative buttons. Arguments are read in
 * onAttach, after the listener is resolved, because the original row values come from that
 * listener; onCreateDialog then builds the views and refreshField fills them for the current
 * columnIndex. While editing, each move stores the on-screen value into changedValues, keyed by
 * column index, keeping only values that differ from the originals, while nullFlags records which
 * columns are shown as NULL. Closing hands a non-empty changedValues to the listener; read mode
 * instead offers copying the shown value to the clipboard.
 */
package com.ralberia.sqliteprime.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.CellRenderer;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.sections.view_data.ManagerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State is spread over fields filled at different lifecycle points: arguments and listener in
 * onAttach, views and renderer in onCreateDialog, button handlers in the show listener, so view
 * fields are null until onCreateDialog has run.
 */
public class RowEditorFragment extends DialogFragment {
    /**
     * Bundle keys written by newInstance and read back by readArguments; both sides must use the
     * same constants.
     */
    private static final String ACTION_TYPE_KEY = "ACTION_TYPE";
    private static final String WITHOUT_ROWID_TABLE_KEY = "WITHOUT_ROWID_TABLE";
    private static final String COLUMNS_KEY = "COLUMNS";
    private static final String COLUMN_INDEX_KEY = "COLUMN_INDEX";

    private TextView nameView;
    private TextView typeView;
    private TextView primaryKeyView;
    private EditText valueEditor;
    private CheckBox nullCheckBox;

    private String actionType;
    private boolean withoutRowid;
    private ArrayList<Column> columns;
    private int columnIndex;
    /**
     * Row values as returned by the listener, indexed like columns; a null entry means the stored
     * value is NULL.
     */
    private List<String> originalValues;
    /**
     * One flag per column telling refreshField to show that field as NULL; seeded from the
     * original nulls and changed when the NULL checkbox is toggled.
     */
    private boolean[] nullFlags;
    /**
     * Value refreshField chose for the current column, null when shown as NULL; storeCurrentValue
     * checks it to keep a blob untouched.
     */
    private String currentValue;
    /**
     * Pending edits by column index: a key mapped to null means set to NULL, and a missing key
     * means unchanged.
     */
    private Map<Integer, String> changedValues;
    RowFieldEditorDialogListener listener;
    private CellRenderer cellFormatter;
    /**
     * Created only in the edit modes, together with the NULL checkbox it listens to.
     */
    private NullSwitchListener nullSwitchListener;

    /**
     * Everything is passed through the arguments Bundle, so it is available again when the
     * fragment is recreated; columns is stored as a Serializable and cast back in readArguments.
     */
    public static RowEditorFragment newInstance(
            String actionType,
            boolean withoutRowidTable,
            ArrayList<Column> columns,
            int columnIndex) {
        Bundle args = new Bundle();
        args.putString(ACTION_TYPE_KEY, actionType);
        args.putBoolean(WITHOUT_ROWID_TABLE_KEY, withoutRowidTable);
        args.putSerializable(COLUMNS_KEY, columns);
        args.putInt(COLUMN_INDEX_KEY, columnIndex);

        RowEditorFragment fragment = new RowEditorFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * An empty or null declared type gets the no-type label before the affinity is checked;
     * otherwise affinity codes 1 to 4 map to the integer, real, text and blob labels and any other
     * code to the none label.
     */
    private String typeLabel(Column col) {
        int labelResId;
        if (TextUtils.isEmpty(col.getType())) {
            labelResId = R.string.field_no_type;
        } else {
            switch (col.getAffinity()) {
                case 1:
                    labelResId = R.string.data_type_integer;
                    break;
                case 2:
                    labelResId = R.string.data_type_real;
                    break;
                case 3:
                    labelResId = R.string.data_type_text;
                    break;
                case 4:
                    labelResId = R.string.data_type_blob;
                    break;
                default:
                    labelResId = R.string.data_type_none;
            }
        }
        return getString(labelResId);
    }

    /**
     * Run from the show listener because getButton only returns buttons once the dialog is shown;
     * setting click listeners directly on the buttons replaces AlertDialog's default handler, so a
     * press no longer dismisses the dialog by itself.
     */
    private void setupButtons(AlertDialog dialog) {
        switch (actionType) {
            case "action_modify_row":
            case "action_new_row": {
                dialog.setTitle(R.string.dialog_title_edit_row);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this::onNextClicked);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(this::onPreviousClicked);
                Button confirmButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                confirmButton.setOnClickListener(this::onCloseClicked);
                // initialize the last button label
                if (actionType.equals("action_modify_row")) {
                    confirmButton.setText(R.string.dialog_btn_save);
                } else if (actionType.equals("action_new_row")) {
                    confirmButton.setText(R.string.dialog_btn_done);
                }
                break;
            }
            // Read mode reuses the buttons: the positive button copies, the neutral one closes and
            // the negative one is hidden.
            default: { // view row
                dialog.setTitle(R.string.dialog_title_read_row);
                Button confirmButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                confirmButton.setText(R.string.dialog_btn_close);
                confirmButton.setOnClickListener(this::onCloseClicked);
                Button copyButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                copyButton.setText(R.string.dialog_btn_copy);
                copyButton.setOnClickListener(this::onCopyClicked);
                Button previousButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                previousButton.setVisibility(View.INVISIBLE);
                // Read mode keeps the text selectable while blocking input, so part of a value can
                // still be selected.
                setupReadOnlyValue();
                break;
            }
        }
    }

    /**
     * The dialog is captured from onCreateDialog so its AlertDialog getButton can be used; the
     * interface argument is not needed.
     */
    private void onDialogShown(AlertDialog dialog, DialogInterface dialogInterface) {
        setupButtons(dialog);
    }

    /**
     * Returning true marks every key event as handled, so the read-only editor never acts on typed
     * keys.
     */
    private static boolean consumeKey(View v, int keyCode, KeyEvent event) {
        // consume key to let this view not handle it
        return true;
    }

    /**
     * Copies the editor's text, which for a blob or NULL is the renderer's label rather than the
     * data; the dialog is dismissed whether or not the clipboard service was available, without
     * calling onFieldClosed.
     */
    private void copyValueToClipboard() {
        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Field value", valueEditor.getText().toString());
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(),
                    getString(R.string.info_message_copied_to_clipboard),
                    Toast.LENGTH_SHORT).show();
            getDialog().dismiss();
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.error_message_cant_copy_clipboard_unavailable),
                    Toast.LENGTH_SHORT).show();
            getDialog().dismiss();
        }
    }

    /**
     * TYPE_NULL stops the soft keyboard from editing, and the key listener swallows hardware keys.
     */
    private void setupReadOnlyValue() {
        valueEditor.setInputType(InputType.TYPE_NULL);
        valueEditor.setTextIsSelectable(true);
        valueEditor.setOnKeyListener((v, keyCode, event) -> consumeKey(v, keyCode, event));
    }

    /**
     * In the edit modes the current value is stored first, so nothing typed is lost when
     * refreshField shows another column. On the last column the dialog is dismissed through this
     * path without calling commitChanges.
     */
    private void goToNextColumn() {
        if (actionType.equals("action_modify_row") ||
                actionType.equals("action_new_row")) {
            storeCurrentValue();
        }
        if (columnIndex < columns.size() - 1) {
            ++columnIndex;
            updateButtons();
            refreshField();
        } else {
            getDialog().dismiss();
        }
    }

    /**
     * On column 0 the value is still stored, but the field and buttons stay as they are.
     */
    private void goToPreviousColumn() {
        if (actionType.equals("action_modify_row") ||
                actionType.equals("action_new_row")) {
            storeCurrentValue();
        }
        if (columnIndex > 0) {
            --columnIndex;
            updateButtons();
            refreshField();
        }
    }

    /**
     * Stores the field on screen first, since it may hold an edit no column move has saved yet;
     * when no column differs from its original the listener is not called.
     */
    private void commitChanges() {
        storeCurrentValue();
        if (!changedValues.isEmpty()) {
            listener.onChangesSaved(changedValues);
        }
    }

    private void dismissDialog() {
        getDialog().dismiss();
    }

    /**
     * Selecting the whole text lets the next typed characters replace it.
     */
    private void selectValueText() {
        valueEditor.setSelection(0, valueEditor.getText().length());
    }

    /**
     * Records only differences from the original. Example: original "5", user types "7" gives {i:
     * "7"}; typing "5" again removes the entry; ticking NULL on an original "5" stores {i: null},
     * while ticking it on an original NULL removes the entry.
     */
    private void storeCurrentValue() {
        String originalValue = originalValues.get(columnIndex);
        String value = nullCheckBox.isChecked() ? null : valueEditor.getText().toString();
        // A blob is shown as its label: while the label is left as it is, the blob stays.
        if ("<blob>".equals(currentValue)
                && cellFormatter.labelFor(currentValue).toString().equals(value)) {
            value = currentValue;
        }

        if (value == null) {
            if (originalValue != null) {
                changedValues.put(columnIndex, null);
            } else {
                changedValues.remove(columnIndex);
            }
        } else {
            if (originalValue == null || !value.equals(originalValue)) {
                changedValues.put(columnIndex, value);
            } else {
                // if we're back to the originalValue, remove any previous value
                changedValues.remove(columnIndex);
            }
        }
    }

    /**
     * Must run after listener is set, because the original values are fetched from it; onAttach
     * keeps that order.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args == null) {
            Log.e("RowEditorFragment", "onCreateDialog: mTableInfo is null");
            dismiss();
        }

        actionType = args.getString(ACTION_TYPE_KEY);
        withoutRowid = args.getBoolean(WITHOUT_ROWID_TABLE_KEY);
        // see what the cast warning is on IDE, this is fine
        columns = (ArrayList<Column>) args.getSerializable(COLUMNS_KEY);
        columnIndex = args.getInt(COLUMN_INDEX_KEY);
        // listener must already be assigned, so onAttach sets it before calling this method.
        originalValues = listener.getOriginalValues();
        // A fresh map on each attach, so pending edits start empty.
        changedValues = new HashMap<>();
        // copy null (indeterminate) flags to know which fields must be edited as nulls
        nullFlags = new boolean[columns.size()];
        // Each original null sets its flag, so those fields open with the NULL box ticked.
        for (int i = 0; i < originalValues.size(); ++i) {
            if (originalValues.get(i) == null) {
                nullFlags[i] = true;
            }
        }
    }

    /**
     * Sets the window to keep the keyboard hidden and also hides any keyboard already shown for
     * the editor's window.
     */
    private void hideKeyboard() {
        Window currentWindow = getDialog().getWindow();
        if (currentWindow != null) {
            currentWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(valueEditor.getWindowToken(), 0);
        }
    }

    /**
     * Run from onActivityCreated; onStart follows and switches to hideKeyboard in read mode.
     */
    private void allowSoftInput() {
        Window currentWindow = getDialog().getWindow();
        if (currentWindow != null) {
            currentWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * The listener is told before the move, while columnIndex still points at the column being
     * left.
     */
    private void onNextClicked(View v) {
        listener.onFieldConfirmed(this);
        goToNextColumn();
    }

    private void onPreviousClicked(View v) {
        listener.onFieldConfirmed(this);
        goToPreviousColumn();
    }

    /**
     * The switch has no break but nothing follows it, so both edit modes commit; onChangesSaved,
     * when called, comes before the dismiss and onFieldClosed comes last.
     */
    private void onCloseClicked(View v) {
        switch (actionType) {
            case "action_modify_row":
            case "action_new_row":
                commitChanges();
        }
        dismissDialog();
        listener.onFieldClosed(this);
    }

    private void onCopyClicked(View v) {
        copyValueToClipboard();
    }

    /**
     * Only reached for user taps, because refreshField turns listening off while it sets the box
     * itself; refreshing then shows the field as NULL or as its changed, original or empty value.
     */
    private void onNullToggled(boolean checked) {
        Log.d("RowEditorFragment", "onNullCheckBoxChanged -> checked: " + checked);
        nullFlags[columnIndex] = checked;
        refreshField();
    }

    /*
     * Lifecycle methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only delegates; the content comes from the dialog built in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The listener is resolved before readArguments because readArguments reads the original
     * values from it.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        String message;
        // The fragment tagged "form_fragment" takes precedence as the listener; the activity is used only
        // when it is absent.
        Fragment fragment = getFragmentManager().findFragmentByTag(ManagerActivity.FORM_FRAGMENT_TAG);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // without a form fragment, the activity is the listener
            listener = (fragment != null) ?
                    (RowFieldEditorDialogListener) fragment :
                    (RowFieldEditorDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The rethrown exception names the fragment or activity that was expected to implement
            // the interface.
            message = (fragment != null) ? fragment.toString() : getActivity().toString();
            message += " must implement RowFieldEditorDialogListener";
            throw new ClassCastException(message);
        }
        readArguments();
    }

    /*
     * refresh field contents depending on their actual value, null status, etc.
     */
    public void refreshField() {
        // choose correct values depending on editing mode
        if (actionType.equals("action_modify_row") ||
                actionType.equals("action_new_row")) {
            // stop reacting to nullCheckBox while it is updated here
            nullSwitchListener.disableListening();

            // nullFlags decides NULL first; otherwise a changed value wins over the original.
            // changedValues.get returns null both for a missing key and for a stored null, and
            // both fall back to the original.
            boolean isFieldNull = nullFlags[columnIndex];
            currentValue = isFieldNull ?
                    null : // if field is null, then value should be null
                    (changedValues.get(columnIndex) != null) ?
                            changedValues.get(columnIndex) : // else, pick changed values first
                            originalValues.get(columnIndex); // unchanged value otherwise
            // Example: an original NULL whose NULL box was just unticked has no changed text, so
            // it opens as an empty string rather than as NULL.
            if (!isFieldNull && currentValue == null) // null changed to empty string
                currentValue = "";

            if (currentValue != null) {
                // Blobs show the renderer's label and, unlike plain values, are not preselected.
                if (currentValue.equals("<blob>")) {
                    valueEditor.setText(cellFormatter.labelFor(currentValue));
                } else {
                    valueEditor.setText(currentValue);
                    selectValueText();
                }
                nullCheckBox.setChecked(false);
                valueEditor.setEnabled(true);
            } else {
                // currentValue is null here, so the renderer's label for null is shown with the
                // editor disabled.
                valueEditor.setText(cellFormatter.labelFor(currentValue));
                nullCheckBox.setChecked(true);
                valueEditor.setEnabled(false);
            }

            // Listening is restored so later user taps reach onNullToggled.
            nullSwitchListener.enableListening();
        } else { // view row contents
            // Read mode ignores nullFlags and changedValues and shows only the original values.
            currentValue = originalValues.get(columnIndex);
            if (currentValue != null) {
                if (currentValue.equals("<blob>")) {
                    valueEditor.setText(cellFormatter.labelFor(currentValue));
                } else {
                    valueEditor.setText(currentValue);
                }
                valueEditor.setEnabled(true);
            } else {
                valueEditor.setText(cellFormatter.labelFor(currentValue));
                valueEditor.setEnabled(false);
            }
        }

        // Name, type label and primary-key marker are set the same way in every mode.
        Column currentColumn = columns.get(columnIndex);
        nameView.setText(currentColumn.getName());
        typeView.setText(typeLabel(currentColumn));
        boolean isColumnPrimaryKey = currentColumn.getPrimaryKey();
        primaryKeyView.setVisibility(isColumnPrimaryKey ?
                View.VISIBLE :
                View.INVISIBLE);
    }

    /**
     * Called from onStart and after every move; Previous is hidden on column 0.
     */
    public void updateButtons() {
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog() may return null before the dialog exists, in which case nothing is updated.
        if (dialog != null) {
            Button nextButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button previousButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // button visibility management
            if (columnIndex == 0) {
                previousButton.setVisibility(View.INVISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
            }

            // In the edit modes the positive button is hidden on the last column, leaving the
            // neutral one to finish; in read mode the positive button stays visible there.
            if (columnIndex == columns.size() - 1 &&
                    (actionType.equals("action_new_row") || actionType.equals("action_modify_row"))) {
                // Example: with 3 columns, index 2 hides Next in the edit modes, leaving the
                // neutral button to finish.
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // columns and actionType are already set here because onAttach runs before the dialog is
        // created.
        cellFormatter = new CellRenderer(getActivity(), columns);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edit_row_field, null);

        nameView = dialogView.findViewById(R.id.field_name);
        typeView = dialogView.findViewById(R.id.field_type);
        primaryKeyView = dialogView.findViewById(R.id.field_primary_key);
        valueEditor = dialogView.findViewById(R.id.field_value);
        nullCheckBox = dialogView.findViewById(R.id.null_switcher);

        // In read mode the checkbox keeps its layout visibility and nullSwitchListener stays null;
        // refreshField's read branch never uses it.
        if (actionType.equals("action_modify_row") ||
                actionType.equals("action_new_row")) {
            nullCheckBox.setVisibility(View.VISIBLE);
            nullSwitchListener = new NullSwitchListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isListening()) {
                        onNullToggled(isChecked);
                    }
                }
            };

            nullCheckBox.setOnCheckedChangeListener(nullSwitchListener);
        }


        // setup data
        refreshField();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlert);
        builder.setView(dialogView);
        // dialog buttons will be setup in onDialogShown()
        builder.setPositiveButton(R.string.dialog_btn_next, null);
        builder.setNegativeButton(R.string.dialog_btn_prev, null);
        builder.setNeutralButton(R.string.dialog_btn_save, null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface ->
                onDialogShown(dialog, dialogInterface));
        // A touch outside does not dismiss, so edits are only left through the buttons; the back
        // key is not affected by this call.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        allowSoftInput();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read mode hides the keyboard because its editor accepts no input; updateButtons then
        // runs when the dialog exists.
        if (!actionType.equals("action_modify_row") && !actionType.equals("action_new_row")) {
            hideKeyboard();
        }
        updateButtons();
    }

    /**
     * getOriginalValues must return values indexed like the columns; onFieldConfirmed is called
     * before each move, onChangesSaved only with a non-empty map, and onFieldClosed after the
     * dialog is dismissed.
     */
    public interface RowFieldEditorDialogListener {
        List<String> getOriginalValues();
        void onFieldConfirmed(RowEditorFragment dialog);
        void onChangesSaved(Map<Integer, String> changedValues);
        void onFieldClosed(RowEditorFragment dialog);
    }

    /**
     * listening starts true; the empty onCheckedChanged is overridden by the instance created in
     * onCreateDialog.
     */
    class NullSwitchListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Read in the checkbox callback; refreshField sets it false while it changes the box and
         * true afterwards.
         */
        boolean listening = true;

        void enableListening() {
            listening = true;
        }

        void disableListening() {
            listening = false;
        }

        boolean isListening() {
            return listening;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        }
    }
}
