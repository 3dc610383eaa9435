/*
 * Realm-stored record holding two strings, source and target, read and written through the
 * overloaded pairs a and b.
 */
package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;

public class Alias extends RealmObject {
    private String source;
    private String target;

    public String a() {
        return this.source;
    }

    public void a(String source) {
        this.source = source;
    }

    public String b() {
        return this.target;
    }

    public void b(String target) {
        this.target = target;
    }
}
