package com.ralberia.sqliteprime;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.wiring.SectionRegistry;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared test helpers: databases on disk, and waiting for work posted to the main thread. */
public final class TestSupport {

    /** A table with every kind of cell, a WITHOUT ROWID table, a view, an index and a trigger. */
    public static final String[] SAMPLE = {
            "CREATE TABLE people (id INTEGER PRIMARY KEY, name TEXT, score REAL, photo BLOB)",
            "INSERT INTO people VALUES (1, 'ann', 1.5, x'0102'), (2, 'bob', NULL, NULL), (3, 'cid', 3.0, NULL)",
            "CREATE TABLE tags (k1 TEXT, k2 INTEGER, label TEXT, PRIMARY KEY (k1, k2)) WITHOUT ROWID",
            "INSERT INTO tags VALUES ('a', 1, 'one'), ('b', 2, 'two')",
            "CREATE VIEW named AS SELECT name FROM people",
            "CREATE INDEX people_name ON people (name)",
            "CREATE TRIGGER people_tr AFTER DELETE ON people BEGIN SELECT 1; END",
    };

    private TestSupport() {
    }

    public static String createDatabase(File file, String... statements) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        db.close();
        return file.getPath();
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Loads the database through the app's data layer, as the screens do. */
    public static Database load(String path) {
        AtomicReference<Database> result = new AtomicReference<>();
        boolean[] done = {false};
        SectionRegistry.instance.dataSource.loadDatabase(path, db -> {
            result.set(db);
            done[0] = true;
        });
        await(() -> done[0]);
        return result.get();
    }

    public static <T extends SchemaObject> T named(Iterable<T> objects, String name) {
        for (T object : objects) {
            if (name.equals(object.getName())) {
                return object;
            }
        }
        return null;
    }

    public static long count(String path, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return db.compileStatement(sql).simpleQueryForLong();
        } finally {
            db.close();
        }
    }

    /** Drags the view dx pixels to the right: down, move, up. */
    public static void drag(View view, int dx) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, action, action, action == MotionEvent.ACTION_DOWN ? 0 : dx, 9, 0));
        }
    }
}
