/*
 * Enumerates collations; the only constant declared here is NONE.
 */
package com.ralberia.sqliteprime.types;

public enum Collation {
    NONE
}
