package com.ralberia.sqliteprime.sections.view_database;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.Entry;
import com.ralberia.sqliteprime.sections.query_creation.RealmListAdapter;

import io.realm.RealmResults;

/**
 * Lists saved Entry records held in a RealmResults.
 */
public class QueriesAdapter extends RealmListAdapter {

  /**
   * Static because the static QueryViewHolder has no reference to its adapter. The listener from
   * the adapter constructed last receives clicks from every holder, old ones included.
   */
  private static QueryViewHolder.QueryItemListener listener;

  public QueriesAdapter(RealmResults<Entry> list, QueryViewHolder.QueryItemListener itemListener) {
    super(list);
    listener = itemListener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createQueryViewHolder(parent, viewType);
  }

  @Override
  @SuppressLint("SetTextI18n")
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindQueryViewHolder((QueryViewHolder)holder, position);
  }

  @SuppressLint("SetTextI18n")
  public void bindQueryViewHolder(QueryViewHolder queryViewHolder, int position) {
    Entry item = (Entry) realmList.get(position);
    queryViewHolder.queryText.setText(item.getDisplay());
  }

  public QueryViewHolder createQueryViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.database_queries_recycler_item, parent, false);

    return new QueryViewHolder(itemView);
  }

  public static class QueryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView queryText;

    /**
     * The row and its edit button share one click handler, which tells them apart by view id. The
     * row root needs id R.id.item for run to fire.
     */
    public QueryViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
      itemView.findViewById(R.id.action_edit_query).setOnClickListener(this);
      queryText = (TextView) itemView.findViewById(R.id.query);
    }

    @Override
    public void onClick(View v) {
      int position = getAdapterPosition();
      int id = v.getId();
      switch (id) {
        case R.id.item:
          listener.onRunQuery(position);
          break;
        case R.id.action_edit_query:
          listener.onEditQuery(position);
          break;
      }
    }

    public interface QueryItemListener {
      void onRunQuery(int itemIndex);
      void onEditQuery(int itemIndex);
    }
  }
}
