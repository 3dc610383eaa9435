/*
 * Presenter for the create-table screen. It holds the view and data layer passed to its
 * constructor, calls the data layer on the caller's thread and sends no result back to the view.
 */
package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.data.DataLayer;
import com.ralberia.sqliteprime.schema.Column;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Forwards createTable directly to the data layer. onCreate and onStart do nothing, and only
 * onStop acts.
 */
public class CreateTablePresenterImpl implements CreateTableContract.CreateTablePresenter {

    private final CreateTableContract.CreateTableView view;
    private final DataLayer dataLayer;
    private CompositeDisposable disposables;

    public CreateTablePresenterImpl(CreateTableContract.CreateTableView view, DataLayer dataLayer) {
        this.view = view;
        this.dataLayer = dataLayer;

        this.disposables = new CompositeDisposable();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        disposables.clear();
    }

    @Override
    public void createTable(String tableName, List<Column> columns) {
        // Nothing is caught here, so any exception from the data layer reaches the caller.
        dataLayer.createTable(tableName, columns);
    }



}
