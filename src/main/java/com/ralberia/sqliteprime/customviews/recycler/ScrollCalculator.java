package com.ralberia.sqliteprime.customviews.recycler;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.OrientationHelper;
import android.view.View;

class ScrollCalculator {

    /**
     * Returns 0 if getChildCount() or getItemCount() is zero or a child is null. Vertical example:
     * positions 3 and 7 give 5. Horizontal: the pixel area, capped at getTotalSpace().
     */
    static int calculateVisibleSpan(RecyclerView.State state,
            OrientationHelper helper, View startChild, View endChild,
            RecyclerView.LayoutManager layoutManager, boolean isHorizontal) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null ) {
            return 0;
        }
        if ( !isHorizontal ) {
            return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        } else {
            final int laidOutArea = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild);
            return Math.min(helper.getTotalSpace(), laidOutArea);
        }
    }

    /**
     * Vertical: an item count. With positions 3..7, inverted with getItemCount() = 100 gives
     * 100 - 8 = 92, and otherwise 3.
     */
    static int calculateScrollOffset(RecyclerView.State state,
            OrientationHelper helper, View startChild, View endChild,
            RecyclerView.LayoutManager layoutManager, boolean isHorizontal, boolean inverted) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null  ) {
            return 0;
        }
        final int minPosition = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild) );
        final int maxPosition = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild) );
        final int directDistance = inverted
                ? Math.max(0, state.getItemCount() - ( maxPosition + 1))
                : Math.max(0, minPosition);
        if ( !isHorizontal ) {
            return directDistance;
        }
        // Horizontal example: a 500 px area over 5 items is 100 px each. Three items before gives
        // 300, plus getStartAfterPadding() - getDecoratedStart(startChild).
        final int laidOutArea = Math.abs(helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild));
        final int itemRange = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        // average size of one item in pixels
        final float avgSizePerView = (float) laidOutArea / itemRange;
        // items before the first child scaled to pixels, plus the pixel offset of the first child
        return Math.round(directDistance * avgSizePerView + (helper.getStartAfterPadding() - helper.getDecoratedStart(startChild)));
    }

    /**
     * Vertical range is getItemCount(). Horizontal: 500 px over 5 items times getItemCount() = 100
     * gives 10000, truncated to int.
     */
    static int calculateScrollRange(RecyclerView.State state,
            OrientationHelper helper, View startChild, View endChild,
            RecyclerView.LayoutManager layoutManager, boolean isHorizontal) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 ||  startChild == null || endChild == null ) {
            return 0;
        }
        if ( !isHorizontal ) {
            return state.getItemCount();
        }
        final int firstPos = layoutManager.getPosition(startChild);
        final int lastPos = layoutManager.getPosition(endChild);
        final int itemsCount = Math.abs(firstPos - lastPos) + 1;
        final int childwidthPx = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild);
        float itemsTraversed = childwidthPx / (float) itemsCount;   // average pixels per item
        return (int) (itemsTraversed * state.getItemCount());
    }


}
