/*
 * Lists schema tables in a RecyclerView, one row per table showing its name and row count.
 * onCreateViewHolder inflates the table row layout into a TablesViewHolder; onBindViewHolder takes
 * the SchemaObject at that position from the base adapter's getItem and writes its name and count
 * into the holder.
 */
package com.ralberia.sqliteprime.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.sections.view_database.TablesPageFragment;

public class DatabaseTablesAdapter extends BaseItemAdapter {

    public class TablesViewHolder extends BaseItemViewHolder {
        private final TextView rowCount;

        public TablesViewHolder(View parent) {
            super(parent);
            rowCount = (TextView) parent.findViewById(R.id.table_row_count);
        }
    }

    public DatabaseTablesAdapter(TablesPageFragment tablesPageFragment) {
        super(tablesPageFragment);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTablesViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds a TablesViewHolder for every view type.
        bindTableViewHolder((TablesViewHolder) holder, position);
    }

    public void bindTableViewHolder(final TablesViewHolder holder, int position) {
        SchemaObject item = (SchemaObject) getItem(position);
        holder.titleView.setText(item.getName());
        // The count is turned into text first, since a numeric argument to setText would be looked
        // up as a string resource id rather than shown.
        String countStr = String.valueOf(item.getRowCount());
        holder.rowCount.setText(countStr);
    }

    public TablesViewHolder createTablesViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.database_tables_recycler_item,
                parent, false);
        return new TablesViewHolder(view);
    }
}
