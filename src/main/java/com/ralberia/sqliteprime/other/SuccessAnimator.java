/*
 * Plays a short success badge inside a container. The icon pops in with an overshoot while the
 * text slides in from its left after a short delay. After 900 ms both fade, shrink and slide back
 * out. Every animator is built once in the constructor into one AnimatorSet. play centres the icon
 * pivot, cancels a run that is still going and starts again. A listener shows the container when
 * the set starts and hides it when the set ends, which also happens after a cancel.
 */
package com.ralberia.sqliteprime.other;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;

public class SuccessAnimator {
    private final ViewGroup container;
    private final TextView successText;
    private final View successIcon;
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateDecelerateInterpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * A tension of 4 gives a strong bounce past the end value before settling.
     */
    public static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    private AnimatorSet animatorSet;

    public SuccessAnimator(ViewGroup container) {
        this.container = container;
        this.successText = container.findViewById(R.id.success_text);
        this.successIcon = container.findViewById(R.id.success_icon);

        // Measuring here gives successText a measured width, which is used below as the slide
        // distance before layout has run.
        this.container.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Turns off child clipping up the icon's parent chain, so the overshoot scale and the
        // rotation can draw past the parents' bounds.
        clipParents(successIcon);

        animatorSet = new AnimatorSet();

        // The icon enters from 20% scale, transparent and turned -45 degrees, and ends at full
        // size, opaque and upright.
        ObjectAnimator animIn1 = ObjectAnimator.ofFloat(successIcon, View.SCALE_X, 0.2f, 1f);
        ObjectAnimator animIn2 = ObjectAnimator.ofFloat(successIcon, View.SCALE_Y, 0.2f, 1f);
        ObjectAnimator animIn3 = ObjectAnimator.ofFloat(successIcon, View.ALPHA, 0, 1f);
        ObjectAnimator animIn4 = ObjectAnimator.ofFloat(successIcon, View.ROTATION, -45, 0f);

        int shift = -45;

        // Each out animator has a single value, so it starts from whatever value the property
        // holds when it runs.
        ObjectAnimator animOut1 = ObjectAnimator.ofFloat(successIcon, View.SCALE_X, 0.2f);
        ObjectAnimator animOut2 = ObjectAnimator.ofFloat(successIcon, View.SCALE_Y, 0.2f);
        ObjectAnimator animOut3 = ObjectAnimator.ofFloat(successIcon, View.ALPHA, 0);
        ObjectAnimator animOut4 = ObjectAnimator.ofFloat(successIcon, View.ROTATION, shift);

        // setAutoCancel exists from API 18. With it, starting one of these animators cancels any
        // running animator on the same target and property.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            animIn1.setAutoCancel(true);
            animIn2.setAutoCancel(true);
            animIn3.setAutoCancel(true);
            animIn4.setAutoCancel(true);
            animOut1.setAutoCancel(true);
            animOut2.setAutoCancel(true);
            animOut3.setAutoCancel(true);
            animOut4.setAutoCancel(true);
        }

        animOut1.setDuration(250L);
        animOut2.setDuration(250L);
        animOut3.setDuration(250L);
        animOut4.setDuration(250L);

        AnimatorSet successIconAnims = new AnimatorSet();
        // The set's 350 ms duration and overshoot replace those of its four children.
        successIconAnims.setInterpolator(overshootInterpolator);
        successIconAnims.setDuration(350L);
        successIconAnims.playTogether(animIn1, animIn2, animIn3, animIn4);

        ObjectAnimator animIn5 = ObjectAnimator.ofFloat(successText, View.ALPHA, 0, 1f);
        ObjectAnimator animIn6 = ObjectAnimator.ofFloat(successText, View.TRANSLATION_X, -successText.getMeasuredWidth(), 0);

        ObjectAnimator animOut5 = ObjectAnimator.ofFloat(successText, View.TRANSLATION_X, -successText.getMeasuredWidth());
        ObjectAnimator animOut6 = ObjectAnimator.ofFloat(successText, View.ALPHA, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            animIn5.setAutoCancel(true);
            animIn6.setAutoCancel(true);
            animOut5.setAutoCancel(true);
            animOut6.setAutoCancel(true);
        }

        animOut5.setDuration(150L);
        animOut6.setDuration(150L);

        AnimatorSet successTextAnim = new AnimatorSet();
        successTextAnim.setInterpolator(accelerateInterpolator);
        successTextAnim.setDuration(200L);
        // The text starts 116 ms after the set does, so its entry ends at 316 ms.
        successTextAnim.setStartDelay(116);
        successTextAnim.playTogether(animIn5, animIn6);

        animatorSet.playTogether(successIconAnims, successTextAnim);

        // after(900) starts the out group 900 ms after the set starts. The badge therefore rests
        // for about 584 ms, and the icon's 250 ms exit ends the set at about 1150 ms.
        animatorSet.play(animOut3).with(animOut1).with(animOut2).with(animOut4).with(animOut6).with(animOut5).after(900);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                container.setVisibility(View.VISIBLE);
                // Puts the text back at its hidden offset, because the delayed text animation does
                // not touch the view during its 116 ms start delay.
                successText.setTranslationX(-successText.getMeasuredWidth());
                successText.setAlpha(0);
            }

            @Override public void onAnimationEnd(Animator animation) {
                // INVISIBLE hides the container but keeps its space in the layout.
                container.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void centerPivot() {
        // Measured sizes are used, so scaling and rotation turn about the icon's centre; integer
        // division drops half a pixel.
        successIcon.setPivotX(successIcon.getMeasuredWidth() / 2);
        successIcon.setPivotY(successIcon.getMeasuredHeight() / 2);
    }

    public void play() {
        centerPivot();
        // A cancel fires onAnimationEnd, which hides the container; the start that follows shows
        // it again and replays from the beginning.
        if (animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        animatorSet.start();
    }

    /**
     * Recurses up through parents until a view with no parent or a non-View parent is reached,
     * turning off clipChildren on each ViewGroup along the way.
     */
    public void clipParents(View view) {
        if (view.getParent() == null) return;
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipChildren(false);
        }
        if (view.getParent() instanceof View) {
            clipParents((View) view.getParent());
        }
    }

    public void setMessage(String message) {
        // The slide distance stays the width measured in the constructor, even when the new text
        // is longer or shorter.
        this.successText.setText(message);
    }

}
