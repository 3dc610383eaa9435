package com.ralberia.sqliteprime.sections.view_data;

import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteException;

import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.data.DataLayer;
import com.ralberia.sqliteprime.e.PlainException;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.IndexInfo;
import com.ralberia.sqliteprime.schema.SchemaDetail;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.schema.TriggerDef;

import io.reactive.g_2;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sends each loaded table to the view and splits it into one subject per section. The load methods
 * subscribe the view to those subjects on the main thread.
 */
public class ViewDataPresenterImpl implements ViewDataContract.ViewDataPresenter {
    private final ViewDataContract.ViewDataView view;
    private final DataLayer repository;

    /**
     * Every subscription is added here and all of them are cleared together in onStop. The
     * subjects themselves are kept, so the load methods must be called again after a restart.
     */
    private io.a.b.a_2 disposables;
    private io.a.i.a_2<Database> tableSubject = io.a.i.a_2.b();
    private io.a.i.a_2<List<SchemaObject>> tablesSubject = io.a.i.a_2.b();
    private io.a.i.a_2<List<SchemaDetail>> columnsSubject = io.a.i.a_2.b();
    private io.a.i.a_2<List<IndexInfo>> indexesSubject = io.a.i.a_2.b();
    private io.a.i.a_2<List<TriggerDef>> triggersSubject = io.a.i.a_2.b();

    public ViewDataPresenterImpl(ViewDataContract.ViewDataView view, DataLayer repository) {
        this.view = view;
        this.repository = repository;

        this.disposables = new io.a.b.a_2();
    }

    private void handleDbError(SQLiteException error) {
        // Show the error.
        if (error instanceof SQLiteCantOpenDatabaseException) {
            view.showDatabaseError();
        }
        else {
            view.showError(StorageUtils.extractExceptionMessage(error.toString()));
        }
    }

    /**
     * The view gets the whole table first, and only then does each section subject receive its
     * part.
     */
    private void applyTableData(Database table) {
        view.showTable(table);

        tableSubject.a_(table);
        tablesSubject.a_(table.getObjects());
        columnsSubject.a_(table.getDetails());
        indexesSubject.a_(table.getIndexes());
        triggersSubject.a_(table.getTriggers());
    }

    private String readField(SchemaObject.ObjectType type, String name) {
        return repository.getDdl(type, name);
    }

    private void notifyFieldChanged(SchemaObject.ObjectType type, String name, String ddl) {
        view.showFieldSaveResult(type, name, ddl);
    }

    /**
     * On success the incoming message is dropped and showResult is called with null.
     */
    private void onFieldSaved(SchemaObject.ObjectType type, String name, OperationResult result, String message) {
        if (result == OperationResult.SUCCESS) {
            // call view with success message.
            view.showResult(OperationResult.SUCCESS, null);
            view.showFieldEdit(type, name);
        }
        else {
            view.showResult(OperationResult.ERROR, message);
        }
    }

    @Override
    public void onCreate() { /* do nothing */ }

    /**
     * Both streams are subscribed again on every start, because onStop drops them.
     */
    @Override
    public void onStart() {
        loadTableSchema();
        loadTableData();
    }

    @Override
    public void onStop() {
        disposables.c();
    }

    @Override
    public void openTable(String table) {
        repository.deleteTable(table);
        view.showTitle(table);
    }

    @Override
    public void dropTable(String table) throws PlainException {
        repository.runSql(table);
    }

    @Override
    public void loadTables() {
        io.a.b.b disposable = tablesSubject.a(io.a.a.b.a_2.a())
                .a((io.a.d.d<List<SchemaObject>>) view::showTables);
        disposables.a(disposable);
    }

    public void loadTableData() {
        io.a.b.b disposable = repository.getDatabaseObservable()
                .a(io.a.a.b.a_2.a())
                .a(this::applyTableData);
        disposables.a(disposable);
    }

    public void loadTableSchema() {
        io.a.b.b disposable = repository.getErrorObservable()
                .a(io.a.a.b.a_2.a())
                .a(this::handleDbError);
        disposables.a(disposable);
    }

    @Override
    public void loadColumns() {
        io.a.b.b disposable = columnsSubject.a(io.a.a.b.a_2.a())
                .a((io.a.d.d<List<SchemaDetail>>) view::showColumns);
        disposables.a(disposable);
    }

    @Override
    public void loadIndexes() {
        io.a.b.b disposable = indexesSubject.a(io.a.a.b.a_2.a())
                .a(view::showIndexes);
        disposables.a(disposable);
    }

    @Override
    public void loadTriggers() {
        io.a.b.b disposable = triggersSubject.a(io.a.a.b.a_2.a())
                .a(view::showTriggers);
        disposables.a(disposable);
    }

    @Override
    public void loadTable() {
        io.a.b.b disposable = tableSubject.a(io.a.a.b.a_2.a())
                .a((io.a.d.d<Database>) view::showTableUpdate);
        disposables.a(disposable);
    }

    @Override
    public void refresh() {
        repository.refresh();
    }

    @Override
    public void editField(SchemaObject.ObjectType type, String name) {
        // The outcome arrives through this callback and is routed to onFieldSaved.
        repository.dropObject(type, name, (result, message) -> {
            onFieldSaved(type, name, result, message);
        });
    }

    @Override
    public void saveField(SchemaObject.ObjectType type, String name) {
        // Read the definition in the background and deliver it on the main thread.
        io.a.b.b disposable = g_2.a((Callable<String>) () -> {
            return readField(type, name);
        })
                .b(io.a.h.a_2.b())
                .a(io.a.a.b.a_2.a())
                .a((io.a.d.d<String>) ddl -> {
                    notifyFieldChanged(type, name, ddl);
                });
        // Adding this to disposables means onStop also drops a read still in progress, so no late
        // result reaches the view.
        disposables.a(disposable);
    }
}
