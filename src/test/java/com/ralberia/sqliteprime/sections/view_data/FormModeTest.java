/*
 * Drives the single-row form screen under Robolectric against a temporary SQLite file. Each test
 * starts ManagerActivity with a source kind, the loaded Database and one schema object, taps a row
 * in the paginated list to open the form fragment, then acts through views, dialogs, menus and
 * touch events. The helpers work in a fixed order: start builds the activity and looks up the form
 * fragment, then tap waits for the row views to be tagged before clicking. After the click, tap
 * waits for the form's first field to show the expected value. Results are checked on screen, in
 * toasts, in the clipboard and by counting rows in the database file directly.
 */
package com.ralberia.sqliteprime.sections.view_data;

import static android.content.DialogInterface.*;
import static com.ralberia.sqliteprime.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.*;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.*;
import android.widget.*;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FormModeTest {
    /**
     * Gives each test its own directory, so the database file and any picked blob files go away
     * after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String path;
    private Database db;
    private ActivityController<ManagerActivity> controller;
    private ManagerActivity activity;
    private FormModeFragment form;

    @Before
    public void setUp() throws IOException {
        // Creates form.db from the shared sample schema; the returned path is reused for every
        // later write and count.
        path = createDatabase(folder.newFile("form.db"), SAMPLE);
        // Runs a second script on the same file: the recursive CTE yields x = 4 through 300,
        // adding 297 rows named p4 to p300, which makes the 300-row total that the later assertion
        // "row 2 of 300" expects.
        createDatabase(new File(path), "WITH RECURSIVE c(x) AS (SELECT 4 UNION ALL SELECT x + 1 FROM c WHERE x < 300) "
                + "INSERT INTO people (id, name) SELECT x, 'p' || x FROM c");
        // Loaded only after both scripts, so the Database put into the intent already sees the
        // added rows.
        db = load(path);
    }

    @After
    public void close() {
        // Tests that never started an activity leave controller null; otherwise the activity is
        // taken down through pause, stop and destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start(String source, SchemaObject object) {
        // Tears down any earlier activity first, so a test can start the screen again with another
        // object.
        close();
        controller = Robolectric.buildActivity(ManagerActivity.class, new Intent(RuntimeEnvironment.getApplication(), ManagerActivity.class)
                .putExtra("SOURCE", source).putExtra("DATABASE_INFO", db).putExtra("TABLE_INFO", object)).setup();
        activity = controller.get();
        // The lookup goes through fragment, which idles the main looper first so pending fragment
        // transactions are committed.
        form = (FormModeFragment) fragment("form_fragment");
    }

    /**
     * row is the child index inside the scroll view's first child; a row is clicked only once its
     * tag is set, and the form counts as open when its first field reads first.
     */
    private void tap(int row, String first) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.paginated_scroll_view)).getChildAt(0);
        await(() -> rows.getChildCount() > row && rows.getChildAt(row).getTag() != null);
        rows.getChildAt(row).performClick();
        await(() -> first.equals(value(0)));
    }

    private void open(String table, int row, String first) {
        start("type_table", named(db.getObjects(), table));
        tap(row, first);
    }

    private View view(int id) {
        return form.getView().findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private View field(int index) {
        return ((ViewGroup) view(R.id.main_container)).getChildAt(index);
    }

    /**
     * Reads the displayed value of the index-th field, where index 0 is the first column.
     */
    private String value(int index) {
        return text(field(index).findViewById(R.id.field_value));
    }

    private Fragment fragment(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Dialog dialog(String tag) {
        return ((DialogFragment) fragment(tag)).getDialog();
    }

    /**
     * Clicking a field opens the row editor dialog; passing null text leaves the shown value as it
     * is, which the read-only view test uses.
     */
    private AlertDialog edit(int index, String text) {
        field(index).performClick();
        AlertDialog editor = (AlertDialog) dialog("RowEditorFragment");
        if (text != null) {
            ((TextView) editor.findViewById(R.id.field_value)).setText(text);
        }
        return editor;
    }

    /**
     * Opens the item menu of field 3, the photo column of people, then hands the chosen item
     * straight to the form's menu listener.
     */
    private void menu(int item) {
        field(3).findViewById(R.id.btn_show_item_menu).performClick();
        form.onMenuItemClick(new RoboMenuItem(item));
    }

    /**
     * Waits instead of asserting once, because toasts can appear only after background work
     * finishes.
     */
    private void toast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String clip() {
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Swipes the form: down at (x, y), then a move of dx every 10 ms, then up. */
    private void swipe(int x, int y, int dx, int moves) {
        // Sends moves + 2 events 10 ms apart: swipe(20, 20, 60, 3) gives down at x 20, moves at
        // 80, 140 and 200, and up at 260 at 40 ms.
        for (int i = 0; i <= moves + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view(R.id.form_scroll_view).dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, x + i * dx, y, 0));
        }
    }

    /** A field per column below the width handle, NULL label drawn in its reserved space, row x of y, next / previous,
     *  fling (fast, slow, below the fields), go to / last, title width saved, back to the row's page. */
    @Test
    public void formShowsRowsAndReturnsToTheirPage() {
        open("people", 1, "2");
        int[] handle = new int[2], first = new int[2];
        view(R.id.columns_width_configurator).getLocationInWindow(handle);
        field(0).findViewById(R.id.field_value).getLocationInWindow(first);
        // The bottom of the width handle must be at or above the top of the first value, so the
        // handle sits above the fields.
        assertTrue(handle[1] + view(R.id.columns_width_configurator).getHeight() <= first[1]);
        // people has four columns, so there is no fifth child.
        assertNull(field(4));
        assertEquals("bob null", value(1) + " " + value(2));
        // The NULL label of score is a Spanned whose first four characters carry a HighlightSpan.
        Spanned label = (Spanned) ((TextView) field(2).findViewById(R.id.field_value)).getText();
        float[] drawn = new float[2];
        // The Canvas subclass only records where the rounded background and the text begin; the
        // span is drawn at x 100 with top 0, baseline 10 and bottom 20.
        label.getSpans(0, 4, HighlightSpan.class)[0].draw(new Canvas() {
            @Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) { drawn[0] = rect.left; }
            @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { drawn[1] = x; }
        }, label, 0, 4, 100, 0, 10, 20, new Paint());
        // The background's left edge is x plus the span's start margin, and the text begins one
        // start padding further right.
        assertEquals(100 + activity.getResources().getDimension(R.dimen.data_type_span_margin_start), drawn[0], 0.01);
        assertEquals(drawn[0] + activity.getResources().getDimension(R.dimen.data_type_span_bg_padding_start), drawn[1], 0.01);
        assertEquals("row 2 of 300", text(view(R.id.page_number_indicator)));
        view(R.id.btn_next).performClick();
        await(() -> value(1).equals("cid"));
        view(R.id.btn_prev).performClick();
        await(() -> value(1).equals("bob"));
        // A fast swipe of 180 px to the right in 40 ms moves back one row, from bob to ann.
        swipe(20, 20, 60, 3);
        await(() -> value(1).equals("ann"));
        // A slow swipe to the left, 5 px every 10 ms for 310 ms, still moves forward one row, back
        // to bob.
        swipe(200, 20, -5, 30);
        await(() -> value(1).equals("bob"));
        // Starting the gesture below the last field still counts as a swipe on the form.
        swipe(20, view(R.id.main_container).getHeight() + 10, 60, 3);
        await(() -> value(1).equals("ann"));
        view(R.id.page_number_indicator).performClick();
        AlertDialog go = (AlertDialog) dialog("NumberSelectorFragment");
        ((TextView) go.findViewById(R.id.page_number_input)).setText("5");
        go.getButton(BUTTON_POSITIVE).performClick();
        await(() -> value(1).equals("p5"));
        // A long press on next jumps straight to the last row, id 300.
        view(R.id.btn_next).performLongClick();
        await(() -> value(1).equals("p300"));

        // Dragging the handle 40 px shifts the divider by exactly 40, and the title of field 2
        // takes the new offset as its width.
        float start = view(R.id.width_configurator_divider).getTranslationX();
        drag(view(R.id.columns_width_configurator), 40);
        int width = (int) view(R.id.width_configurator_divider).getTranslationX();
        assertEquals(start + 40, width, 0);
        assertEquals(width, field(2).findViewById(R.id.field_title).getLayoutParams().width);

        // Back shows the viewer on the page holding the current row; the back-reference in the
        // pattern needs both numbers equal, which means the last page for row 300.
        activity.onBackPressed();
        View viewer = fragment("viewer_fragment").getView();
        await(() -> text(viewer.findViewById(R.id.page_number_indicator)).matches("page (\\d+) of \\1"));
        // Reloading the schema from the file shows the title width was persisted, not only applied
        // to the views.
        await(() -> named(load(path).getObjects(), "people").getTitleWidth() == width);
    }

    /** The editor writes the changed name and NULL by rowid; the blob left as it is stays. */
    @Test
    public void editorSavesChangedColumnsByRowid() {
        open("people", 0, "1");
        AlertDialog editor = edit(1, "zed");
        // Inside the editor, the positive button steps on to the next column, so the NULL switch
        // below applies to score and the next step lands on the photo blob.
        editor.getButton(BUTTON_POSITIVE).performClick();
        ((CheckBox) editor.findViewById(R.id.null_switcher)).setChecked(true);
        editor.getButton(BUTTON_POSITIVE).performClick();
        assertEquals("blob", text(editor.findViewById(R.id.field_value)));
        // The neutral button saves; the query also checks that photo still equals x'0102', so the
        // untouched blob is kept.
        editor.getButton(BUTTON_NEUTRAL).performClick();
        await(() -> value(1).equals("zed"));
        assertEquals(1, count(path, "SELECT count(*) FROM people WHERE id = 1 AND name = 'zed' AND score IS NULL AND photo = x'0102'"));
        assertEquals("Row updated", text(view(R.id.success_text)));
    }

    /** WITHOUT ROWID branches: the form updates and deletes a row of such a table by its key values. */
    @Test
    public void withoutRowidRowsChangeByKey() {
        // Row index 1 of tags has b as its first key value.
        open("tags", 1, "b");
        // Field 2 is label; saving must find the row by its key values because the table has no
        // rowid.
        edit(2, "deux").getButton(BUTTON_NEUTRAL).performClick();
        await(() -> value(2).equals("deux"));
        assertEquals(1, count(path, "SELECT count(*) FROM tags WHERE k1 = 'b' AND label = 'deux'"));
        shadowOf(activity).clickMenuItem(R.id.action_delete_row);
        // Deleting the current row leaves only the row keyed a.
        await(() -> count(path, "SELECT count(*) FROM tags") == 1);
        assertEquals(1, count(path, "SELECT count(*) FROM tags WHERE k1 = 'a'"));
    }

    /** Rows of views (and so query results) open read-only with copy and close; the title column shows. */
    @Test
    public void viewRowsOpenReadOnly() {
        // Views come from getDetails rather than getObjects and open with the view source kind.
        start("type_view", named(db.getDetails(), "named"));
        tap(0, "ann");
        // A view has no saved title width, so its titles use the default dimension.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.form_column_title_default_width),
                field(0).findViewById(R.id.field_title).getLayoutParams().width);
        // In the read-only editor, neutral only closes the dialog and positive copies the value.
        AlertDialog editor = edit(0, null);
        assertEquals("Close", text(editor.getButton(BUTTON_NEUTRAL)));
        editor.getButton(BUTTON_POSITIVE).performClick();
        assertEquals("ann", clip());
    }

    /** Long press copies a cell and refuses NULL and blob; the form menu deletes the current row. */
    @Test
    public void copiesCellsAndDeletesTheRow() {
        open("people", 0, "1");
        // Field 1 is name, so its text goes to the clipboard.
        field(1).performLongClick();
        assertEquals("ann", clip());
        toast("Copied to clipboard");
        // Field 3 holds the photo blob and row 2 has a NULL score, so both copies are refused with
        // a toast.
        field(3).performLongClick();
        toast("Can't copy a blob value");
        view(R.id.btn_next).performClick();
        await(() -> value(0).equals("2"));
        field(2).performLongClick();
        toast("Can't copy a NULL value");
        // After the deletion the form moves on to the next row, id 3.
        shadowOf(activity).clickMenuItem(R.id.action_delete_row);
        await(() -> value(0).equals("3"));
        assertEquals(0, count(path, "SELECT count(*) FROM people WHERE id = 2"));
        assertEquals("Row deleted", text(view(R.id.success_text)));
    }

    /** View a blob (cache file, ACTION_VIEW, no viewer: message), export it, insert one from a picked file up to 1 MB, the file closed after. */
    @Test
    public void viewsExportsAndInsertsBlobs() throws IOException {
        // Export needs the write permission and mounted storage, so both are set before the screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("people", 0, "1");
        // On the first attempt no activity resolves the view intent, so only the message appears.
        menu(R.id.action_view_as_image);
        toast("No installed app can open IMAGE data");
        File cache = new File(StorageUtils.getBlobCacheDir(), "blob_data");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(cache), "image/*");
        // Registering a resolver for that exact intent lets the second attempt start it, with the
        // blob already written to the cache file.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        menu(R.id.action_view_as_image);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(view.filterEquals(shadowOf(activity).getNextStartedActivity()));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(cache.toPath()));

        // Export copies the folder path to the clipboard and writes a file named after the table
        // and column, and the test reads one of the matching files.
        menu(R.id.action_export_blob_as_file);
        toast("The folder path was copied to the clipboard");
        File dir = StorageUtils.getExportBlobDir();
        assertEquals(dir.getPath(), clip());
        File[] exported = dir.listFiles((d, name) -> name.startsWith("people - photo - "));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(exported[exported.length - 1].toPath()));

        File file = null;
        // 2 << 20 is 2,097,152 bytes, shown as 2.00 MB and refused, while the three-byte second
        // pick is written into photo. Each pick answers the file chooser activity the form
        // started.
        for (byte[] bytes : new byte[][] {new byte[2 << 20], {7, 8, 9}}) {
            file = Files.write(folder.newFile().toPath(), bytes).toFile();
            menu(R.id.action_insert_blob_from_file);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        toast("The file is too large (2.00 MB). A blob can be at most 1 MB.");
        await(() -> count(path, "SELECT count(*) FROM people WHERE id = 1 AND photo = x'070809'") == 1);
        // No open descriptor of the process may resolve to the last picked file, so the stream
        // that read it must have been closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalFile(), fd.getCanonicalFile());
        }
    }

    /** A database that can't be opened (a hot journal SQLite can't open) gives the non-dismissable error dialog; its back closes the screen. */
    @Test
    public void unopenableDatabaseShowsErrorWhoseBackClosesTheScreen() throws IOException {
        open("people", 0, "1");
        // Binding a Unix socket puts a non-regular file at the journal path, so the refresh that
        // follows cannot open the database.
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path + "-journal"));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await(() -> fragment("ErrorDialogFragment") != null);
        Dialog error = dialog("ErrorDialogFragment");
        assertEquals("Error: Can't open the database", text(error.findViewById(R.id.error_message)));
        // Back on the error dialog leaves it showing but finishes the activity.
        error.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(error.isShowing());
        assertTrue(activity.isFinishing());
    }
}
