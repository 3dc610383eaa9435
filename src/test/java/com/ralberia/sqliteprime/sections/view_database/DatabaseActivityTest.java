/*
 * Robolectric tests that open DatabaseActivity on an SQLite file built in a temporary folder, then
 * drive its tabbed pages and check what they list and which screens, dialogs and fragments appear.
 * setUp builds the file, and each test calls one of the open helpers before touching `a` or
 * `controller`, which those helpers set. Other helpers find a page's RecyclerView by its tab index
 * tag (0 queries, 1 tables, 2 views, 3 indices, 4 triggers), read row texts and click row menu
 * entries in the latest AlertDialog. They also wait for the activity to swap in a newly loaded
 * Database. Saved queries go straight into Realm's default instance, and the file is changed
 * behind the activity with extra SQL to test reloads.
 */
package com.ralberia.sqliteprime.sections.view_database;

import static com.ralberia.sqliteprime.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.activity.NewTableActivity;
import com.ralberia.sqliteprime.database.DbManager;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.Entry;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.sections.query_creation.QueryActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** The database screen: its five tabs, their rows and menus, and the floating button. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseActivityTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so files such
     * as shop.db never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Path of the database file under test; the unloadable-database test reassigns it before its
     * second open().
     */
    private String path;
    private ActivityController<DatabaseActivity> controller;
    private DatabaseActivity a;

    @Before
    public void setUp() throws Exception {
        path = createDatabase(folder.newFile("shop.db"), SAMPLE);
        // The UNIQUE column makes SQLite create the automatic index sqlite_autoindex_codes_1,
        // which the index tab lists next to people_name.
        createDatabase(new File(path), "CREATE TABLE codes (c TEXT UNIQUE)");
    }

    private void open(Database db) {
        // setup() takes the activity through create, start and resume, with the Database passed
        // under the DATABASE_INFO extra.
        controller = Robolectric.buildActivity(DatabaseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DatabaseActivity.class).putExtra("DATABASE_INFO", db)).setup();
        a = controller.get();
    }

    private void open() {
        Database db = load(path);
        open(db);
        // The activity replaces the passed Database with one it loads itself, so waiting for a
        // different non-null object proves that load finished. The 500 ms idle then runs what it
        // posted to the main looper.
        await(() -> a.getDatabase() != null && a.getDatabase() != db);
        idle(500);
    }

    private void idle(long ms) {
        // The main looper is paused under Robolectric; idleFor moves its clock ahead and runs
        // every task that falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void reloaded(Runnable action) {
        // Taken before the action so that the wait ends only on a reload the action caused. The
        // 1500 ms idle lets the pages rebuild before callers read rows.
        Database before = a.getDatabase();
        action.run();
        await(() -> a.getDatabase() != before);
        idle(1500);
    }

    private RecyclerView page(int tag) {
        // Pages are tagged with their tab index, autoboxed to Integer, which findViewWithTag
        // compares with equals.
        return a.findViewById(R.id.viewpager).findViewWithTag(tag);
    }

    private List<String> titles(int tag, int id) {
        RecyclerView r = page(tag);
        List<String> out = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read, not every item of its
        // adapter.
        for (int i = 0; i < r.getChildCount(); i++) {
            out.add(((TextView) r.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private List<String> titles(int tag) {
        return titles(tag, R.id.item_title);
    }

    private View row(int tag, String name) {
        // Query rows show their SQL in R.id.query rather than item_title. A name that is not shown
        // gives indexOf -1, getChildAt returns null, and the caller fails with a
        // NullPointerException.
        return page(tag).getChildAt(titles(tag, tag == 0 ? R.id.query : R.id.item_title).indexOf(name));
    }

    private void menu(int tag, String name, int action) {
        row(tag, name).findViewById(R.id.btn_show_item_menu).performClick();
        // The row menu opens as an AlertDialog whose list items are MenuItems. The entry with the
        // matching id is clicked, and if no id matches, nothing is clicked.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == action) {
                list.performItemClick(null, i, i);
            }
        }
        idle(10);
    }

    private Bundle info(String title) {
        // Matching on the title argument keeps an older InfoFragment still held by the manager
        // from ending the wait.
        await(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("InfoFragment");
            return f != null && title.equals(f.getArguments().getString("title"));
        });
        return a.getSupportFragmentManager().findFragmentByTag("InfoFragment").getArguments();
    }

    private void deleted(int tag, String name, int action) {
        TextView banner = a.findViewById(R.id.success_text);
        // Clearing the banner first means any success text seen afterwards came from this delete.
        banner.setText("");
        menu(tag, name, action);
        assertEquals(a.getString(R.string.sql_operation_success), banner.getText().toString());
        idle(1500);
        assertFalse(titles(tag).contains(name));
    }

    private Intent started(Class<?> screen, String table) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The Database handed on reports the file path as its name.
        assertEquals(path, ((Database) intent.getSerializableExtra("DATABASE_INFO")).getName());
        if (table != null) {
            assertEquals(table, ((SchemaObject) intent.getSerializableExtra("TABLE_INFO")).getName());
        }
        return intent;
    }

    private void save(String sql, String dbPath, long version) {
        Entry e = new Entry();
        e.setDisplay(sql);
        e.setAlias(dbPath);
        // nanoTime gives each saved entry a distinct value, with later saves getting larger ones.
        e.setLimit(System.nanoTime());
        e.setVersion(version);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(e));
        realm.close();
    }

    private void fab() {
        a.findViewById(R.id.fab).performClick();
    }

    @Test
    public void showsTheDatabaseInTabsAndRefreshes() {
        open();
        assertEquals("shop.db", a.getSupportActionBar().getTitle());
        TabLayout tabs = a.findViewById(R.id.sliding_tabs);
        assertEquals("Queries Tables Views Indices Triggers", String.join(" ", Arrays.asList(tabs.getTabAt(0).getText(),
                tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText(), tabs.getTabAt(3).getText(), tabs.getTabAt(4).getText())));
        // The screen starts on tab 1, Tables, not on Queries.
        assertEquals(1, ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(Arrays.asList("people", "tags", "codes"), titles(1));
        // Counts follow the table order above: people 3, tags 2, and codes 0, since setUp creates
        // it empty.
        assertEquals(Arrays.asList("3", "2", "0"), titles(1, R.id.table_row_count));
        assertEquals(Arrays.asList("named"), titles(2));
        assertEquals(Arrays.asList("people_name", "sqlite_autoindex_codes_1"), titles(3));
        assertEquals(Arrays.asList("people_tr"), titles(4));
        // The queries page's parent holds the empty-list view, which is visible while no query is
        // saved for this path.
        View empty = ((View) page(0).getParent()).findViewById(R.id.view_for_empty_list);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Added behind the activity's back, so they appear only after a reload.
        createDatabase(new File(path), "CREATE TABLE extra (x)", "CREATE VIEW v2 AS SELECT 1");
        save("SELECT 7", path, 1);
        RecyclerView.Adapter<?> queries = page(0).getAdapter();
        reloaded(() -> ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0));
        // Refresh builds a new query adapter; the old one having no observers shows it was
        // detached from the RecyclerView.
        assertNotSame(queries, page(0).getAdapter());
        assertFalse(queries.hasObservers());
        assertEquals(Arrays.asList("people", "tags", "codes", "extra"), titles(1));
        assertEquals(Arrays.asList("SELECT 7"), titles(0, R.id.query));
        assertEquals(View.INVISIBLE, empty.getVisibility());

        createDatabase(new File(path), "CREATE TRIGGER t2 AFTER INSERT ON extra BEGIN SELECT 1; END");
        // Pausing and resuming also reloads the database, which picks up t2 and the view v2 added
        // earlier.
        reloaded(() -> controller.pause().resume());
        assertEquals(Arrays.asList("named", "v2"), titles(2));
        // t2 is listed before people_tr although it was created later, so this list does not
        // follow creation order.
        assertEquals(Arrays.asList("t2", "people_tr"), titles(4));
    }

    @Test
    public void tableRowsOpenShowDdlClearAndDrop() {
        open();
        row(1, "people").performClick();
        started(ManagerActivity.class, "people");

        menu(1, "people", R.id.action_show_table_ddl);
        assertEquals(SAMPLE[0], info("people DDL").getString("description"));

        menu(1, "people", R.id.action_delete_all_table_rows);
        // The rows are gone from the file before any idling, and the shown count changes after the
        // 100 ms idle without a full reload.
        assertEquals(0, count(path, "SELECT count(*) FROM people"));
        idle(100);
        assertEquals(Arrays.asList("0", "2", "0"), titles(1, R.id.table_row_count));

        // Dropping a table makes the activity reload its Database, so the delete runs inside
        // reloaded.
        reloaded(() -> deleted(1, "tags", R.id.action_delete_table));
        assertEquals(Arrays.asList("people", "codes"), titles(1));
        assertEquals(0, count(path, "SELECT count(*) FROM sqlite_master WHERE name = 'tags'"));

        // The table is dropped outside the app while its row is still listed; the menu delete then
        // brings up a MessagePanelDialog fragment.
        createDatabase(new File(path), "DROP TABLE people");
        menu(1, "people", R.id.action_delete_table);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("MessagePanelDialog"));
    }

    @Test
    public void viewRowsOpenShowDdlAndDrop() {
        open();
        row(2, "named").performClick();
        started(ManagerActivity.class, "named");

        menu(2, "named", R.id.action_show_view_ddl);
        assertEquals(SAMPLE[4], info("named DDL").getString("description"));

        deleted(2, "named", R.id.action_delete_view);
        assertEquals(0, count(path, "SELECT count(*) FROM sqlite_master WHERE type = 'view'"));
    }

    @Test
    public void viewCheckReportsMissingTableAndClosedDatabase() {
        open();
        // With people dropped, opening the view named reports the missing table and starts no
        // activity.
        reloaded(() -> menu(1, "people", R.id.action_delete_table));
        row(2, "named").performClick();
        assertEquals("Table is missing", info("Error").getString("sub_title"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Closes the SQLite database that DbManager holds for this path.
        DbManager.open(path).getDatabase().close();
        row(2, "named").performClick();
        // info("Error") would still match the earlier error fragment, so the check is retried
        // until the new sub_title arrives.
        await(() -> "Database is not opened".equals(info("Error").getString("sub_title")));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void indicesAndTriggersShowDdlAndDrop() {
        open();
        // Clicking an index row shows its DDL directly instead of opening another screen.
        row(3, "people_name").performClick();
        assertEquals(SAMPLE[5], info("people_name DDL").getString("description"));
        menu(4, "people_tr", R.id.action_show_trigger_ddl);
        assertEquals(SAMPLE[6], info("people_tr DDL").getString("description"));

        deleted(3, "people_name", R.id.action_delete_index);
        deleted(4, "people_tr", R.id.action_delete_trigger);
        // After both drops, only sqlite_autoindex_codes_1 from setUp remains, so the count is 1.
        assertEquals(1, count(path, "SELECT count(*) FROM sqlite_master WHERE type IN ('index', 'trigger')"));
    }

    @Test
    public void ddlFallsBackForAutomaticIndexAndMenuDdlOfTrigger() {
        open();
        menu(3, "sqlite_autoindex_codes_1", R.id.action_show_index_ddl);
        // SQLite stores no SQL for automatic indexes, so the app shows its fallback text instead
        // of DDL.
        assertTrue(info("sqlite_autoindex_codes_1 DDL").getString("description").contains("doesn't have any DDL"));
        // Clicking a trigger row gives the same DDL as its menu entry.
        row(4, "people_tr").performClick();
        assertEquals(SAMPLE[6], info("people_tr DDL").getString("description"));
    }

    @Test
    public void savedQueriesRunEditAndNew() {
        save("SELECT 1", path, 1);
        save("SELECT 2", path, 2);
        // Saved under another path (path + "x"), so it is not listed; the two saved for this path
        // show the later one first.
        save("SELECT 3", path + "x", 3);
        open();
        assertEquals(Arrays.asList("SELECT 2", "SELECT 1"), titles(0, R.id.query));

        // Clicking the row starts QueryActivity with run_query, while the row's edit button sends
        // edit_query with the same Entry extra.
        row(0, "SELECT 1").performClick();
        Intent run = started(QueryActivity.class, null);
        assertEquals("run_query", run.getStringExtra("QUERY_ACTION_TYPE"));
        assertEquals("SELECT 1", ((Entry) run.getSerializableExtra("query_sql")).getDisplay());

        row(0, "SELECT 2").findViewById(R.id.action_edit_query).performClick();
        Intent edit = started(QueryActivity.class, null);
        assertEquals("edit_query", edit.getStringExtra("QUERY_ACTION_TYPE"));
        assertEquals("SELECT 2", ((Entry) edit.getSerializableExtra("query_sql")).getDisplay());

        ((TabLayout) a.findViewById(R.id.sliding_tabs)).getTabAt(0).select();
        // On the Queries tab, the floating button starts QueryActivity with new_query.
        fab();
        assertEquals("new_query", started(QueryActivity.class, null).getStringExtra("QUERY_ACTION_TYPE"));
    }

    @Test
    public void fabOnTablesCreatesTableAndScrollsToIt() {
        // Twelve more tables, ta to tl, bring the list to fifteen rows before the new table is
        // added at its end.
        String[] more = new String[12];
        for (int i = 0; i < more.length; i++) {
            more[i] = "CREATE TABLE t" + (char) ('a' + i) + " (x)";
        }
        createDatabase(new File(path), more);
        open();
        fab();
        Intent create = started(NewTableActivity.class, null);
        assertFalse(titles(1).contains("zz"));

        // Paused first, so that the result arrives while the activity is in the background, as it
        // would from NewTableActivity, with zz already in the file.
        controller.pause();
        createDatabase(new File(path), "CREATE TABLE zz (x)");
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, null);
        // Resuming after RESULT_OK reloads the database; the 3000 ms idle leaves time for the list
        // to move to the new table.
        reloaded(() -> controller.resume());
        idle(3000);
        List<String> shown = titles(1);
        // Since titles reads only attached rows, zz being the last attached row shows the list
        // ended at its end.
        assertEquals("zz", shown.get(shown.size() - 1));
    }

    @Test
    public void fabShowsOnlyOnQueriesAndTables() {
        open();
        TabLayout tabs = a.findViewById(R.id.sliding_tabs);
        View fab = a.findViewById(R.id.fab);
        // This order switches between hidden and shown in both directions: views, queries,
        // indices, triggers, tables.
        for (int tab : new int[]{2, 0, 3, 4, 1}) {
            tabs.getTabAt(tab).select();
            idle(1000);
            // The button is visible only for tab 0 (Queries) and tab 1 (Tables).
            assertEquals(tab < 2, fab.getVisibility() == View.VISIBLE);
        }
        tabs.getTabAt(2).select();
        fab();
        // On the Views tab, a click on the button starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unloadableDatabaseShowsFixedErrorAndBackOrUpCloses() throws Exception {
        // Loaded while the file is still valid; the text written next makes the activity's own
        // load fail.
        Database db = load(path);
        try (FileWriter writer = new FileWriter(path)) {
            writer.write("these are not the bytes of an SQLite database file, only some text");
        }
        open(db);
        await(() -> a.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment") != null);
        android.support.v4.app.DialogFragment error = (android.support.v4.app.DialogFragment)
                a.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        // The error dialog is not dismissable, yet Back on it finishes the activity.
        assertFalse(error.getArguments().getBoolean("dismissable"));
        error.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());

        // A database file with no schema objects, opened to check that the up button finishes the
        // activity.
        path = createDatabase(folder.newFile("empty.db"));
        open();
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
