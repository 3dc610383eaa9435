/*
 * Lets the user pick tables from the database schema of the host QueryActivity and returns their
 * names to that activity. onAttach requires the activity to implement TableSelectionListener.
 * onCreateView combines the database objects and details into one list for SelectTablesAdapter.
 * The expand-all and select-all buttons flip a local flag, relabel themselves and tell the
 * adapter. Insert passes the checked table names and the parentheses switch state to the listener
 * and then dismisses, while cancel only dismisses.
 */
package com.ralberia.sqliteprime.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Switch;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.adapters.SelectTablesAdapter;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.sections.query_creation.QueryActivity;

import java.util.ArrayList;
import java.util.List;

public class InsertTablesDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Assigned in onAttach. A host without the interface fails there, so it is set whenever the
     * fragment is attached.
     */
    TableSelectionListener listener;
    private int screenHeight;
    private View rootView;

    private Switch includeParenthesesSwitch;
    private Button expandAllButton;
    private Button selectAllButton;

    private SelectTablesAdapter adapter;

    /**
     * Starts true, unlike selection, so the first press collapses everything and relabels the
     * button to expand all.
     */
    private boolean expanded = true;
    private boolean selected = false;

    /**
     * The label shows the action the next press will take. For example, after collapsing it reads
     * expand all.
     */
    private void toggleExpandAll() {
        expanded = !expanded;
        expandAllButton.setText(expanded ? R.string.toggle_button_action_collapse_all : R.string.toggle_button_action_expand_all);
        adapter.setExpanded(expanded);
    }

    /**
     * The first press checks every table and relabels the button to unselect all. The next press
     * unchecks them all.
     */
    private void toggleSelectAll() {
        selected = !selected;
        selectAllButton.setText(selected ? R.string.toggle_button_action_unselect_all : R.string.toggle_button_action_select_all);
        adapter.setAllChecked(selected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_insert_tables, container, false);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_insert).setOnClickListener(this);

        includeParenthesesSwitch = (Switch) rootView.findViewById(R.id.switch_include_parentheses);

        expandAllButton = (Button) rootView.findViewById(R.id.toggle_expand_all);
        expandAllButton.setOnClickListener(this);

        selectAllButton = (Button) rootView.findViewById(R.id.toggle_select_all);
        selectAllButton.setOnClickListener(this);

        // The host must be a QueryActivity, or this cast throws. Objects come first, then details,
        // in the list the adapter shows.
        Database database = ((QueryActivity)getActivity()).getDatabase();
        List<SchemaObject> allData = new ArrayList<>();
        allData.addAll(database.getObjects());
        allData.addAll(database.getDetails());

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Unlike the column dialog, this adapter is also given the context.
        adapter = new SelectTablesAdapter(getContext(), allData);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (TableSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement InsertTablesFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain styled Dialog is returned, and DialogFragment puts the inflated view inside it.
        return new Dialog(getContext(), R.style.CustomDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_insert:
                boolean includeParentheses = includeParenthesesSwitch.isChecked();
                // The adapter reports only the names of checked tables. The switch is read at the
                // moment insert is pressed.
                listener.onInsertTables(adapter.getCheckedTableNames(), includeParentheses);
                // Fall through to dismiss the dialog after inserting

            case R.id.btn_cancel:
                // Cancel dismisses without calling the listener.
                dismiss();
                break;

            case R.id.toggle_expand_all:
                toggleExpandAll();
                break;

            case R.id.toggle_select_all:
                toggleSelectAll();
                break;
        }
    }

    public interface TableSelectionListener {
        /**
         * tableNames holds the checked tables in the order the adapter reports them.
         */
        void onInsertTables(List<String> tableNames, boolean includeParentheses);
    }
}
