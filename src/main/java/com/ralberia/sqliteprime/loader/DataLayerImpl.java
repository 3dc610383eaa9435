/*
 * Loads a SQLite file into a Database model on an io thread, and serves row reads and edits for
 * the selected table through a RowLoaderThread. loadDatabase stores the path, builds tables,
 * views, indices and triggers in loadDatabaseInfo, then publishes the result on dbSubject and to
 * an optional consumer on the main thread. The static sDatabase and the selectedTable field are
 * shared state. Most calls dereference sDatabase, and row edits also read selectedTable, so they
 * need a finished load and a selectTable call first. Row edits ask the loader thread for row ids
 * or row value maps, act through sDatabase, report to the listener, then make the loader reload.
 * Widths live in Realm in dp and are converted to px on read.
 */
package com.ralberia.sqliteprime.loader;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.database.BytesResultListener;
import com.ralberia.sqliteprime.database.DbManager;
import com.ralberia.sqliteprime.database.SqliteDataSource;
import com.ralberia.sqliteprime.database.StringResultListener;
import com.ralberia.sqliteprime.exceptions.DataException;
import com.ralberia.sqliteprime.exceptions.MessageException;
import com.ralberia.sqliteprime.exceptions.PlainException;
import com.ralberia.sqliteprime.other.AppSettings;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.IndexInfo;
import com.ralberia.sqliteprime.schema.RealmMeta;
import com.ralberia.sqliteprime.schema.Record;
import com.ralberia.sqliteprime.schema.Relation;
import com.ralberia.sqliteprime.schema.SchemaDetail;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.schema.TriggerDef;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

public class DataLayerImpl implements DataLayerBackend, RowLoaderThread.Listener {

    /**
     * Static, so every instance shares one data source. It is replaced on each successful
     * loadDatabaseInfo, and the loader thread is given the same object.
     */
    private static SqliteDataSource sDatabase;
    private final Callable<Realm> realmFactory;
    private RowLoaderThread notifier;
    private RealmAsyncTask openSubscription;
    private BehaviorSubject<Database> dbSubject = BehaviorSubject.create();
    private BehaviorSubject<SchemaObject> tableSubject = BehaviorSubject.create();
    private BehaviorSubject<String> pathSubject = BehaviorSubject.create();
    private BehaviorSubject<Object> refreshSubject = BehaviorSubject.create();
    private PublishSubject<CellEvent> eventSubject = PublishSubject.create();
    private BehaviorSubject<Integer> rowCountSubject = BehaviorSubject.create();
    private PublishSubject<SQLiteException> errorSubject = PublishSubject.create();
    /**
     * Used only for asynchronous write transactions. loadDatabaseInfo instead takes a fresh Realm
     * from realmFactory, because a Realm instance can only be used on the thread that opened it,
     * and loading runs on an io thread.
     */
    private final Realm realmProvider;
    private final ColumnWidths config;
    /**
     * Set by loadDatabase and reused by reload, so a reload always targets the last requested
     * file.
     */
    private String currentPath;
    /**
     * Built on the io thread inside loadDatabaseInfo. Its name is the file path that width lookups
     * use as their key.
     */
    private Database currentDb;
    /**
     * Set on the main thread when a load result is published. Width writes use its name as the
     * database key.
     */
    private Database pendingDb;
    private SchemaObject selectedTable;


    /**
     * The row loader starts at construction, so the loader thread is running before any database
     * is loaded or table is selected.
     */
    public DataLayerImpl(Realm realmProvider, Callable<Realm> realmFactory, ColumnWidths config) {
        this.realmProvider = realmProvider;
        this.realmFactory = realmFactory;
        this.config = config;

        startRowLoader();
    }

    /**
     * Returns the stored title width converted from dp to px, or the configured default when there
     * is no entry.
     */
    private int readTitleWidth(Realm realm, String dbPath, String tableName) {
        Relation cm = realm.where(Relation.class)
                .equalTo("dbPath", dbPath)
                .equalTo("theTableName", tableName)
                .findFirst();

        // If no entry is stored for this database and table, the default title column width is used.
        if (cm != null) {
            return StorageUtils.dpToPx(cm.getTitleWidth());
        } else {
            return config.titleColumnWidth;
        }
    }

    /**
     * Describes a query result without reading its rows. The columns come from the cursor's column
     * names at default width and the row count from cursor.getCount(). The caller owns and closes
     * the cursor.
     */
    private SchemaObject buildQueryResult(SqliteDataSource drawer, Cursor cursor, String sql) {
        SchemaObject obj = new SchemaObject();
        obj.setType(SchemaObject.ObjectType.QUERY);
        obj.setName("Query result");
        obj.setColumns(buildColumns(drawer, cursor));
        // Here tableName holds the SQL text, matching how the grid reads it.
        obj.setRowCount(cursor.getCount());
        obj.setTitleWidth(config.titleColumnWidth);
        obj.setTableName(sql);
        return obj;
    }

    /**
     * Needs sDatabase and currentDb set first, because the title and column widths are looked up
     * under currentDb's path. Each table's row count and WITHOUT ROWID flag are read once here and
     * are not refreshed until the next full load.
     */
    private List<SchemaObject> loadTables(Realm realm) {
        List<SchemaObject> objects = new ArrayList<>();
        String dbPath = currentDb.getName();
        for (String tableName : sDatabase.getTableNames()) {
            SchemaObject table = new SchemaObject();
            table.setName(tableName);
            table.setTitleWidth(readTitleWidth(realm, dbPath, tableName));
            table.setColumns(loadColumns(table));
            applyColumnWidths(realm, tableName, table.getColumns());
            table.setRowCount(sDatabase.countRows(table.getName()));
            // Later row operations use this flag to choose between row-id access and key or value
            // access.
            table.setWithoutRowId(sDatabase.isWithoutRowIdTable(table.getType(), table.getName()));
            objects.add(table);
        }
        return objects;
    }

    /**
     * Deletes the old entries before writing, so readTitleWidth's findFirst finds only the new
     * value. The width is stored in dp so that it can be read back on a screen with a different
     * density.
     */
    private void writeTitleWidth(int width, Realm realm) {
        // clean previous entries.
        realm.where(Relation.class)
                .equalTo("dbPath", pendingDb.getName())
                .equalTo("theTableName", selectedTable.getName())
                .findAll().deleteAllFromRealm();

        Relation cm = new Relation();
        cm.setDbPath(pendingDb.getName());
        cm.setTableName(selectedTable.getName());
        cm.setTitleWidth(StorageUtils.pxToDp(width));
        realm.copyToRealmOrUpdate(cm);
    }

    /**
     * Every delivered blob is reported as SUCCESS with a null message.
     */
    private static void deliverBytes(BytesResultListener listener, byte[] bs) {
        listener.onResult(OperationResult.SUCCESS, null, bs);
    }

    /**
     * Any positive count counts as success. For example, if three maps are passed and one row is
     * deleted, the listener still gets SUCCESS. The loader reloads only on success.
     */
    private void handleDeleteRows(StringResultListener listener, List<Map<Integer, String>> ids) {
        try {
            long result = sDatabase.deleteRows(selectedTable, ids);
            if (result > 0) {
                listener.onResult(OperationResult.SUCCESS, null);
                // Reload the rows.
                notifier.reload();
            } else {
                listener.onResult(OperationResult.ERROR, "The rows weren't deleted.");
            }
        } catch (SQLiteException e) {
            listener.onResult(OperationResult.ERROR, e.toString());
        }
    }

    private void handleDeleteRowsById(StringResultListener listener, Set<Long> ids) {
        try {
            long result = sDatabase.deleteRowsByIds(selectedTable, ids);
            if (result > 0) {
                listener.onResult(OperationResult.SUCCESS, null);
                // Reload the rows.
                notifier.reload();
            } else {
                listener.onResult(OperationResult.ERROR, "The rows weren't deleted.");
            }
        } catch (SQLiteException e) {
            listener.onResult(OperationResult.ERROR, e.toString());
        }
    }

    /**
     * Runs on the main thread. pendingDb is set before emitting, so later width saves use the
     * database just published. The consumer is called after dbSubject subscribers.
     */
    private void notifyDatabase(Consumer<Database> consumer, Database db) throws Exception {
        pendingDb = db;
        dbSubject.onNext(pendingDb);
        if (consumer != null) consumer.accept(pendingDb);
    }

    /**
     * A column with no stored entry, or with a stored width of 0 px or less, gets
     * config.defaultColumnWidth. For example, a stored map {id=120} gives column id 120 px and
     * every other column the default width.
     */
    private void applyColumnWidths(Realm realm, String tableName, List<Column> columns) {
        Map<String, Integer> cmMap = readColumnWidths(realm, currentDb.getName(), tableName);

        for (Column c : columns) {
            final String name = c.getName();
            int width = 0;
            if (cmMap.containsKey(name)) {
                width = cmMap.get(name);
            }
            if (width <= 0) width = config.defaultColumnWidth;
            c.setWidth(width);
        }
    }

    /**
     * With a consumer, the consumer gets null and the error is only logged. Without one, only
     * SQLiteException reaches errorSubject, and any other failure is only logged.
     */
    private void onLoadError(String path, Consumer<Database> consumer, Throwable tr) throws Exception {
        Log.e("DataLayerImpl", "Error: Can't load the database dbPath: " + path, tr);
        if (consumer != null) {
            consumer.accept(null);
        } else if (tr instanceof SQLiteException) {
            errorSubject.onNext(((SQLiteException) tr));
        }
    }

    /**
     * Records the path and the current time as the moment the file was opened.
     */
    private static void saveRecord(String path, Realm realm) {
        Record r = new Record();
        r.setDbPath(path);
        r.setOpenedTimestamp(System.currentTimeMillis());
        realm.copyToRealmOrUpdate(r);
    }

    /**
     * Replaces every width entry for the published database and selected table with one RealmMeta
     * per column, each converted from px to dp.
     */
    private void saveColumnMeta(List<Column> columns, Realm realm) {
        realm.where(RealmMeta.class)
                .equalTo("dbPath", pendingDb.getName())
                .equalTo("theTableName", selectedTable.getName())
                .findAll().deleteAllFromRealm();

        for (Column column : columns) {
            RealmMeta meta = new RealmMeta();
            meta.setDbPath(pendingDb.getName());
            meta.setTableName(selectedTable.getName());
            meta.setName(column.getName());
            meta.setWidth(StorageUtils.pxToDp(column.getWidth()));
            realm.copyToRealmOrUpdate(meta);
        }
    }

    /**
     * Uses only the first id in the set, which requestIds builds from a single position. An empty
     * set makes iterator().next() throw NoSuchElementException, which the SQLiteException handler
     * does not catch.
     */
    private void handleRowUpdate(Map<Integer, ?> map, StringResultListener listener, Set<Long> selectedRows) {
        try {
            final long rowId = selectedRows.iterator().next();
            long result = sDatabase.updateRowById(selectedTable, rowId, map);
            if (result > 0) {
                listener.onResult(OperationResult.SUCCESS, null);

                // Reload the rows.
                notifier.reload();
            } else {
                listener.onResult(OperationResult.ERROR, "The row wasn't updated.");
            }
        } catch (SQLiteException e) {
            listener.onResult(OperationResult.ERROR, e.toString());
        }
    }

    /**
     * The cast requires getTableColumns to return an ArrayList. On DataException the table still
     * loads, with an empty column list.
     */
    private ArrayList<Column> loadColumns(SchemaObject selectedTable) {
        ArrayList<Column> columns;
        try {
            columns = (ArrayList<Column>) sDatabase.getTableColumns(selectedTable.getType(), selectedTable.getName());
        } catch (DataException e) {
            e.printStackTrace();
            columns = new ArrayList<>();
        }
        return columns;
    }

    /**
     * The type is set to VIEW before loading columns, so getTableColumns receives VIEW for each
     * view.
     */
    private List<SchemaDetail> loadViews(Realm realm) {
        final List<SchemaDetail> lvs = new ArrayList<>();
        for (SchemaDetail v : sDatabase.getViews()) {
            v.setType(SchemaObject.ObjectType.VIEW);
            v.setTitleWidth(readTitleWidth(realm, currentDb.getName(), v.getName()));
            v.setColumns(loadViewColumns(v));
            applyColumnWidths(realm, v.getName(), v.getColumns());
            lvs.add(v);
        }
        return lvs;
    }

    /**
     * Maps each column name to its stored width in px. If a name appears twice, the later entry
     * wins.
     */
    private Map<String, Integer> readColumnWidths(Realm realm, String dbPath, String tableName) {
        RealmResults<RealmMeta> metas = realm.where(RealmMeta.class)
                .equalTo("dbPath", dbPath)
                .equalTo("theTableName", tableName)
                .findAll();
        Map<String, Integer> map = new HashMap<>();
        for (RealmMeta meta : metas) {
            int index = StorageUtils.dpToPx(meta.getWidth());
            map.put(meta.getName(), index);
        }
        return map;
    }


    /**
     * A result of 0 means no row matched the id, for example when it was deleted after the ids
     * were fetched.
     */
    private void handleDeleteRow(StringResultListener listener, Set<Long> selectedRows) {
        try {
            final long rowId = selectedRows.iterator().next();
            long result = sDatabase.deleteRowById(selectedTable, rowId);
            if (result > 0) {
                listener.onResult(OperationResult.SUCCESS, null);

                // Reload the rows.
                notifier.reload();
            } else {
                listener.onResult(OperationResult.ERROR, "The row wasn't deleted. Maybe the row doesn't exist anymore.");
            }
        } catch (SQLiteException e) {
            listener.onResult(OperationResult.ERROR, e.toString());
        }
    }

    private ArrayList<Column> loadViewColumns(SchemaObject selectedTable) {
        ArrayList<Column> columns;
        try {
            columns = (ArrayList<Column>) sDatabase.getTableColumns(selectedTable.getType(), selectedTable.getName());
        } catch (DataException e) {
            e.printStackTrace();
            columns = new ArrayList<>();
        }
        return columns;
    }

    private void startRowLoader() {
        // new Handler() binds to the Looper of the calling thread, so the constructor must run on
        // a thread that has one.
        notifier = new RowLoaderThread(new Handler(), this);
        notifier.start();
    }

    private List<IndexInfo> loadIndices() {
        return sDatabase.getIndices();
    }

    private List<TriggerDef> loadTriggers() {
        return sDatabase.getTriggers();
    }

    private Database loadCurrentDatabase() throws Exception {
        return loadDatabaseInfo(currentPath);
    }

    /**
     * Any exception from sDatabase.insertRow propagates before the loader reload.
     */
    @Override
    public long insertRow(String table, ArrayList<Column> insertedColumns, ArrayList<Object> newValues) {

        long idx = sDatabase.insertRow(table, insertedColumns, newValues);
        notifier.reload();
        return idx;
    }

    @Override
    public String getTableDdl(SchemaObject.ObjectType type, String tableName) {

        return sDatabase.getTableDdl(type, tableName);
    }

    /**
     * Gives columns ordinals 0 to n-1 in cursor order, all visible and at the default width.
     */
    public ArrayList<Column> buildColumns(SqliteDataSource dataSource, Cursor cursor) {
        ArrayList<Column> columns = new ArrayList<>();

        List<String> colNames = dataSource.getColumnNames(cursor);

        for (int i = 0; i < colNames.size(); i++) {
            Column c = new Column();
            c.setOrdinal(i);
            c.setVisible(true);
            c.setName(colNames.get(i));
            c.setWidth(config.defaultColumnWidth);
            columns.add(i, c);
        }
        return columns;
    }

    @Override
    public void reload() {
        try {
            loadDatabase(currentPath, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestRow(int ptn) {
        notifier.requestRow(ptn);
    }

    @Override
    public void requestBlob(int rowN, int columnN, BytesResultListener listener) {
        // Set a callback
        notifier.requestBlob(rowN, columnN, bs -> deliverBytes(listener, bs));
    }

    @Override
    public void deleteRowAsync(int rowN, StringResultListener listener) {
        // Skipped for a WITHOUT ROWID table, because this path deletes
        // by row id.
        if (selectedTable.getWithoutRowId()) return;

        Set<Integer> selectedRows = new TreeSet<>();
        selectedRows.add(rowN);
        // The loader maps the grid position to its row id before handleDeleteRow runs.
        notifier.requestIds(selectedRows, ids -> handleDeleteRow(listener, ids));
    }

    @Override
    public void onRowsLoaded(int from, List<String> dataUpdate) {
        // Called by the loader thread's listener interface and forwarded unchanged as one
        // CellEvent.
        eventSubject.onNext(new CellEvent(from, dataUpdate));
    }

    @Override
    public void updateRowAsync(int rowN, Map<Integer, ?> map, StringResultListener listener) {
        // Skipped for a WITHOUT ROWID table, because this path updates
        // by row id.
        if (selectedTable.getWithoutRowId()) return;

        Set<Integer> selectedRows = new TreeSet<>();
        selectedRows.add(rowN);
        notifier.requestIds(selectedRows, (rows) -> handleRowUpdate(map, listener, rows));
    }

    @Override
    public void onError(SQLiteException tr) {
        errorSubject.onNext(tr);
    }

    @Override
    public void dropObject(SchemaObject.ObjectType type, String name, StringResultListener listener) {
        try {
            sDatabase.dropObject(type, name);
            if (type == SchemaObject.ObjectType.TABLE) {
                reload();
            }
            listener.onResult(OperationResult.SUCCESS, null);

        } catch (SQLiteException e) {
            listener.onResult(OperationResult.ERROR, e.toString());
        }
    }

    @Override
    public void selectTable(SchemaObject table) {
        notifier.setQuery(table);
        selectedTable = table;
    }

    @Override
    public void importDatabase(File sqlFile) throws FileNotFoundException, MessageException {

        sDatabase.executeScriptFile(sqlFile);
        reload();
    }

    @Override
    public void openDatabase(String path) {
        if (realmProvider.isClosed()) return;

        openSubscription = realmProvider.executeTransactionAsync((r) -> {
            saveRecord(path, r);
        });
    }

    @Override
    public void loadDatabase(String path, Consumer<Database> consumer) {
        flushCache();
        // currentPath must be set before subscribing, because loadCurrentDatabase reads it on the
        // io thread. The subscriber callbacks run on the main thread.
        this.currentPath = path;
        Single.fromCallable((Callable<Database>) this::loadCurrentDatabase)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((db) -> notifyDatabase(consumer, db), (tr) -> onLoadError(path, consumer, tr));
    }

    @Override
    public void createTable(String name, List<Column> editable) {

        sDatabase.createTable(name, editable);
        reload();
    }

    @Override
    public void saveColumnWidths(List<Column> columns) {
        if (realmProvider.isClosed()) return;

        realmProvider.executeTransactionAsync(
                (r) -> saveColumnMeta(columns, r), null, null);
    }

    @Override
    public void deleteRowByKey(List<String> values, StringResultListener listener) {
        try {
            long result = sDatabase.deleteRowByValues(selectedTable, values);
            if (result > 0) {
                listener.onResult(OperationResult.SUCCESS, null);

                // Reload the rows.
                notifier.reload();
            } else {
                listener.onResult(OperationResult.ERROR, "The row wasn't deleted. Maybe the row doesn't exist anymore.");
            }
        } catch (SQLiteException e) {
            listener.onResult(OperationResult.ERROR, e.toString());
        }
    }

    @Override
    public void updateRowByKey(List<String> values, Map<Integer, ?> updateSet, StringResultListener listener) {
        // Key-based updates apply only to WITHOUT ROWID tables. Otherwise the call returns
        // without notifying the listener.
        if (!selectedTable.getWithoutRowId()) return;

        try {
            // The full column list is passed so that the values can be paired with their columns
            // to locate the row.
            long result = sDatabase.updateRowByKey(selectedTable, selectedTable.getColumns(), values, updateSet);
            if (result > 0) {
                listener.onResult(OperationResult.SUCCESS, null);

                // Reload the rows.
                notifier.reload();
            } else {
                listener.onResult(OperationResult.ERROR, "The row wasn't updated.");
            }
        } catch (SQLiteException e) {
            listener.onResult(OperationResult.ERROR, e.toString());
        }
    }

    @Override
    public void deleteRowsAt(Set<Integer> positions, StringResultListener listener) {
        // Rowid tables are deleted by row id. WITHOUT ROWID tables are deleted by matching the
        // loaded row values.
        if (!selectedTable.getWithoutRowId()) {
            notifier.requestIds(positions, (ids) -> handleDeleteRowsById(listener, ids));
        } else {
            notifier.requestMaps(positions, (rows) -> handleDeleteRows(listener, rows));
        }
    }

    @Override
    public SchemaObject rawQuery(String sqlText) {
        // The cursor is closed once buildQueryResult has read the column names and row count.
        Cursor cursor = sDatabase.rawQuery(sqlText);
        try {
            SchemaObject obj = buildQueryResult(sDatabase, cursor, sqlText);
            return obj;
        } finally {
            cursor.close();
        }
    }

    @Override
    public PublishSubject<SQLiteException> getErrorObservable() {
        return errorSubject;
    }

    @Override
    public void saveTitleWidth(int width) {
        // Stores the given width for the selected table. It does nothing when
        // realmProvider.isClosed() is true.
        if (realmProvider.isClosed()) return;

        realmProvider.executeTransactionAsync(
                (realm) -> writeTitleWidth(width, realm), null, null);
    }

    /**
     * A new subscriber immediately receives the last count pushed by onCountChanged.
     */
    @Override
    public BehaviorSubject<Integer> getRowCountObservable() {
        return rowCountSubject;
    }

    @Override
    public void onCountChanged(final int count) {
        rowCountSubject.onNext(count);
    }

    @Override
    public BehaviorSubject<Database> getDatabaseObservable() {
        return dbSubject;
    }

    @Override
    public void flushCache() {

    }

    @Override
    public void executeSql(String sqlText) {
        sDatabase.executeSql(sqlText);
        reload();
    }

    @Override
    public void requestReset() {
        notifier.requestReset();
    }

    @Override
    public void clearTable(String name) {
        sDatabase.clearTable(name);
        notifier.reload();
    }

    @Override
    public PublishSubject<CellEvent> getEventObservable() {
        return eventSubject;
    }

    @Override
    public void checkTableExists(String tableName) throws PlainException {
        sDatabase.checkTableExists(tableName);
    }


    /**
     * Synchronized, so overlapping loads on io threads cannot interleave their updates to
     * sDatabase, the loader's provider and currentDb. If the file is not writable or did not open,
     * the previous currentDb is returned, which is null before the first success. RxJava 2's
     * fromCallable turns that null into a NullPointerException routed to onLoadError. The foreign
     * key setting is applied on every load.
     */
    public synchronized Database loadDatabaseInfo(String path) throws Exception {
        String displayName = StorageUtils.getFileName(path);

        if (StorageUtils.isWritableFile(path)) {

            final DbManager sourceManager = DbManager.open(path);
            sourceManager.setForeignKeysEnabled(AppSettings.Companion.getInstance().isForeignKeysConstraint());
            if (DbManager.isDatabaseOpen()) {
                Realm realm = realmFactory.call();
                try {
                    sDatabase = new SqliteDataSource(sourceManager);
                    // Give the notifier a new datasource.
                    notifier.setProvider(sDatabase);
                    currentDb = new Database();
                    currentDb.setDisplayName(displayName);
                    // The name must be set before loadTables and loadViews, because both read
                    // currentDb.getName() as the width key.
                    currentDb.setName(path);
                    currentDb.setObjects(loadTables(realm));
                    currentDb.setDetails(loadViews(realm));
                    currentDb.setIndexes(loadIndices());
                    currentDb.setTriggers(loadTriggers());
                } finally {
                    realm.close();
                }
            }
        }

        return currentDb;
    }
}
