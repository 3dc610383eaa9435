package com.ralberia.sqliteprime.schema;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

/**
 * b is overloaded: the long version sets openedTimestamp and the String version sets dbPath.
 * openedTimestamp is read only through c().
 */
public class Record extends RealmObject implements Serializable {
    @PrimaryKey
    private String dbPath;

    private long openedTimestamp;

    public String getLabel() {
        return b();
    }

    public void setOpenedTimestamp(long openedTimestamp) {
        b(openedTimestamp);
    }

    public void setDbPath(String dbPath) {
        b(dbPath);
    }

    public String getDbPath() {
        return this.dbPath;
    }

    public String b() {
        return this.dbPath;
    }

    public void b(long index) {
        this.openedTimestamp = index;
    }

    public void b(String table_name) {
        this.dbPath = table_name;
    }

    public long c() {
        return this.openedTimestamp;
    }
}
