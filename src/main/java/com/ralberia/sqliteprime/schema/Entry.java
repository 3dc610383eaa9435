package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;
import io.realm.w;

import java.io.Serializable;

/**
 * limit is a boxed Long, so it stays null until set. version is written by c(long) and read by
 * f_(). prefix is set only through c(String).
 */
public class Entry extends RealmObject implements w, Serializable {
    private long version;
    private String prefix;
    private String alias;
    private String display;
    private Long limit;

    public String getDisplay() {
        return f();
    }

    public void setVersion(long version) {
        c(version);
    }

    @Override
    public void a(Long l) {
        this.limit = l;
    }

    public void setAlias(String alias) {
        d(alias);
    }

    /**
     * May return null when no limit has been set.
     */
    public Long getLimit() {
        return c();
    }

    /**
     * Always stores a non-null value.
     */
    public void setLimit(long l) {
        a(Long.valueOf(l));
    }

    public void setDisplay(String display) {
        e(display);
    }

    @Override
    public Long c() {
        return this.limit;
    }

    @Override
    public void c(long timestamp) {
        this.version = timestamp;
    }

    @Override
    public void c(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String d() {
        return this.prefix;
    }

    @Override
    public void d(String alias) {
        this.alias = alias;
    }

    @Override
    public String e() {
        return this.alias;
    }

    @Override
    public void e(String label) {
        this.display = label;
    }

    @Override
    public String f() {
        return this.display;
    }

    @Override
    public long f_() {
        return this.version;
    }
}
