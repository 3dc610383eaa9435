/*
 * Lists database indices by name, using the row, menu and click handling of BaseItemAdapter; rows
 * come from database_indices_recycler_item. The adapter extends the raw BaseItemAdapter type, so
 * getItem returns Object and bindIndexHolder casts it to IndexInfo.
 */
package com.ralberia.sqliteprime.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.IndexInfo;

public class IndicesAdapter extends BaseItemAdapter {

    public IndicesAdapter(BaseItemListener listener) {
        super(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindIndexHolder((IndexViewHolder) holder, position);
    }

    public void bindIndexHolder(IndexViewHolder holder, int position) {
        // Items passed to setItems must be IndexInfo or this cast fails.
        IndexInfo indexInfo = (IndexInfo) getItem(position);
        holder.titleView.setText(indexInfo.getName());
    }

    public IndexViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.database_indices_recycler_item, parent, false);
        return new IndexViewHolder(view);
    }

    /**
     * Adds nothing to BaseItemViewHolder; it is the type onBindViewHolder casts each holder to.
     */
    public class IndexViewHolder extends BaseItemViewHolder {

        public IndexViewHolder(View view) {
            super(view);
        }
    }
}
