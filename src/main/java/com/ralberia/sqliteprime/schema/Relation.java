package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;

/**
 * b holds position, c holds dbPath, and d holds theTableName. These can only be read
 * through c() and d().
 */
public class Relation extends RealmObject {
    private int position;
    private String dbPath;
    private String theTableName;

    public int getTitleWidth() {
        return b();
    }

    public void setTitleWidth(int titleWidth) {
        b(titleWidth);
    }

    public void setDbPath(String dbPath) {
        c(dbPath);
    }

    public int b() {
        return this.position;
    }

    public void b(int position) {
        this.position = position;
    }

    public void setTableName(String tableName) {
        d(tableName);
    }

    public String c() {
        return this.dbPath;
    }

    public void c(String table_name) {
        this.dbPath = table_name;
    }

    public String d() {
        return this.theTableName;
    }

    public void d(String column_name) {
        this.theTableName = column_name;
    }
}
