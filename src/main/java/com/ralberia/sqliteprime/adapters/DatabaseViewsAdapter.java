/*
 * Lists database views in a RecyclerView, one row per view. Every row is a ViewsViewHolder
 * inflated from the view row layout, and binding reads the SchemaDetail at that position through
 * the base adapter's getItem.
 */
package com.ralberia.sqliteprime.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.SchemaDetail;

public class DatabaseViewsAdapter extends BaseItemAdapter {

    public class ViewsViewHolder extends BaseItemViewHolder {
        public ViewsViewHolder(View parent) {
            super(parent);
        }
    }

    public DatabaseViewsAdapter(BaseItemListener listener) {
        super(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewsViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder this adapter creates is a ViewsViewHolder.
        bindViewViewHolder((ViewsViewHolder) holder, position);
    }

    public void bindViewViewHolder(ViewsViewHolder holder, int position) {
        SchemaDetail viewDetail = (SchemaDetail) getItem(position);
        // The row title shows the detail's description, not a name as the table and trigger lists
        // do.
        holder.titleView.setText(viewDetail.getDescription());
    }

    public ViewsViewHolder createViewsViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.database_views_recycler_item,
                parent, false);
        return new ViewsViewHolder(view);
    }

}
