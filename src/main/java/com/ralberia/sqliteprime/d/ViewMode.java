package com.ralberia.sqliteprime.d;

/**
 * Declaration order fixes ordinal() values and the order of values().
 */
public enum ViewMode {
    LIST,
    PAGINATED,
    FORM;
}
