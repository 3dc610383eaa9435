package com.ralberia.sqliteprime.data.formatter;

/**
 * Formats values for display. Held by SectionRegistry.
 */
public interface Formatter {
}
