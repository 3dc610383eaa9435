/*
 * Shows a short-lived banner, "Order by <column> <ORDER> <arrow>", that drops into place and then
 * hides itself. Each constructor starts the view hidden: invisible, transparent, scaled to 0.2 and
 * shifted above its laid-out position. showSortOrder sets the styled text and animates to full
 * size, opacity and position. When that run finishes without being cancelled, its listener starts
 * animateOut, which reverses the motion after a pause and ends by making the view invisible.
 */
package com.ralberia.sqliteprime.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.SchemaObject;

public class SortingInfoTextView extends AppCompatTextView {
    private AnimatorListenerAdapter showListener;
    private AnimatorListenerAdapter hideListener;
    /**
     * Extra gap above the view, added to its height when computing the hidden offset in
     * translationY.
     */
    private float translationTop;
    private float translationY;
    private int hiddenAlpha;
    private float hiddenScale;

    public SortingInfoTextView(Context context) {
        super(context);
        initAnimations();
    }

    public SortingInfoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations();
    }

    public SortingInfoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimations();
    }

    /**
     * Sets the hidden state and prepares the animation listeners.
     */
    private void initAnimations() {
        translationTop = getResources().getDimension(R.dimen.sort_info_translation_top);
        hiddenAlpha = 0;
        hiddenScale = 0.2f;
        setVisibility(View.INVISIBLE);
        setAlpha(hiddenAlpha);
        setScaleX(hiddenScale);
        setScaleY(hiddenScale);
        // Posted so the height is read after the constructor, where getHeight() is still zero;
        // e.g. a height of 40 px and a translationTop of 10 px give translationY -50.
        post(this::updateTranslation);
        showListener = new AnimatorListenerAdapter() {
            // Reset on each start, so a cancel only stops the hide for the run it interrupted.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Animator calls onAnimationEnd after a cancel too, so this flag keeps an
                // interrupted show, such as one replaced by a new showSortOrder call, from
                // chaining into the hide.
                if (!cancelled) {
                    animateOut();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                cancelled = false;
            }
        };
        hideListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(View.INVISIBLE);
            }
        };
    }

    private void animateOut() {
        animate().cancel();
        // Waits 500 ms so the text stays readable, then takes 200 ms to return to the hidden
        // alpha, scale and offset set by initAnimations and updateTranslation.
        animate()
                .alpha(hiddenAlpha)
                .scaleX(hiddenScale)
                .scaleY(hiddenScale)
                .translationY(translationY)
                .withLayer()
                .setInterpolator(new DecelerateInterpolator())
                .setStartDelay(500)
                .setDuration(200)
                .setListener(hideListener)
                .start();
    }

    /**
     * Update translation when view is already measured.
     */
    private void updateTranslation() {
        translationY = -(getHeight() + translationTop);
        setTranslationY(translationY);
    }

    public void showSortOrder(String columnName, SchemaObject.SortOrder sortOrder) {
        SpannableStringBuilder ssb      = new SpannableStringBuilder();
        SpannableString columnName_SS   = new SpannableString(columnName);
        SpannableString order_SS        = new SpannableString(sortOrder.name());
        // ASC gets an up arrow and any other order a down arrow; e.g. column "name" with ASC reads
        // "Order by name ASC ↑", with the name underlined and ASC and the arrow bold.
        String orderString              = (sortOrder == SchemaObject.SortOrder.ASC) ? " \u2191" : " \u2193";
        SpannableString bullet_SS       = new SpannableString(orderString);
        bullet_SS.setSpan(new StyleSpan(Typeface.BOLD),
                0,
                orderString.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        columnName_SS.setSpan(new UnderlineSpan(),
                0,
                columnName.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        order_SS.setSpan(new StyleSpan(Typeface.BOLD),
                0,
                sortOrder.name().length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.append("Order by ");
        ssb.append(columnName_SS);
        ssb.append(" ");
        ssb.append(order_SS);
        ssb.append(bullet_SS);
        setText(ssb);
        // Start animations
        animate().cancel();
        // If a hide was running, the cancel above fired hideListener, which sets INVISIBLE;
        // setting VISIBLE after that cancel keeps the view shown.
        setVisibility(View.VISIBLE);
        // A run that finishes hands over to animateOut through showListener.
        animate()
                .alpha(1)
                .scaleX(1)
                .scaleY(1)
                .translationY(0)
                .withLayer()
                .setInterpolator(new DecelerateInterpolator())
                .setStartDelay(0)
                .setDuration(250)
                .setListener(showListener)
                .start();
    }
}
