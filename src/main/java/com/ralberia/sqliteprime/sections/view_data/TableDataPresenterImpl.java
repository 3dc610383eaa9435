/*
 * Drives the table data screen. Data-layer streams for errors, loaded cells and the row count
 * become calls on the view, as do two local BehaviorSubjects for title info and page numbers. User
 * actions such as updates, deletes, blob requests and clearing are forwarded to the data layer.
 * onStart subscribes all five streams into one CompositeDisposable and onStop clears it, so stream
 * events reach the view only between those calls. Update and delete results reach the view as
 * SUCCESS with a null message, or as ERROR carrying the data layer's text for any other result.
 * rowInfo is shared state that refreshTable and row-count changes mutate and republish.
 */
package com.ralberia.sqliteprime.sections.view_data;

import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.ralberia.sqliteprime.ItemInfo;
import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.data.DataLayer;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

public class TableDataPresenterImpl implements TableDataContract.TableDataPresenter {

    private final TableDataContract.TableDataView view;
    private final DataLayer dataLayer;
    private final Database database;
    private CompositeDisposable disposables;

    /**
     * One mutable object: the label, search flag and count are changed in place, and the same
     * instance is emitted each time.
     */
    private ItemInfo rowInfo;
    private BehaviorSubject<ItemInfo> rowInfoSubject = BehaviorSubject.create();
    /**
     * A BehaviorSubject keeps its latest value and replays it on subscribe. Example:
     * requestPage(3) while stopped stores 3, and the next onStart delivers onPageRequested(3) at
     * once. rowInfoSubject likewise redraws the title on every onStart.
     */
    private BehaviorSubject<Integer> pageSubject = BehaviorSubject.create();

    public TableDataPresenterImpl(TableDataContract.TableDataView view, DataLayer dataLayer, Database database) {
        this.view = view;
        this.dataLayer = dataLayer;
        this.database = database;
        this.disposables = new CompositeDisposable();

        this.rowInfo = new ItemInfo();
        // getTableSchema reads the data layer's selected table, so a table must already be
        // selected when this presenter is built.
        rowInfo.setLabel(getTableSchema().getName());
    }

    @Override
    public void onCreate() {
        // Keep flushCache ahead of requestReset; reversing them lets the reset run before the cache is
        // emptied.
        dataLayer.flushCache();
        dataLayer.requestReset();
    }

    @Override
    public void onStart() {
        Log.d("ManagerPresenterImp", "subscribe");
        // Each call adds new subscriptions without checking for old ones, so a second onStart
        // without an onStop would deliver every event twice.
        subscribeErrors();
        subscribeRowInfo();
        subscribeCellEvents();
        subscribeRowCount();

        subscribePageRequests();
    }

    @Override
    public void deleteRowAsync(int rowID) {
        // The data layer decides which thread runs the callback. Unlike the streams, nothing here
        // moves it to the main thread.
        dataLayer.deleteRowAsync(rowID, (result, message) -> reportRowDeleted(result, message));
    }

    @Override
    public void deleteRowByKey(List<String> values) {
        // A null key list returns without any call to the view.
        if(values == null) return;
        dataLayer.deleteRowByKey(values, (result, message) -> reportRowDeletedByKey(result, message));
    }

    @Override
    public void onStop() {
        Log.d("ManagerPresenterImp", "unsubscribe");
        // clear disposes the current subscriptions but, unlike dispose, keeps the container
        // usable, so the next onStart can add to it again.
        disposables.clear();
    }

    @Override
    public void requestPage(int newPageNumber) {
        // Delivered synchronously on the caller's thread, since pageSubject has no observeOn.
        pageSubject.onNext(newPageNumber);
    }

    @Override
    public Database getDatabase() {
        return database;
    }

    @Override
    public void saveTitleWidth(int width) {
        dataLayer.saveTitleWidth(width);
    }

    @Override
    public SchemaObject getTableSchema() {
        // Read live on every call, so getColumns and refreshTable follow whichever table the data
        // layer currently has selected.
        return dataLayer.getSelectedTable();
    }

    @Override
    public List<Column> getColumns() {
        return getTableSchema().getColumns();
    }

    @Override
    public void refreshTable() {
        SchemaObject schemaObject = getTableSchema();

        // Selects the current schema again in the data layer before the title is rebuilt from it.
        dataLayer.selectTable(schemaObject);
        rowInfo.setLabel(schemaObject.getName());
        // TextUtils.isEmpty treats both null and "" as empty, so a table without a WHERE clause
        // has no active search.
        rowInfo.setSearchActive(!TextUtils.isEmpty(schemaObject.getWhereClause()));
        publishRowInfo();
    }

    /**
     * The row-count stream lands here. The count becomes rowInfo's row count, for example a count
     * of 42 ends up as ": 42" on the toolbar's second line.
     */
    private void onRowCountChanged(Integer rowCount) {
        view.onRowCountChanged(rowCount);
        // The view hears the new count before rowInfo changes, and then the title is republished
        // with it.
        rowInfo.setRowCount(rowCount);
        publishRowInfo();
    }

    public void subscribeRowCount() {
        Disposable subscribe = dataLayer.getRowCountObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRowCountChanged);
        disposables.add(subscribe);
    }

    @Override
    public void requestRow(final int position) {
        dataLayer.requestRow(position);
    }

    @Override
    public void requestBlob(final int rowIndex, final int columnIndex) {
        dataLayer.requestBlob(rowIndex, columnIndex, (result, message, bytes) ->
                handleBlobExport(rowIndex, columnIndex, result, message, bytes));
    }

    private void handleBlobExport(int rowIndex, int columnIndex, OperationResult result, String message, byte[] bytes) {
        // Only SUCCESS reaches the view. Any other result makes no view call, and the message goes
        // nowhere.
        if(result == OperationResult.SUCCESS){
            view.onBlobLoaded(rowIndex, columnIndex, bytes);
        }
    }

    @Override
    public void updateRow(int rowIndex, Map<Integer, ?> update) {
        dataLayer.updateRowAsync(rowIndex, update, (result, message) -> reportRowUpdated(result, message));
    }

    @Override
    public void clearTable(String tableName) {
        // Only SQLiteException is caught. Anything else thrown by clearTable reaches the caller,
        // and no result is recorded.
        try{
            dataLayer.clearTable(tableName);
            view.onRowsDeleted(OperationResult.SUCCESS, null);
        }catch (SQLiteException e){
            // e.toString() includes the exception class name. handleDbError instead passes its
            // text through StorageUtils.extractExceptionMessage.
            view.onRowsDeleted(OperationResult.ERROR, e.toString());
        }
    }

    @Override
    public void saveColumnWidths(List<Column> columns) {
        dataLayer.saveColumnWidths(columns);
    }

    @Override
    public void updateRowByKey(List<String> values, Map<Integer, ?> update) {
        dataLayer.updateRowByKey(values, update, (result, message) -> reportRowUpdatedByKey(result, message));
    }

    @Override
    public void deleteRowsAt(Set<Integer> positions) {
        dataLayer.deleteRowsAt(positions, (result, message) -> reportRowsDeleted(result, message));
    }

    //Callback Reports

    private void reportRowsDeleted(OperationResult result, String message) {
        if(result == OperationResult.SUCCESS){
            view.onRowsDeleted(OperationResult.SUCCESS, null);
        }else{
            view.onRowsDeleted(OperationResult.ERROR, message);
        }
    }

    /**
     * reportRowUpdated and reportRowUpdatedByKey route both outcomes to onRowUpdated, so the view
     * must check the result value.
     */
    private void reportRowUpdated(OperationResult result, String message) {
        if(result == OperationResult.SUCCESS){
            view.onRowUpdated(OperationResult.SUCCESS, null);
        }else{
            view.onRowUpdated(OperationResult.ERROR, message);
        }
    }

    private void reportRowDeleted(OperationResult result, String message) {
        if(result == OperationResult.SUCCESS){
            view.onRowDeleted(OperationResult.SUCCESS, null);
        }else{
            view.onRowDeleted(OperationResult.ERROR, message);
        }
    }

    private void reportRowDeletedByKey(OperationResult result, String message) {
        if(result == OperationResult.SUCCESS){
            view.onRowDeleted(OperationResult.SUCCESS, null);
        }else{
            view.onRowDeleted(OperationResult.ERROR, message);
        }
    }

    private void reportRowUpdatedByKey(OperationResult result, String message) {
        if(result == OperationResult.SUCCESS){
            view.onRowUpdated(OperationResult.SUCCESS, null);
        }else{
            view.onRowUpdated(OperationResult.ERROR, message);
        }
    }

    //Subscriptions

    public void subscribeErrors() {
        Disposable subscribe = dataLayer.getErrorObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleDbError);
        disposables.add(subscribe);
    }

    private void handleDbError(SQLiteException e) {
        // SQLiteCantOpenDatabaseException is a subclass of SQLiteException, so it must be tested
        // first to get its own path.
        if(e instanceof SQLiteCantOpenDatabaseException){
            view.onDatabaseOpenFailed();
        }else{
            view.showError(StorageUtils.extractExceptionMessage(e.toString()));
        }
    }

    public void subscribeCellEvents() {
        Disposable subscribe = dataLayer.getEventObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::onRowLoaded);

        disposables.add(subscribe);
    }

    private void publishRowInfo() {
        rowInfoSubject.onNext(rowInfo);
    }

    private void subscribeRowInfo() {
        // There is no observeOn here. The replayed value is sent on the thread that calls onStart,
        // and later values on the thread that calls publishRowInfo.
        Disposable subscribe = rowInfoSubject.subscribe(view::showTitleInfo);
        disposables.add(subscribe);
    }

    private void subscribePageRequests() {
        Disposable subscribe = pageSubject.subscribe(view::onPageRequested);
        disposables.add(subscribe);
    }
}
