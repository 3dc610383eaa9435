package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;

/**
 * a() and a(String) are the only access to value.
 */
public class Tag extends RealmObject implements io.realm.f {
    private String value;

    @Override
    public String a() {
        return this.value;
    }

    @Override
    public void a(String s) {
        this.value = s;
    }
}
