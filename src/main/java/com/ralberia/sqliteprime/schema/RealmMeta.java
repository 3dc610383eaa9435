package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;

/**
 * Public accessors go through the overridden short-named methods, which alone touch the fields:
 * b/d() for size, d(String)/c() for name, e for type, f for label.
 */
public class RealmMeta extends RealmObject implements io.realm.d {
    private String name;
    private int size;
    private String type;
    private String label;

    public String getName() {
        return c();
    }

    public void setSize(int size) {
        b(size);
    }

    public void setName(String name) {
        d(name);
    }

    public int getSize() {
        return d();
    }

    public void setType(String s) {
        e(s);
    }

    /**
     * Stores into label, which is read only through f().
     */
    public void setLabel(String table_name) {
        f(table_name);
    }

    @Override
    public void b(int index) {
        this.size = index;
    }

    @Override
    public String c() {
        return this.name;
    }

    @Override
    public int d() {
        return this.size;
    }

    @Override
    public void d(String name) {
        this.name = name;
    }

    @Override
    public String e() {
        return this.type;
    }

    @Override
    public void e(String s) {
        this.type = s;
    }

    @Override
    public String f() {
        return this.label;
    }

    @Override
    public void f(String table_name) {
        this.label = table_name;
    }
}
