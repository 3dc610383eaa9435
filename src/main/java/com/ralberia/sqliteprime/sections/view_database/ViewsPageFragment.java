/*
 * Lists the database's views on one page of the database screen. A tap on a view first asks the
 * presenter whether the view still exists and then opens ManagerActivity on it. The context menu
 * offers the view's DDL or dropping the view. Menu actions get names through the adapter using the
 * position saved in selectedPosition, but a tap reads the inherited items list. Failures from the
 * existence check become numeric codes that showTableError turns into an info dialog, and the list
 * is reloaded from the presenter on every resume.
 */
package com.ralberia.sqliteprime.sections.view_database;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.adapters.BaseItemAdapter;
import com.ralberia.sqliteprime.adapters.DatabaseViewsAdapter;
import com.ralberia.sqliteprime.exceptions.PlainException;
import com.ralberia.sqliteprime.schema.SchemaDetail;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.sections.view_data.ManagerActivity;

public class ViewsPageFragment extends DatabasePageFragment<SchemaDetail, DatabaseViewsAdapter.ViewsViewHolder>
        implements BaseItemAdapter.BaseItemListener
{
    /**
     * Position whose menu was opened last; it stays -1 until onItemMenu runs.
     */
    private int selectedPosition = -1;

    public ViewsPageFragment(){}

    /**
     * Code 1 replaces both texts with a fixed "not opened" heading and a reopen hint. Code 2
     * passes a null heading with the caller's message. Code 3 adds a "Table is missing" heading.
     * Any other code returns without showing a dialog.
     */
    private void showTableError(int errorCode, String errorMsg) {
        String mainMsg = null;
        DatabaseActivity context = (DatabaseActivity) getActivity();

        switch (errorCode) {
            case 1: {
                mainMsg = "Database is not opened";
                errorMsg = "Returning to Main Screen and reopening the database could solve this error.";
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                mainMsg = "Table is missing";
                break;
            }
            default: return;
        }
        context.showInfoFragment("Error", mainMsg, errorMsg);
    }

    private void openManager(SchemaObject info) {
        // The extras carry the source marker, the inherited database info and the chosen object
        // under the keys SOURCE, DATABASE_INFO and TABLE_INFO, which the started activity receives
        // in its intent.
        Intent intent = new Intent(getActivity(), ManagerActivity.class);
        intent.putExtra("SOURCE", "type_view");
        intent.putExtra("DATABASE_INFO", databaseInfo);
        intent.putExtra("TABLE_INFO", info);
        startActivity(intent);
    }

    /**
     * Uses the presenter's table check on a view name. It reports failure by throwing, either
     * PlainException or SQLiteException, as handled in onItemClick.
     */
    private void checkViewExists(String view) throws PlainException {
        presenter.checkTableExists(view);
    }

    public static ViewsPageFragment newInstance() {
        return new ViewsPageFragment();
    }

    private void dropView(int position) {
        presenter.dropObject(SchemaObject.ObjectType.VIEW, getViewName(position));
    }

    /**
     * Reads the name from the adapter's item, so the position must lie within the adapter's
     * current items.
     */
    private String getViewName(int position) {
        return adapter.getItem(position).getName();
    }

    @Override
    public void onItemMenu(View view, int position) {
        // Stored before the menu shows, because onContextItemSelected acts on this field rather than on the menu
        // info.
        selectedPosition = position;
        // registers the view for its context menu
        registerForContextMenu(view);
        view.showContextMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks this page's list with the tag 2, while the triggers page uses 4.
        recyclerView.setTag(2);

        setAdapter(new DatabaseViewsAdapter(this));
    }

    /**
     * Hands the string unchanged to the adapter, which decides what it matches and removes.
     */
    public void removeItem(String query) {
        adapter.removeItem(query);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info is read but not used; both actions use selectedPosition instead.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch(item.getItemId()) {
            case R.id.action_show_view_ddl: {
                showItemDdl(selectedPosition);
                return true;
            }
            case R.id.action_delete_view: {
                dropView(selectedPosition);
                return true;
            }
            // Items this page does not handle go to the superclass, and its result is returned.
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void showItemDdl(int position) {
        presenter.loadDdl(SchemaObject.ObjectType.VIEW, getViewName(position));
    }

    @Override
    public void onItemClick(int position) {
        // Uses the inherited items list rather than the adapter, so a tapped position maps to the
        // right view only while both hold the same order.
        SchemaObject info = items.get(position);

        try {
            checkViewExists(info.getName());
            // Runs only when the check returns without throwing, so a failed check never opens the
            // manager.
            openManager(info);
        } catch (PlainException ex) {
            // PlainException becomes code 1, and its message is dropped in favour of the fixed
            // hint.
            showTableError(1, null);
        } catch (SQLiteException ex) {
            // The code is chosen from the SQLite message text. For example, "no such table: v1"
            // gives code 3 under the "Table is missing" heading, while any other message gives
            // code 2 and is shown as it is.
            showTableError(ex.getMessage().contains("no such table") ?
                    3 : 2, ex.getMessage());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds the view entries after the superclass has set up the menu.
        getActivity().getMenuInflater().inflate(R.menu.database_view_menu, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every call reloads the view list through the presenter.
        presenter.loadViews();
    }

}
