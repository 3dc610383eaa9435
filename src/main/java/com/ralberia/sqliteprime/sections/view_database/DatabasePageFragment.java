package com.ralberia.sqliteprime.sections.view_database;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.adapters.BaseItemAdapter;
import com.ralberia.sqliteprime.customviews.RecyclerViewEmptySupport;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.sections.view_data.DatabaseContract.DatabasePresenter;

import java.util.Collections;
import java.util.List;

/**
 * Base for the schema-list pages, where T is the item type and V the view holder. A subclass must
 * call setAdapter before the first showItems, otherwise the adapter is null.
 */
public abstract class DatabasePageFragment<T, V extends BaseItemAdapter.BaseItemViewHolder>
    extends Fragment
    implements BaseItemAdapter.BaseItemListener {

  protected RecyclerViewEmptySupport       recyclerView;
  protected Database                       databaseInfo;
  /**
   * Starts as an empty list rather than null, so index lookups before the first load see no items.
   */
  protected List<T>                        items      = Collections.emptyList();
  protected BaseItemAdapter<T, V>          adapter;
  protected DatabasePresenter              presenter;

  private void setupRecycler(View view) {
    recyclerView = (RecyclerViewEmptySupport) view.findViewById(R.id.recycler);
    recyclerView.setEmptyView(view.findViewById(R.id.view_for_empty_list));
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(linearLayoutManager);
    // 1 = vertical orientation
    DividerItemDecoration itemDecorator = new DividerItemDecoration(getActivity(), 1);
    itemDecorator.setDrawable(getResources().getDrawable(R.drawable.database_pages_recycler_item_divider));
    recyclerView.addItemDecoration(itemDecorator);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_database_page, container, false);
    setupRecycler(view);
    return view;
  }

  public void setAdapter(BaseItemAdapter adapter) {
    this.adapter = adapter;
  }

  public void showDdl(String  item, String ddl) {
    DatabaseActivity activity = (DatabaseActivity) getActivity();
    activity.showInfoFragment(item + " DDL", null, ddl);
  }

  /**
   * The adapter is attached on the first call only; later calls just swap the data. items and the
   * adapter get the same list, so positions line up.
   */
  public void showItems(List<T> items) {
    this.items = items;
    databaseInfo = ((DatabaseActivity) getActivity()).getDatabase();
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(adapter);
    }
    adapter.setItems(items);
  }

  /**
   * Needs showItems to have run first, because getAdapter() is null until then. With no items the
   * index passed is -1.
   */
  public void scrollToLast() {
    recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
  }

  protected abstract void showItemDdl(int itemIndex);

  /**
   * Takes the presenter from the host, so the host must be a DatabaseActivity whose presenter is
   * already set.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    presenter = ((DatabaseActivity)getActivity()).getPresenter();
  }
}
