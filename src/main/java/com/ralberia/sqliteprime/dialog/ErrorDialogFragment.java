/*
 * Shows an error message in a dialog and controls how, or whether, the user can close it.
 * Companion.newInstance packs the message and a dismissable flag into the fragment arguments, and
 * onViewCreated reads them back, shows the text and wires the close paths. When the dialog is
 * dismissable, an outside touch, the back key or the close button closes it. When it is not, the
 * back key is swallowed and passed to the host activity if that activity implements
 * ErrorDialogListener. onResume slides and tilts the window in, and cancel or back plays the
 * reverse animation before dismissing.
 */
package com.ralberia.sqliteprime.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;

import java.util.HashMap;

public final class ErrorDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * These keys are shared by Companion.newInstance, which writes the arguments, and
     * readArguments, which reads them, so both sides must use the same strings.
     */
    private static String TAG = "ErrorDialogFragment";
    private static String KEY_MESSAGE = "message";
    private static String KEY_DISMISSABLE = "dismissable";

    public static final Companion Companion = new Companion();

    private TextView messageView;

    private String message;
    /**
     * Set from the arguments with a default of true when the key is missing. If there are no
     * arguments at all, it keeps Java's default of false.
     */
    private boolean dismissable;

    /**
     * Stays null unless the host activity implements ErrorDialogListener (see onActivityCreated),
     * so each use checks for null.
     */
    private ErrorDialogListener listener;

    private HashMap viewCache;

    /**
     * Copies the packed arguments into fields. It must run before updateMessage and before any
     * dismissable check in onViewCreated.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if(arguments != null) {
            message = arguments.getString(KEY_MESSAGE);
            dismissable = arguments.getBoolean(KEY_DISMISSABLE, true);
        }
    }

    /**
     * Runs from onResume. It moves the decor view from faded, 250 px up and tilted 30 degrees back
     * to rest over 350 ms, after a 300 ms delay.
     */
    private void animateIn() {
        Dialog d = getDialog();
        assert d != null;

        Window window = d.getWindow();
        assert window != null;

        // Animate dialog to its show position with some snazzy 3D look animation
        final View root = window.getDecorView();
        // The start values are set before animate() so the first frame drawn is already the hidden
        // pose, not the resting one.
        root.setAlpha(0.0f);
        root.setTranslationY(-250.0f);
        root.setRotationX(30.0f);

        root.animate()

                .alpha(1.0f)
                .rotationX(0f)
                .translationY(0.0f)

                .setDuration(350)
                .setStartDelay(300)
                .setInterpolator(new DecelerateInterpolator())

                .start();
    }
    /**
     * Does nothing when the dialog is not dismissable, so the dialog stays up. Otherwise it plays
     * animateIn in reverse over 250 ms.
     */
    private void animateOut() {

        Dialog d = getDialog();
        View root = null;
        if (d != null && d.getWindow() != null) {
            root = d.getWindow().getDecorView();
        }

        if (dismissable) {
            AnimatorListenerAdapter closeListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Add a small delay that will make the user assume the dismiss was somewhat fluid
                    // and not too robotic that it will feel to the user like it happened instantly
                    final Handler handler = new Handler();
                    final Runnable delayedDismiss = new Runnable() {
                        public void run() {
                            // The dialog is fetched again when the runnable runs, because it may
                            // already be gone 150 ms later, and the null check skips the dismiss
                            // in that case.
                            Dialog dialog = ErrorDialogFragment.this.getDialog();
                            if(dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    };
                    // The dismiss is posted 150 ms after the 250 ms animation starts, so the
                    // dialog closes when the animation is about three fifths done.
                    handler.postDelayed(delayedDismiss, 150);
                }
            };

            // Animate back the fade in to it's starting position
            root.animate()

                    .alpha(0f)
                    .rotationX(30f)
                    .translationY(-250.0f)

                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(closeListener)
                    .start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view to its dialog
        // itself.
        View view = inflater.inflate(R.layout.fragment_error, container, false);
        messageView = (TextView) view.findViewById(R.id.error_message);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // readArguments must come first, since updateMessage and the dismissable checks below read
        // the fields it fills.
        readArguments();
        updateMessage();

        Dialog dialog = getDialog();
        // An outside touch cancels only a dismissable dialog. The cancel then reaches the listener
        // below, which animates out.
        dialog.setCanceledOnTouchOutside(dismissable);

        if(dismissable) {
            // The close button shows only on a dialog that may be dismissed.
            View closeButton = view.findViewById(R.id.action_close_dialog);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(this);
            // A cancel, for example from an outside touch, goes through animateOut, so it gets the
            // same exit animation as the back key.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Log.d(TAG, "OnCancel");
                    animateOut();
                }
            });
        }

        // Capture the back button and prevent it if we can't be dismissed
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the key-up of back is handled. Consuming it keeps the dialog's default back
                // handling from closing it at once, both in the dismissable case and the blocked
                // one.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if(event.getAction() == KeyEvent.ACTION_UP ) {
                        Log.d(TAG, "OnKEYCODE_BACK");

                        if(dismissable) {
                            animateOut();
                        }
                        else if(ErrorDialogFragment.this.listener != null) {
                            ErrorDialogFragment.this.listener.onErrorDialogBackKeyPressed();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * This method can be called from outside, but only after onCreateView has set messageView. A
     * null or empty message leaves the layout's own text in place.
     */
    public void updateMessage() {
        if(!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
    }

    /**
     * Empties the cache if there is one. It is called from onDestroyView.
     */
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is picked up only when the activity implements the interface, so other
        // hosts get no back-key callback.
        FragmentActivity activity = getActivity();
        if (activity instanceof ErrorDialogListener)
        {
            listener = (ErrorDialogListener) activity;
        }
    }

    @Override
    public int getTheme() {
        // DialogFragment uses this style when it builds the dialog, so it applies to every
        // instance.
        return R.style.ErrorDialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.action_close_dialog) {
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the screen plays the entry animation again.
        animateIn();
    }

    /**
     * Called only for a non-dismissable dialog, on the release of the back key.
     */
    public interface ErrorDialogListener {
        void onErrorDialogBackKeyPressed();
    }

    /**
     * Static helper to allow for named extras
     */
    public static final class Companion {
        /**
         * The only instance is the static Companion field, so its methods are reached as
         * ErrorDialogFragment.Companion.
         */
        private Companion() {}

        /**
         * Creates a new error dialog with its data packed into the arguments
         *
         * @param message        What the dialog should display
         * @param dismissable    Whether the dialog is cancel-able or not
         * @return An error dialog fragment
         */
        public final ErrorDialogFragment newInstance(String message, boolean dismissable) {
            // The values are stored as arguments, not fields, so they survive the fragment being
            // recreated by the system and are read back in readArguments.
            Bundle args = new Bundle();
            ErrorDialogFragment dialog = new ErrorDialogFragment();

            // Pack extra data for later,
            args.putString(getKeyMessage(), message);
            args.putBoolean(getKeyDismissable(), dismissable);
            dialog.setArguments(args);
            return dialog;
        }

        /**
         * Gives outside code the private TAG string.
         */
        public final String getTag() {
            return TAG;
        }

        public final String getKeyMessage() {
            return KEY_MESSAGE;
        }

        public final String getKeyDismissable() {
            return KEY_DISMISSABLE;
        }
    }
}
