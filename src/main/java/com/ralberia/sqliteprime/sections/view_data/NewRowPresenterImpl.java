/*
 * Presenter for the new-row screen. It keeps the schema passed to its constructor and hands
 * inserts straight to the data layer, and its lifecycle callbacks have empty bodies.
 */
package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.data.DataLayer;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;

import java.util.ArrayList;

public class NewRowPresenterImpl implements NewRowContract.NewRowPresenter {

    private final NewRowContract.NewRowView view;
    private final DataLayer dataLayer;
    private final Database database;
    private final SchemaObject schema;

    public NewRowPresenterImpl(NewRowContract.NewRowView view, DataLayer dataLayer, Database database,
                              SchemaObject schema) {
        this.view = view;
        this.dataLayer = dataLayer;
        this.database = database;
        this.schema = schema;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public long insertRows(String tableId, ArrayList<Column> columns, ArrayList<Object> rowValues) {
        // Runs on the calling thread and returns the data layer's long result unchanged. The lists
        // are passed on as given.
        return dataLayer.insertRows(tableId, columns, rowValues);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public SchemaObject getSchema() {
        // Returns the schema fixed at construction, whereas TableDataPresenterImpl reads the data
        // layer's current selection on each call.
        return schema;
    }
}
