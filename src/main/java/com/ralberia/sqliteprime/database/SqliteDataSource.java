package com.ralberia.sqliteprime.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ralberia.sqliteprime.exceptions.DataException;
import com.ralberia.sqliteprime.exceptions.MessageException;
import com.ralberia.sqliteprime.exceptions.PlainException;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.IndexInfo;
import com.ralberia.sqliteprime.schema.SchemaDetail;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.schema.TriggerDef;
import com.ralberia.sqliteprime.types.MatchType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

/**
 * DataSource provides access to the database.
 */
public class SqliteDataSource {

    /**
     * Kept alongside the database, but no method shown here reads it after construction.
     */
    private DbManager provider;
    /**
     * Fetched once in the constructor; every method works on this same reference, so it must
     * already be open when the methods that do not check isDatabaseOpen are called.
     */
    private SQLiteDatabase database;

    public SqliteDataSource(DbManager provider) {
        this.provider = provider;
        this.database = provider.getDatabase();
    }

    /**
     * Builds a WHERE clause that matches the value against each of the given columns, joined by OR.
     */
    public static String buildWhereClause(String value, MatchType matchType, ArrayList<String> columns) {
        StringBuilder builder = new StringBuilder();
        int size = columns.size();
        if (size > 0) {
            // escape single quotes so the value stays inside the SQL literal
            String escapedValue = value == null ? null : value.replace("'", "''");
            String condition;
            // The match type only decides the text after the column name; the value is spliced
            // into a quoted literal, not bound. Example: value "ab", START_OF_FIELD, columns [a,
            // b] gives "[a] LIKE 'ab%' OR [b] LIKE 'ab%'". With WILDCARD the caller's own % and _
            // act as the pattern, and any other match type wraps the value in % on both sides. An
            // empty column list returns an empty string.
            switch (matchType) {
                case WHOLE_FIELD:
                    condition = " = '" + escapedValue + "'";
                    break;
                case START_OF_FIELD:
                    condition = " LIKE '" + escapedValue + "%'";
                    break;
                case END_OF_FIELD:
                    condition = " LIKE '%" + escapedValue + "'";
                    break;
                case WILDCARD:
                    condition = " LIKE '" + escapedValue + "'";
                    break;
                default:
                    condition = " LIKE '%" + escapedValue + "%'";
                    break;
            }
            for (int i = 0; i < size; i++) {
                if (i != 0) {
                    builder.append(" OR ");
                }
                builder.append(quoteName(columns.get(i)));
                builder.append(condition);
            }
        }
        Log.i("DataSource", "where: " + builder.toString());
        return builder.toString();
    }

    /**
     * Wraps the given SQL as a subquery so the filter and sort apply to its result. Example: sql
     * "t", whereClause "x = 1", sortOrder "[a] ASC" gives "SELECT * FROM (t) WHERE x = 1 ORDER BY
     * [a] ASC". Null whereClause or sortOrder leaves that clause out.
     */
    private String buildSelectQuery(String sql, String[] projection, String whereClause, String sortOrder) {

        String query;

        // PRAGMA statements cannot be wrapped like other queries
        if (sql.toUpperCase().startsWith("PRAGMA")) {
            query = sql;
        } else {
            // wrap sql
            StringBuilder queryBuilder = new StringBuilder();

            queryBuilder.append("SELECT * FROM (");
            queryBuilder.append(sql);
            queryBuilder.append(")");

            if (whereClause != null) {
                queryBuilder.append(" WHERE ").append(whereClause);
            }

            if (sortOrder != null) {
                queryBuilder.append(" ORDER BY ").append(sortOrder);
            }

            query = queryBuilder.toString();
        }


        return query;
    }

    /**
     * Produces one "= ?" test per primary-key column, in column order, joined by AND; callers must
     * bind key values in that same column order. Example: columns id (key), name, code (key) give
     * "[id] = ? AND [code] = ?". With no key column the result is an empty string.
     */
    private String buildPrimaryKeyCondition(List<Column> headers) {
        StringBuilder builder = new StringBuilder();
        int appendedRows = 0;

        for (int i = 0; i < headers.size(); i++) {
            Column header = headers.get(i);
            if (header.getPrimaryKey()) {
                String columnName = quoteName(header.getName());

                if (appendedRows != 0) {
                    builder.append(" AND ");
                }
                builder.append(columnName + " = ?");
                appendedRows++;

            }
        }

        return builder.toString();
    }

    /**
     * Affinity 1 tries a long, 2 tries a double, and any other code binds text; in every case a
     * byte[] goes in as a blob. Only null, byte[] and String values are handled, which is why
     * callers pass rowids as strings. Example: affinity 1 with "42" binds the long 42, while "4x"
     * or "3.5" fail Long.valueOf and are bound as the text itself.
     */
    private void bindValue(int affinity, SQLiteStatement statement, int valuePosition, Object value) {
        if (value == null) {
            statement.bindNull(valuePosition);
            return;
        }
        switch (affinity) {
            case 1: // INTEGER
                if (value instanceof byte[]) {
                    statement.bindBlob(valuePosition, (byte[]) value);
                } else if (value instanceof String) {
                    try {
                        statement.bindLong(valuePosition, Long.valueOf((String) value));
                    } catch (NumberFormatException nfe) {
                        // not a number: bind the text as it is
                        statement.bindString(valuePosition, (String) value);
                    }
                }
                break;
            case 2: // REAL
                if (value instanceof byte[]) {
                    statement.bindBlob(valuePosition, (byte[]) value);
                } else if (value instanceof String) {
                    try {
                        statement.bindDouble(valuePosition, Double.valueOf((String) value));
                    } catch (NumberFormatException nfe) {
                        // not a number: bind the text as it is
                        statement.bindString(valuePosition, (String) value);
                    }
                }
                break;
            default:
                if (value instanceof byte[]) {
                    statement.bindBlob(valuePosition, (byte[]) value);
                } else if (value instanceof String) {
                    statement.bindString(valuePosition, (String) value);
                }
        }
    }

    /**
     * The statement variable lives outside the try so the catch can attach the text that failed to
     * the MessageException it throws.
     */
    private void executeScript(Scanner scanner) throws MessageException {
        String statement = null;
        try {
            // Each statement ends at a semicolon; one inside a string, a quoted name, a comment or
            // a trigger body joins the pieces around it. All statements share one transaction, so
            // a failing statement rolls back every earlier one from the same file.
            scanner.useDelimiter(";");
            database.beginTransaction();
            while (scanner.hasNext()) {
                // When isComplete says a piece stops mid-string, mid-comment or inside a trigger
                // body, the semicolon removed by the scanner is put back and the next piece
                // appended, until the text is complete or the input runs out.
                statement = scanner.next();
                while (!isComplete(statement) && scanner.hasNext()) {
                    statement += ";" + scanner.next();
                }
                // Blank pieces, such as the whitespace after the last semicolon, are skipped so no
                // empty statement reaches execSQL.
                if (!statement.trim().isEmpty()) database.execSQL(statement);
            }
            database.setTransactionSuccessful();
        } catch (SQLiteException sqlException) {
            sqlException.printStackTrace();
            MessageException messageException = new MessageException(sqlException);
            messageException.setFailedStatement(statement);
            throw messageException;
        } finally {
            // Runs on every exit path; if setTransactionSuccessful was not reached, endTransaction
            // rolls the script back. Exceptions other than SQLiteException propagate unwrapped.
            database.endTransaction();
        }
    }

    /**
     * False while the text ends inside a string, a quoted name or a comment, or is a CREATE TRIGGER
     * whose body has not reached its END.
     */
    private static boolean isComplete(String sql) {
        // close holds the character that ends the region being scanned: a quote, ']', '\n' for a
        // -- comment, '*' for a block comment, or 0 when outside any region.
        char close = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (close == '*') {
                if (sql.startsWith("*/", i)) {
                    close = 0;
                    i++;
                }
            } else if (close != 0) {
                // A doubled quote such as 'it''s' closes and reopens the string in two steps, so
                // it ends outside the string as expected. Example: "VALUES('a" ends with close set
                // to the quote, returns false, and the caller appends ";b')" to make it complete.
                if (c == close) close = 0;
            } else if (c == '\'' || c == '"' || c == '`') {
                close = c;
            } else if (c == '[') {
                close = ']';
            } else if (sql.startsWith("--", i)) {
                close = '\n';
            } else if (sql.startsWith("/*", i)) {
                close = '*';
                i++;
            }
        }
        // The trigger test is case-insensitive and spans lines. Example: "CREATE TRIGGER tr AFTER
        // INSERT ON t BEGIN UPDATE x SET y = 1" has no trailing END, so the caller keeps joining
        // pieces until the text ends with "END" plus optional whitespace.
        return close == 0 && (!sql.matches("(?is)\\s*CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?TRIGGER\\b.*")
                || sql.matches("(?is).*\\bEND\\s*"));
    }

    /**
     * Accepts null or an already closed cursor, so finally blocks can call it even when the query
     * threw before assigning.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Wraps a name in square brackets so names with spaces or keywords can be used as identifiers;
     * for example "order items" becomes "[order items]".
     */
    public static String quoteName(String value) {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(value).append("]");
        return builder.toString();
    }

    /**
     * Logs why the open check failed: whether the database reference is null or present but
     * closed.
     */
    private void logDatabaseState() {
        StringBuilder builder = new StringBuilder();
        builder.append("database is ");
        builder.append(database == null ? "null" : "not null but database.isDatabaseOpen() is " + database.isOpen());
        Log.i("DataSource", builder.toString());
    }

    /**
     * Check if the database is open
     */
    private boolean isDatabaseOpen() {
        boolean isOpen = false;
        if (database != null && database.isOpen()) {
            isOpen = true;
        }
        return isOpen;
    }

    /**
     * Deletes a row from a table
     */
    public int deleteRowById(SchemaObject item, long rowId) {
        String name = item.getName();
        String tblName = quoteName(name);
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM " + tblName);
        builder.append(" WHERE rowid = ?");
        SQLiteStatement statement;
        int result;

        try {
            database.beginTransaction();
            statement = database.compileStatement(builder.toString());

            // The rowid goes in as a string with affinity 1 so bindValue turns it back into a long
            // through bindLong.
            bindValue(1, statement, 1, String.valueOf(rowId));

            // executing the statement
            result = statement.executeUpdateDelete();

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Updates a row in the table
     *
     * @return A count of the number of rows affected.
     */
    public int updateRowById(SchemaObject item, long rowId, Map<Integer, ?> updatedValues) {
        String name = item.getName();
        List<Column> columns = item.getColumns();
        int valuePosition = 1;
        String columnName;
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE " + quoteName(name) + " SET ");
        int addedColumn = 0;
        SQLiteStatement statement;
        int result;

        for (Integer key : updatedValues.keySet()) {
            columnName = columns.get(key).getName();
            columnName = quoteName(columnName);
            if (addedColumn != 0) {
                builder.append(", ");
            }
            builder.append(columnName + " = ?");
            addedColumn++;
        }

        builder.append(" WHERE rowid = ?");
        Log.d("DataSource", "updateRow -> sql: " + builder);

        try {
            database.beginTransaction();
            statement = database.compileStatement(builder.toString());

            //Binding values for SET clause
            for (Map.Entry<Integer, ?> region : updatedValues.entrySet()) {
                int columnIndex = region.getKey();
                Object value = region.getValue();
                bindValue(columns.get(columnIndex).getAffinity(), statement, valuePosition, value);
                valuePosition++;
            }

            // Bind value for rowid condition
            bindValue(1, statement, valuePosition, String.valueOf(rowId));

            // executing the statement
            result = statement.executeUpdateDelete();

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Deletes a row from a table
     */
    public int deleteRowByValues(SchemaObject item, List<String> values) {
        String name = item.getName();
        String tblName = quoteName(name);
        List<Column> columns = item.getColumns();
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM " + tblName + " WHERE ");
        builder.append(buildPrimaryKeyCondition(columns));
        Log.d("DataSource", "deleteRow -> sql: " + builder);

        SQLiteStatement statement;
        int rowsDeleted;
        try {
            database.beginTransaction();
            statement = database.compileStatement(builder.toString());
            int valuePosition = 1;
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).getPrimaryKey()) {
                    String tmpRowValue = values.get(i);
                    bindValue(columns.get(i).getAffinity(), statement, valuePosition, tmpRowValue);
                    valuePosition++;
                }
            }

            // executing the statement
            rowsDeleted = statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return rowsDeleted;
    }

    /**
     * Updates a row in the table
     *
     * @return A count of the number of rows affected.
     */
    public int updateRowByKey(SchemaObject item, List<Column> headers,
                              List<String> primaryKeyValues, Map<Integer, ?> updatedValues) {
        item.getWithoutRowId();

        String name = item.getName();
        int valuePosition = 1;
        String columnName;
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE " + quoteName(name) + " SET ");
        int addedColumn = 0;

        for (Integer key : updatedValues.keySet()) {
            columnName = headers.get(key).getName();
            columnName = quoteName(columnName);
            if (addedColumn != 0) {
                builder.append(", ");
            }
            builder.append(columnName + " = ?");
            addedColumn++;
        }

        builder.append(" WHERE ");
        builder.append(buildPrimaryKeyCondition(headers));
        Log.d("DataSource", "updateRow -> sql: " + builder);

        SQLiteStatement statement;
        int rowsUpdated;
        try {
            database.beginTransaction();
            statement = database.compileStatement(builder.toString());

            //Binding values for SET clause
            for (Map.Entry<Integer, ?> region : updatedValues.entrySet()) {
                int columnIndex = region.getKey();
                Object value = region.getValue();
                bindValue(headers.get(columnIndex).getAffinity(), statement, valuePosition, value);
                valuePosition++;
            }

            //Binding values for WHERE clause
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).getPrimaryKey()) {
                    String tmpRowValue = primaryKeyValues.get(i);
                    bindValue(headers.get(i).getAffinity(), statement, valuePosition, tmpRowValue);
                    valuePosition++;
                }
            }

            rowsUpdated = statement.executeUpdateDelete();

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return rowsUpdated;
    }

    /**
     * The table name is bracket-quoted inline. Returns 0 when the database is closed or the count
     * query yields no row.
     */
    public int countRows(String tableName) {
        if (isDatabaseOpen()) {
            Cursor cursor = null;
            try {
                String countQuery = "SELECT count(*) FROM [" + tableName + "]";
                cursor = database.rawQuery(countQuery, null);
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                } else {
                    return 0;
                }
            } finally {
                closeCursor(cursor);
            }

        } else {
            logDatabaseState();
            return 0;
        }
    }

    /**
     * One placeholder is written per entry in columnValues, but binding walks headers, so both
     * lists must have the same length for every placeholder to be filled. Example: headers [a, b]
     * and values ["1", null] give "INSERT INTO [t] ([a], [b]) VALUES (?, ?)" with 1 bound by a's
     * affinity and NULL for b. The result is executeInsert's new rowid.
     */
    public long insertRow(String name, List<Column> headers, ArrayList<Object> columnValues) {
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO " + quoteName(name) + " (");
        String columnName;

        for (int i = 0; i < headers.size(); i++) {
            columnName = headers.get(i).getName();
            columnName = quoteName(columnName);
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(columnName);
        }

        builder.append(") VALUES (");

        for (int i = 0; i < columnValues.size(); i++) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append("?");

        }

        builder.append(")");
        Log.d("DataSource", "updateRow -> sql: " + builder);

        SQLiteStatement statement;
        long insertedPosition;
        try {
            database.beginTransaction();
            statement = database.compileStatement(builder.toString());
            Object value;
            int valuePosition = 1;
            //Binding values for VALUES clause
            for (int i = 0; i < headers.size(); i++) {
                value = columnValues.get(i);
                bindValue(headers.get(i).getAffinity(), statement, valuePosition, value);
                valuePosition++;
            }

            insertedPosition = statement.executeInsert();

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return insertedPosition;
    }

    /**
     * Returns a cursor the caller must close, or null when the database is closed. The cursor's
     * order is what getRowIds reproduces when mapping selected positions back to rowids.
     */
    public Cursor getAllRows(SchemaObject item) {
        Cursor cursor = null;

        if (isDatabaseOpen()) {

            String tblName = quoteName(item.getName());

            List<String> headerSet = new ArrayList<String>();
            List<Column> headers = item.getColumns();
            for (Column column : headers) {
                headerSet.add(quoteName(column.getName()));
            }
            String[] columns = headerSet.toArray(new String[headerSet.size()]);

            String sortedColumn;
            // When no sort column is chosen, rowid tables are ordered by rowid so row positions
            // stay stable. WITHOUT ROWID tables get no ORDER BY.
            if (item.getSortColumnName() != null) {
                sortedColumn = quoteName(item.getSortColumnName()) + " " + item.getOrderKeyword();
            } else {
                if (!item.getWithoutRowId()) {
                    sortedColumn = "rowid ASC";
                } else {
                    sortedColumn = null;
                }
            }

            SchemaObject.ObjectType objectType = item.getType();
            // Only tables and views are queried; the item's own where clause filters the rows.
            if (objectType == SchemaObject.ObjectType.TABLE || objectType == SchemaObject.ObjectType.VIEW) {
                cursor = database.query(tblName, columns, item.getWhereClause(), null, null, null, sortedColumn, null);
            }

            Log.i("DataSource", "---------------------------------------");
            Log.i("DataSource", "getAllRows -> Returned " + cursor.getCount() + " rows");
        } else {
            logDatabaseState();
        }

        return cursor;
    }

    /**
     * Lists every sqlite_master entry of type 'table', so internal tables such as sqlite_sequence
     * are included; only android_metadata is dropped, after the loop.
     */
    public List<String> getTableNames() {
        List<String> tables = new ArrayList<String>();

        if (isDatabaseOpen()) {

            Cursor cursor = null;
            try {
                String query = "SELECT name FROM sqlite_master WHERE type='table'";
                cursor = database.rawQuery(query, null);
                Log.i("DataSource", "Returned " + cursor.getCount() + " tables:");

                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("name");
                    String tableName = cursor.getString(index);
                    Log.i("DataSource", ">>>" + tableName);
                    tables.add(tableName);
                }
            } finally {
                closeCursor(cursor);
            }

        } else {
            logDatabaseState();
        }

        tables.remove("android_metadata");
        return tables;
    }

    /**
     * Names are collected only when the cursor has at least one row, since moveToLast returns
     * false on an empty one. The cursor is left on its last row and stays open for the caller.
     */
    public List<String> getColumnNames(Cursor cursor) {
        List<String> columns = new ArrayList<String>();

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToLast()) {
                int amountOfColumns = cursor.getColumnCount();
                for (int i = 0; i < amountOfColumns; i++) {
                    columns.add(i, cursor.getColumnName(i));
                }
            }

        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("cursor is ");
            builder.append(cursor == null ? "null" : "not null but cursor.isClosed() is " + cursor.isClosed());
            Log.i("DataSource", builder.toString());
        }

        return columns;
    }

    public List<Column> getTableColumns(SchemaObject.ObjectType type, String tableName) throws DataException {
        List<Column> columns = new ArrayList<Column>();

        if (isDatabaseOpen()) {
            Cursor cursor = null;
            try {
                String query = "PRAGMA table_info (" + quoteName(tableName) + ")";
                cursor = database.rawQuery(query, null);
                int indexName = cursor.getColumnIndex("name");
                int indexType = cursor.getColumnIndex("type");
                int indexNotNull = cursor.getColumnIndex("notnull");
                cursor.getColumnIndex("dflt_value");
                int indexPK = cursor.getColumnIndex("pk");

                String columnName;
                String columnType;
                boolean isNotNull;
                boolean isPK;
                int ordinal = 0;
                Column mColumn;
                while (cursor.moveToNext()) {
                    columnName = cursor.getString(indexName);
                    columnType = cursor.getString(indexType);
                    isNotNull = cursor.getInt(indexNotNull) != 0 ? true : false;
                    isPK = cursor.getInt(indexPK) != 0 ? true : false;
                    mColumn = new Column();
                    mColumn.setName(columnName);
                    // 0 for the first column, 1 for the second, and so on.
                    mColumn.setOrdinal(ordinal);
                    mColumn.setType(columnType);
                    mColumn.setVisible(true);
                    mColumn.setNotNull(isNotNull);
                    // Primary-key membership drives the key conditions used to update and delete
                    // rows, and the PRIMARY KEY clause in createTable.
                    mColumn.setPrimaryKey(isPK);
                    columns.add(mColumn);
                    ordinal++;
                }
            } catch (SQLiteException sqlException) {
                throw new DataException(sqlException);
            } finally {
                closeCursor(cursor);
            }

        } else {
            logDatabaseState();
        }

        return columns;
    }

    /**
     * Turns row positions, as shown in the getAllRows cursor, into rowids by re-running the query
     * with the same filter and ordering and reading only rowid. Positions past the end are logged
     * and skipped. Example: rowids 5, 9, 12 in display order with positions {0, 2} give {5, 12};
     * the TreeSet returns them sorted and without duplicates.
     */
    public Set<Long> getRowIds(SchemaObject item, Set<Integer> indices) {
        Set<Long> tmpSelectedRows = new TreeSet<Long>();

        if (isDatabaseOpen()) {
            String tableName = item.getName();
            String tmpTableName = quoteName(tableName);
            String orderBy = null;
            //***** Default sorting *****//
            if (item.getSortColumnName() != null) {
                orderBy = quoteName(item.getSortColumnName()) + " " + item.getOrderKeyword();
            } else {
                if (!item.getWithoutRowId()) {
                    orderBy = "rowid ASC";
                }
            }
            Cursor cursor = database.query(tmpTableName, new String[]{"rowid"}, item.getWhereClause(), null, null, null, orderBy, null);
            int size = cursor.getCount();
            for (Integer index : indices) {
                if (index < size) {
                    cursor.moveToPosition(index);
                    tmpSelectedRows.add(cursor.getLong(0));
                } else {
                    Log.e("DataSource", "getRowIds: IndexOutOfBound -> cursorCount: " + size + ". Requested rowIndex: " + index);
                }
            }

            cursor.close();

            Log.i("DataSource", "---------------------------------------");
            Log.i("DataSource", "getRowIds -> Returned " + cursor.getCount() + " rows");
        } else {
            logDatabaseState();
        }
        return tmpSelectedRows;
    }

    /**
     * The Scanner constructor throws FileNotFoundException for a missing file; try-with-resources
     * closes the file whether the script succeeds or throws MessageException.
     */
    public void executeScriptFile(File file) throws FileNotFoundException, MessageException {
        try (Scanner scanner = new Scanner(file)) {
            executeScript(scanner);
        }
    }

    /**
     * Create Table
     */
    public void createTable(String name, List<Column> headers) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + quoteName(name) + " (");
        String columnName;

        Column column;
        for (int i = 0; i < headers.size(); i++) {
            column = headers.get(i);
            columnName = quoteName(column.getName());
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(columnName);
            String columnType = column.getType().toUpperCase();
            // A type of "NONE" in any case leaves the column without a declared type.
            if (!columnType.equals("NONE")) {
                builder.append(" ");
                builder.append(columnType);
            }
            if (column.getUnique()) {
                builder.append(" UNIQUE");
            }
            if (column.getNotNull()) {
                builder.append(" NOT NULL");
            }
            String defaultValue = column.getDefaultValue();
            if (defaultValue != null) {
                // The default is appended as raw SQL, so text defaults must already carry their
                // quotes, e.g. 'abc'.
                builder.append(" DEFAULT ");
                builder.append(defaultValue);
            }
        }

        boolean appendedColumn = false;
        boolean hasUnique = false;
        for (Column header : headers) {
            if (header.getPrimaryKey()) {
                if (!appendedColumn) {
                    builder.append(", PRIMARY KEY (");
                    appendedColumn = true;
                } else {
                    builder.append(", ");
                }
                builder.append(quoteName(header.getName()));
                if (header.getAutoIncrement()) {
                    builder.append(" AUTOINCREMENT");
                }
                // Set once any key column is written; it decides whether the PRIMARY KEY list
                // needs its closing parenthesis before the table's own.
                hasUnique = true;
            }
        }
        if (hasUnique) {
            builder.append(")");
        }

        builder.append(")");
        try {
            database.beginTransaction();
            database.execSQL(builder.toString());
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes rows from a table
     */
    public int deleteRows(SchemaObject item, List<Map<Integer, String>> oldValues) {
        String tableName = item.getName();
        String tmpTableName = quoteName(tableName);
        List<Column> columns = item.getColumns();
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM " + tmpTableName + " WHERE ");
        for (int i = 0; i < oldValues.size(); i++) {
            if (i != 0) {
                builder.append(" OR ");
            }
            builder.append("(");
            builder.append(buildPrimaryKeyCondition(columns));
            builder.append(")");
        }
        Log.d("DataSource", "deleteRows -> sql: " + builder);

        SQLiteStatement statement;
        int rowsDeleted;
        try {
            database.beginTransaction();
            statement = database.compileStatement(builder.toString());

            int valuePosition = 1;
            for (Map<Integer, String> oldRow : oldValues) {
                for (int i = 0; i < columns.size(); i++) {
                    if (columns.get(i).getPrimaryKey()) {
                        String tmpRowValue = oldRow.get(i);
                        bindValue(columns.get(i).getAffinity(), statement, valuePosition, tmpRowValue);
                        valuePosition++;
                    }
                }
            }

            // executing the statement
            rowsDeleted = statement.executeUpdateDelete();

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return rowsDeleted;
    }

    /**
     * Wraps item.getTableName() with buildSelectQuery, adding the item's filter and sort column;
     * unlike getAllRows there is no rowid fallback, so without a sort column the order is whatever
     * SQLite returns. The caller closes the cursor; null means the database was closed.
     */
    public Cursor queryRows(SchemaObject item) {
        Cursor result;
        if (isDatabaseOpen()) {
            List<String> headerSet = new ArrayList<String>();
            List<Column> headers = item.getColumns();
            for (Column column : headers) {
                headerSet.add(quoteName(column.getName()));
            }
            String[] columns = headerSet.toArray(new String[headerSet.size()]);
            String sortedColumn;
            if (item.getSortColumnName() != null) {
                sortedColumn = quoteName(item.getSortColumnName()) + " " + item.getOrderKeyword();
            } else {
                sortedColumn = null;
            }

            String query = buildSelectQuery(item.getTableName(), columns, item.getWhereClause(), sortedColumn);

            result = database.rawQuery(query, null);

        } else {
            logDatabaseState();
            result = null;
        }

        return result;
    }

    /**
     * No open check is made here; the caller runs arbitrary SQL and owns the returned cursor.
     */
    public Cursor rawQuery(String query) {
        return database.rawQuery(query, null);
    }

    /**
     * Each view becomes a SchemaDetail whose description holds the sqlite_master tbl_name value.
     */
    public List<SchemaDetail> getViews() {
        List<SchemaDetail> views = new ArrayList<SchemaDetail>();

        if (isDatabaseOpen()) {

            Cursor cursor = null;
            try {
                String query = "SELECT name, tbl_name FROM sqlite_master WHERE type='view'";
                cursor = database.rawQuery(query, null);
                Log.d("DataSource", "Returned " + cursor.getCount() + " views:");

                int indexName;
                while (cursor.moveToNext()) {
                    indexName = cursor.getColumnIndex("name");
                    String viewName = cursor.getString(indexName);
                    indexName = cursor.getColumnIndex("tbl_name");
                    String tableName = cursor.getString(indexName);
                    SchemaDetail view = new SchemaDetail();
                    view.setName(viewName);
                    view.setDescription(tableName);
                    views.add(view);
                }
            } finally {
                closeCursor(cursor);
            }

        } else {
            logDatabaseState();
        }

        return views;
    }

    /**
     * Unlike getRowIds, the rows are ordered only by the sort column when one is set. Positions at
     * or past the row count are logged and skipped, so the result can be shorter than indices.
     */
    public List<Map<Integer, String>> getRowsData(SchemaObject item, Set<Integer> indices) {
        List<Map<Integer, String>> selectedRowsData = new ArrayList<Map<Integer, String>>();
        List<Column> columns = item.getColumns();

        if (isDatabaseOpen()) {
            String tableName = item.getName();
            String tmpTableName = quoteName(tableName);
            List<String> primaryKeySet = new ArrayList<String>();
            for (Column column : columns) {
                if (column.getPrimaryKey()) {
                    primaryKeySet.add(quoteName(column.getName()));
                }
            }
            String[] primaryKeys = primaryKeySet.toArray(new String[primaryKeySet.size()]);
            String orderBy = null;
            if (item.getSortColumnName() != null) {
                //Sorted
                orderBy = quoteName(item.getSortColumnName()) + " " + item.getOrderKeyword();
            }
            // Only the key columns are selected, and each requested position becomes one map
            // produced by RowReader.readKeyValues.
            Cursor cursor = database.query(tmpTableName, primaryKeys, item.getWhereClause(), null, null, null, orderBy, null);
            int size = cursor.getCount();
            for (Integer index : indices) {
                if (index < size) {
                    cursor.moveToPosition(index);
                    Map<Integer, String> rowData = RowReader.readKeyValues(cursor, columns);
                    selectedRowsData.add(rowData);
                } else {
                    Log.e("DataSource", "getRowsData: IndexOutOfBound -> cursorCount: " + size + ". Requested rowIndex: " + index);
                }
            }

            cursor.close();
            Log.i("DataSource", "---------------------------------------");
            Log.i("DataSource", "getRowsData -> Returned " + cursor.getCount() + " rows");
        } else {
            logDatabaseState();
        }
        return selectedRowsData;
    }

    /**
     * Reads the stored CREATE text for the named object and looks for "WITHOUT ROWID" in any case.
     * Example: "CREATE TABLE t(a PRIMARY KEY) WITHOUT ROWID" gives true. Any type other than TABLE
     * returns false without reading the row.
     */
    public boolean isWithoutRowIdTable(SchemaObject.ObjectType type, String tableName) {
        boolean withoutRowId = false;
        String query = "SELECT sql FROM sqlite_master WHERE type='" + type.name().toLowerCase() + "' AND name = ?";
        Cursor cursor = database.rawQuery(query, new String[]{tableName});
        if (type == SchemaObject.ObjectType.TABLE && cursor.moveToNext()) {
            int index = cursor.getColumnIndex("sql");
            String sql = cursor.getString(index);
            if (sql != null && sql.toUpperCase().contains("WITHOUT ROWID")) {
                withoutRowId = true;
            }
        }
        cursor.close();
        return withoutRowId;
    }

    /**
     * The empty check comes first so the statement never becomes "IN ()". Example: ids {3, 8} give
     * "DELETE FROM [t] WHERE rowid IN (?, ?)", each bound as a long through affinity 1.
     */
    public int deleteRowsByIds(SchemaObject item, Set<Long> ids) {
        if (ids.isEmpty()) {
            return 0;
        }

        String tableName = item.getName();
        String tmpTableName = quoteName(tableName);

        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM " + tmpTableName);
        builder.append(" WHERE rowid IN (");
        for (int i = 0; i < ids.size(); i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        builder.append(")");

        SQLiteStatement statement;
        int rowsAffected;
        try {
            database.beginTransaction();
            statement = database.compileStatement(builder.toString());

            int valuePosition = 1;
            for (Long rowId : ids) {
                bindValue(1, statement, valuePosition, String.valueOf(rowId));
                valuePosition++;
            }

            rowsAffected = statement.executeUpdateDelete();

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return rowsAffected;
    }

    /**
     * Takes every sqlite_master entry of type 'index', pairing its name with the table it belongs
     * to.
     */
    public List<IndexInfo> getIndices() {
        List<IndexInfo> indices = new ArrayList<IndexInfo>();

        if (isDatabaseOpen()) {

            Cursor cursor = null;
            try {
                String query = "SELECT name, tbl_name FROM sqlite_master WHERE type='index'";
                cursor = database.rawQuery(query, null);
                Log.d("DataSource", "Returned " + cursor.getCount() + " indices:");

                int indexName;
                while (cursor.moveToNext()) {
                    indexName = cursor.getColumnIndex("name");
                    String name = cursor.getString(indexName);
                    indexName = cursor.getColumnIndex("tbl_name");
                    String tableName = cursor.getString(indexName);
                    IndexInfo index = new IndexInfo();
                    index.setName(name);
                    index.setTableName(tableName);
                    indices.add(index);
                }
            } finally {
                closeCursor(cursor);
            }

        } else {
            logDatabaseState();
        }

        return indices;
    }

    /**
     * The enum constant's name is used as the SQL keyword, e.g. TABLE with "old" gives "DROP TABLE
     * [old]". It runs without a transaction and without an open check.
     */
    public void dropObject(SchemaObject.ObjectType type, String objectName) {
        database.execSQL("DROP " + type.name() + " " + quoteName(objectName));
    }

    /**
     * The catch only rethrows, so callers still receive the SQLiteException; endTransaction in
     * finally then rolls back because success was never marked.
     */
    public void executeSql(String sql) {
        try {
            database.beginTransaction();
            database.execSQL(sql);
            database.setTransactionSuccessful();
        } catch (SQLiteException sqlException) {
            throw sqlException;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the stored CREATE statement for the named object of that type, or an empty string
     * when no entry matches or the lookup fails; the error is only logged.
     */
    public String getTableDdl(SchemaObject.ObjectType type, String tableName) {
        String ddl = "";

        Cursor cursor = null;
        try {
            String query = "SELECT sql FROM sqlite_master WHERE type = '" + type.name().toLowerCase() + "' AND name = ?";
            cursor = database.rawQuery(query, new String[]{tableName});
            if (cursor.moveToNext()) {
                int indexName;
                indexName = cursor.getColumnIndex("sql");
                ddl = cursor.getString(indexName);
            }
        } catch (SQLiteException sqlException) {
            Log.e("DataSource", "getDdl: Error -> ", sqlException);
        } finally {
            closeCursor(cursor);
        }

        return ddl;
    }

    public List<TriggerDef> getTriggers() {
        List<TriggerDef> triggers = new ArrayList<TriggerDef>();

        if (isDatabaseOpen()) {

            Cursor cursor = null;
            try {
                // Sorted by owning table, then trigger name, so triggers of one table come out
                // together.
                String query = "SELECT name, tbl_name FROM sqlite_master WHERE type='trigger' ORDER BY tbl_name ASC, name ASC ";
                cursor = database.rawQuery(query, null);
                Log.d("DataSource", "Returned " + cursor.getCount() + " triggers:");

                int indexName;
                while (cursor.moveToNext()) {
                    TriggerDef trigger = new TriggerDef();
                    indexName = cursor.getColumnIndex("name");
                    String name = cursor.getString(indexName);
                    indexName = cursor.getColumnIndex("tbl_name");
                    String tableName = cursor.getString(indexName);
                    trigger.setName(name);
                    trigger.setTableName(tableName);
                    triggers.add(trigger);
                }
            } finally {
                closeCursor(cursor);
            }

        } else {
            logDatabaseState();
        }

        return triggers;
    }

    /**
     * Throws PlainException when the database is closed; otherwise rawQuery compiles the SELECT,
     * so a missing table surfaces as a SQLiteException from that call. No row is read.
     */
    public void checkTableExists(String name) throws PlainException {

        if (!isDatabaseOpen()) {
            throw new PlainException();
        }

        Cursor cursor = null;
        try {
            // will throw an exception if table doesn't exist anymore
            String query = "SELECT * FROM [" + name + "] LIMIT 1";
            cursor = database.rawQuery(query, null);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Removes every row in one statement, without a transaction or open check, and does not report
     * how many rows went.
     */
    public void clearTable(String name) {
        String query = "DELETE FROM " + quoteName(name);
        database.execSQL(query);
    }


}
