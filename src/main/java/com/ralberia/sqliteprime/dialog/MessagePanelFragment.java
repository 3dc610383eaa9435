/*
 * Shows a message in a full-width panel docked to the bottom of the screen, with a colored strip
 * that marks its status and a text view whose links can be tapped. The factory methods pack the
 * inputs into the arguments Bundle. onAttach unpacks them into fields, onCreateView finds the
 * views, and onViewCreated builds the styled text through StorageUtils.buildStatusMessage and then
 * colors the strip. A null status, which newMessageInstance always produces, sends the message
 * down the error path in showErrorMessage, which can add a link to the SQLite result-code page.
 */
package com.ralberia.sqliteprime.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.database.SqliteErrorNames;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.sections.view_data.LinkSpan;

public class MessagePanelFragment extends DialogFragment implements LinkSpan.LinkClickListener {

    private View messageLayout;
    private View scrollView;
    private TextView queryResultView;
    private View typeLine;

    private String title;
    private String message;
    private StorageUtils.Status messageType;
    private StorageUtils.MessageSpec webLink;

    /**
     * Title, text, status and optional link travel in the arguments Bundle, so they are restored
     * if the system recreates the fragment; status and link go through putSerializable and are
     * read back with casts in onAttach.
     */
    public static MessagePanelFragment newInstance(String title, String message,
            StorageUtils.Status messageType, StorageUtils.MessageSpec webLink) {
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("MESSAGE", message);
        args.putSerializable("MESSAGE_TYPE", messageType);
        args.putSerializable("WEB_LINK", webLink);

        MessagePanelFragment fragment = new MessagePanelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the error text from the raw message. A message containing "Exception" is cut down to
     * the extracted exception text and may get a result-code link, and the rollback note is added
     * unless it also contains "SELECT". Any other message is shown whole, always followed by the
     * rollback note.
     */
    private void showErrorMessage() {
        int messageTitleId = R.string.info_message_title_error;
        SpannableStringBuilder builder;

        if (message.contains("Exception")) {
            String exceptionMessage = StorageUtils.extractExceptionMessage(message);

            StorageUtils.MessageSpec webLink = null;
            String code = StorageUtils.extractCode(message);

            if (code != null) {
                // Newer SQLite writes the number and its name ("14 SQLITE_CANTOPEN"): the number
                // leads. It must parse as an integer, otherwise Integer.valueOf throws
                // NumberFormatException. Codes that SqliteErrorNames does not know get no link.
                code = code.split(" ")[0];
                String name = SqliteErrorNames.errorNames.get(Integer.valueOf(code));

                if (name != null) {
                    // For example, a code of "14" with a known name gives the link text "result
                    // code (14)", pointing at that name's anchor on the result-code page.
                    webLink = new StorageUtils.MessageSpec(
                            "result code (" + code + ")",
                            "https://sqlite.org/rescode.html#" + name);

                    // Hands this fragment, which implements LinkSpan.LinkClickListener, to the
                    // link spec.
                    webLink.setFileInfo(this);
                }
            }

            if (message.contains("SELECT")) {
                builder = StorageUtils.buildStatusMessage(getContext(),
                        getString(messageTitleId) + ": ", exceptionMessage, StorageUtils.Status.ERROR, webLink);
            } else {
                builder = StorageUtils.buildStatusMessage(getContext(),
                        getString(messageTitleId) + ": ", exceptionMessage, StorageUtils.Status.ERROR, webLink)
                        .append("\n\n")
                        .append(getString(R.string.error_message_transaction_rolled_back));
            }

        } else {
            builder = StorageUtils.buildStatusMessage(getContext(),
                    getString(messageTitleId) + ": ", message, StorageUtils.Status.ERROR, null)
                    .append("\n\n")
                    .append(getString(R.string.error_message_transaction_rolled_back));
        }

        setMessageText(builder);
    }

    /**
     * Stores only the message, so messageType stays null and onViewCreated takes the error path,
     * with no title.
     */
    public static MessagePanelFragment newMessageInstance(String message) {
        Bundle args = new Bundle();
        args.putString("MESSAGE", message);

        MessagePanelFragment fragment = new MessagePanelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * Only finds the views and wires the close button and link handling; the text is filled in
     * later, in onViewCreated, so setMessageText must not run before this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.message_panel, container, false);

        messageLayout = layout.findViewById(R.id.message_layout);
        messageLayout.findViewById(R.id.action_close).setOnClickListener(this::onCloseClicked);

        scrollView = layout.findViewById(R.id.message_scroll_view);
        typeLine = layout.findViewById(R.id.message_type_line);

        queryResultView = layout.findViewById(R.id.text_query_result);
        queryResultView.setLinksClickable(true);
        // LinkMovementMethod makes the clickable spans in the text respond to taps.
        queryResultView.setMovementMethod(LinkMovementMethod.getInstance());

        return layout;
    }

    /**
     * Runs before onCreateView, so these fields are set by the time onViewCreated reads them.
     * getArguments() is used without a null check, and both factory methods set it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        title = args.getString("TITLE");
        message = args.getString("MESSAGE");
        messageType = (StorageUtils.Status) args.getSerializable("MESSAGE_TYPE");
        webLink = (StorageUtils.MessageSpec) args.getSerializable("WEB_LINK");
    }

    public void setMessageText(SpannableStringBuilder builder) {
        queryResultView.setText(builder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a message type the message is treated as an error
        if (messageType == null) {
            showErrorMessage();
        } else {
            // A link restored from the arguments gets this fragment before the message is built,
            // the same way the link built in showErrorMessage does.
            if (webLink != null) {
                webLink.setFileInfo(this);
            }

            SpannableStringBuilder builder = StorageUtils.buildStatusMessage(getContext(),
                    title, message, messageType, webLink);
            setMessageText(builder);
        }

        applyTypeColor();
    }

    /**
     * SUCCESS and NEUTRAL get their own colors; every other status, and a null status, use the
     * error color.
     */
    public void applyTypeColor() {
        Resources res = getResources();
        int lineColor;

        if (messageType != null) {
            switch (messageType) {
                case SUCCESS:
                    lineColor = res.getColor(R.color.panel_dialog_line_success);
                    break;

                case NEUTRAL:
                    lineColor = res.getColor(R.color.panel_dialog_line_neutral);
                    break;

                default:
                    lineColor = res.getColor(R.color.panel_dialog_line_error);
                    break;
            }
        } else {
            lineColor = res.getColor(R.color.panel_dialog_line_error);
        }

        typeLine.setBackgroundColor(lineColor);
    }

    @Override
    public void onLinkClicked(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * DialogFragment applies this style when it creates its dialog.
     */
    @Override
    public int getTheme() {
        return R.style.MessagePanelDialog;
    }

    /**
     * The window is set up here because getDialog() has a window only once the dialog exists. The
     * values -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the panel spans the full width, is as
     * tall as its content and sits at the bottom. The animation is written into the attributes
     * object and applied by the later setAttributes call.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();

        window.getAttributes().windowAnimations = R.style.Animation_WindowSlideUpDown;
        window.setLayout(-1, -2);

        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.gravity = Gravity.BOTTOM;
        window.setAttributes(attrs);
    }
}
