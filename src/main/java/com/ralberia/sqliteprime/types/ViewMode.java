/*
 * Three ways of showing data: as a list, paginated, or as a form.
 */
package com.ralberia.sqliteprime.types;

public enum ViewMode {
    LIST,
    PAGINATED,
    FORM;
}
