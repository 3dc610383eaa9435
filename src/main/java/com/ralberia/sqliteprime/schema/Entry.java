/*
 * Realm-stored record keyed by its boxed limit, with a modification timestamp, a prefix, an alias
 * and a display label. The readable getters and setters delegate to the short overloaded methods,
 * which alone touch the fields.
 */
package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

/**
 * limit is a boxed Long, so it stays null until set. modifiedTimestamp is written by c(long) and read by
 * f_(). prefix is set only through c(String).
 */
public class Entry extends RealmObject implements Serializable {
    private long modifiedTimestamp;
    private String prefix;
    private String alias;
    private String display;
    /**
     * As the Realm primary key, each stored Entry needs its own limit value.
     */
    @PrimaryKey
    private Long limit;

    public String getDisplay() {
        return f();
    }

    /**
     * Writes the modification timestamp through c(long); no separate version field exists.
     */
    public void setVersion(long version) {
        c(version);
    }

    public void a(Long l) {
        this.limit = l;
    }

    public void setAlias(String alias) {
        d(alias);
    }

    public Long getLimit() {
        return c();
    }

    /**
     * Boxes the primitive and stores it through a(Long), the same path that also accepts null.
     */
    public void setLimit(long l) {
        a(Long.valueOf(l));
    }

    public void setDisplay(String display) {
        e(display);
    }

    public Long c() {
        return this.limit;
    }

    public void c(long timestamp) {
        this.modifiedTimestamp = timestamp;
    }

    public void c(String prefix) {
        this.prefix = prefix;
    }

    public String d() {
        return this.prefix;
    }

    public void d(String alias) {
        this.alias = alias;
    }

    public String e() {
        return this.alias;
    }

    public void e(String label) {
        this.display = label;
    }

    public String f() {
        return this.display;
    }

    public long f_() {
        return this.modifiedTimestamp;
    }
}
