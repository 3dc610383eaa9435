/*
 * Provides a bundled demo SQLite database and seeds Realm with sample SQL entries for it.
 * getDemoDbPath places demo.db in the app's database directory. When StorageUtils does not report
 * it as a writable file, the asset is copied there, and the sample statements are built as Entry
 * objects and saved in an asynchronous Realm transaction. isSqliteFile separately checks whether a
 * file starts with the SQLite header text.
 */
package com.ralberia.sqliteprime.other;

import android.content.Context;
import android.util.Log;

import com.ralberia.sqliteprime.schema.Entry;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DemoDatabase {

    /**
     * Each statement becomes one saved Entry for the demo database.
     */
    private static String[] sampleQueries = {
            "SELECT [Region (year)]\n" +
                    "FROM [Popular female names in US]\n" +
                    "WHERE [No. 1] = 'Emma'\n" +
                    "ORDER BY [Region (year)] DESC",
            "SELECT [No. 3], [No. 4], [No. 5], [No. 6]\n" +
                    "FROM [Popular male names in US]",
            "CREATE TABLE Notes(Title TEXT, Description Text)",
            "SELECT *\n" +
                    "FROM Statistics\n" +
                    "WHERE Name LIKE '%th%'\n" +
                    "ORDER BY Name ASC"
    };

    public static String getDemoDbPath(Context context) {
        // The placeholder name is resolved only to obtain the database directory. No file with
        // that name is created.
        String parent = context.getDatabasePath("nothing.db").getParent();
        String dbPath = parent + File.separator + "demo.db";
        if (!StorageUtils.isWritableFile(dbPath)) {
            copyDemoFromAssets(context, "demo.db");
            // The import is tied to the same check as the copy, so entries are added only on runs
            // where the copy is attempted.
            importSampleRows(dbPath);
        }
        return dbPath;
    }

    private static void copyDemoFromAssets(Context context, String inputFileName) {
        String parent = context.getDatabasePath("nothing.db").getParent();
        Log.i("DatabaseUtils", "dbParentPath:" + parent);
        String outputFileName = parent + File.separator + inputFileName;
        File outputFile = new File(outputFileName);
        // An existing file is never overwritten.
        if (!outputFile.exists()) {
            try {
                outputFile.getParentFile().mkdirs();
                outputFile.createNewFile();
                Log.d("DatabaseUtils", "createDemoDatabaseFromAssets -> demo.db File Created successfully");
                try (InputStream inputStream = context.getAssets().open("demo.db");
                     FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    int read = 0;
                    byte[] buffer = new byte[1024];
                    // Stops when read returns -1 at end of stream.
                    while ((read = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                    System.out.println("File succesfully written");
                    outputStream.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is removed, so the next launch copies the demo again.
                outputFile.delete();
            }
        }
    }

    private static void insertSampleRows(String dbPath, Realm realm) {
        List<Entry> entryList = buildSampleRows(dbPath);
        for (Entry entry : entryList) {
            realm.copyToRealmOrUpdate(entry);
        }
    }

    /**
     * Reads the first 16 characters and compares them with the standard SQLite header text. An
     * empty file, a shorter file, a missing file or a read error all give false.
     */
    public static boolean isSqliteFile(String filepath) {
        boolean isSqlite = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filepath));
            char[] content = new char[16];
            if (reader.ready()) {
                if (reader.read(content, 0, 16) == 16) {
                    isSqlite = String.valueOf(content).startsWith("SQLite format 3");
                }
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSqlite;
    }

    /**
     * Timestamps increase by one per statement: starting at T, the four entries get T, T+1, T+2
     * and T+3.
     */
    private static List<Entry> buildSampleRows(String database) {
        List<Entry> entryList = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        Entry entry;
        for (String query : sampleQueries) {
            entry = new Entry();
            entry.setAlias(database);
            entry.setDisplay(query);
            entry.setLimit(currentTime);
            entry.setVersion(currentTime);
            entryList.add(entry);
            currentTime++; // Keeps the timestamp of each entry distinct
        }
        return entryList;
    }

    /**
     * Saves the sample query entries for the given database path to Realm.
     */
    private static void importSampleRows(String dbName) {
        // The transaction runs off the calling thread, so getDemoDbPath returns before the entries
        // are saved.
        Realm.getDefaultInstance().executeTransactionAsync(realm -> DemoDatabase.insertSampleRows(dbName, realm));
    }
}
