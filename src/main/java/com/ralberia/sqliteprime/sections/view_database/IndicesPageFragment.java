package com.ralberia.sqliteprime.sections.view_database;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.adapters.BaseItemAdapter;
import com.ralberia.sqliteprime.adapters.IndicesAdapter;
import com.ralberia.sqliteprime.schema.IndexInfo;
import com.ralberia.sqliteprime.schema.SchemaObject;

/**
 * Index list page. Recycler tag 3 matches this page's pager position.
 */
public class IndicesPageFragment
    extends DatabasePageFragment<IndexInfo, IndicesAdapter.IndexViewHolder>
    implements BaseItemAdapter.BaseItemListener {

  /**
   * -1 until onItemMenu stores the row whose menu was opened. The context-menu actions read this
   * value.
   */
  private int selectedItemIndex = -1;

  private void showError(String message) {
    DatabaseActivity activity = (DatabaseActivity) getActivity();
    activity.showInfoFragment("Error", "Something went wrong", message);
  }

  public static IndicesPageFragment newInstance() {
    return new IndicesPageFragment();
  }

  /**
   * Passes the index name to the presenter's dropObject with type INDEX.
   */
  private void dropIndex(int itemIndex) {
    presenter.dropObject(SchemaObject.ObjectType.INDEX, getIndexName(itemIndex));
  }

  private String getIndexName(int itemIndex) {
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
    recyclerView.setTag(3);
    setAdapter(new IndicesAdapter(this));
  }

  /**
   * Removes the item with this exact name from the adapter.
   */
  public void removeItem(String indexName) {
    adapter.removeItem(indexName);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
      case R.id.action_show_index_ddl:
        showItemDdl(selectedItemIndex);
        return true;
      case R.id.action_delete_index:
        dropIndex(selectedItemIndex);
        return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected void showItemDdl(int itemIndex) {
    presenter.loadDdl(SchemaObject.ObjectType.INDEX, getIndexName(itemIndex));
  }

  /**
   * Only an SQLiteException thrown synchronously by the presenter call is caught here. It is shown
   * in an info fragment titled "Error".
   */
  @Override
  public void onItemClick(int itemIndex) {
    try {
      showItemDdl(itemIndex);
    } catch (SQLiteException e) {
      showError(e.getMessage());
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getActivity().getMenuInflater();
    inflater.inflate(R.menu.database_index_menu, menu);
  }

  /**
   * Every call reloads the index list through the presenter.
   */
  @Override
  public void onResume() {
    super.onResume();
    presenter.loadIndexes();
  }
}
