package com.ralberia.sqliteprime.other;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class CustomTableLayoutManager extends LinearLayoutManager {

    /**
     * Passes a null context to the superclass. Being protected, it can only be created from the
     * same package or a subclass.
     */
    protected CustomTableLayoutManager() {
        super(null);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    // Moves the children by the negated distance and reports the whole distance as consumed.
    @Override
    public int scrollHorizontallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int px = -dy;
        offsetChildrenHorizontal(px);
        return -px;
    }
}
