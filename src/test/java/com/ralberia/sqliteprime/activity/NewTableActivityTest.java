/*
 * Robolectric tests for NewTableActivity, built directly with the loaded sample database as
 * DATABASE_INFO. Each added column becomes the last row of table_layout, with children in fixed
 * places: 0 deletes the row, 1 holds the name, 2 is a spinner indexed by ColumnAffinity ordinal, 3
 * to 6 are check boxes and 7 holds a default value. Creating a table goes through the shared data
 * source. setUp subscribes to that source's database observable, and the tests wait on it to see
 * the new schema. Validation messages come as toasts, while an SQLite error on create comes as a
 * dismissable ErrorDialogFragment.
 */
package com.ralberia.sqliteprime.activity;

import static com.ralberia.sqliteprime.TestSupport.SAMPLE;
import static com.ralberia.sqliteprime.TestSupport.await;
import static com.ralberia.sqliteprime.TestSupport.count;
import static com.ralberia.sqliteprime.TestSupport.createDatabase;
import static com.ralberia.sqliteprime.TestSupport.load;
import static com.ralberia.sqliteprime.TestSupport.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.types.ColumnAffinity;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.wiring.SectionRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewTableActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String path;
    private NewTableActivity activity;
    private TableLayout table;
    /**
     * Collects every Database the data source publishes after setUp subscribes; awaitTable looks
     * only at the latest one.
     */
    private final List<Database> emitted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        path = createDatabase(folder.newFile("t.db"), SAMPLE);
        Intent intent = new Intent().putExtra("DATABASE_INFO", load(path));
        activity = Robolectric.buildActivity(NewTableActivity.class, intent).setup().get();
        table = activity.findViewById(R.id.table_layout);
        SectionRegistry.instance.dataSource.getDatabaseObservable().subscribe(emitted::add);
    }

    /**
     * The new column is always appended, so the last child of the table is the row just added. The
     * spinner position equals the affinity's ordinal.
     */
    private ViewGroup add(String name, ColumnAffinity type) {
        activity.findViewById(R.id.btn_add_column).performClick();
        ViewGroup row = (ViewGroup) table.getChildAt(table.getChildCount() - 1);
        ((EditText) row.getChildAt(1)).setText(name);
        ((Spinner) row.getChildAt(2)).setSelection(type.ordinal());
        return row;
    }

    private CheckBox box(ViewGroup row, int index) {
        return (CheckBox) row.getChildAt(index);
    }

    private void create(String name) {
        ((EditText) activity.findViewById(R.id.table_name_input)).setText(name);
        activity.findViewById(R.id.btn_create_table).performClick();
    }

    /**
     * Waits until the most recently published database lists a table with this name.
     */
    private void awaitTable(String name) {
        await(() -> named(emitted.get(emitted.size() - 1).getObjects(), name) != null);
    }

    @Test
    public void addsAndDeletesColumnRowsAndEnablesCreateOnlyWithRows() {
        // Create stays disabled while there are no column rows.
        assertFalse(activity.findViewById(R.id.btn_create_table).isEnabled());
        ViewGroup first = add("a", ColumnAffinity.TEXT);
        add("b", ColumnAffinity.TEXT);
        // Each column row has eight children, matching the fixed positions used by box and the
        // index reads.
        assertEquals(8, first.getChildCount());
        assertTrue(activity.findViewById(R.id.btn_create_table).isEnabled());
        // Deleting the first row shifts "b" to index 0, and deleting that row too leaves the table
        // empty and disables create again.
        first.getChildAt(0).performClick();
        assertEquals(1, table.getChildCount());
        assertEquals("b", ((EditText) ((ViewGroup) table.getChildAt(0)).getChildAt(1)).getText().toString());
        ((ViewGroup) table.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(0, table.getChildCount());
        assertFalse(activity.findViewById(R.id.btn_create_table).isEnabled());
        // The home menu item finishes the activity without creating anything.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoincrementMakesIntegerKeyOfItsOwnRowAfterDeletion() {
        ViewGroup first = add("a", ColumnAffinity.TEXT);
        ViewGroup second = add("b", ColumnAffinity.TEXT);
        // After the first row is deleted, the second is the only row left.
        first.getChildAt(0).performClick();
        // Checking box 6 (autoincrement) forces the type to INTEGER, checks boxes 3 and 4, and
        // shows an explanation toast.
        box(second, 6).setChecked(true);
        assertEquals(ColumnAffinity.INTEGER.ordinal(), ((Spinner) second.getChildAt(2)).getSelectedItemPosition());
        assertTrue(box(second, 3).isChecked() && box(second, 4).isChecked());
        assertEquals(activity.getString(R.string.info_message_autoincrement_explanation),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createsTableReturnsOkOrShowsMessages() {
        // The one column has an empty name, so each create call below is blocked before SQL runs.
        add("", ColumnAffinity.TEXT);
        // The table name is checked first, so an empty table name shows its toast even though the
        // column name is also empty.
        create("");
        assertEquals(activity.getString(R.string.info_message_type_name_of_table), ShadowToast.getTextOfLatestToast());
        // With a table name present, the empty column name is reported next, and the activity
        // stays open.
        create("memo");
        assertEquals(activity.getString(R.string.info_message_type_name_of_column), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) ((ViewGroup) table.getChildAt(0)).getChildAt(1)).setText("body");
        // people already exists in the sample, so SQLite's own message is shown in the error
        // dialog.
        create("people");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        assertEquals("table people already exists",
                ((TextView) dialog.getView().findViewById(R.id.error_message)).getText().toString());
        assertTrue(dialog.getArguments().getBoolean("dismissable"));
        // Closing a dismissable dialog removes the fragment but keeps the activity open, so the
        // user can rename and retry.
        dialog.getView().findViewById(R.id.action_close_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment"));
        assertFalse(activity.isFinishing());

        // A valid name creates the table, sets RESULT_OK and finishes. The file and the published
        // schema are both checked.
        create("memo");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(1, count(path, "SELECT count(*) FROM sqlite_master WHERE name = 'memo'"));
        awaitTable("memo");
    }

    @Test
    public void flagsAndTypesOfRowsGiveTheirSql() {
        // NONE gives a column with no type. Box 3 marks a key, and the "7" in the default field
        // becomes DEFAULT 7.
        ViewGroup a = add("a", ColumnAffinity.NONE);
        box(a, 3).setChecked(true);
        ((EditText) a.getChildAt(7)).setText("7");
        // Boxes 4 and 5 together give UNIQUE NOT NULL.
        ViewGroup b = add("b", ColumnAffinity.NUMERIC);
        box(b, 4).setChecked(true);
        box(b, 5).setChecked(true);
        add("c", ColumnAffinity.REAL);
        ViewGroup d = add("d", ColumnAffinity.BLOB);
        box(d, 3).setChecked(true);
        create("t");
        awaitTable("t");
        // The key columns a and d are gathered, in row order, into one table-level PRIMARY KEY.
        // Every name is written in square brackets.
        assertEquals("CREATE TABLE [t] ([a] DEFAULT 7, [b] NUMERIC UNIQUE NOT NULL, [c] REAL, [d] BLOB, PRIMARY KEY ([a], [d]))",
                SectionRegistry.instance.dataSource.getDdl(SchemaObject.ObjectType.TABLE, "t"));
        // Two key columns show pk > 0 in table_info. The UNIQUE on b yields exactly one index of
        // origin 'u'.
        assertEquals(2, count(path, "SELECT count(*) FROM pragma_table_info('t') WHERE pk > 0"));
        assertEquals(1, count(path, "SELECT count(*) FROM pragma_index_list('t') WHERE origin = 'u'"));
    }
}
