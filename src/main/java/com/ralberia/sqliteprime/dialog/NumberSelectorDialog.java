/*
 * Asks the user for a page or row number and passes it to the fragment named by the tag in the
 * arguments, which must implement NumberSelectorListener. onAttach finds that fragment and keeps
 * it as the listener, and onCreateDialog builds an AlertDialog around a custom layout. Both the Go
 * button and the keyboard's Done action end in submitPageNumber. onResume forces the soft keyboard
 * up and focuses the input.
 */
package com.ralberia.sqliteprime.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.sections.view_data.ManagerActivity;

public class NumberSelectorDialog extends DialogFragment {

    private NumberSelectorListener listener;

    private EditText pageNumberInput;
    private String fragmentTag;

    /**
     * The tag picks both the fragment that receives the number and the dialog title.
     */
    public static NumberSelectorDialog newInstance(int currentPage, String fragmentTag) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NUMBER", currentPage);
        args.putString("FRAGMENT_TAG", fragmentTag);

        NumberSelectorDialog dialog = new NumberSelectorDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public interface NumberSelectorListener {
        void onNumberSelected(int selectedPageNumber);
    }

    private void onGoClicked(DialogInterface dialog, int id) {
        submitPageNumber();
    }

    private TextView.OnEditorActionListener editorActionListener =
            this::onEditorAction;

    /**
     * Only IME_ACTION_DONE submits, and returning true consumes the action. The dialog is
     * dismissed by hand because no button click closes it on this path. Any other action returns
     * false and gets the default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handled = true;
            submitPageNumber();
            getDialog().dismiss();
        }

        return handled;
    }

    private String getDialogTitle() {

        // FORM_FRAGMENT_TAG gets the row title and any other tag gets the page title; a null tag
        // throws here.
        int titleId = fragmentTag.equals(ManagerActivity.FORM_FRAGMENT_TAG)
                ? R.string.dialog_title_go_to_row
                : R.string.dialog_title_go_to_page;

        return getString(titleId);
    }

    /**
     * Empty or non-numeric input, and any number beyond int range, falls back to 1: "" and "abc"
     * both give 1, while "12" gives 12. No range check is made, so "0" or "-3" is passed on
     * unchanged.
     */
    private void submitPageNumber() {
        int pageNumber;

        try {
            pageNumber = Integer.valueOf(pageNumberInput.getText().toString());
        } catch (NumberFormatException e) {
            pageNumber = 1;
        }

        listener.onNumberSelected(pageNumber);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        fragmentTag = args.getString("FRAGMENT_TAG");

        // The lookup uses the fragment manager this dialog is shown through, so the target must be
        // added there under exactly this tag.
        Fragment targetFragment = getFragmentManager().findFragmentByTag(fragmentTag);

        try {
            listener = (NumberSelectorListener) targetFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    targetFragment.getClass().getSimpleName() +
                    " must implement NumberSelectorListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_row_selector, null);

        pageNumberInput = layout.findViewById(R.id.page_number_input);
        pageNumberInput.setOnEditorActionListener(editorActionListener);

        String title = getDialogTitle();
        TextView dialogTitle = layout.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.CustomAlert);
        // The AlertDialog closes itself once the positive button's handler has run.
        builder.setView(layout)
                .setPositiveButton(R.string.dialog_btn_go, this::onGoClicked);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Make the window focusable for input so the keyboard shows up
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Focus is requested after the soft input mode is set, so the keyboard opens on the number
        // field.
        pageNumberInput.requestFocus();
    }
}
