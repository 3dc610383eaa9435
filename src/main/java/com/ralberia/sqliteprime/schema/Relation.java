package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;

/**
 * b holds position, c holds table, and d holds column. The table and column can only be read
 * through c() and d().
 */
public class Relation extends RealmObject implements io.realm.j {
    private int position;
    private String table;
    private String column;

    public int getPosition() {
        return b();
    }

    public void setPosition(int position) {
        b(position);
    }

    public void setTable(String table_name) {
        c(table_name);
    }

    @Override
    public int b() {
        return this.position;
    }

    @Override
    public void b(int position) {
        this.position = position;
    }

    public void setColumn(String column_name) {
        d(column_name);
    }

    @Override
    public String c() {
        return this.table;
    }

    @Override
    public void c(String table_name) {
        this.table = table_name;
    }

    @Override
    public String d() {
        return this.column;
    }

    @Override
    public void d(String column_name) {
        this.column = column_name;
    }
}
