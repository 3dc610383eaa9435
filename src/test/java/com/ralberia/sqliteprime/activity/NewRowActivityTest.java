/*
 * Robolectric tests that open NewRowActivity the way the app does: they click the new-row button
 * in ManagerActivity and build whatever intent that click starts. The tests then drive the field
 * list, the "RowEditorFragment" dialog and the save button. setUp adds a table whose BEFORE INSERT
 * trigger raises IGNORE, so any insert into it adds no row. The helpers share the activity field,
 * so tapNewRow must run before field, edit, value or save. A save idles the main looper so that
 * posted work finishes before the assertions read views, toasts or fragments.
 */
package com.ralberia.sqliteprime.activity;

import static android.content.DialogInterface.*;
import static com.ralberia.sqliteprime.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.sections.view_data.ManagerActivity;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NewRowActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String path;
    private Database db;
    private NewRowActivity activity;

    @Before
    public void setUp() throws IOException {
        // path names the sample file. The second createDatabase call is given that same file, and
        // the Database loaded from it becomes the DATABASE_INFO extra for the manager.
        path = createDatabase(folder.newFile("new.db"), SAMPLE);
        db = load(createDatabase(new File(path), "CREATE TABLE quiet (x)",
                "CREATE TRIGGER quiet_tr BEFORE INSERT ON quiet BEGIN SELECT RAISE(IGNORE); END"));
    }

    /**
     * The intent started by the button is read before the manager is paused, stopped and
     * destroyed. When nothing is started, as for a view, activity is set to null so a test can
     * assert that no editor opened.
     */
    private void tapNewRow(String source, SchemaObject object) {
        ActivityController<ManagerActivity> manager = Robolectric.buildActivity(ManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ManagerActivity.class)
                        .putExtra("SOURCE", source).putExtra("DATABASE_INFO", db).putExtra("TABLE_INFO", object)).setup();
        manager.get().findViewById(R.id.btn_new_row).performClick();
        Intent started = shadowOf(manager.get()).getNextStartedActivity();
        manager.pause().stop().destroy();
        activity = started == null ? null : Robolectric.buildActivity(NewRowActivity.class, started).setup().get();
    }

    /**
     * ViewGroup.getChildAt gives null past the last child, which lets a test prove how many fields
     * were built.
     */
    private ViewGroup field(int index) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_container)).getChildAt(index);
    }

    /**
     * Clicking a field shows the editor as a dialog fragment, and idling the main looper lets that
     * show complete before the lookup by tag. The text is only typed, not confirmed, so the caller
     * picks the button that applies it.
     */
    private AlertDialog edit(int index, String text) {
        field(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog editor = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RowEditorFragment")).getDialog();
        ((TextView) editor.findViewById(R.id.field_value)).setText(text);
        return editor;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String value(int index) {
        return text(field(index).findViewById(R.id.field_value));
    }

    private void save() {
        activity.findViewById(R.id.fab_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A field per column below the width handle, which sets the title width; the editor sets values and NULL, a blob comes from a file; save inserts by affinity. */
    @Test
    public void insertsTheRowSetInTheFields() throws IOException {
        // people has four columns, so fields 0 to 3 exist and index 4 gives null.
        tapNewRow("type_table", named(db.getObjects(), "people"));
        assertNull(field(4));
        View handle = activity.findViewById(R.id.columns_width_configurator);
        int[] top = new int[2], first = new int[2];
        handle.getLocationInWindow(top);
        field(0).findViewById(R.id.field_value).getLocationInWindow(first);
        // The bottom edge of the width handle lies at or above the top of the first value, so the
        // handle sits above every field.
        assertTrue(top[1] + handle.getHeight() <= first[1]);
        float start = activity.findViewById(R.id.width_configurator_divider).getTranslationX();
        // Dragging the handle 40 px moves the title width with it; for example, a divider starting
        // at 100 gives a title width of 140.
        drag(handle, 40);
        assertEquals(start + 40, field(0).findViewById(R.id.field_title).getLayoutParams().width, 0);
        // The dialog stays open across fields. "7" and a positive click fill field 0, then NULL
        // and another positive click fill field 1. "2.5" with the neutral click fills field 2.
        AlertDialog editor = edit(0, "7");
        editor.getButton(BUTTON_POSITIVE).performClick();
        ((CheckBox) editor.findViewById(R.id.null_switcher)).setChecked(true);
        editor.getButton(BUTTON_POSITIVE).performClick();
        ((TextView) editor.findViewById(R.id.field_value)).setText("2.5");
        editor.getButton(BUTTON_NEUTRAL).performClick();
        // The file holds bytes 05 06, which the picker result below hands back as field 3's blob.
        File file = Files.write(folder.newFile().toPath(), new byte[] {5, 6}).toFile();
        field(3).findViewById(R.id.btn_show_item_menu).performClick();
        activity.onMenuItemClick(new RoboMenuItem(R.id.action_insert_blob_from_file));
        // The started picker intent is answered with RESULT_OK and the file's URI, as a document
        // picker would answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("7 null 2.5 blob", value(0) + " " + value(1) + " " + value(2) + " " + value(3));
        save();
        // Values typed as text are stored by column affinity: "7" becomes an integer and "2.5" a
        // real, while the blob keeps its exact bytes.
        assertEquals(1, count(path, "SELECT count(*) FROM people WHERE typeof(id) = 'integer' AND id = 7 "
                + "AND name IS NULL AND typeof(score) = 'real' AND photo = x'0506'"));
        assertEquals("Row inserted", text(activity.findViewById(R.id.success_text)));
    }

    /** Views get the toast; an insert that adds nothing and one that SQLite refuses are reported. */
    @Test
    public void reportsRowsThatAreNotInserted() {
        // Starting from a view opens no editor and only shows the toast.
        tapNewRow("type_view", named(db.getDetails(), "named"));
        assertNull(activity);
        assertEquals("Editing not supported for views", ShadowToast.getTextOfLatestToast());

        // The trigger on quiet ignores the insert, so the save adds zero rows and reports the
        // failure as a toast.
        tapNewRow("type_table", named(db.getObjects(), "quiet"));
        save();
        assertEquals("Couldn't insert row", ShadowToast.getTextOfLatestToast());

        // id 1 already exists in the sample, so saving it again fails in SQLite, and the error
        // text appears in the message panel.
        tapNewRow("type_table", named(db.getObjects(), "people"));
        edit(0, "1").getButton(BUTTON_NEUTRAL).performClick();
        save();
        DialogFragment panel = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MessagePanelDialog");
        assertTrue(text(panel.getView().findViewById(R.id.text_query_result)).contains("UNIQUE constraint failed: people.id"));
    }
}
