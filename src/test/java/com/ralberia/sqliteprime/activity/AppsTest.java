/*
 * Exercises the installed-apps screen, the per-app database screen and the start screen, with two
 * packages installed through the Robolectric package manager. Root work is answered by taking the
 * service intent an activity started, adding a path under a temporary folder, and running
 * RootRequestService on it directly, so the service acts on files the test created. Results arrive
 * through LocalBroadcastManager, which is reset around each test. Waits go through
 * TestSupport.await, which idles the main looper while background work runs; rows are found by
 * their joined text after a forced layout, and error dialogs are read from the fragment tagged
 * ErrorDialogFragment.
 */
package com.ralberia.sqliteprime.activity;

import static com.ralberia.sqliteprime.TestSupport.SAMPLE;
import static com.ralberia.sqliteprime.TestSupport.await;
import static com.ralberia.sqliteprime.TestSupport.createDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.root.RootRequestService;
import com.ralberia.sqliteprime.sections.main.MainActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.DateFormat;
import java.util.Date;

/** Installed apps' databases: the apps list, its search, an app's databases through root, opening them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppsTest {
    /**
     * Each test gets fresh directories, removed when it ends, so the database files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** LocalBroadcastManager is a static: receivers of earlier tests' screens must not hear these answers. */
    @Before
    @After
    public void freshBroadcasts() {
        // Clearing the static field makes the next getInstance build a new manager with no
        // receivers; doing it after as well keeps these tests' receivers from reaching later ones.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Only the package name and label are filled in; apps() reuses the PackageInfo from this
     * intent to install the same package, so the label shown and the intent opened agree.
     */
    private static Intent info(String name, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.nonLocalizedLabel = label;
        return new Intent(RuntimeEnvironment.getApplication(), PackageInfoActivity.class).putExtra("PACKAGE_INFO", p);
    }

    /**
     * The subtitle stays null until the list has loaded, so waiting on it guarantees rows exist
     * before any test looks for them.
     */
    private static AppsActivity apps() {
        for (String[] app : new String[][]{{"com.example.memo", "Notes"}, {"org.sample.CALENDAR", "Agenda"}}) {
            PackageInfo p = info(app[0], app[1]).getParcelableExtra("PACKAGE_INFO");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        }
        AppsActivity a = Robolectric.buildActivity(AppsActivity.class).setup().get();
        await(() -> subtitle(a) != null);
        return a;
    }

    private static String subtitle(AppCompatActivity a) {
        CharSequence s = a.getSupportActionBar().getSubtitle();
        return s == null ? null : s.toString();
    }

    /**
     * The expected count comes from the package manager itself, so any packages installed besides
     * the two here are counted too.
     */
    private static String total() {
        return RuntimeEnvironment.getApplication().getPackageManager().getInstalledPackages(0).size() + " apps";
    }

    /**
     * A forced layout at 4000 pixels high lets RecyclerView bind every row of these short lists as
     * children; rows are otherwise not laid out under the test host.
     */
    private static RecyclerView list(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return a.findViewById(R.id.recycler);
    }

    /**
     * Texts are joined depth-first, each followed by "|", and views without text add nothing; a
     * row with label Notes and package com.example.memo gives "Notes|com.example.memo|".
     */
    private static String text(View v) {
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /**
     * The match is a substring test on the joined text, so the first row containing the text wins;
     * null means no row matched.
     */
    private static View row(Activity a, String text) {
        RecyclerView r = list(a);
        for (int i = 0; i < r.getChildCount(); i++) {
            if (text(r.getChildAt(i)).contains(text)) {
                return r.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The service runs with startId 1 on a copy of the started intent plus the path; the original
     * is returned so callers can check its action and extras. It fails if the activity started no
     * service.
     */
    private static Intent serve(Activity a, String key, String path) {
        Intent ask = shadowOf(a).getNextStartedService();
        Robolectric.buildService(RootRequestService.class, new Intent(ask).putExtra(key, path)).create().startCommand(0, 1);
        return ask;
    }

    /**
     * Sizes are chosen to format exactly: 524288 bytes is 512 × 1024, shown as 512 KB, and 1572864
     * is 1.5 × 1024 × 1024, shown as 1.5 MB. The journal file and the sub folder are there to
     * check that only two rows appear.
     */
    private File dataDir() throws Exception {
        File dir = folder.newFolder("data");
        File dbs = new File(dir, "databases");
        new File(dbs, "sub").mkdirs();
        for (String[] f : new String[][]{{"a.db", "524288"}, {"a.db-journal", "10"}, {"B.db", "1572864"}}) {
            try (RandomAccessFile file = new RandomAccessFile(new File(dbs, f[0]), "rw")) {
                file.setLength(Long.parseLong(f[1]));
            }
            new File(dbs, f[0]).setLastModified(1_600_000_000_000L);
        }
        return dir;
    }

    /**
     * It waits for the dialog fragment first, because the dialog is shown only after the broadcast
     * is handled on the main looper.
     */
    private static String dialog(AppCompatActivity a) {
        await(() -> a.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment") != null);
        return ((TextView) a.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment").getView()
                .findViewById(R.id.error_message)).getText().toString();
    }

    @Test
    public void appsListShowsInstalledPackages() {
        AppsActivity a = apps();
        assertEquals(total(), subtitle(a));
        assertEquals(View.GONE, a.findViewById(R.id.progressView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_view).getVisibility());
        assertEquals("Notes|com.example.memo|", text(row(a, "com.example.memo")));
        ImageView icon = row(a, "com.example.memo").findViewById(R.id.app_icon);
        // The row first shows another drawable; the exact class check waits for the app icon
        // loaded in the background.
        await(() -> icon.getDrawable().getClass() == BitmapDrawable.class);
    }

    @Test
    public void searchKeepsAppsByLabelOrPackageInAnyCase() {
        AppsActivity a = apps();
        EditText input = a.findViewById(R.id.search_text_input);
        input.setText("NOTE");
        // One idle is not enough for the filter to apply, so the subtitle still shows the full
        // count here; the await below catches the filtered count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(total(), subtitle(a));
        // NOTE matches the label Notes regardless of case.
        await(() -> "1 apps".equals(subtitle(a)));
        assertNotNull(row(a, "Notes"));
        // cal matches only inside the package name org.sample.CALENDAR, not the label Agenda.
        input.setText("cal");
        await(() -> row(a, "Notes") == null);
        assertEquals("Agenda|org.sample.CALENDAR|", text(row(a, "Agenda")));
        a.findViewById(R.id.clear_text_btn).performClick();
        assertEquals("", input.getText().toString());
        // Clearing the input restores the full list and its total.
        await(() -> total().equals(subtitle(a)));
        assertNotNull(row(a, "Notes"));
    }

    @Test
    public void tappedAppListsItsDatabasesThroughRoot() throws Exception {
        AppsActivity a = apps();
        row(a, "com.example.memo").performClick();
        // The detail screen is built from the exact intent the apps screen started, so its extras
        // are what a real tap would pass.
        PackageInfoActivity p = Robolectric.buildActivity(PackageInfoActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Notes", p.getSupportActionBar().getTitle());
        assertEquals("com.example.memo", subtitle(p));
        File dir = dataDir();
        // The service is handed a temporary folder, while the request itself names the app's real
        // data directory, as checked two lines down.
        Intent ask = serve(p, "ARG_DIRECTORY_PATH", dir.getPath());
        assertEquals("ACTION_CHANGE_DIRECTORY_PERMISSION_AND_GET_PACKAGE_DATABASES", ask.getAction());
        assertEquals(Environment.getDataDirectory() + "/data/com.example.memo", ask.getStringExtra("ARG_DIRECTORY_PATH"));
        // Two rows: the journal file and the sub folder are not listed.
        await(() -> list(p).getChildCount() == 2);
        // The expected date uses the default date-time format, so the assertion holds under any
        // locale and time zone.
        String date = DateFormat.getDateTimeInstance().format(new Date(1_600_000_000_000L));
        assertEquals("a.db|512 KB|" + date + "|Menu|", text(list(p).getChildAt(0)));
        assertEquals("B.db|1.5 MB|" + date + "|Menu|", text(list(p).getChildAt(1)));
    }

    /** Leaving the screen before the list arrived asks for it again on return; a listed database opens or is deleted. */
    @Test
    public void listedDatabaseOpensOrIsDeleted() throws Exception {
        ActivityController<PackageInfoActivity> c = Robolectric.buildActivity(PackageInfoActivity.class, info("com.example.memo", "Notes")).setup();
        // Leaving and returning before any answer makes the screen ask again; the first request is
        // dropped on the next line so serve() answers the second.
        PackageInfoActivity p = c.pause().stop().restart().resume().get();
        shadowOf(p).getNextStartedService();
        File dbs = new File(dataDir(), "databases");
        // The parent of databases is the data folder, which is the directory the service is told
        // to scan.
        serve(p, "ARG_DIRECTORY_PATH", dbs.getParent());
        await(() -> list(p).getChildCount() == 2);
        row(p, "a.db").performClick();
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(new File(dbs, "a.db").getPath(), open.getStringExtra("DATABASE_PATH"));
        row(p, "a.db").findViewById(R.id.btn_show_item_menu).performClick();
        // Deleting from the row menu removes the journal along with the database, and the list
        // shrinks to the one remaining row.
        p.onMenuItemClick(new RoboMenuItem(R.id.action_delete_database));
        assertFalse(new File(dbs, "a.db").exists() || new File(dbs, "a.db-journal").exists());
        await(() -> list(p).getChildCount() == 1);
        assertNotNull(row(p, "B.db"));
    }

    @Test
    public void notFoundAndNotRootedAnswersShowDialogsAndBackCloses() throws Exception {
        PackageInfoActivity p = Robolectric.buildActivity(PackageInfoActivity.class, info("com.example.memo", "Notes")).setup().get();
        // An empty folder has no databases directory, which leads to the not-found dialog.
        serve(p, "ARG_DIRECTORY_PATH", folder.newFolder().getPath());
        assertEquals(p.getString(R.string.error_databases_not_found), dialog(p));
        // The not-rooted answer is broadcast directly with the same action, without running the
        // service.
        LocalBroadcastManager.getInstance(p).sendBroadcast(new Intent(
                "ACTION_CHANGE_DIRECTORY_PERMISSION_AND_GET_PACKAGE_DATABASES").putExtra("USER_IS_ROOT", false));
        await(() -> p.getString(R.string.error_device_not_rooted).equals(dialog(p)));
        DialogFragment d = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        // Pressing back on the error dialog finishes the whole screen, not just the dialog.
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(p.isFinishing());
    }

    /**
     * Write permission is granted so the screen can act on the path; the file need not exist yet
     * when the screen starts.
     */
    private MainActivity openUnwritable(File db) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("DATABASE_PATH", db.getPath())).setup().get();
    }

    @Test
    public void unwritableDatabaseOpensThroughRoot() throws Exception {
        File dir = folder.newFolder("app");
        File db = new File(dir, "x.db");
        MainActivity m = openUnwritable(db);
        createDatabase(db, SAMPLE);
        File shm = new File(db + "-shm");
        // An empty -shm file is made so the service has a sidecar file to change as well.
        shm.createNewFile();
        // Owner-only modes on the database, the -shm file and the folder leave the service
        // something to widen.
        for (File f : new File[]{db, shm, dir}) {
            Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rwx------"));
        }
        Intent ask = serve(m, "FILE_PATH", db.getPath());
        assertEquals("ACTION_CHANGE_FILE_PERMISSION", ask.getAction());
        // Other started activities are drained by this loop until DatabaseActivity appears.
        await(() -> {
            Intent next = shadowOf(m).getNextStartedActivity();
            return next != null && DatabaseActivity.class.getName().equals(next.getComponent().getClassName());
        });
        for (File f : new File[]{db, shm, dir}) {
            String mode = PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
            // The folder is widened to rwxrwxrwx and each file to rw-rw-rw-, with no execute bit
            // on files.
            assertEquals(f == dir ? "rwxrwxrwx" : "rw-rw-rw-", mode);
        }
    }

    @Test
    public void notRootedAnswerShowsDialogOnStartScreen() throws Exception {
        MainActivity m = openUnwritable(new File(folder.getRoot(), "x.db"));
        assertEquals("ACTION_CHANGE_FILE_PERMISSION", shadowOf(m).getNextStartedService().getAction());
        // A not-rooted answer for the file request shows its dialog on the start screen itself.
        LocalBroadcastManager.getInstance(m).sendBroadcast(new Intent("ACTION_CHANGE_FILE_PERMISSION").putExtra("USER_IS_ROOT", false));
        assertTrue(dialog(m).startsWith("This device is not rooted"));
    }
}
