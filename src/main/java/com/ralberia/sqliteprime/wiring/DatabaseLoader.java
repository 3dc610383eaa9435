package com.ralberia.sqliteprime.wiring;

import com.ralberia.sqliteprime.schema.Database;

import io.reactivex.functions.Consumer;

/**
 * Start screen's entry to the data layer: records opened paths in the history and loads
 * databases through SectionRegistry's data source.
 */
public class DatabaseLoader {

    /**
     * Records the path in the history (a Record saved by the data layer's openDatabase).
     */
    public static void setDatabasePath(String path) {
        SectionRegistry.instance.dataSource.openDatabase(path);
    }

    /**
     * The consumer is called on the main thread with the loaded database, or with null when the
     * load fails.
     */
    public static void loadDatabase(String path, Consumer<Database> consumer) {
        SectionRegistry.instance.dataSource.loadDatabase(path, consumer);
    }
}
