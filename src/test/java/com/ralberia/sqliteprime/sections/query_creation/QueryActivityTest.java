/*
 * Drives QueryActivity under Robolectric against a fresh SQLite file, built from SAMPLE in a
 * temporary folder for each test. Each test calls start with an action string, the loaded Database
 * and an optional saved Entry. It then works the screen through its buttons, menu items and dialog
 * fragments. The checks cover the editor text, the message panel, the next started activity, the
 * Entry records kept in Realm and the file's rows read by count queries. Results show up after the
 * triggering click returns, so checks poll with await until the panel text or a started activity
 * appears.
 */
package com.ralberia.sqliteprime.sections.query_creation;

import static com.ralberia.sqliteprime.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.types.SqlKeyword;
import com.ralberia.sqliteprime.types.SymbolType;
import com.ralberia.sqliteprime.schema.Entry;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.sections.view_data.ManagerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/** The SQL query screen on a database made here. */
@RunWith(RobolectricTestRunner.class)
public class QueryActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set in setUp before any start, so every start loads this file's schema.
     */
    private String path;
    /**
     * Kept so that result delivery can pause and resume the screen around the picker result.
     */
    private ActivityController<QueryActivity> controller;
    /**
     * Holds the activity from the latest start. Every helper reads views from it, so start must
     * run before them.
     */
    private QueryActivity a;

    @Before
    public void setUp() throws Exception {
        path = createDatabase(folder.newFile("q.db"), SAMPLE);
    }

    private QueryActivity start(String action, Entry entry) {
        // load(path) reads the current schema into the Database sent as DATABASE_INFO, and entry
        // is null for a new query. setup runs through resume before start returns, so a run_query
        // action has already acted when the caller continues.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryActivity.class)
                .putExtra("QUERY_ACTION_TYPE", action).putExtra("DATABASE_INFO", load(path)).putExtra("query_sql", entry);
        controller = Robolectric.buildActivity(QueryActivity.class, intent).setup();
        return a = controller.get();
    }

    private EditText editor() {
        return a.findViewById(R.id.query_text);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private String panel() {
        // Returns "" while the dialog or its view does not exist yet, so await callers can poll it
        // without null checks.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("MessagePanelDialog");
        return f == null || f.getView() == null ? "" : ((TextView) f.getView().findViewById(R.id.text_query_result)).getText().toString();
    }

    /**
     * Replaces the editor text, runs it, and waits until the panel contains expected; any text
     * shown in the panel counts, success or error.
     */
    private void run(String sql, String expected) {
        editor().setText(sql);
        click(R.id.btn_run_query);
        await(() -> panel().contains(expected));
    }

    private Intent runToResults(String sql) {
        editor().setText(sql);
        click(R.id.btn_run_query);
        // peek waits without taking the intent off the queue; getNextStartedActivity then removes
        // it for the caller.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private List<Entry> history(String display) {
        // Copied into a plain list so callers hold a fixed snapshot of the matching records.
        return new ArrayList<>(Realm.getDefaultInstance().where(Entry.class).equalTo("display", display).findAll());
    }

    /**
     * The key goes into setLimit, and later checks read it back through getLimit to tell whether a
     * run updated this record or made a new one.
     */
    private static Entry saved(String sql, long key) {
        Entry e = new Entry();
        e.setDisplay(sql);
        e.setAlias("x");
        e.setLimit(key);
        return e;
    }

    /**
     * Assumes the only fragment is the open insert dialog. The adapter counts visible rows, so the
     * expand toggles change the count.
     */
    private RecyclerView.Adapter adapter() {
        return ((RecyclerView) a.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler)).getAdapter();
    }

    private View row(String name) {
        RecyclerView r = a.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler);
        // A fixed 1000 by 5000 measure and layout makes the list create its row views without a
        // window, so rows can be found by label.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1000, 5000);
        for (int i = 0; i < r.getChildCount(); i++) {
            View child = r.getChildAt(i);
            TextView t = child.findViewById(R.id.table_name) != null ? child.findViewById(R.id.table_name) : child.findViewById(R.id.column_title);
            // Table rows are matched by table_name and column rows by column_title, and the
            // clickable item view is returned. An unknown name fails with that name.
            if (t != null && name.equals(t.getText().toString())) return child.findViewById(R.id.item);
        }
        throw new AssertionError(name);
    }

    private void dialogClick(int id) {
        a.getSupportFragmentManager().getFragments().get(0).getView().findViewById(id).performClick();
        // Idling the main looper applies posted work, such as the editor change and the dialog
        // dismissal, before the caller asserts.
        shadowOf(a.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        shadowOf(a.getMainLooper()).idle();
    }

    private void pick(File file) {
        menu(R.id.action_run_sql_from_file);
        Intent picker = shadowOf(a).getNextStartedActivity();
        // The result arrives while the screen is paused, as it does after a real picker. This
        // helper assumes write permission is already granted.
        controller.pause();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume();
    }

    /** Empty editor, keyword and symbol rows, backspace and word arrows. */
    @Test
    public void newQueryEditsWithButtons() {
        start("new_query", null);
        EditText text = editor();
        assertNotNull(a.getSupportActionBar());
        assertEquals("", text.getText().toString());
        ViewGroup keywords = a.findViewById(R.id.statements_container), symbols = a.findViewById(R.id.symbols_container);
        // One button for each SqlKeyword and SymbolType constant, in enum order with the same
        // text.
        assertEquals(SqlKeyword.values().length, keywords.getChildCount());
        assertEquals(SymbolType.values().length, symbols.getChildCount());
        for (int i = 0; i < keywords.getChildCount(); i++) assertEquals(SqlKeyword.values()[i].toString(), ((TextView) keywords.getChildAt(i)).getText());
        for (int i = 0; i < symbols.getChildCount(); i++) assertEquals(SymbolType.values()[i].toString(), ((TextView) symbols.getChildAt(i)).getText());
        keywords.getChildAt(0).performClick();
        symbols.getChildAt(0).performClick();
        keywords.getChildAt(1).performClick();
        text.getText().append("people");
        // A keyword after text starts a new line, and the symbol goes in right after SELECT.
        assertEquals("SELECT *\nFROM people", text.getText().toString());
        click(R.id.btn_backspace);
        // Backspace removed the whole last word "people", not one character. A long press clears
        // everything.
        assertEquals("SELECT *\nFROM ", text.getText().toString());
        assertTrue(a.findViewById(R.id.btn_backspace).performLongClick());
        assertEquals("", text.getText().toString());
        text.setText("SELECT name FROM people");
        text.setSelection(23);
        click(R.id.btn_arrow_left);
        // From the end, position 23, the left arrow jumps to the start of "people" at 16. The long
        // press goes to 0, and the right arrow then stops at 6, the end of "SELECT".
        assertEquals(16, text.getSelectionStart());
        a.findViewById(R.id.btn_arrow_left).performLongClick();
        click(R.id.btn_arrow_right);
        assertEquals(6, text.getSelectionStart());
        a.findViewById(R.id.btn_arrow_right).performLongClick();
        assertEquals(23, text.getSelectionStart());
        menu(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    /** Rules: keywords start a new line unless at a line start; keywords and symbols go in at the cursor. */
    @Test
    public void keywordAndSymbolInsertion() {
        start("new_query", null);
        ViewGroup keywords = a.findViewById(R.id.statements_container), symbols = a.findViewById(R.id.symbols_container);
        keywords.getChildAt(2).performClick();
        // In an empty editor WHERE goes in without a leading newline.
        assertEquals("WHERE ", editor().getText().toString());
        editor().setText("x\n");
        editor().setSelection(2);
        keywords.getChildAt(4).performClick();
        // The cursor sits at 2, the start of an empty line, so HAVING gets no extra newline.
        assertEquals("x\nHAVING ", editor().getText().toString());
        editor().setSelection(1);
        // At position 1 the symbol goes in at the cursor. The keyword that follows opens its own
        // line before the existing "\nHAVING ".
        symbols.getChildAt(5).performClick();
        keywords.getChildAt(6).performClick();
        assertEquals("x!=\nDISTINCT \nHAVING ", editor().getText().toString());
    }

    /** A SELECT with rows is saved to the history once and opens the table data screen. */
    @Test
    public void runSavesHistoryAndShowsResults() {
        start("new_query", null);
        // nanoTime makes both SQL texts unique, so lookups by display text find only these runs.
        // The first returns the two matching rows and the second returns none.
        long n = System.nanoTime();
        String rows = "SELECT * FROM people WHERE score < " + n, none = "SELECT * FROM people WHERE score > " + n;
        Intent results = runToResults(rows);
        assertEquals(ManagerActivity.class.getName(), results.getComponent().getClassName());
        SchemaObject table = (SchemaObject) results.getSerializableExtra("TABLE_INFO");
        assertEquals(2, table.getRowCount());
        // TABLE_INFO carries the result row count and uses the SQL text as the table name.
        assertEquals(rows, table.getTableName());
        Entry entry = history(rows).get(0);
        assertEquals(path, entry.e());
        long created = entry.getLimit();
        // e() holds the database path, and f_() is never below the value stored in getLimit.
        assertTrue(entry.f_() >= created);
        run(none, "returned 0 records");
        // Running new text in the same session rewrites the entry in place: the old display text
        // is gone and the new record keeps the original getLimit value.
        assertEquals(0, history(rows).size());
        assertEquals(created, (long) history(none).get(0).getLimit());
    }

    /** Rules: PRAGMA detection, other statements reload the database, SQLite errors, empty text. */
    @Test
    public void runOutcomes() {
        start("new_query", null);
        assertEquals(ManagerActivity.class.getName(), runToResults("pragma table_info(people)").getComponent().getClassName());
        run("INSERT INTO people (name) VALUES ('dan')", "Query executed successfully");
        // The insert changes the file, and the screen reloads its Database until people shows 4
        // rows.
        assertEquals(4, count(path, "SELECT count(*) FROM people"));
        await(() -> named(a.getDatabase().getObjects(), "people").getRowCount() == 4);
        run("SELECT * FROM nope", "no such table");
        // SQLite's own error text reaches the panel, and empty text brings up the syntax help
        // instead.
        run("", "Basic SQLite Syntax");
    }

    /** A saved query opens with its text, cursor at the end, and saves in place. */
    @Test
    public void editSavedQuery() {
        long key = System.nanoTime();
        // The record is stored first so edit_query has one to update under the same key.
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealmOrUpdate(saved("SELECT name FROM people", key)));
        start("edit_query", saved("SELECT name FROM people", key));
        assertEquals("SELECT name FROM people", editor().getText().toString());
        // The cursor starts at 23, the length of the saved text.
        assertEquals(23, editor().getSelectionStart());
        String sql = "SELECT name FROM people WHERE id = " + key;
        // The new text replaces the saved record rather than adding one, so exactly one entry
        // holds the original key.
        run(sql, "returned 0 records");
        List<Entry> found = history(sql);
        assertEquals(1, found.size());
        assertEquals(key, (long) found.get(0).getLimit());
    }

    /** A saved query runs at once without a save and the editor closes after the results. */
    @Test
    public void runSavedQuery() {
        // The SQL comment with nanoTime keeps the text unique for the history lookup.
        String sql = "SELECT * FROM tags -- " + System.nanoTime();
        start("run_query", saved(sql, System.nanoTime()));
        // run_query runs the query during setup, so the results intent is already queued.
        Intent results = shadowOf(a).getNextStartedActivity();
        assertEquals(ManagerActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(2, ((SchemaObject) results.getSerializableExtra("TABLE_INFO")).getRowCount());
        assertTrue(a.isFinishing());
        assertEquals(0, history(sql).size());
    }

    /** Checked tables and views are inserted at the cursor, with or without parentheses. */
    @Test
    public void insertTableNames() {
        start("new_query", null);
        editor().setText("SELECT * FROM ");
        // 14 is the end of "SELECT * FROM ", so names are added there.
        editor().setSelection(14);
        menu(R.id.action_show_dialog_insert_tables);
        row("people").performClick();
        row("named").performClick();
        dialogClick(R.id.btn_insert);
        // Checked names are joined with commas, and the dialog closes after insert.
        assertEquals("SELECT * FROM people, named", editor().getText().toString());
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());
        menu(R.id.action_show_dialog_insert_tables);
        dialogClick(R.id.toggle_expand_all);
        // The first expand toggle drops the row count from 3 to 2, and the second brings it back
        // to 3.
        assertEquals(2, adapter().getItemCount());
        dialogClick(R.id.toggle_expand_all);
        assertEquals(3, adapter().getItemCount());
        dialogClick(R.id.switch_include_parentheses);
        dialogClick(R.id.toggle_select_all);
        dialogClick(R.id.btn_insert);
        // With parentheses on and every entry selected, all three names go in as one list at the
        // cursor.
        assertEquals("SELECT * FROM people, named(people, tags, named)", editor().getText().toString());
        menu(R.id.action_show_dialog_insert_tables);
        dialogClick(R.id.switch_include_parentheses);
        // Nothing is checked in this fresh dialog, so insert leaves the text as it is, and so does
        // cancel after it.
        dialogClick(R.id.btn_insert);
        menu(R.id.action_show_dialog_insert_tables);
        dialogClick(R.id.btn_cancel);
        assertEquals("SELECT * FROM people, named(people, tags, named)", editor().getText().toString());
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());
    }

    /** Checked columns, grouped by table or view, are inserted at the cursor. */
    @Test
    public void insertColumnNames() {
        start("new_query", null);
        menu(R.id.action_show_dialog_insert_columns);
        assertEquals(3, adapter().getItemCount());
        dialogClick(R.id.toggle_expand_all);
        // Expanding shows column rows under the 3 groups, 8 rows in all.
        assertEquals(8, adapter().getItemCount());
        row("label").performClick();
        row("name").performClick();
        dialogClick(R.id.switch_include_parentheses);
        dialogClick(R.id.btn_insert);
        // Clicked as label then name, they are inserted as "name, label", so the order follows the
        // list, not the clicks.
        assertEquals("(name, label)", editor().getText().toString());
        menu(R.id.action_show_dialog_insert_columns);
        // With nothing checked, insert changes nothing.
        dialogClick(R.id.btn_insert);
        assertEquals("(name, label)", editor().getText().toString());
    }

    /** Picker, permission round trip, the file runs (semicolons in a trigger body and a string) and the database reloads. */
    @Test
    public void runSqlFile() throws Exception {
        File file = folder.newFile("s.sql");
        // The trigger body and the 'a;b' string both hold semicolons, so statements must not be
        // split at every semicolon. Inserting 1 fires the trigger, which adds a second row.
        Files.write(file.toPath(), ("CREATE TABLE made (x);\nCREATE TRIGGER more AFTER INSERT ON made WHEN new.x = 1 "
                + "BEGIN INSERT INTO made VALUES ('a;b'); END;\nINSERT INTO made VALUES (1);\n").getBytes());
        start("new_query", null);
        editor().setText("old");
        menu(R.id.action_run_sql_from_file);
        // Choosing the menu item clears the editor before the picker opens.
        assertEquals("", editor().getText().toString());
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertFalse(picker.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", true));
        controller.pause();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Write permission is not granted yet, so receiving the file leads to a request with code
        // 105. The file runs only after the grant callback and resume.
        assertEquals(105, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(105, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        await(() -> panel().contains("All SQL file statements executed"));
        assertEquals(1, count(path, "SELECT count(*) FROM made WHERE x = 'a;b'"));
        assertEquals(2, count(path, "SELECT count(*) FROM made"));
        // The screen reloads its Database until the new table appears.
        await(() -> named(a.getDatabase().getObjects(), "made") != null);
    }

    /** Rules: a failing file statement rolls the file back and lands in the editor; unreadable file. */
    @Test
    public void sqlFileFailures() throws Exception {
        File file = folder.newFile("bad.sql");
        // The second statement fails on a missing table.
        Files.write(file.toPath(), "INSERT INTO people (name) VALUES ('eve');\nINSERT INTO nope VALUES (1);".getBytes());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("new_query", null);
        pick(file);
        await(() -> panel().contains("no such table"));
        // The failed statement lands in the editor with the newline that followed the earlier
        // semicolon. people keeps its 3 rows, so the first insert was rolled back.
        assertEquals("\nINSERT INTO nope VALUES (1)", editor().getText().toString());
        assertEquals(3, count(path, "SELECT count(*) FROM people"));
        pick(new File(folder.getRoot(), "missing.sql"));
        // A missing file gives a read error in the panel instead of an SQLite message.
        await(() -> panel().contains("Can't read the file"));
    }
}
