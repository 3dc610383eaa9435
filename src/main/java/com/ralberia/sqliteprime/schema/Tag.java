/*
 * Realm-stored record holding one string value, accessed through a() and a(String).
 */
package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;

public class Tag extends RealmObject {
    private String value;

    public String a() {
        return this.value;
    }

    public void a(String s) {
        this.value = s;
    }
}
