package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;
import io.realm.ap;

/**
 * a holds source and b holds target.
 */
public class Alias extends RealmObject implements ap {
    private String source;
    private String target;

    @Override
    public String a() {
        return this.source;
    }

    @Override
    public void a(String source) {
        this.source = source;
    }

    @Override
    public String b() {
        return this.target;
    }

    @Override
    public void b(String target) {
        this.target = target;
    }
}
