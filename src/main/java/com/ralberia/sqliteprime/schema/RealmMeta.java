package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;

/**
 * Public accessors go through the overridden short-named methods, which alone touch the fields:
 * b/d() for size, d(String)/c() for name, e for dbPath, f for theTableName.
 */
public class RealmMeta extends RealmObject {
    private String name;
    private int size;
    private String dbPath;
    private String theTableName;

    public String getName() {
        return c();
    }

    public void setWidth(int width) {
        b(width);
    }

    public void setName(String name) {
        d(name);
    }

    public int getWidth() {
        return d();
    }

    public void setDbPath(String dbPath) {
        e(dbPath);
    }

    /**
     * Stores into theTableName, which is read only through f().
     */
    public void setTableName(String tableName) {
        f(tableName);
    }

    public void b(int index) {
        this.size = index;
    }

    public String c() {
        return this.name;
    }

    public int d() {
        return this.size;
    }

    public void d(String name) {
        this.name = name;
    }

    public String e() {
        return this.dbPath;
    }

    public void e(String s) {
        this.dbPath = s;
    }

    public String f() {
        return this.theTableName;
    }

    public void f(String table_name) {
        this.theTableName = table_name;
    }
}
