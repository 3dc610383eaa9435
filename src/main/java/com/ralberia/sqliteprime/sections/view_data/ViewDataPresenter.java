package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.data.DataLayer;
import com.ralberia.sqliteprime.schema.Database;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class ViewDataPresenter implements ViewDataContract2.Presenter {

    private final ViewDataContract2.View2 view;
    private final DataLayer repository;
    private CompositeDisposable disposables;

    public ViewDataPresenter(ViewDataContract2.View2 view, DataLayer repository) {
        this.view = view;
        this.repository = repository;
        this.disposables = new CompositeDisposable();
    }

    private void showTableData(Database table) {
        view.showTable(table);
    }

    /**
     * Each onStart begins a new load. Its subscription is kept in disposables so onStop can act on
     * it.
     */
    private void loadTable() {
        Disposable getTablesDisposable = repository.getDatabaseObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(database -> ViewDataPresenter.this.showTableData(database));

        disposables.add(getTablesDisposable);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {
        // The load runs on every start, not once on create, so the table is fetched again after
        // each stop.
        loadTable();
    }

    @Override
    public void onStop() {
        // This pairs with the load started in onStart.
        disposables.clear();
    }
}
