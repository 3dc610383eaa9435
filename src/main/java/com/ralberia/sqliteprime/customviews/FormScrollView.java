package com.ralberia.sqliteprime.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * This class extends the standard ScrollView, intercepts horizontal drags (left\right)
 * and reports horizontal flings to a listener.
 */
public class FormScrollView extends ScrollView implements GestureDetector.OnGestureListener {

    private int lastX;
    private int lastY;
    private int touchSlop;

    private boolean scrolling; // True when the user is dragging horizontally.

    private GestureDetectorCompat gestureDetector;
    private int maxFlingVelocity;
    private int minFlingVelocity;
    private FlingListener flingListener;

    public FormScrollView(Context context) {
        super(context);
        init();
    }

    public FormScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FormScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Calculate the horizontal distance of given motion event from the last touch.
     *
     * @param ev The handled {@link MotionEvent}.
     * @return The horizontal distance.
     */
    private int horizontalDistance(MotionEvent ev) {
        // Both coordinates are truncated to int before subtracting.
        return Math.abs((int) ev.getX() - lastX);
    }

    /**
     * Initializes the FormScrollView's member fields.
     */
    private void init() {
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // The detector only sees events while scrolling is true (see onTouchEvent). Flings are
        // therefore reported only for horizontal drags.
        gestureDetector = new GestureDetectorCompat(getContext(), this);
    }

    /**
     * Calculate the vertical distance of given motion event from the last touch.
     *
     * @param ev The handled {@link MotionEvent}.
     * @return The vertical distance.
     */
    private int verticalDistance(MotionEvent ev) {
        return Math.abs((int) ev.getY() - lastY);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (flingListener != null) {
            // Only the horizontal velocity is passed on. The vertical component is dropped.
            flingListener.onHorizontalFling(velocityX);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true claims the gesture: children get ACTION_CANCEL, and later events go to
        // onTouchEvent instead.
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts undecided, and the down position is the reference for the
                // slop checks.
                scrolling = false;
                lastX = (int) ev.getX();
                lastY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once horizontal dragging has been claimed, keep intercepting until up or cancel.
                if (scrolling) {
                    return true;
                }
                final int xDiff = horizontalDistance(ev);
                final int yDiff = verticalDistance(ev);
                // Example with touchSlop 8: a move of (12, 3) from the down point claims the
                // gesture, and (5, 20) leaves it to the ScrollView. Both distances are totals
                // since ACTION_DOWN, so a slow drag is claimed once it has gone past the slop.
                if (yDiff < touchSlop) {
                    // yDiff is small, lets check the xDiff.
                    if (xDiff > touchSlop) {
                        lastX = (int) ev.getX();
                        scrolling = true;
                        // xDiff is big enough so we want to consider it as the user is scrolling
                        return true;
                    }
                } else {// yDiff is big enough, leave the vertical scrolling to the ScrollView.
                    scrolling = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                scrolling = false;
                // Clearing the flag lets the next gesture start undecided. Returning false lets
                // children receive the up or cancel.
                return false;
        }
        // Downs and undecided moves still pass through ScrollView, so it can start vertical
        // scrolling itself.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // A gesture that began where no child takes touches comes here without passing
        // onInterceptTouchEvent, so its moves are checked for a horizontal drag here.
        if (!scrolling && MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_MOVE) {
            onInterceptTouchEvent(ev);
        }
        // While dragging horizontally, events feed only the gesture detector and are consumed.
        // ScrollView never sees them, so it does not scroll vertically.
        if (scrolling) {
            gestureDetector.onTouchEvent(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void setFlingListener(FlingListener flingListener) {
        this.flingListener = flingListener;
    }

    /**
     * Receives the fling's horizontal velocity in pixels per second, and its sign gives the
     * direction.
     */
    public interface FlingListener {
        void onHorizontalFling(float velocityX);
    }
}
