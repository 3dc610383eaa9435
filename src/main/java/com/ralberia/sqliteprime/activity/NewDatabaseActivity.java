/*
 * Creates a new, empty SQLite database file from a name the user types and a directory picked in a
 * file picker, then opens it in MainActivity. The create button launches the picker under request
 * code 105, and a successful result stores the directory Uri and calls createDatabase. Without
 * storage permission, createDatabase requests it, and a granted result under code 105 runs
 * createDatabase again with the directory already stored.
 */
package com.ralberia.sqliteprime.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.sections.main.MainActivity;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.io.IOException;

public class NewDatabaseActivity extends BaseActivity implements View.OnClickListener {

    private TextInputEditText databaseNameInput;
    /**
     * Set only from the picker result; createDatabase reads its path, so it must be set before any
     * call, including the retry after permission is granted.
     */
    private Uri directoryUri;

    /*
    Open main activity, passing through the database path to open
     */
    private void openMainActivity(String databasePath) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("DATABASE_PATH", databasePath);
        startActivity(intent);
    }

    /*
    Lets the user pick the directory for the new database once a name has been typed
     */
    private void pickDatabaseDirectory() {

        // The raw text is checked, so a name of only spaces passes; an empty name shows a hint and
        // opens no picker.
        if (!TextUtils.isEmpty(getDatabaseName())) {

            Intent intent = new Intent(this, FilePickerActivity.class);
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
            intent.putExtra("nononsense.intent.MODE", 1);

            // The result comes back in onActivityResult, which matches it by code 105.
            startActivityForResult(intent, 105);

        } else {

            showToast(getString(R.string.hint_type_database_name));
        }
    }

    /*
    Creates the database in the picked directory
     */
    private void createDatabase() {

        String errorMessage = null; //store error
        if (StorageUtils.hasStoragePermission(this)) { //check if has storage permission

            String databaseName = getDatabaseName(); //database name
            String path = directoryUri.getPath(); //SQLiteDatabase file path

            //create path
            String databasePath = path + File.separator + databaseName;
            // The target is the directory path, a separator, then the typed name with no extension
            // added; for example, directory /x/y and name test.db give /x/y/test.db, which is then
            // passed through StorageUtils.stripRootPrefix.
            databasePath = StorageUtils.stripRootPrefix(databasePath);
            Log.d("NewDatabaseActivity", "createDatabase -> Creating database: " + databasePath);

            try {

                // Only MEDIA_MOUNTED counts, so read-only storage goes to the error branch.
                if (isExternalStorageMounted()) { //check if external storage mounted

                    //create database
                    File file = new File(databasePath);
                    //noinspection ResultOfMethodCallIgnored
                    file.createNewFile();

                    // createNewFile returns false without an error when the file already exists,
                    // and CREATE_IF_NECESSARY opens an existing database at the path, so picking
                    // an existing file's name opens that file rather than replacing it.
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.CREATE_IF_NECESSARY, null);

                    //check if database has been successfully created
                    if (db != null) {

                        if (db.isOpen()) { //database was created

                            Log.d("NewDatabaseActivity", "createDatabase -> Database successfully created");
                            // Closed here; only the path is passed on to MainActivity.
                            db.close();
                        }
                    }

                    showLongToast("Database successfully created");
                    // Passes the final path, after stripRootPrefix, as DATABASE_PATH; finish then
                    // removes this screen from the back stack.
                    openMainActivity(databasePath); //open created database

                    finish(); //close activity

                } else {

                    //external storage not mounted
                    errorMessage = "Error: Couldn't write to external storage.";
                    showLongToast(errorMessage);
                }

            } catch (SQLiteException e) {

                //error creating database
                e.printStackTrace();
                // Raised by openDatabase when the file can't be opened or created as a database.
                errorMessage = "Error: Could't create database.";
                showLongToast(errorMessage);

            } catch (IOException e) {

                // Raised by createNewFile, for example when the directory does not exist or can't
                // be written.
                e.printStackTrace();
                errorMessage = "Error: Could't create a new file for the database.";
                showLongToast(errorMessage);
            }

        } else {

            // The answer arrives in onRequestPermissionsResult, which retries creation when it
            // comes back under code 105.
            StorageUtils.requestStoragePermission(this);
            errorMessage = "Error: Write permission is not granted.";
            showLongToast(errorMessage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or any other request code leaves directoryUri as it was and creates
        // nothing; the log lines below run for every result.
        if (requestCode == 105 && resultCode == RESULT_OK) {
            directoryUri = data.getData();
            createDatabase();
        }
        Log.i("NewDatabaseActivity", "data:" + data);
        Log.i("NewDatabaseActivity", "REQUEST_PICK_DB_DIRECTORY:105");
        Log.i("NewDatabaseActivity", "resultCode:" + resultCode);
        Log.i("NewDatabaseActivity", "mDbDirectoryUri:" + directoryUri);


        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {

        // Only the create button is handled; other view ids fall through.
        switch (v.getId()) {

            case R.id.btn_create_database:
                pickDatabaseDirectory();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_database);

        databaseNameInput = (TextInputEditText) findViewById(R.id.database_name_input);

        setupToolbar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 105 is handled; an empty grantResults array, which Android delivers when the
        // request is interrupted, counts as denied.
        if (requestCode == 105) {

            //check if permission was granted or not
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                //permission granted
                Log.d("NewDatabaseActivity", "onRequestPermissionsResult -> User Granted permission");
                createDatabase();

            } else {

                //permission denied
                Log.d("NewDatabaseActivity", "onRequestPermissionsResult -> User Denied permission");
                showLongToast("Error: User denied Write permission.");
            }
        }
    }

    /*
    Check if external storage is mounted or not
     */
    public boolean isExternalStorageMounted() {

        String externalStorageState = Environment.getExternalStorageState();

        // MEDIA_MOUNTED means readable and writable; MEDIA_MOUNTED_READ_ONLY and every other state
        // return false.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            return true;
        }

        return false;
    }

    /*
    Get database name
     */
    public String getDatabaseName() {

        // Returned untrimmed, exactly as typed.
        return databaseNameInput.getText().toString();
    }

}
