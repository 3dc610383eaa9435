package com.ralberia.sqliteprime.customviews.behaviours;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 *
 * Make the fab hide when scrolling content
 *
 */
public class FabAwareScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public FabAwareScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only for the pages that have the button: queries (0) and tables (1).
     */
    public static boolean pageHasFab(int page) {
        return page == 0 || page == 1;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child,
            View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Accepts any purely vertical nested scroll even when super declines, so onNestedPreScroll
        // still runs. Mixed axes go to super.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super
                        .onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child,
            View target, int dx, int dy, int[] consumed, int type) {
        // Super runs first. Scrolling with dy > 0 calls hide() on each FloatingActionButton,
        // dy < 0 calls show(), and dy == 0 does nothing.
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        if (dy > 0) {
            for (View view : coordinatorLayout.getDependencies(child)) {
                // The target's tag must hold its page number as an Integer, or this cast throws.
                if ((view instanceof FloatingActionButton) && target instanceof RecyclerView && pageHasFab(
                        ((Integer) ( target ).getTag()).intValue())) {
                    ((FloatingActionButton) view).hide();
                }
            }
        } else if (dy < 0) {
            for (View view : coordinatorLayout.getDependencies(child)) {
                if ((view instanceof FloatingActionButton) && target instanceof RecyclerView && pageHasFab(
                        ((Integer) ( target ).getTag()).intValue())) {
                    ((FloatingActionButton) view).show();
                }
            }
        }
    }

    /**
     * Returns true for any FloatingActionButton dependency, as well as whatever super reports.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) || dependency instanceof FloatingActionButton;
    }


}
