package com.ralberia.sqliteprime.database;

import android.database.Cursor;

import com.ralberia.sqliteprime.schema.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the cells of the cursor's current row.
 */
public class RowReader {

    /**
     * The cells of the current row as text, in column order: NULL as null and a blob as "<blob>".
     */
    public static List<String> readRowValues(Cursor cursor) {
        List<String> row = new ArrayList<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            int type = cursor.getType(i);
            if (type == Cursor.FIELD_TYPE_NULL) {
                row.add(null);
            } else if (type == Cursor.FIELD_TYPE_BLOB) {
                row.add("<blob>");
            } else {
                row.add(cursor.getString(i));
            }
        }
        return row;
    }

    /**
     * The key columns' values of the current row, keyed by the column's index in columns. The
     * cursor holds only the key columns, in column order.
     */
    public static Map<Integer, String> readKeyValues(Cursor cursor, List<Column> columns) {
        Map<Integer, String> row = new HashMap<>();
        int cursorColumn = 0;
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getPrimaryKey()) {
                row.put(i, cursor.getString(cursorColumn++));
            }
        }
        return row;
    }
}
