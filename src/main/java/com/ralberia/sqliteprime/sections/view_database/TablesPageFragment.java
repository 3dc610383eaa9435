package com.ralberia.sqliteprime.sections.view_database;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.adapters.BaseItemAdapter;
import com.ralberia.sqliteprime.adapters.DatabaseTablesAdapter;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.sections.view_data.ManagerActivity;

/**
 * Table list page. Recycler tag 1 matches this page's pager position.
 */
public class TablesPageFragment
    extends DatabasePageFragment<SchemaObject, DatabaseTablesAdapter.TablesViewHolder>
    implements BaseItemAdapter.BaseItemListener {

  /**
   * -1 until onItemMenu stores the row whose menu was opened. The context-menu actions read this
   * value.
   */
  private int selectedItemIndex = -1;

  public static TablesPageFragment newInstance() {
    return new TablesPageFragment();
  }

  private void dropTable(int itemIndex) {
    presenter.dropObject(SchemaObject.ObjectType.TABLE, getTableName(itemIndex));
  }

  /**
   * Passes the table name to the presenter's clearTable.
   */
  private void deleteAllRows(int itemIndex) {
    presenter.clearTable(getTableName(itemIndex));
  }

  private String getTableName(int itemIndex) {
    return adapter.getItem(itemIndex).getName();
  }

  @Override
  public void onItemMenu(View viewClicked, int itemIndex) {
    selectedItemIndex = itemIndex;
    registerForContextMenu(viewClicked);
    viewClicked.showContextMenu();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    recyclerView.setTag(1);
    setAdapter(new DatabaseTablesAdapter(this));
  }

  /**
   * Removes the item with this exact name from the adapter.
   */
  public void removeItem(String objectName) {
    adapter.removeItem(objectName);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
      case R.id.action_show_table_ddl:
        showItemDdl(selectedItemIndex);
        return true;
      case R.id.action_delete_all_table_rows:
        deleteAllRows(selectedItemIndex);
        return true;
      case R.id.action_delete_table:
        dropTable(selectedItemIndex);
        return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * The cleared table's shown row count becomes 0.
   */
  public void resetRowCount(String tableName) {
    adapter.resetRowCount(tableName);
  }

  @Override
  protected void showItemDdl(int itemIndex) {
    presenter.loadDdl(SchemaObject.ObjectType.TABLE, getTableName(itemIndex));
  }

  /**
   * Reads from items, while the menu actions use adapter.getItem. showItems sets both from the
   * same list, so an index means the same table in each.
   */
  @Override
  public void onItemClick(int itemIndex) {
    SchemaObject item = items.get(itemIndex);
    Intent runQueryIntent = new Intent(getContext(), ManagerActivity.class);
    runQueryIntent.putExtra("SOURCE", "type_table");
    runQueryIntent.putExtra("DATABASE_INFO", databaseInfo);
    runQueryIntent.putExtra("TABLE_INFO", item);
    startActivity(runQueryIntent);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getActivity().getMenuInflater();
    inflater.inflate(R.menu.database_table_menu, menu);
  }

  /**
   * Every call reloads the table list through the presenter.
   */
  @Override
  public void onResume() {
    super.onResume();
    presenter.loadTables();
  }
}
