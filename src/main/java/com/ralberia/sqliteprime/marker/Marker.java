/*
 * Declares an empty marker interface with no methods for types to implement.
 */
package com.ralberia.sqliteprime.marker;

public interface Marker {
}
