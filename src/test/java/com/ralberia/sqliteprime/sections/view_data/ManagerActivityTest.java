/*
 * Exercises the paginated table screen under Robolectric on a database built for each test. The
 * database holds nums, with ids 1 to 201 named n1 to n201, and an empty table few. Each test calls
 * start, which reloads the schema from the file, builds ManagerActivity with the table as an
 * intent extra and waits for page 1 or the empty view. Later steps click views, menu items and
 * action-mode titles, then wait for cells, the page indicator, the action bar title or row counts
 * in the file. Page size is read from the number of row views rather than assumed, so expected ids
 * and page counts are derived from it.
 */
package com.ralberia.sqliteprime.sections.view_data;

import static com.ralberia.sqliteprime.TestSupport.await;
import static com.ralberia.sqliteprime.TestSupport.count;
import static com.ralberia.sqliteprime.TestSupport.createDatabase;
import static com.ralberia.sqliteprime.TestSupport.load;
import static com.ralberia.sqliteprime.TestSupport.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.types.MatchType;
import com.ralberia.sqliteprime.dialog.SearchDialogFragment;
import com.ralberia.sqliteprime.loader.RowLoaderThread;
import com.ralberia.sqliteprime.other.SettingsPrefs;
import com.ralberia.sqliteprime.schema.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** The table data screen in paginated mode, on a table of 201 rows made here. */
@RunWith(RobolectricTestRunner.class)
public class ManagerActivityTest {
    /**
     * Per-test directory that holds many.db.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String path;
    private ManagerActivity activity;
    private ActivityController<ManagerActivity> screen;

    @Before
    public void setUp() throws IOException {
        // Builds one multi-row INSERT: (1, 'n1') followed by (2, 'n2') through (201, 'n201').
        StringBuilder rows = new StringBuilder("INSERT INTO nums VALUES (1, 'n1')");
        for (int i = 2; i <= 201; i++) {
            rows.append(", (").append(i).append(", 'n").append(i).append("')");
        }
        // The three scripts run in order: create nums, fill it, then create few with one untyped
        // column and no rows.
        path = createDatabase(folder.newFile("many.db"), "CREATE TABLE nums (id INTEGER PRIMARY KEY, name TEXT)",
                rows.toString(), "CREATE TABLE few (x)");
    }

    @After
    public void close() {
        // screen stays null when the test never started the activity.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private Database start(String name) {
        // The schema is loaded fresh each time, so widths saved and rows added earlier in the test
        // are seen.
        Database db = load(path);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagerActivity.class).putExtra("SOURCE", "type_table")
                .putExtra("DATABASE_INFO", db).putExtra("TABLE_INFO", named(db.getObjects(), name));
        // The previous activity is destroyed before a new one is built, which lets a test restart
        // the screen.
        close();
        screen = Robolectric.buildActivity(ManagerActivity.class, intent).setup();
        activity = screen.get();
        // few has no rows, so its start ends on the empty view instead of a page indicator.
        await(() -> page().startsWith("page 1 of") || view(R.id.view_for_empty_list).getVisibility() == View.VISIBLE);
        return db;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String page() {
        return ((TextView) view(R.id.page_number_indicator)).getText().toString();
    }

    /**
     * Rows are children of table_container, and cells are the children of a row with column 0
     * first.
     */
    private ViewGroup row(int row) {
        return (ViewGroup) ((ViewGroup) view(R.id.table_container)).getChildAt(row);
    }

    private TextView cell(int row, int column) {
        return (TextView) row(row).getChildAt(column);
    }

    /**
     * Compares column 0 of the row against String.valueOf(text), so ids can be passed as ints.
     */
    private void awaitCell(int row, Object text) {
        await(() -> String.valueOf(text).equals(cell(row, 0).getText().toString()));
    }

    private String title() {
        return activity.getSupportActionBar().getTitle() + " / " + activity.getSupportActionBar().getSubtitle();
    }

    /**
     * Waits for the fragment to appear, then returns it cast to the type the caller assigns; a
     * wrong type fails with ClassCastException at the call site.
     */
    private <T> T dialog(String tag) {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Opens the number selector from the page indicator, types number and confirms; out-of-range
     * numbers are clamped by the screen, as keepsPagesInBounds shows.
     */
    private void goToPage(String number) {
        view(R.id.page_number_indicator).performClick();
        Dialog dialog = ((android.support.v4.app.DialogFragment) dialog("NumberSelectorFragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.page_number_input)).setText(number);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; it returns null
     * when nothing matches.
     */
    private View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Action-mode items are found by their visible title anywhere in the window, and the wait
     * covers their late appearance.
     */
    private void actionItem(String title) {
        View decor = activity.getWindow().getDecorView();
        await(() -> find(decor, title) != null);
        find(decor, title).performClick();
    }

    /**
     * Sends down at the divider's horizontal centre, then move and up both at centre plus dx, all
     * at time 0 and y 5, to the header bar.
     */
    private void drag(View divider, float dx) {
        ViewGroup bar = view(R.id.tab_bar_table_fields);
        float x = divider.getLeft() + divider.getWidth() / 2f;
        int[] action = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action[i], i == 0 ? x : x + dx, 5, 0));
        }
    }

    /** Title, count, rows at saved widths, paging, go to page, empty view. */
    @Test
    public void viewsTablePaginated() {
        Database db = start("nums");
        // The title shows the table name and the subtitle shows the total row count.
        assertEquals("nums / Rows: 201", title());
        awaitCell(0, 1);
        assertEquals("n1", cell(0, 1).getText().toString());
        // The cell width of column 1 equals the width saved in the schema.
        assertEquals(named(db.getObjects(), "nums").getColumns().get(1).getWidth(), cell(0, 1).getLayoutParams().width);
        int per = ((ViewGroup) view(R.id.table_container)).getChildCount();
        // Ceiling division: with 50 rows per page, (201 + 49) / 50 gives 5 pages.
        int pages = (201 + per - 1) / per;
        view(R.id.btn_next).performClick();
        assertEquals("page 2 of " + pages, page());
        // Page 2 starts at id per + 1.
        awaitCell(0, per + 1);
        view(R.id.btn_next).performLongClick();
        assertEquals("page " + pages + " of " + pages, page());
        // A long press on previous returns to page 1.
        view(R.id.btn_prev).performLongClick();
        awaitCell(0, 1);
        goToPage("3");
        await(() -> page().equals("page 3 of " + pages));
        // Page 3 starts at id 2 * per + 1.
        awaitCell(0, 2 * per + 1);

        start("few");
        assertEquals(View.VISIBLE, view(R.id.view_for_empty_list).getVisibility());
        assertEquals("few / Rows: 0", title());
    }

    /** Header taps sort up then down from page 1; refused while rows are selected. */
    @Test
    public void sortsByColumn() {
        start("nums");
        // The header label tagged 0 is the id column.
        TextView label = ((View) view(R.id.tab_bar_table_fields)).findViewWithTag(0);
        // Sorting from page 2 must send the view back to page 1.
        view(R.id.btn_next).performClick();
        label.performClick();
        TextView banner = view(R.id.sorting_info);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Order by id ASC \u2191", banner.getText().toString());
        await(() -> page().startsWith("page 1 of"));
        awaitCell(0, 1);
        // A second tap reverses the order, so the first row becomes id 201.
        label.performClick();
        assertEquals("id \u2193", label.getText().toString());
        awaitCell(0, 201);

        // A long press starts row selection; the header tap is then refused and the label keeps
        // its down arrow.
        row(0).performLongClick();
        label.performClick();
        assertEquals("This action is not available while rows are selected", ShadowToast.getTextOfLatestToast());
        assertEquals("id \u2193", label.getText().toString());
    }

    /** A divider drag resizes and is saved for the next load; a tap keeps the width. */
    @Test
    public void resizesColumnAndKeepsWidth() {
        Database db = start("nums");
        // Width of column 1 as stored before the drag.
        int width = named(db.getObjects(), "nums").getColumns().get(1).getWidth();
        int first = cell(0, 0).getLayoutParams().width;
        ViewGroup bar = view(R.id.tab_bar_table_fields);
        // Bar child 3 is the divider that resizes column 1, which gains 40 px.
        drag(bar.getChildAt(3), 40);
        assertEquals(width + 40, cell(0, 1).getLayoutParams().width);
        // A drag of zero distance on child 1 must leave column 0 at its width.
        drag(bar.getChildAt(1), 0);
        assertEquals(first, cell(0, 0).getLayoutParams().width);
        // The new width reaches the file, which reloading the schema confirms.
        await(() -> named(load(path).getObjects(), "nums").getColumns().get(1).getWidth() == width + 40);

        start("nums");
        // After a restart the saved width is applied to the cells.
        assertEquals(width + 40, cell(0, 1).getLayoutParams().width);
    }

    /** Search by text, match type and column; home leaves it; empty text does nothing. */
    @Test
    public void searchesRows() {
        start("nums");
        shadowOf(activity).clickMenuItem(R.id.action_search);
        SearchDialogFragment search = dialog(ManagerActivity.SEARCH_DIALOG_TAG);
        View root = search.getView();
        ((EditText) root.findViewById(R.id.search_text_input)).setText("n7");
        ((Spinner) root.findViewById(R.id.spinner_match)).setSelection(1);
        // Spinner position 1 is WHOLE_FIELD, as the wait below confirms; turning off all-columns
        // lists the two columns, and item 1 picks name.
        root.findViewById(R.id.switch_all_columns).performClick();
        ListView columns = root.findViewById(R.id.list_view_search_columns);
        await(() -> columns.getChildCount() == 2 && search.getMatchType() == MatchType.WHOLE_FIELD);
        columns.performItemClick(columns.getChildAt(1), 1, 1);
        root.findViewById(R.id.btn_search).performClick();
        // A whole-field match of n7 on name finds only id 7, so names such as n70 or n170 are left
        // out.
        await(() -> title().equals("Search: nums / Rows: 1"));
        awaitCell(0, 7);
        // In search mode the toolbar's navigation icon is the close drawable.
        Drawable close = ((Toolbar) view(R.id.toolbar)).getNavigationIcon();
        assertEquals(R.drawable.ic_close_white_24dp, shadowOf(close).getCreatedFromResId());

        // Home leaves search and restores the full title.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        await(() -> title().equals("nums / Rows: 201"));
        shadowOf(activity).clickMenuItem(R.id.action_search);
        root = ((SearchDialogFragment) dialog(ManagerActivity.SEARCH_DIALOG_TAG)).getView();
        ((EditText) root.findViewById(R.id.search_text_input)).setText("");
        // Searching with empty text does not enter search mode.
        root.findViewById(R.id.btn_search).performClick();
        assertFalse(activity.isInSearchMode());
        assertEquals("nums / Rows: 201", title());
    }

    /** Refresh reloads; the display popup saves size and padding and rebuilds rows. */
    @Test
    public void refreshesAndChangesTextSizeAndPadding() {
        start("nums");
        // A row is added to the file behind the screen, and only refresh makes it show.
        createDatabase(new File(path), "INSERT INTO nums VALUES (202, 'n202')");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await(() -> title().equals("nums / Rows: 202"));

        SettingsPrefs prefs = SettingsPrefs.getInstance(activity);
        int size = prefs.getPaginatedTextSize();
        int padding = prefs.getPaginatedTextPadding();
        shadowOf(activity).clickMenuItem(R.id.action_menu);
        // Each increase tap adds 1 to the text size and 2 to the padding in the saved settings.
        View popup = ((android.support.v4.app.Fragment) dialog(ManagerActivity.POPUP_FRAGMENT_TAG)).getView();
        popup.findViewById(R.id.action_increase_text_size).performClick();
        popup.findViewById(R.id.action_increase_text_padding).performClick();
        assertEquals(size + 1, prefs.getPaginatedTextSize());
        assertEquals(padding + 2, prefs.getPaginatedTextPadding());
        // Text size is stored in sp, so the cell's pixel size is size times scaledDensity.
        float density = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals((size + 1) * density, cell(0, 0).getTextSize(), 0.01);
        awaitCell(0, 1);
        // Tapping the percentage labels sets the size back to the starting value here.
        popup.findViewById(R.id.text_size_percentage).performClick();
        popup.findViewById(R.id.text_padding_percentage).performClick();
        assertEquals(size * density, cell(0, 0).getTextSize(), 0.01);
    }

    /** Selected rows deleted, also when selection mode ended before the result; all rows without filter; an error opens the message panel. */
    @Test
    public void selectsAndDeletesRows() {
        start("nums");
        awaitCell(1, 2);
        // The long press selects row 0 and starts selection, and the click adds row 1.
        row(0).performLongClick();
        row(1).performClick();
        assertTrue(row(1).isSelected());
        actionItem("Delete selected rows");
        // Idles the looper of each live RowLoaderThread, so work queued on those loader threads
        // runs before the next clicks.
        for (Thread loader : Thread.getAllStackTraces().keySet()) {
            if (loader instanceof RowLoaderThread && loader.isAlive()) {
                shadowOf(((RowLoaderThread) loader).getLooper()).idle();
            }
        }
        // These clicks deselect both rows, which ends selection mode before the delete result is
        // handled.
        row(0).performClick();
        row(1).performClick();
        await(() -> ((TextView) view(R.id.success_text)).getText().toString().equals("Rows deleted"));
        // 201 − 2 = 199 rows remain, so the first row shown is id 3.
        assertEquals(199, count(path, "SELECT count(*) FROM nums"));
        await(() -> title().equals("nums / Rows: 199"));
        awaitCell(0, 3);

        // A trigger that aborts every delete makes the next delete fail.
        createDatabase(new File(path), "CREATE TRIGGER keep BEFORE DELETE ON nums BEGIN SELECT RAISE(ABORT, 'kept'); END");
        row(0).performLongClick();
        actionItem("Select all");
        actionItem("Delete selected rows");
        // The failure opens the message panel, and no row is removed.
        dialog("MessagePanelDialog");
        assertEquals(199, count(path, "SELECT count(*) FROM nums"));
        createDatabase(new File(path), "DROP TRIGGER keep");
        // With the trigger dropped, the same selection deletes all 199 rows.
        actionItem("Delete selected rows");
        await(() -> view(R.id.view_for_empty_list).getVisibility() == View.VISIBLE);
        assertEquals(0, count(path, "SELECT count(*) FROM nums"));
    }

    /** Paging bounds: page numbers clamped, last page partly filled, a middle page after it full, one page has no selector. */
    @Test
    public void keepsPagesInBounds() {
        start("nums");
        int per = ((ViewGroup) view(R.id.table_container)).getChildCount();
        int pages = (201 + per - 1) / per;
        // Page 99 is clamped to the last page.
        goToPage("99");
        await(() -> page().equals("page " + pages + " of " + pages));
        // The last page starts at id (pages − 1) * per + 1.
        awaitCell(0, (pages - 1) * per + 1);
        int shown = 0;
        for (int i = 0; i < per; i++) {
            shown += row(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        // Only the remaining rows are visible: with 50 per page, 201 − 200 = 1.
        assertEquals(201 - (pages - 1) * per, shown);
        assertFalse(view(R.id.btn_next).isEnabled());
        goToPage("3");
        await(() -> page().equals("page 3 of " + pages));
        // On a full page visited after the last one, the row views hidden there are shown again.
        assertEquals(View.VISIBLE, row(per - 1).getVisibility());
        // Page 0 is clamped to page 1.
        goToPage("0");
        await(() -> page().equals("page 1 of " + pages));
        assertFalse(view(R.id.btn_prev).isEnabled());

        createDatabase(new File(path), "INSERT INTO few VALUES (1)");
        start("few");
        assertEquals("page 1 of 1", page());
        // With a single page, the indicator opens no selector and both arrows are disabled.
        view(R.id.page_number_indicator).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("NumberSelectorFragment"));
        assertFalse(view(R.id.btn_next).isEnabled() || view(R.id.btn_prev).isEnabled());
    }
}
