/*
 * Launches one activity and follows every activity it opens in turn, then dumps the final screen.
 * The start() test chooses the first intent, start(Intent) builds each activity through its whole
 * setup and drives the main looper so posted work can land, and write() renders the last
 * activity's window and collects its visible text through texts(). Nothing is shared between the
 * helpers but the activity passed along, so each screen's started-activity queue decides which
 * screen comes next.
 */
package com.ralberia.sqliteprime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the app as its users do, with Robolectric as the host: the launcher activity of the
 * manifest, or the activity that takes a VIEW intent on the file given as -Dstart.db. The app is
 * installed with its permissions granted; the host lets the main looper run, follows the screens that the app opens, and writes what the last
 * one shows to target/start-screen.png and target/start-screen.txt.
 * Run: mvn -B test -Dtest=StartApp [-Dstart.db=/path/to/file.db]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Installed with its permissions granted, as `adb install -g` does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions);
        // An unset or empty start.db property selects the launcher intent; any other value is
        // taken as a file path.
        String db = System.getProperty("start.db");
        Intent intent;
        if (db == null || db.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type has to match an intent filter of this package, or resolveActivity
            // finds nothing and info is null on the next lines.
            intent.setDataAndType(Uri.fromFile(new File(db).getAbsoluteFile()), "application/x-sqlite3");
            intent.setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            // The component is set explicitly because start(Intent) loads the activity class from
            // intent.getComponent(), which the launch intent already has.
            intent.setClassName(context, info.activityInfo.name);
        }
        // The loop ends at the first activity that started nothing; only the first intent each
        // activity started is followed, and only the last activity is written.
        Activity activity = start(intent);
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null;
             next = shadowOf(activity).getNextStartedActivity()) {
            activity = start(next);
        }
        write(activity);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The intent must carry an explicit component, otherwise getComponent() returns null and
        // this throws.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Forty rounds of idling with a 25 ms sleep give background work about one second to post
        // its results; anything slower is not reflected in the dump.
        for (int i = 0; i < 40; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return activity;
    }

    private static void write(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact 1080 by 1920 specs make the layout independent of the host's display, and the
        // bitmap below has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Output goes under the working directory, so the files land in target only when run from
        // the project root.
        new File("target").mkdirs();
        try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter text = new PrintWriter("target/start-screen.txt")) {
            // The first line names the activity class; the remaining lines are its texts in view
            // order.
            text.println(activity.getClass().getName());
            texts(root, text);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + " -> target/start-screen.png, target/start-screen.txt");
    }

    private static void texts(View view, PrintWriter out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button extend TextView, so their text is written too; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        // Children are visited depth-first in child-index order, which fixes the line order of the
        // text file.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
