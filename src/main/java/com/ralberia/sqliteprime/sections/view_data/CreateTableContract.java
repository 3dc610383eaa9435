/*
 * Declares the create-table screen's pair: a view that is only a ValueCallback of its presenter,
 * and a presenter that adds table creation to the lifecycle callbacks.
 */
package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.ValueCallback;
import com.ralberia.sqliteprime.schema.Column;

import java.util.List;

public interface CreateTableContract {

    interface CreateTableView extends ValueCallback<CreateTablePresenter>{}


    interface CreateTablePresenter extends LifecycleCallbacks{

        /**
         * CreateTablePresenterImpl forwards both arguments unchanged to DataLayer.createTable.
         */
        void createTable(String tableName, List<Column> columns);
    }

}
