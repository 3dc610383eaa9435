/*
 * Slides a toolbar up out of view, or back down, as a RecyclerView scrolls. Each scroll event adds
 * its dy to a running total and to a distance counted in the current direction. Once that distance
 * passes a small threshold, scrolling with positive dy past a larger total hides the toolbar, and
 * scrolling with negative dy shows it. show and hide cancel the opposite animation before starting
 * their own. They also flip the visible and hidden flags, which keep trackScroll from asking twice
 * for the same move.
 */
package com.ralberia.sqliteprime.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.ralberia.sqliteprime.R;

public class HideOnScrollListener extends RecyclerView.OnScrollListener implements Animator.AnimatorListener {
    int lastDirection;
    FrameLayout toolbar;
    ObjectAnimator showAnimator;
    ObjectAnimator hideAnimator;

    /**
     * The TOTAL distance scrolled.
     */
    int totalScrolled = 0;
    /**
     * The distance scrolled in this "direction".
     */
    int scrolledDistance = 0;

    /**
     * The height of the toolbar
     */
    int toolbarHeight;

    /**
     * The distance that must be scrolled in one direction before we take action
     */
    int scrollThreshold;

    /**
     * The COMBINED distance that must be scrolled before we take action
     */
    int hideThreshold;

    /**
     * Visibility of toolbar
     */
    private boolean visible = true;

    /**
     * In the process of hiding the toolbar
     */
    private boolean hidden = false;

    public HideOnScrollListener(Context context, FrameLayout toolbar) {
        this.toolbar = toolbar;

        toolbarHeight = (int) context.getResources().getDimension(R.dimen.toolbar_height);
        // 20 dp and 100 dp converted to pixels for this screen; at density 2.0 these are 40 px and
        // 200 px.
        scrollThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        hideThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());

        showAnimator = ObjectAnimator.ofFloat(toolbar, "translationY", 0);
        showAnimator.setInterpolator(new DecelerateInterpolator());
        showAnimator.setDuration(300);
        showAnimator.reverse();
        showAnimator.addListener(this);

        // Minus the toolbar height moves the toolbar fully above its laid-out position.
        hideAnimator = ObjectAnimator.ofFloat(toolbar, "translationY", -toolbarHeight);
        hideAnimator.setInterpolator(new DecelerateInterpolator());
        hideAnimator.setDuration(200);
        hideAnimator.addListener(this);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // totalScrolled is signed and never reset, so it tracks net scrolling since the listener
        // was attached.
        totalScrolled += dy;

        trackScroll(dy);

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    public void show() {
        if (hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        hidden = false;
        // Target 0 returns the toolbar to its laid-out position.
        showAnimator.setFloatValues(0);
        showAnimator.start();
        visible = true;
    }

    public void trackScroll(int dy) {
        // Math.signum(0) is 0: lastDirection starts at 0, so the first nonzero dy starts a fresh
        // count, and a zero dy after movement resets the count to 0.
        if (Math.signum(dy) == Math.signum(lastDirection)) {
            scrolledDistance += Math.abs(dy);
        } else {
            scrolledDistance = Math.abs(dy);
        }

        // Example with a 40 px threshold: dy values of 15, 15 and 15 reach 45 on the third event
        // and can act there, while a reversal to -10 resets the count to 10.
        if (scrolledDistance > scrollThreshold) {
            if (dy > 0 && !hidden && totalScrolled > hideThreshold) {
                hide();
            } else if (dy < 0 && !visible) {
                show();
            }
        }
        // Zero dy is not stored, so the next event is compared with the last real direction.
        if (dy != 0) {
            lastDirection = dy;
        }
    }

    public void hide() {
        if (showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        visible = false;
        // The target is set again on each call so it follows the current toolbarHeight value.
        hideAnimator.setFloatValues(-toolbarHeight);
        hideAnimator.start();
        hidden = true;
    }
}
