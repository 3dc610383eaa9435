package com.ralberia.sqliteprime.loader;

import android.content.res.Resources;

import com.ralberia.sqliteprime.R;

/**
 * Default and minimum field widths and the default column title width, in pixels,
 * read from the dimension resources.
 */
public class ColumnWidths {
    public final int defaultColumnWidth;
    public final int minColumnWidth;
    public final int titleColumnWidth;

    public ColumnWidths(Resources resources) {
        // getDimension returns a float in pixels; the cast truncates it, so 120.75 becomes 120.
        defaultColumnWidth = (int) resources.getDimension(R.dimen.tab_field_width_default);
        minColumnWidth = (int) resources.getDimension(R.dimen.tab_field_width_minimum);
        titleColumnWidth = (int) resources.getDimension(R.dimen.form_column_title_default_width);
    }
}
