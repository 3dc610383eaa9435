package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.ValueCallback;
import com.ralberia.sqliteprime.schema.Column;

import java.util.List;

public interface CreateTableContract {

    interface CreateTableView extends ValueCallback<CreateTablePresenter>{}


    interface CreateTablePresenter extends LifecycleCallbacks{

        /**
         * RecordsPresenter forwards both arguments unchanged to DataLayer.updateTableRows.
         */
        void createTable(String selectTable, List<Column> columns);
    }

}
