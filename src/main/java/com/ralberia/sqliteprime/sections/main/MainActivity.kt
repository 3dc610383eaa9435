/*
 * Runs the app's start screen: it shows the menu and opens a SQLite database chosen from an
 * incoming intent, the file picker, the demo, the last used path, or a broadcast from a copy or
 * root step. Every route ends in openDatabase, which checks storage permission, tests the file and
 * its -journal, -wal and -shm files for writability, then either loads it through DatabaseLoader
 * and starts DatabaseActivity, asks RootRequestService for root access, or shows an error dialog.
 * Work that starts in onCreate, onNewIntent, onActivityResult or onRequestPermissionsResult is
 * stored in mPendingAction and runs in onPostResume. The fields dbPath, finishOnOpen and
 * permissionRequested carry state across these steps and the two local broadcast receivers.
 */
package com.ralberia.sqliteprime.sections.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteReadOnlyDatabaseException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.ralberia.sqliteprime.R
import com.ralberia.sqliteprime.activity.AppsActivity
import com.ralberia.sqliteprime.activity.BaseActivity
import com.ralberia.sqliteprime.activity.NewDatabaseActivity
import com.ralberia.sqliteprime.activity.SettingsActivity
import com.ralberia.sqliteprime.wiring.DatabaseLoader
import com.ralberia.sqliteprime.dialog.ErrorDialogFragment.ErrorDialogListener
import com.ralberia.sqliteprime.other.DemoDatabase
import com.ralberia.sqliteprime.other.StorageUtils
import com.ralberia.sqliteprime.root.RootRequestService
import com.ralberia.sqliteprime.schema.Database
import com.ralberia.sqliteprime.sections.about.AboutActivity
import com.ralberia.sqliteprime.sections.view_database.DatabaseActivity
import com.nononsenseapps.filepicker.FilePickerActivity
import io.reactivex.functions.Consumer
import java.io.File

class MainActivity : BaseActivity(), ErrorDialogListener {

    /**
     * Request code given to the file picker; onActivityResult acts only on results carrying it.
     */
    private val pickDatabaseRequestCode = 101
    private var drawerLayout: DrawerLayout? = null
    /**
     * Path being opened. Each entry point sets it before calling openDatabase, because
     * openDatabase saves this field, not its argument, as the last path and passes it to
     * DatabaseLoader; the permission and root callbacks reopen it.
     */
    private var dbPath: String? = null
    /**
     * The journal-deleting retry in openDatabase runs only while this is 0, and the retry raises
     * it to 1.
     */
    private var readOnlyRetryCount: Int = 0
    /**
     * True when the database came from an external intent. After DatabaseActivity starts, this
     * activity then finishes. Its negation becomes finishViewsOnClose for every error dialog.
     */
    private var finishOnOpen = false
    /**
     * Deferred work that onPostResume runs once and then clears; a later assignment before resume
     * replaces an earlier one.
     */
    private var mPendingAction: Runnable? = null

    /**
     * Non-null only while registered; the null checks in the register and unregister methods rely
     * on this to avoid double registration.
     */
    private var changePermissionReceiver: ChangePermissionReceiver? = null
    private var dbCopyReceiver: DbCopyReceiver? = null
    /**
     * Set when root access has been requested for a non-storage path. If the path is still not
     * writable on the next attempt, an error is shown instead of asking again. Every other outcome
     * of openDatabase clears it.
     */
    private var permissionRequested = false
    private var lastDbPath: String? = null
    /**
     * Read before loadPreferences writes false, so it is true only during the very first onStart.
     */
    private var firstLaunch: Boolean = false
    /**
     * Created in loadPreferences during onStart; saveLastDbPath dereferences it with !!, so
     * openDatabase must not run before the first onStart.
     */
    private var prefsEditor: SharedPreferences.Editor? = null

    /**
     * True if either side of the drawer is open; false when the layout has no drawer.
     */
    private val isDrawerOpen: Boolean
        get() = drawerLayout != null && (drawerLayout!!.isDrawerOpen(Gravity.START) || drawerLayout!!.isDrawerOpen(Gravity.END))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val setContentViewInterval = System.currentTimeMillis()
        setContentView(R.layout.activity_main)
        StorageUtils.logDuration(TAG, setContentViewInterval)
        drawerLayout = findViewById(R.id.drawer_layout)

        // Only queues the open for onPostResume or shows the menu; nothing is opened before the
        // activity resumes.
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // loadPreferences must run before applyDemoColors, which reads the firstLaunch value it
        // sets.
        loadPreferences()
        applyDemoColors()
        // Registered on every start and removed in onStop, so copy results are received only while
        // the activity is visible.
        registerDbCopyReceiver()
    }

    private fun closeDrawer() {
        drawerLayout!!.closeDrawers()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceivers()
    }

    /**
     * Registered only when root access is about to be requested, not in onStart.
     */
    private fun registerPermissionReceiver() {
        if (changePermissionReceiver == null) {
            changePermissionReceiver = ChangePermissionReceiver()
            // The action must equal the one ChangePermissionReceiver.onReceive checks, or every
            // broadcast is rejected there.
            val changePermissionFilter = IntentFilter("ACTION_CHANGE_FILE_PERMISSION")
            LocalBroadcastManager.getInstance(this).registerReceiver(changePermissionReceiver!!, changePermissionFilter)
        }
    }

    private fun registerDbCopyReceiver() {
        if (dbCopyReceiver == null) {
            dbCopyReceiver = DbCopyReceiver()
            // Gives the receiver a reference to this activity so it can set dbPath and call
            // openDatabase or showErrorDialog.
            dbCopyReceiver!!.activity = this
            val dbCopyFilter = IntentFilter("ACTION_WRITE_DB_URI_DATA_TO_DB_FILE")
            LocalBroadcastManager.getInstance(this).registerReceiver(dbCopyReceiver!!, dbCopyFilter)
        }
    }

    /**
     * Nulling each field after unregistering lets the register methods create and register fresh
     * receivers next time.
     */
    private fun unregisterReceivers() {
        if (changePermissionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(changePermissionReceiver!!)
            changePermissionReceiver = null
        }

        if (dbCopyReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dbCopyReceiver!!)
            dbCopyReceiver = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // openUri reads the grant flags from the activity's intent, so it becomes this one.
        setIntent(intent)

        // Clears any error left from the previous database before the new intent is handled.
        dismissErrorDialog()
        handleIntent(intent)
    }

    private fun launchDatabaseActivity(databaseInfo: Database) {
        val intent = Intent(this, DatabaseActivity::class.java)

        intent.putExtra("DATABASE_INFO", databaseInfo)

        // With a drawer open, the drawer closes and the start is delayed 250 ms; this branch adds
        // no NEW_TASK flag and never finishes the activity.
        if (isDrawerOpen) {
            closeDrawer()

            Handler().postDelayed({ startActivity(intent) }, 250)

        } else {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            startActivity(intent)

            // True for databases from an external intent or openDatabaseWithFlag(..., true), so
            // back from DatabaseActivity does not return to this menu.
            if (finishOnOpen) {
                finish()
            }
        }
    }

    private fun handleIntent(intent: Intent) {
        if (StorageUtils.hasDatabaseSource(intent)) {
            val dbUri = StorageUtils.getDatabaseUri(intent)
            // Marks the open as external, so the activity finishes once DatabaseActivity starts
            // and error dialogs are told not to finish views.
            this.finishOnOpen = true

            mPendingAction = Runnable { openUri(dbUri) }
        } else {
            showMenu()
        }
    }

    private fun showLastDatabase(lastDbPath: String?) {
        val databaseContainer = findViewById<ViewGroup>(R.id.container_open_last_db)!!
        // A null or empty path hides the row; otherwise only the file name is shown, not the full
        // path.
        if (!TextUtils.isEmpty(lastDbPath)) {
            databaseContainer.visibility = View.VISIBLE

            val dbName = databaseContainer.findViewById<TextView>(R.id.last_db_name)!!

            dbName.text = StorageUtils.getFileName(lastDbPath)

        } else {
            databaseContainer.visibility = View.GONE
        }
    }

    private fun saveLastDbPath(databaseFullPath: String?) {
        prefsEditor!!.putString("LAST_DB_PATH", databaseFullPath)
        // apply writes asynchronously; the path is used again only on the next loadPreferences.
        prefsEditor!!.apply()
    }

    private fun requestRootAccess(path: String) {
        val intent = Intent(this, RootRequestService::class.java)

        // Same action as ChangePermissionReceiver listens for; the service's reply is expected as
        // that broadcast.
        intent.action = "ACTION_CHANGE_FILE_PERMISSION"
        intent.putExtra("FILE_PATH", path)

        startService(intent)
    }

    private fun deleteJournal(dbPath: String): Boolean {
        // For "/data/x/app.db" this targets "/data/x/app.db-journal"; delete returns false when
        // the file is missing or cannot be removed.
        val journalFile = File("$dbPath-journal")

        return journalFile.delete()
    }

    private fun loadPreferences() {
        val prefs = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)

        // Same "SETTINGS" file as prefs, so the first-launch flag and last path share one store.
        prefsEditor = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()

        firstLaunch = prefs.getBoolean("APP_FIRST_LAUNCH", true)

        //Define that the app isn't a first launch anymore
        prefsEditor!!.putBoolean("APP_FIRST_LAUNCH", false)
        prefsEditor!!.apply()

        // Null when no database has been opened yet, which hides the last-database row.
        lastDbPath = prefs.getString("LAST_DB_PATH", null)

        showLastDatabase(lastDbPath)
    }

    private fun showMenu() {
        val menuScrollView = findViewById<View>(R.id.menu_scroll_view)!!
        menuScrollView.visibility = View.VISIBLE

        val footerView = findViewById<View>(R.id.footer)!!
        footerView.visibility = View.VISIBLE
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun openAbout() {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    private fun openDemoDatabase() {
        val demoDbPath = DemoDatabase.getDemoDbPath(this)

        // Demo opens keep this activity alive after DatabaseActivity starts.
        this.finishOnOpen = false
        this.dbPath = demoDbPath

        openDatabase(demoDbPath)
    }

    private fun onOpenDbClick() {
        launchFilePicker()
    }

    private fun launchFilePicker() {
        val intent = Intent(this@MainActivity, FilePickerActivity::class.java)

        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)
        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true)
        // One file only, with folder creation allowed; the chosen file comes back through
        // onActivityResult with pickDatabaseRequestCode.
        intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE)

        startActivityForResult(intent, pickDatabaseRequestCode)
    }

    private fun applyDemoColors() {
        // Only recolors on the first launch; the layout's own colors apply otherwise.
        if (firstLaunch) {
            val openDemoDbTitle = findViewById<TextView>(R.id.btn_open_demo_db_title)!!
            openDemoDbTitle.setTextColor(resources.getColor(R.color.accent_light))

            val openDemoDbIcon = findViewById<ImageView>(R.id.btn_open_demo_db_icon)!!
            openDemoDbIcon.setColorFilter(resources.getColor(R.color.accent_light))
        }
    }

    fun openUri(dbUri: Uri?) {
        val tempIntent = intent
        // Keeps only the read and write grant bits of the current intent, which onNewIntent
        // replaces via setIntent, so the bits match the URI being opened.
        val intentFlags = tempIntent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        if (Build.VERSION.SDK_INT >= 19) {
            try {
                // On API 19 and up the grant is made persistent; a SecurityException is ignored
                // and the open continues without it.
                contentResolver.takePersistableUriPermission(dbUri!!, intentFlags)
            } catch (e: SecurityException) {
            }

        }

        this.dbPath = dbUri?.path

        openDatabase(dbPath)
    }

    /**
     * Lets other classes open a path while choosing whether this activity finishes afterwards.
     */
    fun openDatabaseWithFlag(dbPath: String, finishOnOpen: Boolean) {
        this.finishOnOpen = finishOnOpen
        this.dbPath = dbPath

        openDatabase(dbPath)
    }

    fun openDatabase(dbFullName: String?) {
        if (dbFullName == null) {
            showErrorDialog(
                  "Couldn't open the database because an error occurred.", false)
            return
        }

        // Saves the dbPath field, which callers set beforehand, rather than dbFullName.
        saveLastDbPath(dbPath)

        val finishViewsOnClose = !finishOnOpen

        // Without storage permission the open stops here; a permission result with request code
        // 105 later reopens dbPath from onPostResume.
        if (!StorageUtils.hasStoragePermission(this)) {
            StorageUtils.requestStoragePermission(this)
            return
        }

        val normalizedPath = StorageUtils.normalizePath(dbFullName)

        DatabaseLoader.setDatabasePath(dbPath)

        val generalErrorMessage = "Error: Can't open the database: \n"

        try {
            // Document provider paths are rejected before any file checks.
            val hasDocumentProviderPath = StorageUtils.isDocumentPath(normalizedPath)

            if (hasDocumentProviderPath) {
                showErrorDialog("Error: Opening files from Document Provider is not yet supported. " +
                                "In case this is a database located on your phone try opening it from your preferred File Manager by choosing Open with and select SqlitePrime."
                        , finishViewsOnClose)

                return
            }

            // The database's side files; any that exists but cannot be written sends the path to
            // the root or error branches even when the main file is writable.
            val journalFile = File(normalizedPath + "-journal")
            val walFile = File(normalizedPath + "-wal")
            val shmFile = File(normalizedPath + "-shm")

            val hasReadOnlyJournal = journalFile.exists() && !journalFile.canWrite()
            val hasReadOnlyWal = walFile.exists() && !walFile.canWrite()
            val hasReadOnlyShm = shmFile.exists() && !shmFile.canWrite()

            if (StorageUtils.isWritableFile(normalizedPath) && !hasReadOnlyJournal && !hasReadOnlyWal && !hasReadOnlyShm) {
                // Files without a SQLite header get the corrupt, not-a-database or encrypted error
                // instead of being loaded.
                val hasSqliteHeaderOnStart = DemoDatabase.isSqliteFile(normalizedPath)

                permissionRequested = false

                if (hasSqliteHeaderOnStart) {
                    // A null result from the loader is treated as a permission problem and shown
                    // with the SD card hint.
                    DatabaseLoader.loadDatabase(normalizedPath, Consumer<Database?> { databaseInfo ->
                        if (databaseInfo != null) {
                            launchDatabaseActivity(databaseInfo)
                        } else {
                            Log.i(TAG, "Error 1: Can't open db: " + normalizedPath +
                                            "\nDon't have enough permission. " +
                                            "In case you're trying to open a database from SD Card it's not yet supported. " +
                                            "You can move the database to internal memory and retry again."
                            )
                            showErrorDialog("Error: Can't open database:\n" + normalizedPath +
                                            "\nDon't have enough permission. " +
                                            "Remember that opening a database from SD Card is not yet supported. " +
                                            "You can move the database to internal memory and retry again."
                                    , finishViewsOnClose)
                        }
                    })

                    return
                } else {
                    showErrorDialog("Error: Corrupt database file or the file is not a database or the database is encrypted:\n" + normalizedPath
                            , finishViewsOnClose)
                    permissionRequested = false

                    return
                }
            } else if (StorageUtils.isNotStoragePath(normalizedPath)) {
                if (!permissionRequested) {
                    permissionRequested = true

                    //Register the Receiver before asking the User's root permission.
                    //By doing so we ensure we don't miss the Broadcast that's sent by the "RootRequestService"
                    registerPermissionReceiver()
                    requestRootAccess(normalizedPath)
                } else {
                    permissionRequested = false

                    showErrorDialog(
                            "Error: Can't open the database. Don't have enough permission. " +
                                    "If you already granted Root access then just try to reopen the database. " +
                                    "Contact the support in case the problem persists."
                            , finishViewsOnClose)
                }

                return
            } else {
                showErrorDialog("Error: Can't open the database. Don't have enough permission or the the file doesn't exist:\n" + normalizedPath +
                        "\nIn case this is a database located on your phone try opening it from your preferred File Manager by choosing Open with and select SqlitePrime."
                        , finishViewsOnClose)

                permissionRequested = false
                return
            }
        } catch (e: SQLiteReadOnlyDatabaseException) {
            permissionRequested = false

            // Retry once after removing the journal file
            if (readOnlyRetryCount == 0) {
                readOnlyRetryCount++

                try {
                    if (deleteJournal(normalizedPath)) {
                        // Retries with the normalized path; readOnlyRetryCount is now 1, so a
                        // second read-only failure skips this retry and shows the general error.
                        openDatabase(normalizedPath)

                        return
                    } else {
                        showErrorDialog("Error: Read only database. Couldn't acquire write permission: \n" + normalizedPath
                                , finishViewsOnClose)

                        return
                    }
                } catch (io: SecurityException) {
                    // fall back to the generic error message
                }

            }

            showErrorDialog(generalErrorMessage + normalizedPath, finishViewsOnClose)

            return

        } catch (e: SQLiteDatabaseCorruptException) {
            permissionRequested = false

            Log.e(TAG, "loadDatabase() error opening uri: ${dbFullName!!}", e)

            showErrorDialog("Error: Corrupt database file or the file is not a database: \n" + normalizedPath, finishViewsOnClose)

            return

        } catch (e: SQLiteException) {
            permissionRequested = false

            Log.e(TAG, "loadDatabase() error opening uri: ${dbFullName!!}", e)

            // An exact match on this message picks the write-mode text; any other SQLiteException
            // message gets the general error.
            showErrorDialog(if (e.message != "not an error (code 0): Could not open the database in read/write mode")
                generalErrorMessage + normalizedPath
            else
                "Error: Can't open the database in write mode: \n" + normalizedPath, finishViewsOnClose)

            return

        }
    }

    override fun onPostResume() {
        super.onPostResume()

        // Runs the queued open or error after resume, when dialogs and new activities can be
        // shown, and clears it so it runs only once.
        if (mPendingAction != null) {
            mPendingAction!!.run()
            mPendingAction = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult xxx")

        if (requestCode == pickDatabaseRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return

                // Deferred to onPostResume; picker results always keep this activity alive after
                // the database opens.
                mPendingAction = Runnable {
                    finishOnOpen = false

                    // A result without a URI does nothing.
                    if (data.data != null) {
                        val dbUri = data.data!!
                        val dbPath = dbUri.path

                        Log.d(TAG, "onActivityResult -> dbUri: $dbUri")
                        Log.d(TAG, "onActivityResult -> dbPath: $dbPath")

                        Toast.makeText(this@MainActivity, dbPath, Toast.LENGTH_LONG).show()

                        openUri(dbUri)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when no drawer is open.
        if (isDrawerOpen) {
            closeDrawer()

            return
        }

        super.onBackPressed()
    }

    fun onButtonClick(view: View) {
        // Only the installed-apps and new-database buttons set this; every other handled id
        // returns before the start below, and unknown ids do nothing.
        var intent: Intent? = null

        when (view.id) {
            R.id.btn_about -> {
                openAbout()

                return
            }
            R.id.btn_history -> {
                drawerLayout!!.openDrawer(Gravity.END)

                return
            }
            R.id.btn_installed_apps_databases -> {
                intent = Intent(this, AppsActivity::class.java)
            }
            R.id.btn_open_db -> {
                onOpenDbClick()

                return
            }
            R.id.btn_open_demo_db -> {
                openDemoDatabase()

                return
            }
            R.id.btn_settings -> {
                openSettings()

                return
            }
            R.id.button_create_new_db -> {
                intent = Intent(this, NewDatabaseActivity::class.java)
            }

            R.id.container_open_last_db -> {
                // dbPath is set first because openDatabase saves and loads from that field.
                this.dbPath = lastDbPath
                openDatabase(lastDbPath)

                return
            }
        }

        if (intent != null) {
            startActivity(intent)
        }
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
        grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only request code 105 is handled; both outcomes are queued for onPostResume rather than
        // run here.
        if (requestCode == 105) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.d(TAG, "onRequestPermissionsResult -> User Granted permission")

                finishOnOpen = false
                mPendingAction = Runnable { openDatabase(dbPath) }

            } else {
                mPendingAction = Runnable {
                    // true finishes views when the dialog closes, unlike the finishViewsOnClose
                    // value openDatabase computes.
                    showErrorDialog("User denied Write Permission. \nThe user must grant the Write Permission in order to open a database file.", true)
                }

                Log.d(TAG, "onRequestPermissionsResult -> User Denied permission")
            }
        }
    }

    /**
     * Back in the error dialog closes this activity as well.
     */
    override fun onErrorDialogBackKeyPressed() {
        Log.d(TAG, "onErrorDialogBackKeyPressed")

        finish()
    }

    /**
     * Handles the reply to requestRootAccess. When root was granted it reopens dbPath;
     * permissionRequested is still true then, so a file that stays unwritable ends in an error
     * instead of another request.
     */
    private inner class ChangePermissionReceiver : BroadcastReceiver() {
        private val tag = "ChangePermissionReceive"

        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || intent.action != "ACTION_CHANGE_FILE_PERMISSION") {
                Log.e(tag, "Intent missing info")

                return
            }

            val userIsRoot = if (intent.extras != null) intent.extras!!.getBoolean("USER_IS_ROOT", false) else null

            if (!userIsRoot!!) {
                showErrorDialog("This device is not rooted or root permissions was not granted. Only rooted devices have the ability to open app databases.", true)

            } else {
                openDatabase(dbPath)
            }
        }
    }

    /**
     * Receives the result of copying a URI's data into a database file. On success it stores the
     * copied path as dbPath and opens it; otherwise it shows the root error with any details.
     */
    private inner class DbCopyReceiver : BroadcastReceiver() {
        var activity: MainActivity? = null
        private var tag: String? = null

        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || intent.action != "ACTION_WRITE_DB_URI_DATA_TO_DB_FILE") {
                Log.e(tag, "Intent missing info")

                return
            }

            val dbSuccessfullyCopied = if (intent.extras != null) intent.extras!!.getBoolean("DB_SUCCESSFULLY_COPIED", false) else null
            val dbPath = if (intent.extras != null) intent.extras!!.getString("DB_PATH", null) else null

            // Opens only when the copy is flagged successful and a path is present.
            if (dbSuccessfullyCopied!! && dbPath != null) {
                activity!!.dbPath = dbPath
                Log.d(tag, "mDbFileUri: " + activity!!.dbPath)
                activity!!.openDatabase(dbPath)

            } else {
                // Falls back to "No additional info" when the extras have no error message.
                val errorDetails = if (intent.extras != null) intent.extras!!.getString("ERROR_MESSAGE", "No additional info") else null

                activity!!.showErrorDialog("This device is not rooted or root permissions was not granted. Only rooted devices have the ability to open app databases.\n Details: " + errorDetails, true)
            }
        }
    }

    companion object {
        private val TAG = "MainActivity"
    }
}
