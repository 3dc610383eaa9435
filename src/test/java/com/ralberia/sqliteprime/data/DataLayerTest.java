/*
 * Tests of the data layer as the app wires it, through the shared dataSource and dataLoader in
 * SectionRegistry, on SQLite files that TestSupport builds in a temporary folder. Most results
 * arrive through observables. setUp subscribes the events and counts lists, and each helper clears
 * its list, makes its request and then awaits an arrival. Because of this, a table must be
 * selected, and its row count received, before rows are requested by position. Asynchronous writes
 * report through a callback that appends to results in arrival order. History, column widths and
 * title widths are checked in Realm after they are saved.
 */
package com.ralberia.sqliteprime.data;

import static com.ralberia.sqliteprime.TestSupport.SAMPLE;
import static com.ralberia.sqliteprime.TestSupport.await;
import static com.ralberia.sqliteprime.TestSupport.count;
import static com.ralberia.sqliteprime.TestSupport.createDatabase;
import static com.ralberia.sqliteprime.TestSupport.load;
import static com.ralberia.sqliteprime.TestSupport.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteException;

import com.ralberia.sqliteprime.MyApp;
import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.types.MatchType;
import com.ralberia.sqliteprime.database.SqliteDataSource;
import com.ralberia.sqliteprime.exceptions.MessageException;
import com.ralberia.sqliteprime.loader.CellEvent;
import com.ralberia.sqliteprime.loader.DataLayerImpl;
import com.ralberia.sqliteprime.other.DemoDatabase;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.Entry;
import com.ralberia.sqliteprime.schema.Record;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.wiring.SectionRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import io.realm.Realm;

/** The data layer as MyApp and SectionRegistry build it, on databases made here. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DataLayer data;
    private String path;
    /**
     * Cell events from requestRow; row clears this list so that index 0 is the reply to the latest
     * request.
     */
    private final List<CellEvent> events = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    /**
     * Row counts published after each selection or change; tests clear it before a request so the
     * await sees a fresh value.
     */
    private final List<Integer> counts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        data = SectionRegistry.instance.dataSource;
        path = createDatabase(folder.newFile("sample.db"), SAMPLE);
        data.getEventObservable().subscribe(events::add);
        data.getRowCountObservable().subscribe(counts::add);
    }

    /** Selects the table and waits for its row count, as the screen does before asking for rows. */
    private SchemaObject select(SchemaObject table) {
        counts.clear();
        data.selectTable(table);
        await(() -> !counts.isEmpty());
        return table;
    }

    private SchemaObject select(Database db, String name) {
        return select(named(db.getObjects(), name));
    }

    private CellEvent row(int position) {
        events.clear();
        data.requestRow(position);
        await(() -> !events.isEmpty());
        return events.get(0);
    }

    /**
     * The message is ignored; only the outcome is kept, in the order the callbacks arrive.
     */
    private void record(OperationResult result, String message) {
        results.add(result);
    }

    @Test
    public void appStartBuildsTheDataLayer() {
        // Robolectric's application is the app's MyApp, so its startup has already built
        // SectionRegistry and Realm before any test runs.
        assertSame(RuntimeEnvironment.getApplication(), MyApp.getInstance());
        assertTrue(data instanceof DataLayerDelegate);
        assertTrue(SectionRegistry.instance.dataLoader instanceof DataLayerImpl);
        Realm realm = Realm.getDefaultInstance();
        assertNotNull(realm.where(Record.class).findAll());
        realm.close();
    }

    @Test
    public void opensDatabaseAndReadsSchema() {
        List<Database> emitted = new ArrayList<>();
        data.getDatabaseObservable().subscribe(emitted::add);
        // load also publishes the same Database instance, so the latest emission is identical to
        // the returned object.
        Database db = load(path);

        assertEquals("sample.db", db.getDisplayName());
        SchemaObject people = named(db.getObjects(), "people");
        assertEquals(Arrays.asList("id", "name", "score", "photo"), names(people.getColumns()));
        // people holds three rows in the sample.
        assertEquals(3, people.getRowCount());
        assertTrue(named(db.getObjects(), "tags").getWithoutRowId());
        // For the view, the description read back is the text "named".
        assertEquals("named", named(db.getDetails(), "named").getDescription());
        assertEquals("people", named(db.getIndexes(), "people_name").getTableName());
        assertEquals("people_tr", db.getTriggers().get(0).getName());
        assertSame(db, emitted.get(emitted.size() - 1));
    }

    @Test
    public void fileThatIsNoDatabaseGivesNullAndMissingTableAnError() throws IOException {
        // The file ends in .db but holds plain text, so loading it gives null instead of throwing.
        File text = folder.newFile("notes.db");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("these are not the bytes of an SQLite database file, only some text");
        }
        assertNull(load(text.getPath()));

        load(path);
        List<SQLiteException> errors = new ArrayList<>();
        data.getErrorObservable().subscribe(errors::add);
        // This object names a table that is absent from the file. Selecting it reports the
        // SQLiteException through the error observable.
        SchemaObject gone = new SchemaObject();
        gone.setName("gone");
        gone.setColumns(new ArrayList<>());
        data.selectTable(gone);
        await(() -> !errors.isEmpty());
        assertTrue(errors.get(0).getMessage().contains("no such table"));
    }

    @Test
    public void pagesSortsAndFiltersRows() {
        Database db = load(path);
        SchemaObject people = select(db, "people");
        // Cells come as strings. A blob shows as "<blob>" and SQL NULL as Java null.
        assertEquals(Arrays.asList("1", "ann", "1.5", "<blob>"), row(0).values);
        assertEquals(Arrays.asList("2", "bob", null, null), row(1).values);

        // After two sortBy calls on the name column, row 0 holds "cid", the last of ann, bob and
        // cid.
        people.sortBy(1);
        people.sortBy(1);
        select(people);
        assertEquals("cid", row(0).values.get(1));

        // A start-of-field match on "b" in name leaves only bob. Since select clears counts first,
        // the list holds the single count 1.
        people.setWhereClause(SqliteDataSource.buildWhereClause("b", MatchType.START_OF_FIELD,
                new ArrayList<>(Collections.singletonList("name"))));
        select(people);
        assertEquals(Collections.singletonList(1), counts);
        assertEquals("bob", row(0).values.get(1));
    }

    @Test
    public void runsSqlStatementsAndFiles() throws Exception {
        load(path);
        // rawQuery returns its result directly as a QUERY object, with the selected columns and
        // the row count.
        SchemaObject result = SectionRegistry.instance.dataLoader.rawQuery("SELECT name, score FROM people");
        assertEquals(SchemaObject.ObjectType.QUERY, result.getType());
        assertEquals(Arrays.asList("name", "score"), names(result.getColumns()));
        assertEquals(3, result.getRowCount());

        List<Database> emitted = new ArrayList<>();
        data.getDatabaseObservable().subscribe(emitted::add);
        SectionRegistry.instance.dataLoader.executeSql("CREATE TABLE notes (body TEXT)");
        // More than one emission is required, so the check passes only on a database published
        // after the statement that also lists notes.
        await(() -> emitted.size() > 1 && named(emitted.get(emitted.size() - 1).getObjects(), "notes") != null);

        File script = folder.newFile("script.sql");
        try (FileWriter writer = new FileWriter(script)) {
            // The third statement fails because table nowhere does not exist.
            writer.write("CREATE TABLE a (x);\nINSERT INTO a VALUES (1);\nINSERT INTO nowhere VALUES (2);\n");
        }
        try {
            SectionRegistry.instance.dataLoader.importDatabase(script);
            fail();
        } catch (MessageException e) {
            // The failed statement is reported as split at ';', keeping the newline that came
            // before it.
            assertEquals("\nINSERT INTO nowhere VALUES (2)", e.getFailedStatement());
        }
        // Table a is missing afterwards, so the statements that had already run are not kept once
        // the script fails.
        assertEquals(0, count(path, "SELECT count(*) FROM sqlite_master WHERE name = 'a'"));
    }

    @Test
    public void insertsUpdatesAndDeletesRows() {
        Database db = load(path);
        SchemaObject people = select(db, "people");
        ArrayList<Object> values = new ArrayList<>(Arrays.asList("4", "dan", "2.5", null));
        counts.clear();
        // Values passed as strings are stored by column affinity. Here insertRows returns 4, the
        // same number the count observable then publishes.
        assertEquals(4, data.insertRows("people", people.getColumns(), values));
        await(() -> counts.contains(4));
        assertEquals(1, count(path, "SELECT count(*) FROM people WHERE typeof(id) = 'integer' AND typeof(score) = 'real' AND id = 4"));

        Map<Integer, Object> update = new HashMap<>();
        update.put(1, "zed");
        // Position 0 is id 1, and column 1 is name.
        data.updateRowAsync(0, update, this::record);
        await(() -> results.size() == 1);
        assertEquals(1, count(path, "SELECT count(*) FROM people WHERE id = 1 AND name = 'zed'"));

        // One row is removed by position, then two more in one call. That leaves only the inserted
        // id 4 of the four rows, and one result per call.
        data.deleteRowAsync(1, this::record);
        await(() -> results.size() == 2);
        data.deleteRowsAt(new TreeSet<>(Arrays.asList(0, 1)), this::record);
        await(() -> results.size() == 3);
        assertEquals(Arrays.asList(OperationResult.SUCCESS, OperationResult.SUCCESS, OperationResult.SUCCESS), results);
        assertEquals(0, count(path, "SELECT count(*) FROM people WHERE id <> 4"));

        // The count is read right after clearTable returns, with no await.
        data.clearTable("people");
        assertEquals(0, count(path, "SELECT count(*) FROM people"));
    }

    @Test
    public void changesRowsOfWithoutRowidTablesByKey() {
        // tags is WITHOUT ROWID, so rows are addressed by their values: the key list matches a row
        // and column 2 is set to "uno".
        Database db = load(path);
        select(db, "tags");
        Map<Integer, Object> update = new HashMap<>();
        update.put(2, "uno");
        counts.clear();
        data.updateRowByKey(Arrays.asList("a", "1", "one"), update, this::record);
        await(() -> !counts.isEmpty());
        assertEquals(1, count(path, "SELECT count(*) FROM tags WHERE label = 'uno'"));

        // Two positions remove both rows of tags.
        data.deleteRowsAt(new TreeSet<>(Arrays.asList(0, 1)), this::record);
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(OperationResult.SUCCESS, OperationResult.SUCCESS), results);
        assertEquals(0, count(path, "SELECT count(*) FROM tags"));
    }

    @Test
    public void createsAndDropsObjectsAndReadsDdl() {
        load(path);
        Column id = new Column();
        id.setName("id");
        id.setType("INTEGER");
        id.setPrimaryKey(true);
        // An autoincrement key is written into a table-level PRIMARY KEY with AUTOINCREMENT, as
        // the DDL below shows.
        id.setAutoIncrement(true);
        Column body = new Column();
        body.setName("body");
        body.setType("TEXT");
        body.setNotNull(true);
        List<Database> emitted = new ArrayList<>();
        data.getDatabaseObservable().subscribe(emitted::add);
        data.createTable("memo", Arrays.asList(id, body));
        await(() -> named(emitted.get(emitted.size() - 1).getObjects(), "memo") != null);
        assertEquals("CREATE TABLE [memo] ([id] INTEGER, [body] TEXT NOT NULL, PRIMARY KEY ([id] AUTOINCREMENT))",
                data.getDdl(SchemaObject.ObjectType.TABLE, "memo"));

        // The first drop succeeds. The second finds no such view and reports ERROR without
        // throwing.
        data.dropObject(SchemaObject.ObjectType.VIEW, "named", this::record);
        data.dropObject(SchemaObject.ObjectType.VIEW, "named", this::record);
        assertEquals(Arrays.asList(OperationResult.SUCCESS, OperationResult.ERROR), results);
        // An index SQLite creates itself has no DDL, so getDdl returns a message instead.
        assertTrue(data.getDdl(SchemaObject.ObjectType.INDEX, "sqlite_autoindex_tags_1")
                .contains("doesn't have any DDL"));
    }

    @Test
    public void remembersHistoryWidthsAndSampleQueries() {
        // Opening a database records a history entry keyed by dbPath, written asynchronously.
        data.openDatabase(path);
        Realm realm = Realm.getDefaultInstance();
        await(() -> realm.where(Record.class).equalTo("dbPath", path).findFirst() != null);

        Database db = load(path);
        SchemaObject people = select(db, "people");
        // Widths are stored in pixels; a 77 dp width is converted before it is saved.
        int width = StorageUtils.dpToPx(77);
        people.getColumns().get(1).setWidth(width);
        data.saveColumnWidths(people.getColumns());
        data.saveTitleWidth(StorageUtils.dpToPx(150));
        // Saving the widths writes rows keyed by dbPath, four of them RealmMeta here, so a reload
        // can restore them.
        await(() -> realm.where(com.ralberia.sqliteprime.schema.Relation.class).equalTo("dbPath", path).findFirst() != null
                && realm.where(com.ralberia.sqliteprime.schema.RealmMeta.class).equalTo("dbPath", path).findAll().size() == 4);

        // A fresh load reads the saved column and title widths back.
        SchemaObject reloaded = named(load(path).getObjects(), "people");
        assertEquals(width, reloaded.getColumns().get(1).getWidth());
        assertEquals(StorageUtils.dpToPx(150), reloaded.getTitleWidth());

        String demo = DemoDatabase.getDemoDbPath(RuntimeEnvironment.getApplication());
        // The demo database gets four entries under its path.
        await(() -> realm.where(Entry.class).equalTo("alias", demo).findAll().size() == 4);
        realm.close();
    }

    private static List<String> names(List<Column> columns) {
        List<String> names = new ArrayList<>();
        for (Column column : columns) {
            names.add(column.getName());
        }
        return names;
    }
}
