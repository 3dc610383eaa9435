/*
 * Builds and fills the text views that show one table cell each. The constructor reads colors and
 * dimensions from resources first and only then builds the two highlighted placeholder labels,
 * because buildLabels passes the fields that loadResources sets into each HighlightSpan. It then
 * reads the line-limit setting once. createView inflates a cell sized to a column's width and a
 * given minimum height. bindText then sets the cell's text: null or "<blob>" gets a placeholder,
 * and other text is cut to 100 characters when the setting was on.
 */
package com.ralberia.sqliteprime.schema;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.other.AppSettings;
import com.ralberia.sqliteprime.sections.view_data.HighlightSpan;

import java.util.List;

public class CellRenderer {
    private final List<Column> columns;
    private final boolean truncateText;
    private final LayoutInflater inflater;
    /**
     * Both labels are built once and the same instances are returned by every labelFor call.
     */
    private SpannableString nullLabel;
    private SpannableString blobLabel;
    private int backgroundColor;
    private int textColor;
    private float radius;
    private float paddingStart;
    private float paddingEnd;
    private float marginStart;

    public CellRenderer(Context context, List<Column> columns) {
        inflater = LayoutInflater.from(context);
        this.columns = columns;
        loadResources(context);
        buildLabels();
        // The setting is read only here, so a later change affects only renderers created
        // afterwards.
        boolean limitLines = AppSettings.Companion.getInstance().isLimitTextLines();
        truncateText = limitLines;
    }

    private void buildLabels() {
        // 4 is the length of both "null" and "blob", so each span covers the whole label.
        final int end = 4;
        nullLabel = new SpannableString("null");
        nullLabel.setSpan(new HighlightSpan(backgroundColor, textColor,
                                            radius, paddingStart, paddingEnd, marginStart), 0, end,
                          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        blobLabel = new SpannableString("blob");
        blobLabel.setSpan(new HighlightSpan(backgroundColor, textColor,
                                            radius, paddingStart, paddingEnd, marginStart), 0, end,
                          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void loadResources(Context context) {
        Resources res = context.getResources();
        backgroundColor = res.getColor(R.color.data_type_span_bg_color);
        textColor = res.getColor(R.color.data_type_span_text_color);
        radius = res.getDimension(R.dimen.data_type_span_bg_radius);
        paddingStart = res.getDimension(R.dimen.data_type_span_bg_padding_start);
        paddingEnd = res.getDimension(R.dimen.data_type_span_bg_padding_end);
        marginStart = res.getDimension(R.dimen.data_type_span_margin_start);
    }

    private String truncate(String value) {
        int len = value.length();
        int threshold = 100;
        // Example: a 250-character value keeps its first 100 characters followed by " ...", while
        // a value of 100 characters or fewer is returned unchanged.
        int max = len < threshold ? len : threshold;
        String label = value;
        if (max != len) {
            label = value.substring(0, max) + " ...";
        }
        return label;
    }

    public SpannableString labelFor(String value) {
        // Any non-null value maps to the blob label, so callers pass only null or the "<blob>"
        // marker, as bindText does.
        if (value == null) {
            return nullLabel;
        } else {
            return blobLabel;
        }
    }

    public View createView(Column column, ViewGroup parent, int minHeight) {
        final View view = inflater.inflate(R.layout.table_field_text, parent, false);

        view.setMinimumHeight(minHeight);
        // Inflating with a parent and attachToRoot false gives the view layout params from the
        // parent, so this is non-null.
        view.getLayoutParams().width = column.getWidth();
        return view;
    }

    public void bindText(View view, Object val) {
        // A non-String value makes this cast throw ClassCastException.
        final String value = (String) val;
        final TextView tv = (TextView) view;
        // null or blob value
        if (value == null || value.equals("<blob>")) {
            tv.setText(labelFor(value));
        } else if (truncateText) {
            tv.setText(truncate(value));
        } else {
            tv.setText(value);
        }
    }
}
