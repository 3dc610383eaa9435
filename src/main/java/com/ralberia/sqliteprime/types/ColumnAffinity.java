/*
 * The affinities a table column can carry, with NONE as a value.
 */
package com.ralberia.sqliteprime.types;

public enum ColumnAffinity {
    NONE,    TEXT,    NUMERIC,    INTEGER,    REAL,    BLOB
}
