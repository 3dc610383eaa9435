package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.ValueCallback;
import com.ralberia.sqliteprime.schema.Database;

/**
 * QueryView gets its Presenter through ValueCallback and shows the loaded Database.
 */
public interface QueryContract {

    interface QueryPresenter extends LifecycleCallbacks {
    }

    interface QueryView extends ValueCallback<QueryContract.QueryPresenter> {
        void showDatabase(Database database);
    }
}
