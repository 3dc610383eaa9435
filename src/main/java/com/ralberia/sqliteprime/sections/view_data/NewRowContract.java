/*
 * Pairs the new-row screen's view, which receives its presenter through ValueCallback, with a
 * presenter that adds lifecycle callbacks, row insertion and access to the table schema.
 */
package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.ValueCallback;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.SchemaObject;

import java.util.ArrayList;

public interface NewRowContract {

    interface NewRowView extends ValueCallback<NewRowPresenter>{}

    interface NewRowPresenter extends LifecycleCallbacks{

        /**
         * NewRowPresenterImpl returns DataLayer.insertRows' long unchanged.
         */
        long insertRows(String tableId, ArrayList<Column> columns, ArrayList<Object> rowValues);
        SchemaObject getSchema();
    }

}
