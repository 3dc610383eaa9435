/*
 * Presents the database screen by subscribing to the repository's database and error streams and
 * fanning each loaded Database out into one subject per kind of object, which the view's load
 * calls subscribe to. onStart opens the repository subscriptions, each load call adds one more
 * subscription for its list, and onStop clears them all, so subscriptions made after onStart stay
 * live until the next onStop. Because the subjects keep their latest value, a list requested after
 * the database arrived is shown at once. DDL reads run on the io scheduler, and drops report back
 * through a repository callback.
 */
package com.ralberia.sqliteprime.sections.view_data;

import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteException;

import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.data.DataLayer;
import com.ralberia.sqliteprime.exceptions.PlainException;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.IndexInfo;
import com.ralberia.sqliteprime.schema.SchemaDetail;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.schema.TriggerDef;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.concurrent.Callable;

public class DatabasePresenterImpl implements DatabaseContract.DatabasePresenter {
    private final DatabaseContract.DatabaseView view;
    private final DataLayer repository;

    /**
     * Holds every subscription this presenter makes; clear() in onStop disposes them but leaves
     * the container usable for the next onStart.
     */
    private CompositeDisposable disposables;
    /**
     * Each subject replays its latest value to a new subscriber, so a load call made after the
     * database has arrived still gets the current list.
     */
    private BehaviorSubject<Database> databaseSubject = BehaviorSubject.create();
    private BehaviorSubject<List<SchemaObject>> tablesSubject = BehaviorSubject.create();
    private BehaviorSubject<List<SchemaDetail>> viewsSubject = BehaviorSubject.create();
    private BehaviorSubject<List<IndexInfo>> indexesSubject = BehaviorSubject.create();
    private BehaviorSubject<List<TriggerDef>> triggersSubject = BehaviorSubject.create();

    public DatabasePresenterImpl(DatabaseContract.DatabaseView view, DataLayer repository) {
        this.view = view;
        this.repository = repository;

        this.disposables = new CompositeDisposable();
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

    private void applyDatabase(Database table) {
        // The view gets the whole database before the per-kind lists, which go through the
        // subjects and reach their subscribers through observeOn(mainThread).
        view.showDatabase(table);

        databaseSubject.onNext(table);
        tablesSubject.onNext(table.getObjects());
        viewsSubject.onNext(table.getDetails());
        indexesSubject.onNext(table.getIndexes());
        triggersSubject.onNext(table.getTriggers());
    }

    private String readDdl(SchemaObject.ObjectType type, String name) {
        return repository.getDdl(type, name);
    }

    private void deliverDdl(SchemaObject.ObjectType type, String name, String ddl) {
        view.showDdl(type, name, ddl);
    }

    private void onObjectDropped(SchemaObject.ObjectType type, String name, OperationResult result, String message) {
        // Any result other than SUCCESS is shown as ERROR with the repository's message; only a
        // successful drop removes the object from the view.
        if (result == OperationResult.SUCCESS) {
            // call view with success message.
            view.showResult(OperationResult.SUCCESS, null);
            view.removeObject(type, name);
        }
        else {
            view.showResult(OperationResult.ERROR, message);
        }
    }

    @Override
    public void onCreate() { /* do nothing */ }

    @Override
    public void onStart() {
        // Runs on each start, pairing with onStop's clear, so the repository subscriptions exist
        // only between start and stop.
        observeErrors();
        observeDatabase();
    }

    @Override
    public void onStop() {
        disposables.clear();
    }

    @Override
    public void clearTable(String table) {
        // Runs on the calling thread; the view hears the table was cleared only after clearTable
        // returns, and an exception from it skips the notice.
        repository.clearTable(table);
        view.showTableCleared(table);
    }

    @Override
    public void checkTableExists(String table) throws PlainException {
        repository.checkTableExists(table);
    }

    @Override
    public void loadTables() {
        // Each call adds one more subscription until onStop clears them, so calling it twice
        // delivers every list twice.
        Disposable disposable = tablesSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<List<SchemaObject>>) view::showTables);
        disposables.add(disposable);
    }

    public void observeDatabase() {
        Disposable disposable = repository.getDatabaseObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyDatabase);
        disposables.add(disposable);
    }

    public void observeErrors() {
        Disposable disposable = repository.getErrorObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleDbError);
        disposables.add(disposable);
    }

    @Override
    public void loadViews() {
        Disposable disposable = viewsSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<List<SchemaDetail>>) view::showViews);
        disposables.add(disposable);
    }

    @Override
    public void loadIndexes() {
        Disposable disposable = indexesSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::showIndexes);
        disposables.add(disposable);
    }

    @Override
    public void loadTriggers() {
        Disposable disposable = triggersSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::showTriggers);
        disposables.add(disposable);
    }

    @Override
    public void loadQueries() {
        Disposable disposable = databaseSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Database>) view::showQueries);
        disposables.add(disposable);
    }

    @Override
    public void refresh() {
        // Only asks the repository; nothing is sent to the view here.
        repository.refresh();
    }

    @Override
    public void dropObject(SchemaObject.ObjectType type, String name) {
        // The callback's result and message pass to onObjectDropped together with the type and
        // name this call was made for.
        repository.dropObject(type, name, (result, message) -> {
            onObjectDropped(type, name, result, message);
        });
    }

    @Override
    public void loadDdl(SchemaObject.ObjectType type, String name) {
        // Read the definition in the background and deliver it on the main thread.
        Disposable disposable = Single.fromCallable((Callable<String>) () -> {
            return readDdl(type, name);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<String>) ddl -> {
                    deliverDdl(type, name, ddl);
                });
        // Kept in disposables, so onStop disposes a pending read and drops its delivery.
        disposables.add(disposable);
    }
}
