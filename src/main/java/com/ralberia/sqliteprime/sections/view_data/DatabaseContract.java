/*
 * Declares the two sides of the database screen: DatabaseView receives the loaded database, its
 * tables, views, indexes and triggers, DDL text, errors and operation results, and
 * DatabasePresenter is asked to load, refresh, clear, drop and check objects.
 * DatabasePresenterImpl drives the view through these callbacks. The presenter also inherits the
 * onCreate, onStart and onStop hooks that mark when its subscriptions live.
 */
package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.ValueCallback;
import com.ralberia.sqliteprime.exceptions.PlainException;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.IndexInfo;
import com.ralberia.sqliteprime.schema.SchemaDetail;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.schema.TriggerDef;

import java.util.List;

/**
 * Groups the view and presenter interfaces used by the database screen.
 */
public interface DatabaseContract {
    interface DatabaseView extends ValueCallback<DatabasePresenter> {
        void showDatabase(Database database);

        /**
         * Receives the whole Database again; loadQueries replays the latest one to each new
         * subscription.
         */
        void showQueries(Database database);

        void showTables(List<SchemaObject> tables);

        void showViews(List<SchemaDetail> views);

        void showIndexes(List<IndexInfo> indexes);

        void showTriggers(List<TriggerDef> triggers);

        /**
         * Called right after repository.clearTable returns, on the caller's thread, with the same
         * name.
         */
        void showTableCleared(String tableName);

        /**
         * DatabasePresenterImpl calls this with an extracted message for SQLite errors, except
         * when the database cannot be opened, which goes to showDatabaseError.
         */
        void showError(String error);

        void showResult(OperationResult result, String message);

        /**
         * Called only after a successful drop, following showResult(SUCCESS, null).
         */
        void removeObject(SchemaObject.ObjectType type, String name);

        void showDdl(SchemaObject.ObjectType type, String name, String ddl);

        void showDatabaseError();
    }

    interface DatabasePresenter extends LifecycleCallbacks {
        void clearTable(String name);

        void checkTableExists(String table) throws PlainException;

        void loadQueries();

        void loadTables();

        void loadViews();

        void loadIndexes();

        void loadTriggers();

        void refresh();

        void dropObject(SchemaObject.ObjectType type, String name);

        void loadDdl(SchemaObject.ObjectType type, String name);
    }
}
