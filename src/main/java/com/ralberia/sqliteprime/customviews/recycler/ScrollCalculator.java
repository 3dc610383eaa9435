package com.ralberia.sqliteprime.customviews.recycler;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ay;
import android.view.View;

class ScrollCalculator {

    /**
     * Returns 0 if v() or e() is zero or a child is null. Vertical example: positions 3 and 7 give
     * 5. Horizontal: the pixel area, capped at f().
     */
    static int calculateVisibleSpan(RecyclerView.u state,
            ay helper, View startChild, View endChild,
            RecyclerView.i layoutManager, boolean isHorizontal) {
        if (layoutManager.v() == 0 || state.e() == 0 || startChild == null || endChild == null ) {
            return 0;
        }
        if ( !isHorizontal ) {
            return Math.abs(layoutManager.d(startChild) - layoutManager.d(endChild)) + 1;
        } else {
            final int laidOutArea = helper.b(endChild) - helper.a(startChild);
            return Math.min(helper.f(), laidOutArea);
        }
    }

    /**
     * Vertical: an item count. With positions 3..7, inverted with e() = 100 gives 100 - 8 = 92,
     * and otherwise 3.
     */
    static int calculateScrollOffset(RecyclerView.u state,
            ay helper, View startChild, View endChild,
            RecyclerView.i layoutManager, boolean isHorizontal, boolean inverted) {
        if (layoutManager.v() == 0 || state.e() == 0 || startChild == null || endChild == null  ) {
            return 0;
        }
        final int minPosition = Math.min(layoutManager.d(startChild), layoutManager.d(endChild) );
        final int maxPosition = Math.max(layoutManager.d(startChild), layoutManager.d(endChild) );
        final int directDistance = inverted
                ? Math.max(0, state.e() - ( maxPosition + 1))
                : Math.max(0, minPosition);
        if ( !isHorizontal ) {
            return directDistance;
        }
        // Horizontal example: a 500 px area over 5 items is 100 px each. Three items before gives
        // 300, plus c() - a(startChild).
        final int laidOutArea = Math.abs(helper.b(endChild) - helper.a(startChild));
        final int itemRange = Math.abs(layoutManager.d(startChild) - layoutManager.d(endChild)) + 1;
        // average size of one item in pixels
        final float avgSizePerView = (float) laidOutArea / itemRange;
        // items before the first child scaled to pixels, plus the pixel offset of the first child
        return Math.round(directDistance * avgSizePerView + (helper.c() - helper.a(startChild)));
    }

    /**
     * Vertical range is e(). Horizontal: 500 px over 5 items times e() = 100 gives 10000,
     * truncated to int.
     */
    static int calculateScrollRange(RecyclerView.u state,
            ay helper, View startChild, View endChild,
            RecyclerView.i layoutManager, boolean isHorizontal) {
        if (layoutManager.v() == 0 || state.e() == 0 ||  startChild == null || endChild == null ) {
            return 0;
        }
        if ( !isHorizontal ) {
            return state.e();
        }
        final int firstPos = layoutManager.d(startChild);
        final int lastPos = layoutManager.d(endChild);
        final int itemsCount = Math.abs(firstPos - lastPos) + 1;
        final int childwidthPx = helper.b(endChild) - helper.a(startChild);
        float itemsTraversed = childwidthPx / (float) itemsCount;   // average pixels per item
        return (int) (itemsTraversed * state.e());
    }


}
