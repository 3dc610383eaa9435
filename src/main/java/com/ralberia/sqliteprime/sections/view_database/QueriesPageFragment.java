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
import com.ralberia.sqliteprime.sections.view_data.DatabaseContract.DatabasePresenter;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Page that lists saved queries. Its Realm exists only between onResume() and onPause().
 */
public class QueriesPageFragment
    extends Fragment
    implements QueriesAdapter.QueryViewHolder.QueryItemListener {

  protected DatabasePresenter presenter;
  private RecyclerViewEmptySupport recyclerView;
  private Database databaseInfo;
  private QueriesAdapter adapter;
  /**
   * Opened in onResume() and closed in onPause(). loadQueries and the realm.copyFromRealm calls need it open.
   */
  private Realm realm;

  /**
   * Builds a new adapter and replaces the recycler's adapter on every call. It needs realm to be
   * open.
   */
  private void loadQueries(Database database) {
    Log.d("QueriesPageFragment", "loadQueries");
    RealmResults<Entry> items =
        realm.where(Entry.class).equalTo("alias", database.getName())
            .findAllSorted("modifiedTimestamp", Sort.DESCENDING);
    adapter = new QueriesAdapter(items, this);
    recyclerView.setAdapter(adapter);
  }

  public static QueriesPageFragment newInstance() {
    return new QueriesPageFragment();
  }

  private void closeRealm() {
    Log.i("QueriesPageFragment", "closeRealm: ");
    realm.close();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_database_queries_page, container, false);
    recyclerView = (RecyclerViewEmptySupport)view.findViewById(R.id.recycler);
    recyclerView.setEmptyView(view.findViewById(R.id.view_for_empty_list));
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(linearLayoutManager);
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), linearLayoutManager.getOrientation());
    Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.list_item_query_divider);
    dividerItemDecoration.setDrawable(divider);
    recyclerView.addItemDecoration(dividerItemDecoration);
    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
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
    editQueryIntent.putExtra("DATABASE_INFO", ((DatabaseActivity) getActivity()).getDatabase());
    editQueryIntent.putExtra("QUERY_ACTION_TYPE", "edit_query");
    Entry item = (Entry) adapter.getItem(itemIndex);
    Entry query = (Entry) realm.copyFromRealm(item);
    editQueryIntent.putExtra("query_sql", query);

    startActivity(editQueryIntent);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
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
    Entry query = (Entry) realm.copyFromRealm(item);
    runQueryIntent.putExtra("query_sql", query);

    startActivity(runQueryIntent);
  }

  /**
   * Each call opens a new default Realm instance. Realm instances are reference counted, so every
   * onResume() must be followed by the onPause() that closes it.
   */
  @Override
  public void onResume() {
    super.onResume();
    realm = Realm.getDefaultInstance();
    presenter.loadQueries();
  }

  /**
   * Closes the Realm opened in onResume(). Results already loaded from it can't be read until it is
   * opened again.
   */
  @Override
  public void onPause() {
    super.onPause();
    Log.d("QueriesPageFragment", "onPause");
    closeRealm();
  }
}
