/*
 * Keeps one process-wide copy of the table display settings, backed by the "settings"
 * SharedPreferences file. The first getInstance call builds the instance, and its constructor
 * reads the stored values once through loadPreferences. Later calls return that same object and
 * ignore the context they pass. Setters update the cached field and then write the value through
 * with apply, so getters answer from memory without reading storage again. A static helper also
 * removes a file or content URI prefix from a path.
 */
package com.ralberia.sqliteprime.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralberia.sqliteprime.R;

public class SettingsPrefs {

    /**
     * The single shared instance, created lazily inside the class lock in getInstance.
     */
    private static SettingsPrefs instance;
    private final Context context;


    final String FIELDS_WIDTH_KEY_PREFIX = "fields_width_";
    final String COL_SORT_KEY_PREFIX = "col_sort_";
    final String LIB_KEY_PREFIX = "lib_";
    final String ORDER_BY_FIELD_NAME_KEY = "order_by_field_name";
    final String ORDER_BY_FIELD_MODE_KEY = "order_by_field_mode";
    final String ORDER_BY_MULTIPLE_FIELDS_KEY = "order_by_multiple_fields";



    /**
     * Application context taken in the constructor; all resource and preference lookups go through
     * it.
     */
    private Context appContext;
    /**
     * Replaced on every loadPreferences call.
     */
    private SharedPreferences prefs;

    private int paginatedTextSize;
    private int paginatedTextPadding;
    private String lastDbPath;
    boolean appFirstLaunch;
    private int defaultFieldWidth;
    private int minFieldWidth;

    private boolean defaultEnabled = true;

    private String lastValue = "";
    private int pendingIndex = 0;

    /**
     * Private, so instances only come from getInstance; every stored value is read at once.
     */
    private SettingsPrefs(Context context) {
        this.context = context;
        appContext = context.getApplicationContext();
        loadPreferences();
    }

    // Getter
    public static SettingsPrefs getInstance(Context context) {
        // Locking on the class object makes the null check and the creation one step, so two
        // threads making their first call together cannot build two instances.
        synchronized (SettingsPrefs.class) {
            if (instance == null) {
                Log.i("SingletonPref", "+++++++++++++++++");
                Log.i("SingletonPref", "new SingletonPref");
                Log.i("SingletonPref", "+++++++++++++++++");
                instance = new SettingsPrefs(context);
            }
            return instance;
        }
    }

    public static String stripFilePrefix(String filePath) {
        if (filePath.startsWith("file:")) {
            int startAt = filePath.indexOf("//");
            return filePath.substring(startAt + 2);
        } else if (filePath.startsWith("content:")) {
            int startAt = filePath.indexOf(".files");
            return filePath.substring(startAt + 6);
        }
        return filePath;
    }

    public void loadPreferences() {
        prefs = getPrefs();

        // Defaults to true when the key has never been written.
        appFirstLaunch = prefs.getBoolean("app_first_launch", true);

        // The resource integers are used only when the matching keys are absent.
        int defaultTableTextSize = appContext.getResources().getInteger(R.integer.table_text_size_default);
        int defaultTableTextPadding = appContext.getResources().getInteger(R.integer.table_text_padding_default);
        paginatedTextSize = prefs.getInt("paginated_table_text_size", defaultTableTextSize);
        paginatedTextPadding = prefs.getInt("paginated_table_text_padding", defaultTableTextPadding);
        lastDbPath = prefs.getString("last_db_path", "");

        Log.d("SingletonPref", "loadPreferences -> defaultTableTextSize: " + defaultTableTextSize);
        Log.d("SingletonPref", "loadPreferences -> defaultTableTextPadding: " + defaultTableTextPadding);
        Log.d("SingletonPref", "loadPreferences -> mPaginatedTableTextSize: " + paginatedTextSize);
        Log.d("SingletonPref", "loadPreferences -> mPaginatedTableTextPadding: " + paginatedTextPadding);

        // getDimension gives pixels for the current display; the cast drops the fraction.
        defaultFieldWidth = (int) appContext.getResources().getDimension(R.dimen.tab_field_width_default);
        minFieldWidth = (int) appContext.getResources().getDimension(R.dimen.tab_field_width_minimum);
    }


    //Setters

    public void setPaginatedTextSize(int mPaginatedTextSize) {
        this.paginatedTextSize = mPaginatedTextSize;
        saveInt("paginated_table_text_size", mPaginatedTextSize);
    }



    /**
     * Each call opens a fresh editor; apply updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    public void saveInt(String key, int value) {
        getEditor().putInt(key, value).apply();
    }


    /**
     * Uses the same "settings" file as getPrefs, so values saved here are read back by
     * loadPreferences.
     */
    public android.content.SharedPreferences.Editor getEditor() {
        return appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
    }

    public void setPaginatedTextPadding(int mPaginatedTextPadding) {
        this.paginatedTextPadding = mPaginatedTextPadding;
        saveInt("paginated_table_text_padding", mPaginatedTextPadding);
    }

    public SharedPreferences getPrefs() {
        return appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }


    //Getters

    public int getPaginatedTextSize() {
        return paginatedTextSize;
    }

    public int getPaginatedTextPadding() {
        return paginatedTextPadding;
    }


}
