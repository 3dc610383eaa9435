/*
 * Collects search text, a match type and a set of column names for a schema object, then hands the
 * choice to the context it is attached to. newInstance packs the object's columns and current
 * search text into arguments, and onCreate unpacks them into a list of column names and a list of
 * selected names. onCreateView then builds the spinner, column list, text field and all-columns
 * switch from that state. That context must implement SearchListener, which onAttach checks; the
 * search and cancel buttons call it and then dismiss. The listener reads the result through
 * getSearchText, getMatchType and getSelectedColumns, and the first and last of these read views,
 * so they need onCreateView to have run.
 */
package com.ralberia.sqliteprime.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.adapters.ColumnSelectAdapter;
import com.ralberia.sqliteprime.types.MatchType;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.SchemaObject;

import java.util.ArrayList;

public class SearchDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener,  AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Called from onClick before dismiss(), passing this fragment so the listener can read its
     * getters.
     */
    public interface SearchListener {
        void onSearchRequested(SearchDialogFragment fragment);

        void onSearchCancelled(SearchDialogFragment fragment);
    }

    /**
     * Names of all columns in schema order, built once in onCreate; its indexes match the adapter
     * rows that onItemClick receives as positions.
     */
    private ArrayList<String> columns;
    /**
     * Starts holding every name; getSelectedColumns returns it only while the switch is off.
     */
    private ArrayList<String> selectedColumns;
    /**
     * Prefill text, never null after onCreate because null becomes "".
     */
    private String searchText;
    private EditText searchTextInput;
    private SwitchCompat allColumnsSwitch;
    private ListView columnsListView;
    private SearchListener listener;
    private ColumnSelectAdapter columnsAdapter;

    /**
     * Used until onItemSelected replaces it with the enum value at the chosen spinner position.
     */
    private MatchType matchType = MatchType.ANY_PART_OF_FIELD;

    /**
     * The keys COLUMNS and SEARCH_TEXT must match those read back in onCreate. The search text is
     * prefilled from getSearchText().
     */
    public static SearchDialogFragment newInstance(SchemaObject schemaObject) {
        Bundle args = new Bundle();
        // onCreate casts this back to ArrayList<Column>, so the value stored must be that type.
        args.putSerializable("COLUMNS", schemaObject.getColumns() );
        args.putString("SEARCH_TEXT", schemaObject.getSearchText());
        SearchDialogFragment fragment = new SearchDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_search, null );
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_search).setOnClickListener(this);

        // The order of search_match_array must follow MatchType's order, since onItemSelected
        // indexes MatchType.values() by spinner position.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.search_match_array, R.layout.search_match_type_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner_match);
        spinner.setTag("SPINNER_MATCH");
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        // The adapter shares the columns list, so a row position is also an index into columns.
        columnsAdapter = new ColumnSelectAdapter(getActivity(), R.layout.select_columns_listview_item, columns);
        columnsListView = (ListView) view.findViewById(R.id.list_view_search_columns);
        columnsListView.setAdapter(columnsAdapter);
        columnsListView.setOnItemClickListener(this);

        searchTextInput = (EditText) view.findViewById(R.id.search_text_input);
        searchTextInput.setText(searchText);
        // Selects the whole prefilled text so that typing replaces it.
        searchTextInput.setSelection(0,searchTextInput.getText().length());

        allColumnsSwitch = (SwitchCompat) view.findViewById(R.id.switch_all_columns);
        // Set before the listener is attached, so onCheckedChanged does not run here and
        // selectedColumns keeps every name.
        allColumnsSwitch.setChecked(true);
        allColumnsSwitch.setOnCheckedChangeListener(this);
        return view;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails when the context does not implement SearchListener; it is rethrown with a
            // message naming that context.
            listener = (SearchListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + String.valueOf(SearchListener.class));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract column details from arguments
        ArrayList<Column> tableColumns = (ArrayList<Column>) getArguments().getSerializable("COLUMNS");
        // The text may be absent from the arguments, so null is turned into "" below.
        searchText = getArguments().getString("SEARCH_TEXT");
        searchText = searchText == null ? "" : searchText;
        columns = new ArrayList<>();
        // If COLUMNS is missing from the arguments, tableColumns is null and this loop throws.
        for ( Column column : tableColumns  ) {
            columns.add(column.getName());
        }
        // A separate list from columns, so removing a selection leaves the full name list intact.
        selectedColumns = new ArrayList<>();
        for ( String column : columns ) {
            selectedColumns.add(column);
        }
    }

    /**
     * Reads the live field rather than the prefill, so edits made by the user are returned.
     */
    public String getSearchText() {
        return searchTextInput.getText().toString();
    }

    public MatchType getMatchType() {
        return matchType;
    }

    /**
     * Returns the field itself, not a copy, so a caller that changes the list changes the dialog's
     * state.
     */
    public ArrayList<String> getSelectedColumns() {
        if ( allColumnsSwitch.isChecked() ) {
            // If all columns checked, then return list of columns
            return columns;
        } else {
            // If not all columns checked, then return the selected columns
            return selectedColumns;
        }
    }

    // Use a plain dialog with the custom style instead of the default one.
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        return new Dialog(getContext(), R.style.CustomDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window to full width after super.onStart(). This is skipped when
            // getDialog() returns null.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch on hides the list, since every column is then implied; turning it off
        // empties the selection and shows the list so the user picks columns one by one.
        if ( isChecked ) {
            for ( String column : columns ) {
                selectedColumns.add(column);
            }
            columnsListView.setVisibility(View.GONE);
        } else {
            selectedColumns.clear();
            columnsListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel and search each notify the listener and then fall through to dismiss().
        switch (v.getId()) {
        case R.id.btn_cancel:
            listener.onSearchCancelled(this);
            break;
        case R.id.btn_search:
            Log.d(SearchDialogFragment.class.getSimpleName(), "onClick btn_search");
            listener.onSearchRequested(this);
            break;
        default:
            // Other views return here and never reach dismiss().
            return;
        }
        // Runs after the listener callback, so the getters can still read the views during that
        // call.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggle checkbox value
        Log.i(SearchDialogFragment.class.getSimpleName(), "onItemClick");
        // The clicked row's own checkbox is flipped, and the adapter is told too, so its stored
        // state agrees with the box.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        if ( checkBox.isChecked() ) { // Remove
            checkBox.setChecked(false);
            columnsAdapter.setChecked(position, false);
            // Removes the first entry equal to this column's name.
            selectedColumns.remove(columns.get(position));
        } else {    // Add
            checkBox.setChecked(true);
            columnsAdapter.setChecked(position, true);
            selectedColumns.add(columns.get(position));
        }
    }

    // A match type was selected in the spinner
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String tag = (String) parent.getTag();
        // The position indexes the enum directly; for example, position 2 gives START_OF_FIELD,
        // and a position past the last value throws.
        matchType = MatchType.values()[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onResume() {
        super.onResume();
        // Do this to regain focus for the search edit text field

        //FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM both seem to have to be set in order for a dialog
        //to be focusable when a keyboard is visible
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        //keeps the keyboard shown while the dialog is visible
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Give search text edit view focus
        searchTextInput.requestFocus();
    }

}
