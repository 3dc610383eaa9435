/*
 * Shows either the list or a separate empty view, chosen by whether the adapter has any items. An
 * observer on the current adapter re-runs the check on full data changes, range changes and range
 * removals. setAdapter moves that observer from the old adapter to the new one, then checks once.
 * setEmptyView only stores the view, so it must be called before setAdapter for that first check
 * to take effect.
 */
package com.ralberia.sqliteprime.customviews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Supports empty view.
 */
public class RecyclerViewEmptySupport extends RecyclerView {

    private View emptyView;
    private RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        private void updateEmptyView() {
            RecyclerView.Adapter adapter = getAdapter();
            // Without an adapter or an empty view, both views keep their current visibility.
            if (adapter == null || emptyView == null) {
                return;
            }
            // A zero from getItemCount() shows emptyView and hides the list; any other value does the
            // reverse. Both use INVISIBLE, so each keeps its layout space.
            if (adapter.getItemCount() == 0) {
                showEmptyView();
            } else {
                showList();
            }
        }

        private void showList() {
            emptyView.setVisibility(View.INVISIBLE);
            setVisibility(View.VISIBLE);
        }

        private void showEmptyView() {
            setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyView();
        }
    };

    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The adapter being replaced lets go of emptyObserver, and with it this view.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }

        // Checks at once, so visibility matches the new adapter without waiting for a data change;
        // e.g. an adapter with 0 items hides the list and shows emptyView.
        emptyObserver.onChanged();
    }

    /**
     * Does not update visibility itself; that waits for the next setAdapter call or observed
     * change.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }
}
