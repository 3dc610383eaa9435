package com.ralberia.sqliteprime.sections.view_database;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.customviews.RecyclerViewEmptySupport;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.Entry;
import com.ralberia.sqliteprime.sections.query_creation.QueryActivity;
import com.ralberia.sqliteprime.sections.view_data.ViewDataContract.ViewDataPresenter;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Page that lists saved queries. Its Realm exists only between y() and z().
 */
public class QueriesPageFragment
    extends Fragment
    implements QueriesAdapter.QueryViewHolder.QueryItemListener {

  protected ViewDataPresenter presenter;
  private RecyclerViewEmptySupport recyclerView;
  private Database databaseInfo;
  private QueriesAdapter adapter;
  /**
   * Opened in y() and closed in z(). loadQueries and the realm.b calls need it open.
   */
  private Realm realm;

  /**
   * Builds a new adapter and replaces the recycler's adapter on every call. It needs realm to be
   * open.
   */
  private void loadQueries(Database database) {
    Log.d("QueriesPageFragment", "loadQueries");
    RealmResults<Entry> items =
        realm.where(Entry.class).a("modifiedTimestamp", Sort.DESCENDING);
    adapter = new QueriesAdapter(items, this);
    recyclerView.setAdapter(adapter);
  }

  public static QueriesPageFragment newInstance() {
    return new QueriesPageFragment();
  }

  private void stopRealm() {
    Log.i("QueriesPageFragment", "stopRealm: ");
    realm.close();
  }

  @Override
  public void A() {
    super.A();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_database_queries_page, container, false);
    recyclerView = (RecyclerViewEmptySupport)view.findViewById(R.id.recycler);
    recyclerView.setEmptyView(view.findViewById(R.id.view_for_empty_list));
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(linearLayoutManager);
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), linearLayoutManager.g());
    Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.list_item_query_divider);
    dividerItemDecoration.setDrawable(divider);
    recyclerView.a(dividerItemDecoration);
    return view;
  }

  @Override
  public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);
    Log.d("QueriesPageFragment", "onCreate -> savedInstanceState: " + savedInstanceState);
  }

  /**
   * Stores the database used by run intents, then reloads the list.
   */
  public void setDatabase(Database database) {
    databaseInfo = database;
    loadQueries(database);
  }

  @Override
  public void onEditQuery(int itemIndex) {
    Log.i("QueriesPageFragment", "onRecyclerItemEditBtnClick position: " + itemIndex);
    Intent editQueryIntent = new Intent(getActivity(), QueryActivity.class);
    editQueryIntent.putExtra("DATABASE_INFO", ((DatabaseActivity) getActivity()).getSettings());
    editQueryIntent.putExtra("QUERY_ACTION_TYPE", "edit_query");
    Entry item = (Entry) adapter.getItem(itemIndex);
    Entry query = (Entry) realm.b(item);
    editQueryIntent.putExtra("query_sql", query);

    startActivity(editQueryIntent);
  }

  @Override
  public void d(Bundle savedInstanceState) {
    super.d(savedInstanceState);
    // Tag 0 matches this page's pager position.
    recyclerView.setTag(0);
    presenter = ((DatabaseActivity)getActivity()).getPresenter();
  }

  /**
   * A null item is logged and ignored, and no activity is started.
   */
  @Override
  public void onRunQuery(int itemIndex) {
    Log.i("QueriesPageFragment", "onTableItemClicked position: " + itemIndex);
    Intent runQueryIntent = new Intent(getActivity(), QueryActivity.class);
    runQueryIntent.putExtra("DATABASE_INFO", databaseInfo);
    runQueryIntent.putExtra("QUERY_ACTION_TYPE", "run_query");
    Entry item = (Entry) adapter.getItem(itemIndex);
    if (item == null) {
      Log.e("QueriesPageFragment", "realmObject is null");
      return;
    }
    Entry query = (Entry) realm.b(item);
    runQueryIntent.putExtra("query_sql", query);

    startActivity(runQueryIntent);
  }

  /**
   * Each call opens a new default Realm instance. Realm instances are reference counted, so every
   * y() must be followed by the z() that closes it.
   */
  @Override
  public void y() {
    super.y();
    realm = Realm.getDefaultInstance();
    presenter.loadTable();
  }

  /**
   * Closes the Realm opened in y(). Results already loaded from it can't be read until it is
   * opened again.
   */
  @Override
  public void z() {
    super.z();
    Log.d("QueriesPageFragment", "onPause");
    stopRealm();
  }
}
