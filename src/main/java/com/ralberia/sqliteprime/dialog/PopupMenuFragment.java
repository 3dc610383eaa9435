/*
 * Presents a small menu at the top right of the screen for the paginated data view. It holds a
 * pagination switch and stepper controls for text size and text padding, each with a percentage
 * button that resets the value to its default. onCreate loads the saved size and padding from
 * SettingsPrefs and reads the bounds and defaults from integer resources, and onCreateView wires
 * every control to onClick. Each change goes through an apply method that refreshes the buttons,
 * saves the value and tells the host activity, which must implement PopupMenuListener. Toggling
 * pagination reports the new state and closes the menu.
 */
package com.ralberia.sqliteprime.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Switch;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.other.SettingsPrefs;

public class PopupMenuFragment extends DialogFragment implements View.OnClickListener {

    private int screenHeight;

    private View popupView;
    private Switch paginationSwitch;
    private Button textSizePercentageButton;
    private Button textPaddingPercentageButton;

    private boolean paginationEnabled;
    private int textSize;
    private int textPadding;
    private SettingsPrefs settings;
    private int defaultTextSize;
    private int textSizeMin;
    private int textSizeMax;
    private View decreaseTextSizeButton;
    private View increaseTextSizeButton;

    private View decreaseTextPaddingButton;
    private View increaseTextPaddingButton;
    private int defaultTextPadding;
    private int textPaddingMin;
    private int textPaddingMax;

    /**
     * No arguments are stored; all state comes from SettingsPrefs and resources in onCreate.
     */
    public static PopupMenuFragment newInstance() {
        Bundle args = new Bundle();

        PopupMenuFragment fragment = new PopupMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Order matters: the controls are refreshed first, then the value is handed to SettingsPrefs,
     * and only then is the listener notified.
     */
    private void applyTextSize() {
        updateTextSizeControls();

        settings.setPaginatedTextSize(textSize);
        listener.onTextSizeChanged(textSize);
    }

    /**
     * Size moves one unit per tap and never past the resource bounds; a tap at a bound does
     * nothing.
     */
    private void decreaseTextSize() {
        if (textSize > textSizeMin) {
            textSize--;
            applyTextSize();
        }
    }

    private void increaseTextSize() {
        if (textSize < textSizeMax) {
            textSize++;
            applyTextSize();
        }
    }

    /**
     * At a bound, the matching button is disabled and dimmed to 30 percent alpha; strictly between
     * the bounds, both buttons are restored. The test is equality, so a button reflects a bound
     * only when the value lands on it exactly. The minimum branch leaves the increase button
     * untouched.
     */
    private void updateTextSizeControls() {
        textSizePercentageButton.setText(getTextSizePercent() + "%");

        if (textSize == textSizeMin) {
            decreaseTextSizeButton.setEnabled(false);
            decreaseTextSizeButton.setAlpha(0.3f);
        } else if (textSize == textSizeMax) {
            increaseTextSizeButton.setEnabled(false);
            increaseTextSizeButton.setAlpha(0.3f);
        } else {
            if (!decreaseTextSizeButton.isEnabled()) {
                decreaseTextSizeButton.setEnabled(true);
                decreaseTextSizeButton.setAlpha(1f);
            }

            if (!increaseTextSizeButton.isEnabled()) {
                increaseTextSizeButton.setEnabled(true);
                increaseTextSizeButton.setAlpha(1f);
            }
        }
    }

    private void applyTextPadding() {
        updateTextPaddingControls();

        settings.setPaginatedTextPadding(textPadding);
        listener.onTextPaddingChanged(textPadding);
    }

    /**
     * Padding moves two units per tap. The guard compares before the step, so textPaddingMin is
     * reached exactly only when the distance to it is even.
     */
    private void decreaseTextPadding() {
        if (textPadding > textPaddingMin) {
            textPadding -= 2;
            applyTextPadding();
        }
    }

    private void increaseTextPadding() {
        if (textPadding < textPaddingMax) {
            textPadding += 2;
            applyTextPadding();
        }
    }

    private void updateTextPaddingControls() {
        textPaddingPercentageButton.setText(getTextPaddingPercent() + "%");

        if (textPadding == textPaddingMin) {
            decreaseTextPaddingButton.setEnabled(false);
            decreaseTextPaddingButton.setAlpha(0.3f);
        } else if (textPadding == textPaddingMax) {
            increaseTextPaddingButton.setEnabled(false);
            increaseTextPaddingButton.setAlpha(0.3f);
        } else {
            if (!decreaseTextPaddingButton.isEnabled()) {
                decreaseTextPaddingButton.setEnabled(true);
                decreaseTextPaddingButton.setAlpha(1f);
            }

            if (!increaseTextPaddingButton.isEnabled()) {
                increaseTextPaddingButton.setEnabled(true);
                increaseTextPaddingButton.setAlpha(1f);
            }
        }
    }

    /**
     * onCreate has already set paginationEnabled by the time this runs, so the switch starts
     * checked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        popupView = inflater.inflate(R.layout.manager_activity_popup_menu, container, false);

        popupView.findViewById(R.id.action_toggle_pagination).setOnClickListener(this);
        paginationSwitch = popupView.findViewById(R.id.pagination_switch);
        paginationSwitch.setChecked(paginationEnabled);

        decreaseTextSizeButton = popupView.findViewById(R.id.action_decrease_text_size);
        increaseTextSizeButton = popupView.findViewById(R.id.action_increase_text_size);
        decreaseTextPaddingButton = popupView.findViewById(R.id.action_decrease_text_padding);
        increaseTextPaddingButton = popupView.findViewById(R.id.action_increase_text_padding);
        textSizePercentageButton = popupView.findViewById(R.id.text_size_percentage);
        textPaddingPercentageButton = popupView.findViewById(R.id.text_padding_percentage);

        decreaseTextSizeButton.setOnClickListener(this);
        increaseTextSizeButton.setOnClickListener(this);
        decreaseTextPaddingButton.setOnClickListener(this);
        increaseTextPaddingButton.setOnClickListener(this);
        textSizePercentageButton.setOnClickListener(this);
        textPaddingPercentageButton.setOnClickListener(this);

        return popupView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * The host activity becomes the listener; an activity that does not implement
     * PopupMenuListener fails here with an exception naming it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (PopupMenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PopupMenuListener");
        }
    }

    /**
     * The stepper limits and defaults come from integer resources, so they are changed there
     * rather than here. paginationEnabled is set to true here, and no stored value is read for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = SettingsPrefs.getInstance(this.getContext());
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        textSizeMin = getResources().getInteger(R.integer.text_size_min);
        textSizeMax = getResources().getInteger(R.integer.text_size_max);
        defaultTextSize = getResources().getInteger(R.integer.table_text_size_default);

        textPaddingMin = getResources().getInteger(R.integer.text_padding_min);
        textPaddingMax = getResources().getInteger(R.integer.text_padding_max);
        defaultTextPadding= getResources().getInteger(R.integer.table_text_padding_default);

        paginationEnabled = true;
        textSize = settings.getPaginatedTextSize();
        textPadding = settings.getPaginatedTextPadding();

        Log.d("PopupMenuFragment", "onCreate -> mTextSize: " + textSize);
        Log.d("PopupMenuFragment", "onCreate -> mTextPadding: " + textPadding);
    }

    // Each size step away from the default is 10 percent
    public int getTextSizePercent() {
        // Example: with a default of 12, a size of 14 gives a difference of 2, so 120 percent; a
        // size of 10 gives 80.
        int sizeDiff = textSize - defaultTextSize;
        int increment = sizeDiff * 10;

        return 100 + increment;
    }

    // Padding moves in steps of 2, each step is 10 percent
    public int getTextPaddingPercent() {
        // Integer division truncates toward zero, so an odd difference loses its half step. With a
        // default of 8, padding 11 gives 3 / 2 = 1, so 110 percent; padding 12 gives 120.
        int paddingDiff = (textPadding - defaultTextPadding) / 2;
        int increment = paddingDiff * 10;

        return 100 + increment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A bare Dialog with the popup style; DialogFragment puts the view from onCreateView
        // inside it.
        return new Dialog(getContext(), R.style.PopupMenu_ManagerActivity);
    }

    /**
     * The window wraps its content at the top right and has no background drawable, so the layout
     * supplies its own look. The controls are refreshed here, after the views exist, so the
     * steppers match the loaded values when the menu appears.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = getResources().getDisplayMetrics().widthPixels;

            Window window = dialog.getWindow();
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
            window.setBackgroundDrawable(null);
            window.setLayout(-2, -2);
        }

        updateTextSizeControls();
        updateTextPaddingControls();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.action_toggle_pagination:
                // The new state is the inverse of the switch's current one. The listener receives
                // it before dismiss() is called.
                boolean enabled = !paginationSwitch.isChecked();
                paginationSwitch.setChecked(enabled);
                listener.onPaginationChanged(enabled);
                dismiss();
                break;

            case R.id.action_decrease_text_size:
                decreaseTextSize();
                break;

            case R.id.action_increase_text_size:
                increaseTextSize();
                break;

            case R.id.action_decrease_text_padding:
                decreaseTextPadding();
                break;

            case R.id.action_increase_text_padding:
                increaseTextPadding();
                break;

            // Tapping a percentage resets the value to its default through the same apply path, so
            // the reset is also saved and reported.
            case R.id.text_size_percentage:
                textSize = defaultTextSize;
                applyTextSize();
                break;

            case R.id.text_padding_percentage:
                textPadding = defaultTextPadding;
                applyTextPadding();
                break;
        }
    }

    /**
     * Set in onAttach. Every change handler calls it without a null check, so the menu must be
     * attached to an activity that implements the interface.
     */
    PopupMenuListener listener;

    /**
     * Callbacks to the host activity: the new pagination state on toggle, and the new size or
     * padding value after each step or reset.
     */
    public interface PopupMenuListener {
        void onPaginationChanged(boolean enabled);
        void onTextSizeChanged(int size);
        void onTextPaddingChanged(int padding);
    }
}
