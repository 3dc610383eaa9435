/*
 * Presenter for the query screen that pushes the current database from the data layer to the view
 * while the screen is started. onStart subscribes and delivers each emitted database on the main
 * thread; onStop clears the composite, ending the subscription. clear, unlike dispose, keeps the
 * composite usable, so the next onStart can subscribe again.
 */
package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.data.DataLayer;
import com.ralberia.sqliteprime.schema.Database;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class QueryPresenterImpl implements QueryContract.QueryPresenter {

    private final QueryContract.QueryView view;
    private final DataLayer repository;
    private CompositeDisposable disposables;

    public QueryPresenterImpl(QueryContract.QueryView view, DataLayer repository) {
        this.view = view;
        this.repository = repository;
        this.disposables = new CompositeDisposable();
    }

    private void showDatabase(Database database) {
        view.showDatabase(database);
    }

    private void loadDatabase() {
        // Each call adds a new subscription, so onStart and onStop must alternate to avoid
        // duplicate deliveries.
        Disposable disposable = repository.getDatabaseObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(database -> QueryPresenterImpl.this.showDatabase(database));

        disposables.add(disposable);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {
        loadDatabase();
    }

    @Override
    public void onStop() {
        disposables.clear();
    }
}
