package com.ralberia.sqliteprime.sections.main;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static com.ralberia.sqliteprime.TestSupport.SAMPLE;
import static com.ralberia.sqliteprime.TestSupport.await;
import static com.ralberia.sqliteprime.TestSupport.count;
import static com.ralberia.sqliteprime.TestSupport.createDatabase;
import static com.ralberia.sqliteprime.TestSupport.load;
import static com.ralberia.sqliteprime.TestSupport.named;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.activity.AppsActivity;
import com.ralberia.sqliteprime.activity.NewDatabaseActivity;
import com.ralberia.sqliteprime.activity.SettingsActivity;
import com.ralberia.sqliteprime.database.DbManager;
import com.ralberia.sqliteprime.dialog.ErrorDialogFragment;
import com.ralberia.sqliteprime.other.AppSettings;
import com.ralberia.sqliteprime.root.DbManagerService;
import com.ralberia.sqliteprime.root.RootRequestService;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.Entry;
import com.ralberia.sqliteprime.schema.Record;
import com.ralberia.sqliteprime.sections.about.AboutActivity;
import com.ralberia.sqliteprime.sections.view_database.DatabaseActivity;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

/** The start screen launched as the system does, with the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private String path;

    @Before
    public void setUp() throws IOException {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        path = createDatabase(folder.newFile("a.db"), SAMPLE);
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : started) {
            c.pause().stop();
        }
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(c);
        return c;
    }

    private MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    private MainActivity view(String file) {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file))).setClass(app, MainActivity.class)).get();
    }

    private static void until(BooleanSupplier condition) {
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static Intent next(Activity a, Class<?> type) {
        Intent[] next = {null};
        until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static String opened(Activity a) {
        Database db = (Database) next(a, DatabaseActivity.class).getSerializableExtra("DATABASE_INFO");
        return db.getName();
    }

    private static ErrorDialogFragment dialog(MainActivity a, String text) {
        ErrorDialogFragment[] d = {null};
        until(() -> (d[0] = (ErrorDialogFragment) a.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment")) != null
                && d[0].getView() != null && text(d[0].getView(), R.id.error_message).contains(text));
        return d[0];
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private void pick(ActivityController<MainActivity> c, File file) {
        c.get().findViewById(R.id.btn_open_db).performClick();
        Intent picker = next(c.get(), FilePickerActivity.class);
        assertEquals(FilePickerActivity.MODE_FILE, picker.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
        assertFalse(picker.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true));
        c.pause().stop();
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        c.restart().resume();
    }

    private File junk(String name, String content) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void launchShowsMenuAndTintsDemoOnFirstStart() {
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_scroll_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.footer).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.container_open_last_db).getVisibility());
        int accent = a.getResources().getColor(R.color.accent_light);
        assertEquals(accent, ((TextView) a.findViewById(R.id.btn_open_demo_db_title)).getCurrentTextColor());
        assertNotEquals(accent, ((TextView) launch().findViewById(R.id.btn_open_demo_db_title)).getCurrentTextColor());
    }

    @Test
    public void demoDatabaseIsCopiedOnceWithSampleQueriesAndOpens() {
        MainActivity a = launch();
        a.findViewById(R.id.btn_open_demo_db).performClick();
        String demo = opened(a);
        assertEquals(app.getDatabasePath("demo.db").getPath(), demo);
        Database db = load(demo);
        for (String table : new String[]{"Popular female names in US", "Popular male names in US", "Statistics"}) {
            assertTrue(count(demo, "SELECT count(*) FROM [" + table + "]") > 0);
            assertNotNull(named(db.getObjects(), table));
        }
        Realm realm = Realm.getDefaultInstance();
        until(() -> realm.where(Entry.class).equalTo("alias", demo).findAll().size() == 4);
        createDatabase(new File(demo), "DELETE FROM Statistics");
        a.findViewById(R.id.btn_open_demo_db).performClick();
        assertEquals(demo, opened(a));
        assertEquals(0, count(demo, "SELECT count(*) FROM Statistics"));
    }

    @Test
    public void pickedFileOpensAndStartScreenStays() {
        ActivityController<MainActivity> c = launch(new Intent(app, MainActivity.class));
        pick(c, new File(path));
        assertEquals(path, opened(c.get()));
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void headerCheckAndMissingFileShowTheirDialogs() throws IOException {
        ActivityController<MainActivity> c = launch(new Intent(app, MainActivity.class));
        pick(c, junk("notes.db", "just some text, no database here"));
        dialog(c.get(), "Corrupt database file");
        pick(c, junk("fake.db", "SQLite format 3\u0000 but the rest is no database at all, only text"));
        dialog(c.get(), "Don't have enough permission");
        pick(c, new File("/storage/emulated/0/none.db"));
        dialog(c.get(), "the file doesn't exist");
    }

    @Test
    public void storagePermissionIsAskedFirstGrantReopensDenialShowsDialog() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> c = launch(new Intent(app, MainActivity.class));
        MainActivity a = c.get();
        pick(c, new File(path));
        assertEquals(105, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(105, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        c.pause().resume();
        assertEquals(path, opened(a));
        a.onRequestPermissionsResult(105, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        c.pause().resume();
        dialog(a, "User denied Write Permission");
    }

    @Test
    public void rootBranchAsksTheServiceAndFollowsItsAnswers() throws IOException {
        ActivityController<MainActivity> c = launch(new Intent(app, MainActivity.class));
        File gone = new File(folder.getRoot(), "gone.db");
        rootRequest(c, gone);
        rootAnswer(true);
        dialog(c.get(), "If you already granted Root access");
        rootRequest(c, gone);
        createDatabase(gone, SAMPLE);
        rootAnswer(true);
        assertEquals(gone.getPath(), opened(c.get()));
        rootRequest(c, new File(folder.getRoot(), "other.db"));
        rootAnswer(false);
        dialog(c.get(), "This device is not rooted");
    }

    private void rootRequest(ActivityController<MainActivity> c, File file) {
        pick(c, file);
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(RootRequestService.class.getName(), request.getComponent().getClassName());
        assertEquals("ACTION_CHANGE_FILE_PERMISSION", request.getAction());
        assertEquals(file.getPath(), request.getStringExtra("FILE_PATH"));
    }

    private void rootAnswer(boolean root) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_CHANGE_FILE_PERMISSION").putExtra("USER_IS_ROOT", root));
        shadowOf(getMainLooper()).idle();
    }

    /** The copy service answers a failed copy too, and the start screen shows it. */
    @Test
    public void copiedDatabaseBroadcastOpensItOrShowsTheServiceError() {
        MainActivity a = launch();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        manager.sendBroadcast(new Intent("ACTION_WRITE_DB_URI_DATA_TO_DB_FILE").putExtra("DB_SUCCESSFULLY_COPIED", true).putExtra("DB_PATH", path));
        assertEquals(path, opened(a));
        manager.sendBroadcast(new Intent("ACTION_WRITE_DB_URI_DATA_TO_DB_FILE").putExtra("DB_SUCCESSFULLY_COPIED", false).putExtra("ERROR_MESSAGE", "copy failed"));
        dialog(a, "Details: copy failed");
        Robolectric.buildService(DbManagerService.class, new Intent("ACTION_WRITE_DB_URI_DATA_TO_DB_FILE")
                .putExtra("DB_FILE_URI", Uri.fromFile(new File(folder.getRoot(), "gone.db")))).create().startCommand(0, 1);
        dialog(a, "Details: No additional info");
    }

    @Test
    public void databaseFromOutsideOpensAndFinishesErrorsHoldUntilBack() throws IOException {
        MainActivity a = view(path);
        assertEquals(path, opened(a));
        assertTrue(a.isFinishing());
        MainActivity b = launch(new Intent(app, MainActivity.class).putExtra("DATABASE_PATH", junk("bad.db", "no database").getPath())).get();
        ErrorDialogFragment d = dialog(b, "Corrupt database file");
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
        dialog(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("db:none")).setClass(app, MainActivity.class)).get(), "an error occurred");
    }

    @Test
    public void openLastDatabaseReopensTheRememberedPath() {
        opened(view(path));
        MainActivity a = launch();
        View last = a.findViewById(R.id.container_open_last_db);
        assertEquals(View.VISIBLE, last.getVisibility());
        assertEquals("a.db", text(a, R.id.last_db_name));
        last.performClick();
        assertEquals(path, opened(a));
    }

    @Test
    public void historyListsNewestFirstOpensRemovesAndClears() throws IOException {
        String b = createDatabase(folder.newFile("b.db"), SAMPLE);
        opened(view(path));
        opened(view(b));
        MainActivity a = launch();
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        until(() -> list.getChildCount() >= 2 && text(list.getChildAt(0), R.id.db_path).equals(b));
        assertEquals("b.db", text(list.getChildAt(0), R.id.db_name));
        assertEquals(path, text(list.getChildAt(1), R.id.db_path));
        list.getChildAt(1).performClick();
        assertEquals(path, opened(a));
        assertEquals(path, a.getSharedPreferences("SETTINGS", 0).getString("LAST_DB_PATH", null));
        until(() -> text(list.getChildAt(0), R.id.db_path).equals(path));
        list.getChildAt(0).findViewById(R.id.showMenuBtn).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        until(() -> text(list.getChildAt(0), R.id.db_path).equals(b));
        a.findViewById(R.id.clearHistoryBtn).performClick();
        until(() -> list.getAdapter().getItemCount() == 0);
        Realm realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(Record.class).findAll().size());
    }

    @Test
    public void newDatabaseIsCreatedInThePickedFolderAndOpened() {
        MainActivity a = launch();
        a.findViewById(R.id.button_create_new_db).performClick();
        NewDatabaseActivity n = Robolectric.buildActivity(NewDatabaseActivity.class, next(a, NewDatabaseActivity.class)).setup().get();
        View create = n.findViewById(R.id.btn_create_database);
        create.performClick();
        assertEquals(n.getString(R.string.hint_type_database_name), ShadowToast.getTextOfLatestToast());
        ((EditText) n.findViewById(R.id.database_name_input)).setText("made.db");
        create.performClick();
        Intent picker = next(n, FilePickerActivity.class);
        Intent result = new Intent().setData(Uri.fromFile(folder.getRoot()));
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(n).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals("Error: Write permission is not granted.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(n).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals("Error: Couldn't write to external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(n).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals("Database successfully created", ShadowToast.getTextOfLatestToast());
        MainActivity m = launch(next(n, MainActivity.class)).get();
        assertEquals(new File(folder.getRoot(), "made.db").getPath(), opened(m));
        assertTrue(m.isFinishing());
        NewDatabaseActivity up = Robolectric.buildActivity(NewDatabaseActivity.class).setup().get();
        assertTrue(shadowOf(up).clickMenuItem(android.R.id.home));
        assertTrue(up.isFinishing());
    }

    @Test
    public void settingsEditThePreferencesThatTakeEffect() {
        MainActivity a = launch();
        a.findViewById(R.id.btn_settings).performClick();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, next(a, SettingsActivity.class)).setup().get();
        AppSettings.Companion.setPreferences(PreferenceManager.getDefaultSharedPreferences(app));
        CheckBox limit = s.findViewById(R.id.pref_limit_text_lines);
        CheckBox keys = s.findViewById(R.id.pref_foreign_keys);
        assertTrue(limit.isChecked());
        assertFalse(keys.isChecked());
        limit.performClick();
        keys.performClick();
        assertFalse(AppSettings.Companion.getInstance().isLimitTextLines());
        assertTrue(AppSettings.Companion.getInstance().isForeignKeysConstraint());
        load(path);
        assertEquals(1, DatabaseUtils.longForQuery(new DbManager().getDatabase(), "PRAGMA foreign_keys", null));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MainActivity a = launch();
        a.findViewById(R.id.btn_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(a, AboutActivity.class)).setup().get();
        assertEquals(a.getString(R.string.app_name), text(about, R.id.app_name));
        assertEquals("Version 1.0", text(about, R.id.app_version));
    }

    @Test
    public void appsButtonOpensAppsScreenAndBackClosesDrawerFirst() {
        MainActivity a = launch();
        a.findViewById(R.id.btn_installed_apps_databases).performClick();
        next(a, AppsActivity.class);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.END, false);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        until(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.END);
        });
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
