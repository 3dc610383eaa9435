/*
 * Shows the databases of the app package passed in the PACKAGE_INFO extra, found by asking a root
 * service. onCreate registers a local broadcast receiver and then starts RootRequestService with
 * the package's data directory. The reply broadcast carries a root flag and the list of databases.
 * The receiver sorts the list and gives it to the adapter, or shows a non-cancelable error dialog.
 * Each row can open its database in MainActivity or, through a popup menu, delete the database
 * file. onStop unregisters the receiver and stops the service; onRestart registers it again and
 * reloads only if no databases were received.
 */
package com.ralberia.sqliteprime.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.adapters.DatabaseListAdapter;
import com.ralberia.sqliteprime.dialog.ErrorDialogFragment;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.root.RootRequestService;
import com.ralberia.sqliteprime.schema.Item;
import com.ralberia.sqliteprime.sections.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackageInfoActivity extends BaseActivity
        implements PopupMenu.OnMenuItemClickListener, DatabaseListAdapter.DatabaseViewHolder.DatabaseActionListener,
        ErrorDialogFragment.ErrorDialogListener {

    private RecyclerView recyclerView;

    private DatabaseListAdapter adapter;

    private PackageManager packageManager;

    private DatabasesReceiver databasesReceiver;

    private String packageName;

    /**
     * Starts empty and is replaced by the list that arrives in the broadcast. The same list object
     * is handed to the adapter, and deleteDatabaseFile removes entries from it by index.
     */
    private List<Item> databases = Collections.emptyList();

    /**
     * Holds -1 until a row's menu is opened. The delete action reads it, so onItemMenu must
     * run first.
     */
    private int selectedPosition = -1;

    /**
     * Only the delete action is handled; any other item returns false. The chosen Item's sort key
     * is used as the path of the database file.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_database:
                Item databaseItem = databases.get(selectedPosition);
                File databaseToDeleteFile = new File(databaseItem.getSortKey());
                deleteDatabaseFile(databaseToDeleteFile);
                return true;
            default:
                return false;
        }
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps MainActivity out of the back stack once the user leaves it.
     * The item's sort key is passed as DATABASE_PATH.
     */
    @Override
    public void onOpenItem(int position) {
        Item item = databases.get(position);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("DATABASE_PATH", item.getSortKey());
        startActivity(intent);
    }

    /**
     * Stores the position for onMenuItemClick, then anchors the popup to that row's menu button.
     */
    @Override
    public void onItemMenu(int position) {
        selectedPosition = position;
        View itemView = recyclerView.getLayoutManager().findViewByPosition(position);
        View menuBtn = itemView.findViewById(R.id.btn_show_item_menu);
        showItemPopupMenu(menuBtn);
    }

    private class DatabasesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no action or no extras are logged and ignored.
            if (intent == null || intent.getAction() == null || intent.getExtras() == null) {
                Log.e("PackageDatabasesReceive", "Intent missing info");
                return;
            }

            if (intent.getAction().equals("ACTION_CHANGE_DIRECTORY_PERMISSION_AND_GET_PACKAGE_DATABASES")) {
                Bundle extras = intent.getExtras();
                int msgResId;
                if (extras.getBoolean("USER_IS_ROOT", false)) {
                    // The serializable extra is cast to ArrayList<Item>. A non-empty list is
                    // sorted by Item's natural order and reported to the adapter as inserted
                    // starting at position 0. A null or empty list falls through to the "not
                    // found" error.
                    databases = (ArrayList<Item>) extras.getSerializable("PACKAGE_DATABASES");
                    if (databases != null && databases.size() > 0) {
                        Collections.sort(databases);
                        adapter.setItems(databases);
                        adapter.notifyItemRangeInserted(0, databases.size());
                        return;
                    }
                    msgResId = R.string.error_databases_not_found;
                } else {
                    msgResId = R.string.error_device_not_rooted;
                }
                // The dialog is shown as non-cancelable. onErrorDialogBackKeyPressed responds by going
                // back.
                showErrorDialog(getString(msgResId), false);
            }
        }
    }

    /**
     * SQLiteDatabase.deleteDatabase removes the file along with its journal and related files. The
     * list and the adapter change only when it returns true, so a failed delete leaves the row in
     * place.
     */
    private void deleteDatabaseFile(File file) {
        if (SQLiteDatabase.deleteDatabase(file)) {
            databases.remove(selectedPosition);
            adapter.setItems(databases);
            adapter.notifyItemRemoved(selectedPosition);
        }
    }

    private void registerDatabasesReceiver() {
        // The null check prevents a second registration, for example when onRestart runs while the
        // receiver is still registered.
        if (databasesReceiver == null) {
            databasesReceiver = new DatabasesReceiver();
            IntentFilter intentFilter =
                    new IntentFilter("ACTION_CHANGE_DIRECTORY_PERMISSION_AND_GET_PACKAGE_DATABASES");
            LocalBroadcastManager.getInstance(this).registerReceiver(databasesReceiver, intentFilter);
        }
    }

    // Asks the root service to open up the package's data directory and list its databases.
    private void loadDatabases() {
        // Any earlier root request is stopped before a new one starts for the package's data
        // directory.
        stopRootService();
        String dataDir = StorageUtils.getAppDataPath(packageName);
        Intent rootIntent = new Intent(this, RootRequestService.class);
        rootIntent.setAction("ACTION_CHANGE_DIRECTORY_PERMISSION_AND_GET_PACKAGE_DATABASES");
        rootIntent.putExtra("ARG_DIRECTORY_PATH", dataDir);
        startService(rootIntent);
    }

    private void stopRootService() {
        Intent rootIntent = new Intent(this, RootRequestService.class);
        stopService(rootIntent);
    }

    private void unregisterDatabasesReceiver() {
        if (databasesReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(databasesReceiver);
            // Clearing the field lets registerDatabasesReceiver create and register a new receiver
            // the next time it is called.
            databasesReceiver = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no package to show, so the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }

        packageManager = getPackageManager();
        PackageInfo packageInfo = (PackageInfo) extras.getParcelable("PACKAGE_INFO");
        if (packageInfo != null) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            String appName = packageManager.getApplicationLabel(applicationInfo).toString();
            packageName = packageInfo.packageName;
            // The title and subtitle come from the package's label and its package name.
            getSupportActionBar().setTitle(appName);
            getSupportActionBar().setSubtitle(packageName);
            applicationInfo.loadIcon(packageManager);
        }
        Log.d("PackageInfoActivity", "onCreate");
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DatabaseListAdapter(this);
        recyclerView.setAdapter(adapter);

        // The receiver is registered before the service starts, so the reply cannot arrive while
        // nothing is listening.
        registerDatabasesReceiver();
        loadDatabases();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop dropped the receiver and the service, so a list that had not arrived yet is
        // asked for again.
        registerDatabasesReceiver();
        if (databases == null || databases.isEmpty()) {
            loadDatabases();
        }
    }

    /**
     * While the screen is stopped, no database broadcasts are received and the root request is
     * stopped; onRestart recovers both.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterDatabasesReceiver();
        stopRootService();
    }

    /**
     * The error dialogs shown by the receiver are non-cancelable, and this callback is how they
     * leave the screen.
     */
    @Override
    public void onErrorDialogBackKeyPressed() {
        onBackPressed();
    }

    /**
     * Clicks on the menu items go to onMenuItemClick, which uses the selectedPosition set by
     * onItemMenu.
     */
    public void showItemPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.databases_recycler_item_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }
}
