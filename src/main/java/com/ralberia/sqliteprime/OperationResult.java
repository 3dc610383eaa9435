/*
 * Two-valued outcome marking whether an operation succeeded or failed.
 */
package com.ralberia.sqliteprime;

public enum OperationResult {
    SUCCESS,
    ERROR
}
