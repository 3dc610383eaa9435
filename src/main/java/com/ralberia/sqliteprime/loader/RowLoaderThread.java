/*
 * Runs a background looper thread that reads table rows from a cursor and hands the results to the
 * main thread. The public request methods post messages or runnables to workerHandler, which is
 * created in onLooperPrepared, so they can only be used once the thread has started. setQuery or
 * reload clears queued work, closes the cursor, empties the row cache, reopens a cursor for the
 * query and posts the row count. Row requests are answered from the cache or the cursor and posted
 * through mainHandler. Whenever the queue goes idle, the cache is trimmed to a window around the
 * last requested row and then refilled.
 */
package com.ralberia.sqliteprime.loader;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;
import android.util.Log;

import com.ralberia.sqliteprime.database.RowReader;
import com.ralberia.sqliteprime.database.SqliteDataSource;
import com.ralberia.sqliteprime.schema.SchemaObject;

import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class RowLoaderThread extends HandlerThread implements MessageQueue.IdleHandler {

    private static final String LOG_TAG = "DataLoaderThread";

    // Message codes; a non-negative code is the index of the requested row.
    private static final int MSG_CLEAR_DATA_SET = -333;
    /**
     * Control codes are negative so they cannot collide with a row index used as a message code.
     */
    private static final int MSG_RELOAD_DATA = -111;

    // Rows kept in the cache before and after the last requested row.
    private static final int PREFETCH_ROWS_BEFORE = 40;
    /**
     * For example, when currentRow is 100, idle prefetch keeps rows 60 through 120.
     */
    private static final int PREFETCH_ROWS_AFTER = 20;

    /**
     * Keyed by row index. It is touched only from handleMessage, the posted runnables and
     * queueIdle, which all run on the worker looper.
     */
    private Map<Integer, List<String>> rowCache = new HashMap<>();
    private Handler workerHandler;
    private SqliteDataSource provider;
    /**
     * The method reference routes every worker message to handleMessage.
     */
    private Handler.Callback messageCallback = this::handleMessage;

    private Handler mainHandler;
    private Listener listener;

    private SchemaObject query;

    private Cursor cursor;
    private boolean active = true;
    /**
     * Set by reopenCursor and used to clamp the end of the prefetch window.
     */
    private int rowCount;

    /**
     * The last row that was requested; idle prefetch centres its window on it.
     */
    private int currentRow;

    public RowLoaderThread(Handler mainHandler, Listener listener) {
        super(LOG_TAG, Process.THREAD_PRIORITY_BACKGROUND);
        this.mainHandler = mainHandler;
        this.listener = listener;
    }

    private void onRowsLoaded(int index, List<String> row) {
        rowCache.put(index, row);
    }

    /**
     * Exceptions thrown by the callback are printed so that they do not propagate through the main
     * looper.
     */
    private static void deliverList(Consumer callback, List dataList) {
        try {
            callback.accept(dataList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deliverSet(Consumer callback, Set dataList) {
        try {
            callback.accept(dataList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deliverBytes(Consumer callback, byte[] bytes) {
        try {
            callback.accept(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean handleMessage(Message message) {
        if (message.what >= 0) {
            int row = message.what;
            try {
                List<String> columns = readRow(row);
                postRows(row, columns);
            } catch (SQLiteException e) {
                e.printStackTrace();
                listener.onError(e);
            }
            // Drops any still-queued duplicate requests for the same row, because its result has
            // already been posted.
            workerHandler.removeMessages(message.what);
        } else if (message.what == MSG_CLEAR_DATA_SET) {
            resetState();
            // Unlike a reload, clearing opens no cursor and posts no count.
            clearQuery();
        } else if (message.what == MSG_RELOAD_DATA) {
            // resetState empties mainHandler before reopenCursor posts the new count, so the count
            // survives the reset.
            resetState();
            try {
                reopenCursor();
            } catch (SQLiteException e) {
                e.printStackTrace();
                listener.onError(e);
            }
        }
        return true;
    }

    private List<String> readRow(int row) {
        List<String> columns = onCountChanged(row);
        return columns;
    }

    /**
     * A NULL or unrecognised cell yields null. Text uses the platform default charset, and numbers
     * become their decimal text, so an integer 42 arrives as the bytes of "42".
     */
    private void readBlob(int row, int col, Consumer<byte[]> callback) {
        if (cursor.isClosed()) {
            Log.e(LOG_TAG, "requestBlobData: The cursor is closed");
            return;
        }
        cursor.moveToPosition(row);
        int type = cursor.getType(col);
        byte[] data = null;
        if (type != Cursor.FIELD_TYPE_NULL) {
            if (type == Cursor.FIELD_TYPE_BLOB) {
                data = cursor.getBlob(col);
            } else if (type == Cursor.FIELD_TYPE_STRING) {
                String cell = cursor.getString(col);
                if (cell != null) {
                    data = cell.getBytes();
                }
            } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                String cell = String.valueOf(cursor.getDouble(col));
                data = cell.getBytes();
            } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                String cell = String.valueOf(cursor.getLong(col));
                data = cell.getBytes();
            }
        }
        // The copy is needed because data is reassigned and so cannot be captured by the lambda.
        byte[] finalData = data;
        mainHandler.post(() -> deliverBytes(callback, finalData));
    }

    private void postRows(int row, List<String> columns) {
        mainHandler.post(() -> notifyRows(row, columns));
    }

    /**
     * Records the row as currentRow for prefetching, then returns the cached row, or loads and
     * caches it on a miss.
     */
    private List<String> onCountChanged(int row) {
        List<String> rowItem;
        currentRow = row;
        rowItem = rowCache.get(row);
        if (rowItem == null) {
            rowItem = loadRowFromCursor(row);
            onRowsLoaded(row, rowItem);
        }
        return rowItem;
    }

    private void notifyRows(int position, List rowItem) {
        listener.onRowsLoaded(position, rowItem);
    }

    private void fetchMaps(Set positions, Consumer callback) {
        // Callers must pass a TreeSet; any other Set throws ClassCastException on the worker
        // thread.
        TreeSet<Integer> posSet = (TreeSet<Integer>) positions;
        List stringList = provider.getRowsData(query, posSet);
        mainHandler.post(() -> deliverList(callback, stringList));
    }

    /**
     * Returns an empty list when there is no cursor, the cursor is closed or the index is past the
     * last row.
     */
    private List<String> loadRowFromCursor(int rowIndex) {
        List<String> rowItem = null;
        if (cursor != null && !cursor.isClosed() && rowIndex < cursor.getCount()) {
            cursor.moveToPosition(rowIndex);
            rowItem = RowReader.readRowValues(cursor);
        }
        if (rowItem == null) {
            rowItem = Collections.emptyList();
        }
        return rowItem;
    }

    private void clearQuery() {
        query = null;
    }

    private void fetchIds(Set positions, Consumer callback) {
        TreeSet<Integer> posSet = (TreeSet<Integer>) positions;
        Set idList = provider.getRowIds(query, posSet);
        mainHandler.post(() -> deliverSet(callback, idList));
    }

    private void reopenCursor() {
        if (query != null && provider != null) {
            switch (query.getType()) {
                case VIEW:
                case TABLE:
                    cursor = provider.getAllRows(query);
                    break;
                case QUERY:
                    cursor = provider.queryRows(query);
                    break;
            }
            // A missing or closed cursor counts as zero rows. The count is posted whether or not a
            // cursor was opened.
            rowCount = cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }
        mainHandler.post(() -> notifyCount());
    }

    private void prefetchRows() {
        int startPos, endPos;
        if (query == null || cursor == null || cursor.isClosed()) {
            return;
        }
        Set<Integer> rowIDs = rowCache.keySet();
        // Example: with currentRow 10 and rowCount 25, the window clamps to rows 0 through 24. If
        // rowCount is 0, the end becomes -1, so every cached row is evicted and none is loaded.
        startPos = currentRow - PREFETCH_ROWS_BEFORE;
        endPos = currentRow + PREFETCH_ROWS_AFTER;
        if (startPos < 0) {
            startPos = 0;
        }
        if (endPos >= rowCount) {
            endPos = rowCount - 1;
        }
        // keySet is a view, so removing from it evicts from rowCache. Iterating over an array copy
        // avoids a ConcurrentModificationException.
        Integer[] rowIDArray = rowIDs.toArray(new Integer[rowIDs.size()]);
        int rowID;
        for (Integer item : rowIDArray) {
            rowID = item;
            if (rowID < startPos || rowID > endPos) {
                rowIDs.remove(item);
            }
        }
        for (int i = startPos; i <= endPos; i++) {
            if (!rowIDs.contains(i)) {
                onRowsLoaded(i, loadRowFromCursor(i));
            }
        }
    }

    private void resetState() {
        // Removes every pending message and runnable on both handlers, including results already
        // posted for the old data.
        workerHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        closeCursor();
        rowCache.clear();
    }

    private void notifyCount() {
        listener.onCountChanged(rowCount);
    }

    public void reload() {
        setQuery(query);
    }

    public void requestRow(int rowIndex) {
        Log.i(LOG_TAG, "requestRow: " + rowIndex);
        // The index becomes the message code, so it must be non-negative. Other negative values
        // are either ignored or taken as control codes.
        workerHandler.obtainMessage(rowIndex).sendToTarget();
    }

    public void requestBlob(int row, int col, Consumer<byte[]> callback) {
        workerHandler.post(() -> readBlob(row, col, callback));
    }

    public void setProvider(SqliteDataSource provider) {
        this.provider = provider;
    }

    public void setQuery(SchemaObject query) {
        this.query = query;
        workerHandler.sendEmptyMessage(MSG_RELOAD_DATA);
    }

    public void requestIds(Set<Integer> positions, Consumer<Set<Long>> callback) {
        workerHandler.post(() -> fetchIds(positions, callback));
    }

    public void requestReset() {
        // Placed at the front so the reset runs before pending requests, which resetState then
        // discards.
        workerHandler.sendMessageAtFrontOfQueue(workerHandler.obtainMessage(MSG_CLEAR_DATA_SET));
    }

    public void requestMaps(Set<Integer> positions, Consumer<List<Map<Integer, String>>> callback) {
        workerHandler.post(() -> fetchMaps(positions, callback));
    }

    /**
     * Leaves the field set, so other code detects a closed cursor through isClosed.
     */
    public void closeCursor() {
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        workerHandler = new Handler(getLooper(), messageCallback);
        // The idle handler is registered on the worker's own queue, so prefetching runs on this
        // thread.
        Looper.myQueue().addIdleHandler(this);
    }

    @Override
    public boolean queueIdle() {
        prefetchRows();
        // Returning true keeps the handler registered, so prefetching repeats each time the queue
        // drains.
        return true;
    }

    /**
     * onCountChanged and onRowsLoaded are called on mainHandler's thread, while onError is called
     * directly on the worker thread.
     */
    public interface Listener {
        void onCountChanged(int count);

        void onRowsLoaded(int position, List<String> row);

        void onError(SQLiteException exception);
    }
}
