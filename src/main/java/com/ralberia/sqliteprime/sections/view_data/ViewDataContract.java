package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.ValueCallback;
import com.ralberia.sqliteprime.e.PlainException;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.IndexInfo;
import com.ralberia.sqliteprime.schema.SchemaDetail;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.schema.TriggerDef;

import java.util.List;

/**
 * Groups the view and presenter interfaces used by the view-data screen.
 */
public interface ViewDataContract {
    interface ViewDataView extends ValueCallback<ViewDataPresenter> {
        void showTable(Database table);

        void showTableUpdate(Database table);

        void showTables(List<SchemaObject> tables);

        void showColumns(List<SchemaDetail> columns);

        void showIndexes(List<IndexInfo> indexes);

        void showTriggers(List<TriggerDef> triggers);

        void showTitle(String table);

        /**
         * ViewDataPresenterImpl calls this with an extracted message for SQLite errors, except
         * when the database cannot be opened, which goes to showDatabaseError.
         */
        void showError(String error);

        /**
         * message can be null: on success the presenter passes null.
         */
        void showResult(OperationResult result, String message);

        void showFieldEdit(SchemaObject.ObjectType type, String ddl);

        void showFieldSaveResult(SchemaObject.ObjectType type, String name, String ddl);

        void showDatabaseError();
    }

    /**
     * Presenter side. onCreate, onStart and onStop come from LifecycleCallbacks.
     */
    interface ViewDataPresenter extends LifecycleCallbacks {
        void openTable(String name);

        void dropTable(String table) throws PlainException;

        void loadTable();

        void loadTables();

        void loadColumns();

        void loadIndexes();

        void loadTriggers();

        void refresh();

        // Used to edit the definitions.
        void editField(SchemaObject.ObjectType type, String name);

        void saveField(SchemaObject.ObjectType type, String ddl);
    }
}
