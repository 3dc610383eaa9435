/*
 * Sort directions, each storing a fixed long id given to its constructor.
 */
package com.ralberia.sqliteprime.types;

public enum SortOrder {
    NONE(1431259759745L),    ASCENDING(1431259765788L),    DESCENDING(1431259771531L);

    private long id;

    SortOrder(long id) {
        this.id = id;
    }
}
