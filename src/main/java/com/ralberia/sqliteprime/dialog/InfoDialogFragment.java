/*
 * Shows a title, an optional subtitle and a description in a dialog that fills the window.
 * newInstance sets the style and packs the three strings into the arguments. onCreateView binds
 * the views and wires the close button and a long press on the description. onViewCreated then
 * applies the strings through the public setters, which ignore empty values. A long press copies
 * the description to the clipboard and shows a toast with the result, and onResume stretches the
 * dialog window to match its parent.
 */
package com.ralberia.sqliteprime.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ralberia.sqliteprime.R;

public class InfoDialogFragment extends DialogFragment implements View.OnClickListener, View.OnLongClickListener {

    private TextView titleView;
    private TextView subTitleView;
    private TextView descriptionView;
    private View closeButton;

    /**
     * Creates a new info dialog with its texts packed into the arguments
     *
     * @return An info dialog fragment
     */
    public static InfoDialogFragment newInstance(String title, String subTitle, String description) {
        Bundle args = new Bundle();
        InfoDialogFragment dialog = new InfoDialogFragment();

        // Create the dialog styles with a custom style
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.InfoDialog);

        // Pack extra data for later,
        args.putString("title", title);
        args.putString("sub_title", subTitle);
        args.putString("description", description);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Runs from onViewCreated, after onCreateView has bound the views that the setters write to.
     * With no arguments, the layout's own texts stay.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if(arguments != null) {
            String title       = arguments.getString("title");
            String subTitle    = arguments.getString("sub_title");
            String description = arguments.getString("description");

            setTitle(title);
            setSubTitle(subTitle);
            setDescription(description);
        }
    }

    /**
     * getSystemService can return null, and in that case nothing is copied and the toast says the
     * clipboard is unavailable. The clip label is fixed and does not affect the copied text.
     */
    private void copyToClipboard(String text) {

        final ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText("Text", text);

        final String message;
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            message = "Copied to clipboard";
        }
        else {
            message = "Can't copy. Clipboard is not available";
        }
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        titleView = (TextView) view.findViewById(R.id.title);
        subTitleView = (TextView) view.findViewById(R.id.sub_title);
        descriptionView = (TextView) view.findViewById(R.id.description);
        // Only the description takes long presses, and onLongClick copies just that view's text.
        descriptionView.setOnLongClickListener(this);

        closeButton = view.findViewById(R.id.action_close_dialog);
        closeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        readArguments();
    }

    /**
     * All three setters need the views from onCreateView. A null or empty value leaves the current
     * text unchanged.
     */
    public void setTitle(String title) {
        if(!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    /**
     * The subtitle is made visible only here, so with an empty value it keeps whatever visibility
     * the layout gives it.
     */
    public void setSubTitle(String subTitle) {
        if(!TextUtils.isEmpty(subTitle)) {
            subTitleView.setText(subTitle);
            subTitleView.setVisibility(View.VISIBLE);
        }
    }

    public void setDescription(String description) {
        if(!TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_close_dialog:
                dismiss();
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.description:
                // Copies what is shown, so if no description was given this is the layout's own
                // text.
                copyToClipboard(descriptionView.getText().toString());
                // Returning true consumes the long press so it is not also handled as a click.
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        // The window is set to match its parent on every resume, before super.onResume(). The cast
        // back is needed because the attributes are held as the base LayoutParams type.
        ViewGroup.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) lp);

        super.onResume();
    }
}
