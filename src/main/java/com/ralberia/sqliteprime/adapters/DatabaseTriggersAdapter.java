/*
 * Lists database triggers in a RecyclerView, one row per trigger showing only its name. Every row
 * is a TriggersViewHolder inflated from the trigger row layout, and binding reads the TriggerDef
 * at that position through the base adapter's getItem.
 */
package com.ralberia.sqliteprime.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.TriggerDef;

public class DatabaseTriggersAdapter extends BaseItemAdapter {

    public class TriggersViewHolder extends BaseItemViewHolder {
        public TriggersViewHolder(View parent) {
            super(parent);
        }
    }

    public DatabaseTriggersAdapter(BaseItemListener listener) {
        super(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTriggersViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder this adapter creates is a TriggersViewHolder.
        bindTriggerViewHolder((TriggersViewHolder) holder, position);
    }

    public void bindTriggerViewHolder(TriggersViewHolder holder, int position) {
        TriggerDef trigger = (TriggerDef) getItem(position);
        holder.titleView.setText(trigger.getName());
    }

    public TriggersViewHolder createTriggersViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed so
        // the layout params from the XML are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.database_triggers_recycler_item,
                parent, false);
        return new TriggersViewHolder(view);
    }
}
