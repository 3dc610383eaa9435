/*
 * Copies a database file referenced by a Uri into the app's database directory on the
 * IntentService worker thread, then reports the outcome through a local broadcast. onHandleIntent
 * accepts only the ACTION_WRITE_DB_URI_DATA_TO_DB_FILE action and passes its DB_FILE_URI extra to
 * handleDbFileUri. handleDbFileUri logs the Uri parts, derives a file name from the document
 * metadata, copies the data and calls broadcastDbCopyResult. The result broadcast reuses the same
 * action string that the request carries.
 */
package com.ralberia.sqliteprime.root

import android.app.IntentService
import android.content.Intent
import android.net.Uri
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.ralberia.sqliteprime.other.StorageUtils
import java.io.File

class DbManagerService : IntentService {

    companion object {
        private const val TAG = "RootRequestService"
    }

    /**
     * Creates an IntentService.
     */
    constructor() : super(TAG)

    /**
     * Creates an IntentService.
     */
    @Suppress("unused")
    constructor(name: String) : super(name)

    private fun handleDbFileUri(uri: Uri) {
        val scheme = uri.scheme
        val path = uri.path
        val encodedPath = uri.encodedPath
        val lastPathSegment = uri.lastPathSegment
        val query = uri.query
        val schemeSpecificPart = uri.schemeSpecificPart
        val pathSegments = uri.pathSegments
        Log.d(TAG, "handleDbFileUri -> --------------------------")
        Log.d(TAG, "handleDbFileUri -> scheme: $scheme")
        Log.d(TAG, "handleDbFileUri -> path: $path")
        Log.d(TAG, "handleDbFileUri -> encodedPath: $encodedPath")
        Log.d(TAG, "handleDbFileUri -> lastPathSegment: $lastPathSegment")
        Log.d(TAG, "handleDbFileUri -> query: $query")
        Log.d(TAG, "handleDbFileUri -> schemeSpecificPart: $schemeSpecificPart")
        Log.d(TAG, "handleDbFileUri -> pathSegments: $pathSegments")


        val dbDocumentMetadata = StorageUtils.getFileInfo(this, uri)

        // File(...).name keeps only the last path component, so a reported name such as
        // dir/sample.db becomes sample.db.
        val displayFileName: String = if(dbDocumentMetadata.hasName()) {
            File(dbDocumentMetadata.name).name
        } else {
            ""
        }

        // Empty, "." and ".." do not name a regular file inside the directory, so these cases fall
        // back to the fixed name last_edited_db.
        val dbFileName: String = if(displayFileName.isNotEmpty() && displayFileName != "." && displayFileName != "..") {
            displayFileName
        } else {
            "last_edited_db"
        }

        Log.d(TAG, "handleDbFileUri -> getDisplayName: ${dbDocumentMetadata.name}")
        Log.d(TAG, "handleDbFileUri -> dbFileName: $dbFileName")


        //Try copy external db file to private cache of this app
        val docDataDirectory = StorageUtils.getDatabaseDir()
        // The copy target is the resolved name inside StorageUtils.getDatabaseDir(), and this path
        // is what the broadcast reports.
        val lastEditedDb = File(docDataDirectory, dbFileName)
        val databaseSuccessfullyCopiedToCache =
                StorageUtils.copyUriToFile(
                        this, uri,
                        lastEditedDb)

        Log.d(TAG, "handleDbFileUri -> lastEditedDb: $lastEditedDb")
        Log.d(TAG, "handleDbFileUri -> databaseSuccessfullyCopiedToCache: $databaseSuccessfullyCopiedToCache")

        // The outcome is broadcast either way, so receivers also learn of a failed copy.
        broadcastDbCopyResult(databaseSuccessfullyCopiedToCache, lastEditedDb.path, null)
    }

    /**
     * The ERROR_MESSAGE extra is added only when a message is given, and handleDbFileUri always
     * passes null.
     */
    private fun broadcastDbCopyResult(copied: Boolean, dbPath: String, errorMessage: String?) {
        val intent = Intent("ACTION_WRITE_DB_URI_DATA_TO_DB_FILE")
        intent.putExtra("DB_SUCCESSFULLY_COPIED", copied)
        intent.putExtra("DB_PATH", dbPath)
        if (errorMessage != null)
            intent.putExtra("ERROR_MESSAGE", errorMessage)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        if ("ACTION_WRITE_DB_URI_DATA_TO_DB_FILE" == intent.action) {
            val dbFileUri = intent.extras?.getParcelable<Uri>("DB_FILE_URI")
            // Requires the DB_FILE_URI extra, because a null value fails this cast before any copy
            // or broadcast happens.
            handleDbFileUri(dbFileUri as Uri)
        }

    }
}
