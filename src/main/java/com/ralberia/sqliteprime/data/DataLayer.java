/*
 * Declares the operations a caller uses to read and edit an open SQLite database: opening and
 * loading a file, choosing a table, requesting rows and blobs, inserting, updating and deleting
 * rows, and storing column and title widths. Inserts, DDL text and the selected table come back as
 * return values. Row edits and blobs report through listener callbacks, and row data requested
 * through requestRow arrives later as CellEvent values on the event subject. Row counts, SQLite
 * errors and the loaded Database are pushed through the other subjects.
 */
package com.ralberia.sqliteprime.data;

import android.database.sqlite.SQLiteException;

import com.ralberia.sqliteprime.loader.CellEvent;
import com.ralberia.sqliteprime.database.BytesResultListener;
import com.ralberia.sqliteprime.database.StringResultListener;
import com.ralberia.sqliteprime.exceptions.PlainException;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DataLayer {
    long insertRows(String table, ArrayList<Column> columns, ArrayList<Object> objects);
    String getDdl(SchemaObject.ObjectType type, String tableName);
    void requestReset();
    /**
     * Request a row to be loaded in the dataLayer repository layer. The returned data will be emitted through the #{getEventObservable()}
     * method.
     *
     * @param position the row number to be returned.
     */
    void requestRow(int position);

    /**
     * Blob bytes for one cell are handed to the listener rather than returned, so the call itself
     * does not wait for the read.
     */
    void requestBlob(int row, int column, BytesResultListener listener);
    void deleteRowAsync(int rowN, StringResultListener listener);
    void updateRowAsync(int rowN, Map<Integer, ?> map, StringResultListener listener);
    void dropObject(SchemaObject.ObjectType type, String name, StringResultListener doTask);
    void selectTable(SchemaObject mustBeSelected);
    void openDatabase(String path);
    /**
     * The loaded Database, or null on failure, goes to the consumer in addition to the database
     * subject.
     */
    void loadDatabase(String path, Consumer<Database> consumer);
    void createTable(String name, List<Column> columns);
    void saveColumnWidths(List<Column> columns);

    /**
     * The row is identified by its column values rather than by its position in the grid.
     */
    void deleteRowByKey(List<String> values, StringResultListener listener);
    void updateRowByKey(List<String> values, Map<Integer, ?> map, StringResultListener listener);
    void deleteRowsAt(Set<Integer> positions, StringResultListener listener);

    void flushCache();
    void saveTitleWidth(int width);
    void clearTable(String name);
    SchemaObject getSelectedTable();
    /**
     * Throws PlainException when the backend's check finds no such table.
     */
    void checkTableExists(String tableName) throws PlainException;

    /*
     * Observables definitions;
     */
    BehaviorSubject<Integer> getRowCountObservable();
    /**
     * Errors use a PublishSubject, so a subscriber sees only errors raised after it subscribes.
     * The row count and database subjects are BehaviorSubjects and replay their latest value to
     * each new subscriber.
     */
    PublishSubject<SQLiteException> getErrorObservable();
    PublishSubject<CellEvent> getEventObservable();
    BehaviorSubject<Database> getDatabaseObservable();
    void refresh();
}
