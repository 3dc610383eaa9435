/*
 * Checks the small rules the data layer builds on: the search clause for each match type, the
 * affinity code taken from a declared column type, binding values by affinity on insert, WITHOUT
 * ROWID and existence checks on tables, sort toggling, name equality and the helpers that trim
 * exception text and file paths. Real SQLite files are made in a temporary folder through
 * TestSupport, opened with DbManager.open and wrapped in SqliteDataSource. Stored results are read
 * back with count queries that check both value and typeof.
 */
package com.ralberia.sqliteprime.database;

import static com.ralberia.sqliteprime.TestSupport.SAMPLE;
import static com.ralberia.sqliteprime.TestSupport.count;
import static com.ralberia.sqliteprime.TestSupport.createDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteException;

import com.ralberia.sqliteprime.types.MatchType;
import com.ralberia.sqliteprime.exceptions.PlainException;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.SchemaObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules under the data layer: search clauses, affinities, sorting, key tables, messages. */
@RunWith(RobolectricTestRunner.class)
public class SqlRulesTest {
    /**
     * Each test gets its own directory, removed afterwards, so database files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void searchClausePerMatchType() {
        // Each column gets its own condition and the conditions are joined with OR. A single quote
        // in the search text is doubled, so "it's" becomes 'it''s'. WILDCARD passes % and _
        // through as typed.
        ArrayList<String> columns = new ArrayList<>(Arrays.asList("a", "b"));
        assertEquals("[a] LIKE '%it''s%' OR [b] LIKE '%it''s%'",
                SqliteDataSource.buildWhereClause("it's", MatchType.ANY_PART_OF_FIELD, columns));
        assertEquals("[a] = 'x' OR [b] = 'x'", SqliteDataSource.buildWhereClause("x", MatchType.WHOLE_FIELD, columns));
        assertEquals("[a] LIKE 'x%' OR [b] LIKE 'x%'", SqliteDataSource.buildWhereClause("x", MatchType.START_OF_FIELD, columns));
        assertEquals("[a] LIKE '%x' OR [b] LIKE '%x'", SqliteDataSource.buildWhereClause("x", MatchType.END_OF_FIELD, columns));
        assertEquals("[a] LIKE 'x_%' OR [b] LIKE 'x_%'", SqliteDataSource.buildWhereClause("x_%", MatchType.WILDCARD, columns));
        // With no columns the result is an empty string, not a clause with nothing in it.
        assertEquals("", SqliteDataSource.buildWhereClause("x", MatchType.WHOLE_FIELD, new ArrayList<>()));
    }

    @Test
    public void typeNamesGiveAffinities() {
        // Entries are paired by index. INTBLOB and a null type both give the same code as BLOB.
        // Lower-case "text" matches VARCHAR(20), and "real" matches DOUBLE.
        String[] types = {"BIGINT", "VARCHAR(20)", "DOUBLE", "NUMERIC", "BLOB", "INTBLOB", null, "text", "real", "blob"};
        int[] affinities = {1, 3, 2, 1, 4, 4, 4, 3, 2, 4};
        for (int i = 0; i < types.length; i++) {
            Column column = new Column();
            column.setType(types[i]);
            assertEquals(types[i], affinities[i], column.getAffinity());
        }
    }

    @Test
    public void valuesAreBoundByAffinity() {
        // The declared column types match the Column types built below, so each bound value can be
        // checked against the storage class SQLite reports.
        String path = createDatabase(folder.getRoot().toPath().resolve("bind.db").toFile(),
                "CREATE TABLE t (i INTEGER, r REAL, s TEXT, b BLOB)");
        SqliteDataSource source = new SqliteDataSource(DbManager.open(path));
        ArrayList<Column> columns = new ArrayList<>();
        for (String name : new String[]{"i INTEGER", "r REAL", "s TEXT", "b BLOB"}) {
            Column column = new Column();
            column.setName(name.split(" ")[0]);
            column.setType(name.split(" ")[1]);
            columns.add(column);
        }
        // "42" is stored as an integer, "1e3" compares equal to 1000.0, "007" keeps its leading
        // zeros as text, and the byte array is stored as a blob.
        source.insertRow("t", columns, new ArrayList<>(Arrays.asList("42", "1e3", "007", new byte[]{1})));
        // Text that does not parse as a number is stored as given in the numeric columns, and null
        // values become SQL NULL.
        source.insertRow("t", columns, new ArrayList<>(Arrays.asList("abc", "n/a", null, null)));
        assertEquals(1, count(path, "SELECT count(*) FROM t WHERE i = 42 AND typeof(i) = 'integer' AND r = 1000.0 AND s = '007' AND typeof(b) = 'blob'"));
        assertEquals(1, count(path, "SELECT count(*) FROM t WHERE i = 'abc' AND r = 'n/a' AND s IS NULL AND b IS NULL"));
    }

    @Test
    public void withoutRowidTablesAndMissingTablesAreDetected() throws PlainException {
        String path = createDatabase(folder.getRoot().toPath().resolve("k.db").toFile(), SAMPLE);
        SqliteDataSource source = new SqliteDataSource(DbManager.open(path));
        // These checks rely on SAMPLE declaring tags WITHOUT ROWID and people with a rowid.
        assertTrue(source.isWithoutRowIdTable(SchemaObject.ObjectType.TABLE, "tags"));
        assertFalse(source.isWithoutRowIdTable(SchemaObject.ObjectType.TABLE, "people"));

        // An existing table passes without error. An unknown name lets SQLiteException through.
        source.checkTableExists("people");
        try {
            source.checkTableExists("ghost");
            fail();
        } catch (SQLiteException expected) {
        }
        // Closing the database from a second DbManager.open on the same path makes the next check
        // on source fail with PlainException, so the two calls share one open database.
        DbManager.open(path).getDatabase().close();
        try {
            source.checkTableExists("people");
            fail();
        } catch (PlainException expected) {
        }
    }

    @Test
    public void sortingTogglesBetweenAscendingAndDescending() {
        SchemaObject table = new SchemaObject();
        Column a = new Column();
        a.setName("a");
        Column b = new Column();
        b.setName("b");
        table.setColumns(new ArrayList<>(Arrays.asList(a, b)));
        // There is no sort column until sortBy is called. Calling sortBy again with the same index
        // flips ASC to DESC. Picking another index starts over at ASC.
        assertNull(table.getSortColumnName());
        table.sortBy(1);
        assertEquals("b ASC", table.getSortColumnName() + " " + table.getOrderKeyword());
        table.sortBy(1);
        assertEquals("DESC", table.getOrderKeyword());
        table.sortBy(0);
        assertEquals("a ASC", table.getSortColumnName() + " " + table.getOrderKeyword());
    }

    @Test
    public void schemaObjectsAreEqualByName() {
        SchemaObject named = new SchemaObject();
        named.setName("t");
        // equals also accepts a plain String and compares it with the name. An unnamed
        // SchemaObject does not equal a named one.
        assertTrue(named.equals("t"));
        assertFalse(named.equals(new SchemaObject()));
    }

    @Test
    public void messagesAndPathsAreCleaned() {
        String error = "android.database.sqlite.SQLiteException: no such table: t (code 1 SQLITE_ERROR)";
        // The message is the text between the exception class prefix and the parentheses. The code
        // is what follows "code" inside them, and it is null when there is none.
        assertEquals("no such table: t", StorageUtils.extractExceptionMessage(error));
        assertEquals("1 SQLITE_ERROR", StorageUtils.extractCode(error));
        assertNull(StorageUtils.extractCode("no code here"));
        assertEquals("/sdcard/a.db", StorageUtils.normalizePath("file:///root/sdcard/a.db"));
        assertEquals("/data/x.db", StorageUtils.normalizePath("/document/raw:/data/x.db"));
        assertEquals("x.db", StorageUtils.getFileName("/data/x.db"));
    }
}
