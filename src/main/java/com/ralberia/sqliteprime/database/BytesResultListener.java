/*
 * Callback receiving an operation result, error message and byte payload.
 */
package com.ralberia.sqliteprime.database;

import com.ralberia.sqliteprime.OperationResult;

public interface BytesResultListener {

    void onResult(OperationResult result, String errorMessage, byte[] data);

}
