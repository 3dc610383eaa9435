package com.ralberia.sqliteprime.database;

import com.ralberia.sqliteprime.OperationResult;

/**
 * Receives the outcome of an operation and its error message, with no payload.
 */
public interface StringResultListener {

    void onResult(OperationResult result, String errorMessage);

}
