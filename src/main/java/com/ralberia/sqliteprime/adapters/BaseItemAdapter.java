/*
 * Keeps a list of items for a RecyclerView and leaves holder creation and binding to subclasses,
 * whose holders extend BaseItemViewHolder. Each holder sends a tap on its row or on its menu
 * button to the shared BaseItemListener, along with the adapter position. removeItem and
 * resetRowCount find a row by name through indexOf and notify only that row.
 */
package com.ralberia.sqliteprime.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.SchemaObject;

import java.util.Collections;
import java.util.List;

/**
 * Base adapter for lists of named schema items with an item menu.
 */
public abstract class BaseItemAdapter<T, V extends BaseItemAdapter.BaseItemViewHolder> extends
        RecyclerView.Adapter<V> {

    /**
     * Starts empty so getItemCount is 0 before setItems.
     */
    private List<T> items = Collections.emptyList();
    private BaseItemListener listener;

    public BaseItemAdapter(BaseItemListener listener) {
        this.listener = listener;
    }

    /**
     * A linear scan compares each item with the name by equals and returns the first match or -1.
     */
    private int indexOf(String name) {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void removeItem(String tableName) {
        int index = indexOf(tableName);
        if (index != -1) {
            // Removes from the very list passed to setItems, so that list must support remove.
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void resetRowCount(String itemName) {
        int index = indexOf(itemName);
        if (index != -1) {
            ((SchemaObject) items.get(index)).setRowCount(0);
            notifyItemChanged(index);
        }
    }

    public T getItem(int index) {
        return items.get(index);
    }

    public interface BaseItemListener {

        void onItemMenu(View view, int viewHolderPosition);

        void onItemClick(int viewHolderPosition);
    }

    public class BaseItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected final TextView titleView;

        public BaseItemViewHolder(View view) {
            super(view);

            view.setOnClickListener(this);
            View menuBtn = view.findViewById(R.id.btn_show_item_menu);
            menuBtn.setOnClickListener(this);

            titleView = (TextView) view.findViewById(R.id.item_title);
        }

        @Override
        public void onClick(View v) {
            int itemPosition = getAdapterPosition();
            // -1 means the holder has no adapter position, e.g. while it is being removed; such
            // taps, and any tap with no listener, are ignored.
            if (itemPosition == -1 || listener == null) {
                return;
            }

            // Taps on views other than the menu button or R.id.item_view fall through with no
            // action.
            switch (v.getId()) {
                case R.id.btn_show_item_menu:
                    listener.onItemMenu(v, itemPosition);
                    break;

                case R.id.item_view:
                    listener.onItemClick(itemPosition);
                    break;
            }
        }
    }
}
