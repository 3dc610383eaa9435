/*
 * Lists the database's triggers on one page of the database screen and lets the user view a
 * trigger's DDL or drop it. A tap and both context-menu actions turn a list position into a
 * trigger name through the adapter, then pass that name with the TRIGGER type to the inherited
 * presenter. onItemMenu stores the position in selectedPosition before the menu opens, and
 * onContextItemSelected later reads that field, so the two run as a pair. The list is fetched
 * again from the presenter on every resume.
 */
package com.ralberia.sqliteprime.sections.view_database;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.adapters.BaseItemAdapter;
import com.ralberia.sqliteprime.adapters.DatabaseTriggersAdapter;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.schema.TriggerDef;

public class TriggersPageFragment extends DatabasePageFragment<TriggerDef, DatabaseTriggersAdapter.TriggersViewHolder>
    implements BaseItemAdapter.BaseItemListener
{

    /**
     * Position whose menu was opened last; it stays -1 until onItemMenu runs.
     */
    private int selectedPosition = -1;

    public TriggersPageFragment(){}

    /**
     * Casts the host activity to DatabaseActivity, so this works only while the fragment is
     * attached to that activity.
     */
    private void showError(String msg) {
        DatabaseActivity context = (DatabaseActivity) getActivity();
        context.showInfoFragment("Error", "Something went wrong", msg);
    }

    public static TriggersPageFragment newInstance() {
        return new TriggersPageFragment();
    }

    private void deleteTrigger(int position) {
        presenter.dropObject(SchemaObject.ObjectType.TRIGGER, getTriggerName(position));
    }

    /**
     * Reads the name from the adapter's item, so the position must lie within the adapter's
     * current items.
     */
    private String getTriggerName(int position) {
        return adapter.getItem(position).getName();
    }

    @Override
    public void onItemMenu(View view, int position) {
        // The menu actions later read this field, so it is set before the menu is shown.
        selectedPosition = position;

        // registers the view for its context menu
        registerForContextMenu(view);
        view.showContextMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks this page's list with the tag 4, while the views page uses 2.
        recyclerView.setTag(4);

        setAdapter(new DatabaseTriggersAdapter(this));
    }

    /**
     * Hands the string unchanged to the adapter, which decides what it matches and removes.
     */
    public void removeItem(String query) {
        adapter.removeItem(query);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The menu info is read but not used; both actions use selectedPosition instead.
        switch(item.getItemId()) {
            case R.id.action_show_trigger_ddl: {
                showItemDdl(selectedPosition);
                return true;
            }
            case R.id.action_delete_trigger: {
                deleteTrigger(selectedPosition);
                return true;
            }
            // Items this page does not handle go to the superclass, and its result is returned.
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void showItemDdl(int position) {
        presenter.loadDdl(SchemaObject.ObjectType.TRIGGER, getTriggerName(position));
    }

    @Override
    public void onItemClick(int position) {
        // Only SQLiteException is turned into an error dialog. Any other exception from showItemDdl
        // propagates.
        try {
            showItemDdl(position);
        } catch (SQLiteException ex) {
            showError(ex.getMessage());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds the trigger entries after the superclass has set up the menu.
        getActivity().getMenuInflater().inflate(R.menu.database_trigger_menu, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every call reloads the trigger list through the presenter.
        presenter.loadTriggers();
    }

}
