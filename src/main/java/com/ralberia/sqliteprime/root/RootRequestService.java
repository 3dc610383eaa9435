package com.ralberia.sqliteprime.root;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralberia.sqliteprime.schema.Item;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Runs the commands that need root through "su -c" and answers each request by a local broadcast
 * with the request's action. USER_IS_ROOT is always present; it is false when su fails.
 */
public class RootRequestService extends IntentService {

    private static final String TAG = "RootRequestService";

    public RootRequestService() {
        super(TAG);
    }

    /*
    Runs a shell command as root. True when su ran it; the command ends with "exit 0", so a failing
    step inside it (a side file that does not exist) does not count as refused root.
     */
    private static boolean runAsRoot(String command) {
        try {
            Process process = new ProcessBuilder("su", "-c", command + "; exit 0")
                    .redirectErrorStream(true)
                    .start();
            process.getOutputStream().close();
            InputStream output = process.getInputStream();
            byte[] buffer = new byte[1024];
            while (output.read(buffer) != -1) {
                // drained, so su cannot block on a full pipe
            }
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "runAsRoot -> " + e);
            return false;
        }
    }

    /*
    Quotes a path for the shell
     */
    private static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /*
    Makes the app's data folder and its databases folder readable and lists the databases
     */
    private void handleGetPackageDatabases(String directoryPath) {
        File databasesDir = new File(directoryPath, "databases");
        boolean userIsRoot = runAsRoot("chmod 777 " + quote(directoryPath) + " "
                + quote(databasesDir.getPath()));

        ArrayList<Item> databases = new ArrayList<>();
        File[] files = userIsRoot ? databasesDir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Side files of a database are not databases themselves.
                if (!file.isFile() || name.endsWith("-journal") || name.endsWith("-wal")
                        || name.endsWith("-shm")) {
                    continue;
                }
                Item item = new Item();
                item.setName(name);
                item.setSortKey(file.getPath());
                item.setSize(file.length());
                item.setLastModified(file.lastModified());
                databases.add(item);
            }
        }

        Intent answer = new Intent("ACTION_CHANGE_DIRECTORY_PERMISSION_AND_GET_PACKAGE_DATABASES");
        answer.putExtra("USER_IS_ROOT", userIsRoot);
        answer.putExtra("PACKAGE_DATABASES", databases);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /*
    Makes the database file, its side files and its folder readable and writable
     */
    private void handleChangeFilePermission(String filePath) {
        File file = new File(filePath);
        boolean userIsRoot = runAsRoot("chmod 666 " + quote(filePath) + " "
                + quote(filePath + "-journal") + " " + quote(filePath + "-wal") + " "
                + quote(filePath + "-shm") + "; chmod 777 " + quote(file.getAbsoluteFile().getParent()));

        Intent answer = new Intent("ACTION_CHANGE_FILE_PERMISSION");
        answer.putExtra("USER_IS_ROOT", userIsRoot);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if ("ACTION_CHANGE_DIRECTORY_PERMISSION_AND_GET_PACKAGE_DATABASES".equals(intent.getAction())) {
            handleGetPackageDatabases(intent.getStringExtra("ARG_DIRECTORY_PATH"));
        } else if ("ACTION_CHANGE_FILE_PERMISSION".equals(intent.getAction())) {
            handleChangeFilePermission(intent.getStringExtra("FILE_PATH"));
        }
    }
}
