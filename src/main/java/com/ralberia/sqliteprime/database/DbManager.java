/*
 * Holds one shared SQLite connection in static fields: open closes any current connection, then
 * opens the given path read-write. The returned singleton only exposes that static connection.
 */
package com.ralberia.sqliteprime.database;

import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class DbManager {

    private static DbManager instance;
    private static String databasePath;
    private static SQLiteDatabase database;

    public static synchronized DbManager open(String pPath) {
        ensureInstance();

        // If the new open fails, database still points at this closed connection, so
        // isDatabaseOpen reports false.
        if (database != null) {
            database.close();
        }
        databasePath = pPath;

        // Both handlers log the path and rethrow; the narrower cant-open subclass must be caught
        // first.
        try {
            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS, null);
        } catch (SQLiteCantOpenDatabaseException ex) {
            Log.e(DbManager.class.getSimpleName(), "Can't open database: " + databasePath + " in OPEN_READWRITE mode:", ex);
            throw ex;
        } catch (SQLiteException ex) {
            Log.e(DbManager.class.getSimpleName(), "Can't open " + databasePath + " in OPEN_READWRITE mode:", ex);
            throw ex;
        }

        return instance;
    }

    public static boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }

    private static void ensureInstance() {
        if (instance == null) {
            instance = new DbManager();
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Requires a successful open first, since database is null until then.
     */
    public void setForeignKeysEnabled(boolean enabled) {
        database.setForeignKeyConstraintsEnabled(enabled);
    }

}
