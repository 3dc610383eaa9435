/*
 * Checked exception that can wrap another throwable as its cause.
 */
package com.ralberia.sqliteprime.exceptions;

public class DataException extends Exception {
    public DataException() {}
    public DataException(Throwable exception) {
        super(exception);
    }
}
