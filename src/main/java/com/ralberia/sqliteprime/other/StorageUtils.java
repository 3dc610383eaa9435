/*
 * Static helpers used around opening and saving database files. They check and request
 * write-storage permission and find a database URI in an incoming Intent. They turn file, content
 * and document paths into plain paths, copy and read file bytes, and create the app's folders on
 * external storage. They also pull codes and messages out of exception text, convert between px
 * and dp using the system display density, and build styled status messages whose optional
 * trailing path is a clickable LinkSpan. The nested MessageSpec and FileInfo carry data into those
 * messages and out of content-provider queries.
 */
package com.ralberia.sqliteprime.other;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.sections.view_data.LinkSpan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageUtils {
    /**
     * Request code 105 is what the activity receives back in its permission-result callback.
     */
    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                105);
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is already granted; this only checks and never asks
     * the user.
     */
    public static boolean hasStoragePermission(Activity activity) {
        boolean hasPermission;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("QUtils", "onActivityResult -> permission wasn't already granted");
            hasPermission = false;
        } else {
            Log.d("QUtils", "onActivityResult -> permission was already granted");
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * A null intent gives false. When this returns true, getDatabaseUri finds a URI through the
     * same two branches.
     */
    public static boolean hasDatabaseSource(Intent intent) {
        return intent != null && (hasDatabasePathExtra(intent) || isViewAction(intent));
    }

    private static boolean isViewAction(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null;
    }

    /**
     * A DATABASE_PATH string extra wins over ACTION_VIEW data; null comes back when neither is
     * present.
     */
    public static Uri getDatabaseUri(Intent intent) {
        if (intent != null) {
            if (hasDatabasePathExtra(intent)) {
                return Uri.parse(intent.getExtras().getString("DATABASE_PATH"));
            } else if (isViewAction(intent)) {
                return intent.getData();
            }
        }
        return null;
    }

    private static boolean hasDatabasePathExtra(Intent intent) {
        return intent != null
                && intent.getExtras() != null
                && intent.getExtras().getString("DATABASE_PATH") != null;
    }

    /**
     * Returns false when opening or writing throws. isSuccessful is set before the finally block
     * closes the stream, so an exception raised only by close is printed but true is still
     * returned.
     */
    public static boolean writeBytesToFile(byte[] bytes, File target) {
        // Writes the given bytes to the target file.
        boolean isSuccessful = false;
        try {
            FileOutputStream fos = new FileOutputStream(target);
            try {
                fos.write(bytes);
                isSuccessful = true;
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSuccessful;
    }

    /**
     * Sizes the array from the file length and fills it completely. Null is returned when the file
     * is missing or the read fails.
     */
    public static byte[] readFileBytes(String dbPath) {
        byte[] bytes = null;
        try (RandomAccessFile f = new RandomAccessFile(dbPath, "r")) {
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Examples: "/document/raw:/storage/x.db" drops its 14-character prefix and becomes
     * "/storage/x.db". "/document/primary:Download/x.db" drops 18 characters and is joined to the
     * external storage directory as ".../Download/x.db". Every branch then goes through
     * stripRootPrefix.
     */
    public static String normalizePath(String path) {
        if (path.startsWith("file:")) {
            int index = path.indexOf("//");
            path = path.substring(index + 2);
        } else if (path.startsWith("content:")) {
            int index = path.indexOf(".files");
            path = path.substring(index + 6);
        } else if (path.startsWith("/document/raw:")) {
            int index = path.indexOf("/document/raw:");
            path = path.substring(index + 14);
        } else if (path.startsWith("/document/primary:")) {
            int index = path.indexOf("/document/primary:");
            path = Environment.getExternalStorageDirectory()
                    + File.separator
                    + path.substring(index + 18);
        }
        return stripRootPrefix(path);
    }

    public static boolean isNotStoragePath(String path) {
        return !path.startsWith("/storage");
    }

    /**
     * Example: "/root/storage/a.db" finds "/root" at 0 and keeps everything from index 5, giving
     * "/storage/a.db".
     */
    public static String stripRootPrefix(String path) {
        return path.startsWith("/root/") ? path.substring(path.indexOf("/root") + 5) : path;
    }

    /**
     * With no slash, lastIndexOf gives -1, so the whole string is returned.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Uses 1024-based units: 1048576 bytes gives 1.0.
     */
    public static double toMegabytes(long sizeInBytes) {
        return sizeInBytes / 1024.0 / 1024.0;
    }

    public static boolean isWritableFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.canWrite();
    }

    public static boolean isExternalStorageMounted(String path) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the system data directory with "/data/": for "my.db" under "/data" the result is
     * "/data/data/my.db".
     */
    public static String getAppDataPath(String databaseName) {
        File directory = Environment.getDataDirectory();
        return directory + "/data/" + databaseName;
    }

    /**
     * Creates the folder chain on external storage if it is absent. The File is returned even when
     * mkdirs returns false, whether because the folder already exists or because it cannot be
     * made.
     */
    public static File getDatabaseDir() {
        String databaseDirPath = Environment.getExternalStorageDirectory().getPath()
                + File.separator
                + "SqlitePrime"
                + File.separator
                + "cache"
                + File.separator
                + "database";

        File databaseDir = new File(databaseDirPath);
        databaseDir.mkdirs();
        return databaseDir;
    }

    /**
     * The lazy group stops at the first ")": "failed (code 5)" gives "5". Null is returned when no
     * "code " is followed by a ")".
     */
    public static String extractCode(String log) {
        String regex = "code (.*?)\\)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(log);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    // Take the main exception message and discard the rest
    public static String extractExceptionMessage(String message) {
        // Example: "SQLiteException: no such table: t (code 1)" gives "no such table: t", because
        // the lazy group ends at the first " (". Text without a match is returned unchanged.
        String regex = ".*?Exception: (.*?) \\(";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(message);
        if (m.find()) {
            return m.group(1);
        }
        return message;
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1. Try-with-resources closes both streams.
     * Any IOException is logged and false is returned.
     */
    public static boolean copyUriToFile(Context context, Uri uri, File dest) {
        boolean success = false;
        try (InputStream is = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            success = true;
        } catch (IOException e) {
            Log.e("QUtils", "copy: Failed to copy file");
        }
        return success;
    }

    public static boolean isDocumentPath(String path) {
        return path.startsWith("/document/") || path.startsWith("/external/");
    }

    /**
     * Same pattern as getDatabaseDir, for the export/blob folder.
     */
    public static File getExportBlobDir() {
        String backupDirPath = Environment.getExternalStorageDirectory().getPath()
                + File.separator
                + "SqlitePrime"
                + File.separator
                + "export"
                + File.separator
                + "blob";

        File backupDirectory = new File(backupDirPath);
        backupDirectory.mkdirs();
        return backupDirectory;
    }

    /**
     * Uses system resources, so the density is the default display's. The result is truncated: 301
     * px at density 2.0 gives 150 dp.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The millisecond timestamp makes names from calls made in different milliseconds differ, even
     * when the name and path are the same.
     */
    public static String buildUniqueName(String resultName, String path) {
        return resultName + " - " + path + " - " + System.currentTimeMillis();

    }

    /**
     * Only currentClassName receives the style chosen by status, and className is appended
     * unstyled. A status with no matching branch leaves the text plain. When filePath is given,
     * two newlines and its text follow, all wrapped in one LinkSpan built from its path and click
     * listener.
     */
    public static SpannableStringBuilder buildStatusMessage(Context context, String currentClassName, String className,
                                                            Status status, MessageSpec filePath) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString message = new SpannableString(currentClassName);
        if (status == Status.ERROR) {
            TextAppearanceSpan errorSpan =
                    new TextAppearanceSpan(context, R.style.ErrorTitle);
            message.setSpan(errorSpan, 0, currentClassName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (status == Status.SUCCESS) {
            TextAppearanceSpan successSpan =
                    new TextAppearanceSpan(context, R.style.SuccessTitle);
            message.setSpan(successSpan, 0, currentClassName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (status == Status.NEUTRAL) {
            TextAppearanceSpan neutralSpan =
                    new TextAppearanceSpan(context, R.style.NeutralTitle);
            message.setSpan(neutralSpan, 0, currentClassName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ssb.append(message);
        ssb.append(className);

        if (filePath != null) {
            String clickPath = "\n\n" + filePath.getText();
            SpannableString clickableFilePath = new SpannableString(clickPath);
            LinkSpan ls = new LinkSpan(filePath.getPath2(), filePath.getFileInfo());
            clickableFilePath.setSpan(ls, 0, clickPath.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(clickableFilePath);
        }
        return ssb;
    }

    /**
     * Same pattern as getDatabaseDir, for the cache/blob folder.
     */
    public static File getBlobCacheDir() {
        String blobCacheDirPath = Environment.getExternalStorageDirectory().getPath()
                + File.separator
                + "SqlitePrime"
                + File.separator
                + "cache"
                + File.separator
                + "blob";

        File blobCacheDir = new File(blobCacheDirPath);
        blobCacheDir.mkdirs();
        return blobCacheDir;
    }

    public enum Status {SUCCESS, ERROR, NEUTRAL}

    private static final char[] lowercaseLetters = "abcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * Truncates: 3 dp at density 1.5 gives 4 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Reads only the first row. The size is stored as text, or as "Unknown" when the column is
     * null. When the cursor is null or empty, the FileInfo stays empty, so hasName returns false.
     * Try-with-resources closes the cursor.
     */
    public static FileInfo getFileInfo(Context context, Uri uri) {
        FileInfo fileInfo = new FileInfo();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                fileInfo.setName(cursor.getString(nameIndex));
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                String size = "Unknown";
                if (!cursor.isNull(sizeIndex)) {
                    size = cursor.getString(sizeIndex);
                }
                fileInfo.setSize(size);
            }
        }
        return fileInfo;
    }

    public static void logDuration(String tag, long startTime) {
        Log.d(tag, "duration -> " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Serializable payload for buildStatusMessage. The click listener is transient, so it is null
     * after deserialization and must be set again with setFileInfo.
     */
    public static class MessageSpec implements Serializable {
        private String text;
        private String path;
        private transient LinkSpan.LinkClickListener fileInfo;

        public MessageSpec(String text, String path) {
            this.text = text;
            this.path = path;
        }

        public String getText() {
            return text;
        }

        public void setFileInfo(LinkSpan.LinkClickListener fileInfo) {
            this.fileInfo = fileInfo;
        }

        public String getPath2() {
            return path;
        }

        public LinkSpan.LinkClickListener getFileInfo() {
            return fileInfo;
        }

    }

    public static class FileInfo {
        private String size;
        private String name;

        public String getName() {
            return name;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * False for a null name and for the literal "Unknown".
         */
        public boolean hasName() {
            return name != null && !name.equals("Unknown");
        }
    }

}
