package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;

import java.io.Serializable;

/**
 * b is overloaded: the long version sets rowId and the String version sets label. rowId is read
 * only through c().
 */
public class Record extends RealmObject implements io.realm.l, Serializable {
    private String label;

    private long rowId;

    public String getLabel() {
        return b();
    }

    public void setRowId(long id) {
        b(id);
    }

    public void setLabel(String label) {
        b(label);
    }

    @Override
    public String b() {
        return this.label;
    }

    @Override
    public void b(long index) {
        this.rowId = index;
    }

    @Override
    public void b(String table_name) {
        this.label = table_name;
    }

    @Override
    public long c() {
        return this.rowId;
    }
}
