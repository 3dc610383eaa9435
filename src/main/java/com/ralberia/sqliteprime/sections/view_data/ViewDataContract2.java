package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.ValueCallback;
import com.ralberia.sqliteprime.schema.Database;

/**
 * View2 gets its Presenter through ValueCallback and shows the loaded Database.
 */
public interface ViewDataContract2 {

    interface Presenter extends LifecycleCallbacks {
    }

    interface View2 extends ValueCallback<ViewDataContract2.Presenter> {
        void showTable(Database table);
    }
}
