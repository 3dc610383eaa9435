/*
 * Provides an empty implementation of the Marker interface with no members.
 */
package com.ralberia.sqliteprime.marker;

public class DefaultMarker implements Marker {
}
