/*
 * Declares the backend contract for a SQLite database: loading schema, serving rows and blobs by
 * position, editing rows by position or by key, running raw SQL and script files, and saving
 * column and title widths. Besides the members that DataLayer also declares, it adds reload,
 * importDatabase, rawQuery and executeSql. Results of row edits and blob reads return through
 * StringResultListener or BytesResultListener callbacks. Loaded rows, row counts, errors and the
 * current Database are emitted through the Rx subjects it exposes.
 */
package com.ralberia.sqliteprime.loader;

import android.database.sqlite.SQLiteException;

import com.ralberia.sqliteprime.database.BytesResultListener;
import com.ralberia.sqliteprime.database.StringResultListener;
import com.ralberia.sqliteprime.exceptions.MessageException;
import com.ralberia.sqliteprime.exceptions.PlainException;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DataLayerBackend {
    long insertRow(String table, ArrayList<Column> insertedColumns, ArrayList<Object> newValues);
    String getTableDdl(SchemaObject.ObjectType type, String tableName);
    void reload();
    void requestRow(int ptn);
    void requestBlob(int rowN, int columnN, BytesResultListener listener);
    void deleteRowAsync(int rowN, StringResultListener listener);
    void updateRowAsync(int rowN, Map<Integer, ?> map, StringResultListener listener);
    void dropObject(SchemaObject.ObjectType type, String name, StringResultListener doTask);
    void selectTable(SchemaObject obj);
    /**
     * Both checked exceptions propagate to the caller, so a missing or unreadable script surfaces
     * there rather than through a listener.
     */
    void importDatabase(File file) throws FileNotFoundException, MessageException;
    void openDatabase(String path);
    void loadDatabase(String path, Consumer<Database> consumer);
    void createTable(String name, List<Column> editable);
    void saveColumnWidths(List<Column> columns);

    /**
     * The values match a row by content, for tables whose rows are not addressed by row id.
     */
    void deleteRowByKey(List<String> values, StringResultListener listener);
    void updateRowByKey(List<String> values, Map<Integer, ?> map, StringResultListener listener);
    /**
     * Positions are grid row numbers, and the implementation has to map them to rows before
     * deleting.
     */
    void deleteRowsAt(Set<Integer> positions, StringResultListener listener);
    /**
     * Returns a description of the query result, its columns and row count, rather than the rows
     * themselves.
     */
    SchemaObject rawQuery(String sqlText);

    PublishSubject<SQLiteException> getErrorObservable();
    void saveTitleWidth(int width);
    BehaviorSubject<Integer> getRowCountObservable();
    /**
     * The statement text is run as given. No result is returned, so any follow-up refresh happens
     * inside the implementation.
     */
    void executeSql(String sqlText);
    void requestReset();
    void clearTable(String name);
    PublishSubject<CellEvent> getEventObservable();
    void checkTableExists(String tableName) throws PlainException;
    void flushCache();

    BehaviorSubject<Database> getDatabaseObservable();
}
