package com.ralberia.sqliteprime.sections.query_creation;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.activity.BaseActivity;
import com.ralberia.sqliteprime.adapters.SelectColumnsAdapter;
import com.ralberia.sqliteprime.types.SqlKeyword;
import com.ralberia.sqliteprime.types.SymbolType;
import com.ralberia.sqliteprime.exceptions.MessageException;
import com.ralberia.sqliteprime.dialog.InsertColumnsDialogFragment;
import com.ralberia.sqliteprime.dialog.InsertTablesDialogFragment;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.Entry;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.sections.view_data.ManagerActivity;
import com.ralberia.sqliteprime.sections.view_data.QueryContract;
import com.ralberia.sqliteprime.wiring.SectionRegistry;
import com.nononsenseapps.filepicker.FilePickerActivity;

import io.realm.Realm;
import io.realm.RealmAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.InputMismatchException;
import java.util.List;

/**
 * Implements the short and long clicks of the editor keys, the selection callbacks of the
 * insert-tables and insert-columns dialogs, and the view side of QueryContract, whose presenter
 * arrives through setPresenter and is started in onResume and stopped in onPause.
 */
public class QueryActivity extends BaseActivity
        implements View.OnClickListener,
        View.OnLongClickListener,
        InsertColumnsDialogFragment.ColumnSelectionListener,
        InsertTablesDialogFragment.TableSelectionListener,
        QueryContract.QueryView {

    /**
     * Taken from the DATABASE_INFO extra or replaced through showDatabase; sent on to
     * ManagerActivity and used as the alias of a new query.
     */
    private Database databaseInfo;
    /**
     * Entry being edited, from the query_sql extra for run and edit or built by createNewQuery;
     * executeQuery runs its display text, so saveQueryState must refresh it from the editor before
     * a run.
     */
    private Entry query;
    private EditText queryText;
    /**
     * One of the Action constants; readIntentExtras rejects null or any other value, so the switch
     * in applyQueryAction always matches a case.
     */
    private String queryAction;

    /**
     * Work deferred to onPostResume after a file pick or permission grant, so the SQL file runs
     * only once the activity is resumed; it runs once and is then cleared.
     */
    private Runnable pendingAction;

    /**
     * Path of the picked SQL file, normalised in onActivityResult and read later by the deferred
     * run.
     */
    private String filePath;

    /**
     * Request code for the file picker; onActivityResult ignores results carrying any other code.
     */
    private final int filePickRequestCode = 103;

    /**
     * One button per value of each enum, built in declaration order.
     */
    private final SqlKeyword[] statementTypes = SqlKeyword.values();
    private final SymbolType[] symbolTypes = SymbolType.values();
    private Realm realm;
    /**
     * Handle of the background save, kept so releaseRealm can cancel it if the activity stops
     * first.
     */
    private RealmAsyncTask subscription;
    private QueryContract.QueryPresenter presenter;

    private void clearQueryText() {
        queryText.setText("");
    }

    private boolean isReadStatement() {
        return query.getDisplay().toUpperCase().startsWith("SELECT") ||
                query.getDisplay().toUpperCase().startsWith("PRAGMA");
    }

    /**
     * Reopens Realm if onStop closed it, then saves in a background transaction; executeQuery is
     * the success callback, so the query runs only after the save commits.
     */
    private void subscribeToQuery() {
        if (realm.isClosed()) {
            openRealm();
        }

        subscription = realm.executeTransactionAsync(this::saveToRealm, this::executeQuery, null);
    }

    /**
     * Replaces the instance only when there is none or it is closed, so onResume and
     * subscribeToQuery can both call it without dropping an open instance.
     */
    private void openRealm() {
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }
    }

    /**
     * Cancels the background save if it is still pending, then closes the instance.
     */
    private void releaseRealm() {
        if (subscription != null && !subscription.isCancelled()) {
            subscription.cancel();
        }
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * Copies the editor text into the entry. The limit is set to the current time only on the
     * first save, while the version changes on every run; a first run at 1000 ms and a second at
     * 2000 ms leave limit 1000 and version 2000.
     */
    private void saveQueryState() {
        String display = queryText.getText().toString();
        query.setDisplay(display);
        long millis = System.currentTimeMillis();
        if (query.getLimit() == null) {
            query.setLimit(millis);
        }
        query.setVersion(millis);
    }

    /**
     * New entry tagged with the database name; its display text stays unset until the first run.
     */
    private void createNewQuery() {
        query = new Entry();
        query.setAlias(databaseInfo.getName());
    }

    /**
     * Empties the editor before picking, so that after a file run it shows only a failed
     * statement, if runSqlFile puts one there.
     */
    private void clearAndPickFile() {
        queryText.setText("");
        openFilePicker();
    }

    /**
     * Asks for a single pick with directory creation allowed; the result returns to
     * onActivityResult under filePickRequestCode.
     */
    private void openFilePicker() {
        Intent intent = new Intent(this, FilePickerActivity.class);
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        intent.putExtra("nononsense.intent.MODE", 0);

        startActivityForResult(intent, filePickRequestCode);
    }

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it requests it under
     * code 105 and returns false; the answer reaches onRequestPermissionsResult, which queues the
     * file run on a grant.
     */
    private boolean checkWritePermission() {

        int permissioncheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissioncheck != PackageManager.PERMISSION_GRANTED) {
            //Permission was not granted
            Log.d("QueryActivity", "onActivityResult -> permission wasn't already granted");

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    105);

            return false;
        } else {
            //permission was granted
            return true;
        }

    }

    /**
     * Both run the stored filePath and differ only in which callback queued them.
     */
    private void runSqlFileAfterGrant() {
        runSqlFile(filePath);
    }

    private void runSqlFileAfterPick() {
        runSqlFile(filePath);
    }

    /**
     * Each button carries its enum value as the view tag, set when the buttons are built, so the
     * cast matches the button's row.
     */
    private void insertSymbolFromView(View view) {
        SymbolType symbolType = (SymbolType) view.getTag();

        insertSymbol(symbolType);
    }

    private void insertStatementFromView(View view) {
        SqlKeyword symbolType = (SqlKeyword) view.getTag();

        insertStatement(symbolType);
    }

    /**
     * Inserts the keyword plus a trailing space at the cursor. Any keyword but SELECT gets a line
     * separator in front unless the cursor is at position 0 or right after a newline; with 'SELECT
     * *' and the cursor at 8, WHERE yields 'SELECT *', a line break, then 'WHERE '.
     */
    private void insertStatement(SqlKeyword sqlKeyword) {
        String statement = sqlKeyword.toString();

        String seperator = "";

        if (sqlKeyword != SqlKeyword.SELECT) {
            int cursorPos = queryText.getSelectionStart();
            int beforeCursorPos = cursorPos - 1;

            if (beforeCursorPos < 0) {

                // cursor is at the very start, no separator needed

            } else {
                // get char before cursor
                char c = queryText.getText().toString().charAt(beforeCursorPos);

                if (c != '\n') {
                    seperator = System.getProperty("line.separator");
                }
            }
        }

        queryText.getText().insert(queryText.getSelectionStart(), seperator + statement + " ");

    }

    /**
     * Inserts the symbol at the cursor with no spacing added.
     */
    private void insertSymbol(SymbolType symbolType) {

        String symbol = symbolType.toString();

        queryText.getText().insert(queryText.getSelectionStart(), symbol);
    }

    private void showQueryResults(SchemaObject table) {

        // SOURCE marks the data as query results for ManagerActivity; the database and result
        // table go with it as extras.
        Intent intent = new Intent(this, ManagerActivity.class);
        intent.putExtra("SOURCE", "type_query");
        intent.putExtra("DATABASE_INFO", databaseInfo);
        intent.putExtra("TABLE_INFO", table);
        startActivity(intent);

        // Only the run_query action closes the editor once the results show.
        if (!TextUtils.isEmpty(queryAction) && queryAction.equals(Action.RUN_QUERY)) {
            finish();
        }
    }

    /**
     * Runs inside the background transaction; insert-or-update by primary key means rerunning a
     * saved entry overwrites its stored row rather than adding one.
     */
    private void saveToRealm(Realm realmTx) {
        realmTx.copyToRealmOrUpdate(query);
    }

    private void moveCursorToEnd(EditText editText) {
        int sqlTextLength = editText.getText().length();
        editText.setSelection(sqlTextLength);
    }

    /**
     * Moves the cursor one word left for -1 or right for 1; any other value leaves it in place. A
     * space, newline, comma, semicolon, colon or closing parenthesis ends a word, and moving left
     * also stops at double and single quotes.
     */
    private void moveCursorByWord(int direction) {
        int startPos = queryText.getSelectionStart();

        int newPos = startPos;

        CharSequence cs = queryText.getText().toString();

        int maxLength = cs.length();
        boolean finished = false;

        if (direction == -1) {
            // Scans left from the character before the cursor and stops before the first
            // delimiter; in 'SELECT a, b' with the cursor at 11, the space at index 9 puts it at
            // 9.
            for (int i = startPos; i > 0; i--) {

                char c = cs.charAt(i - 1);

                if (c == ' ' || c == '\n' || c == ',' || c == ';' ||
                        c == ':' || c == ')' || c == '"' || c == '\'') {
                    finished = true;
                    newPos = i - 1;
                    break;
                }
                // A '(' right before the cursor is skipped; further back the cursor stops just
                // after it, so 'abcd(x' with the cursor at 6 lands at 5, between '(' and 'x'.
                if (c == '(') { //  abcd(x, yy, zz)

                    if (i == startPos) {
                        continue;
                    }

                    finished = true;
                    newPos = i;
                    break;
                }
            }
            // No delimiter found: jump to the start of the text.
            if (!finished) {
                newPos = 0;
            }
        } else if (direction == 1) {

            // Looks at the character after each position, so the one at the cursor is never a
            // stop; ending at length minus 2 keeps charAt(i + 1) in range.
            for (int i = startPos; i < maxLength - 1; i++) {

                char c = cs.charAt(i + 1);

                if (c == ' ' || c == '\n' || c == ',' || c == ';' ||
                        c == ':' || c == ')') {
                    finished = true;
                    newPos = i + 1;
                    break;
                }

                // In 'abcd(x' from position 0 the '(' is found with i = 3, so the cursor moves to
                // 5.
                if (c == '(') { //SELECT * FROM
                    finished = true;
                    newPos = i + 2; // because to get the next position we need to add one
                    // which means you need to 2 to get in front of the next character
                    break;
                }
            }
            // No delimiter ahead: jump to the end of the text.
            if (!finished) {
                newPos = maxLength;
            }
        }
        // Keeps the position within 0 to length, since setSelection throws on an index outside the
        // text.
        if (newPos < 0) {
            newPos = 0;
        } else if (newPos > maxLength) {
            newPos = maxLength;
        }

        queryText.setSelection(newPos);
    }

    /**
     * Imports the whole SQL file through the data loader and reports the result in the message
     * panel. On a MessageException the failed statement is put into the editor with the cursor at
     * its end and the error is shown in a dialog, so it can be corrected and run by hand.
     */
    private void runSqlFile(String sqlFilePath) {

        Log.i("QueryActivity", "sqlFilePath:" + sqlFilePath);

        sqlFilePath = StorageUtils.stripRootPrefix(sqlFilePath);

        File sqlFile = new File(sqlFilePath);

        // An unreadable file stops here with an error panel, before importDatabase is called.
        if (!sqlFile.canRead()) {

            showMessagePanel(getString(R.string.info_message_title_error) + ": ",
                    getString(R.string.error_message_cant_read_file),
                    StorageUtils.Status.ERROR,
                    null);

            return;
        }

        try {
            SectionRegistry.instance.dataLoader.importDatabase(sqlFile);

            showMessagePanel(getString(R.string.info_message_title_success) + ": ",
                    getString(R.string.info_message_query_statements_executed),
                    StorageUtils.Status.SUCCESS,
                    null);
        } catch (InputMismatchException e) {
            e.printStackTrace();

            showMessagePanel(getString(R.string.info_message_title_error) + ": ",
                    getString(R.string.info_message_input_mismatch),
                    StorageUtils.Status.ERROR,
                    null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            showMessagePanel(getString(R.string.info_message_title_error) + ": ",
                    getString(R.string.info_message_file_not_found),
                    StorageUtils.Status.ERROR,
                    null);
        } catch (MessageException e) {
            e.printStackTrace();
            queryText.setText(e.getFailedStatement());
            moveCursorToEnd(queryText);

            showMessageDialog(e.toString());
        }

    }

    /**
     * Run, backspace and both arrows take short clicks; backspace and the arrows also take long
     * clicks, handled in onLongClick.
     */
    private void setUpButtonListeners() {
        findViewById(R.id.btn_run_query).setOnClickListener(this);
        findViewById(R.id.btn_backspace).setOnClickListener(this);
        findViewById(R.id.btn_arrow_left).setOnClickListener(this);
        findViewById(R.id.btn_arrow_right).setOnClickListener(this);

        findViewById(R.id.btn_backspace).setOnLongClickListener(this);
        findViewById(R.id.btn_arrow_left).setOnLongClickListener(this);
        findViewById(R.id.btn_arrow_right).setOnLongClickListener(this);
    }

    private void initResources() {
        getResources();
    }

    /**
     * Must follow the lookup of queryText, since run and edit write the stored query into it.
     * run_query executes the stored display text at once, without the save the run button
     * performs.
     */
    private void applyQueryAction() {
        switch (queryAction) {
            case Action.NEW_QUERY: {
                createNewQuery();
                break;
            }
            case Action.RUN_QUERY: {
                loadQueryIntoEditor();
                executeQuery();
                break;
            }
            case Action.EDIT_QUERY: {
                loadQueryIntoEditor();
                break;
            }
        }
    }

    /**
     * Inflates one button per keyword, tagged with its value and sharing one listener, and appends
     * it in enum order.
     */
    private void buildStatementButtons() {
        LinearLayout statementsLayout = (LinearLayout) findViewById(R.id.statements_container);
        Button button;
        View.OnClickListener listener = (v) -> insertStatementFromView(v);

        for (SqlKeyword keyword : statementTypes) {
            button = (Button) getLayoutInflater().inflate(R.layout.query_statement_button,
                    statementsLayout, false);
            button.setText(keyword.toString());
            button.setTag(keyword);
            button.setOnClickListener(listener);
            statementsLayout.addView(button);
        }
    }

    /**
     * Same pattern as the keyword row, for symbols.
     */
    private void buildSymbolButtons() {
        LinearLayout symbolsLayout = (LinearLayout) findViewById(R.id.symbols_container);
        Button button;
        View.OnClickListener listener = (v) -> insertSymbolFromView(v);

        for (SymbolType symbolType : symbolTypes) {
            button = (Button) getLayoutInflater().inflate(R.layout.query_symbol_button,
                    symbolsLayout, false);
            button.setText(symbolType.toString());
            button.setTag(symbolType);
            button.setOnClickListener(listener);
            symbolsLayout.addView(button);
        }
    }

    /**
     * Returns false, so onCreate finishes, when there is no intent, no extras, no database, no
     * action or an unknown action. Run and edit rely on query_sql being present, since
     * applyQueryAction reads its display text at once.
     */
    private boolean readIntentExtras() {
        if (getIntent() == null) {
            return false;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            databaseInfo = (Database) extras.getSerializable("DATABASE_INFO");
            queryAction = extras.getString("QUERY_ACTION_TYPE");

            if (databaseInfo == null || queryAction == null) {
                return false;
            }

            switch (queryAction) {
                case Action.NEW_QUERY: {
                    break;
                }
                case Action.RUN_QUERY:
                case Action.EDIT_QUERY: {
                    query = (Entry) extras.getSerializable("query_sql");
                    break;
                }
                default: {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    private void loadQueryIntoEditor() {
        queryText.setText(query.getDisplay());
        moveCursorToEnd(queryText);
    }

    /**
     * Order matters: executeQuery reads the entry and not the editor, so the text has to be copied
     * in before the background save starts.
     */
    private void runQuery() {
        saveQueryState();
        subscribeToQuery();
    }

    /**
     * Deletes back to the nearest space or newline; one right before the cursor is skipped and
     * goes with the word. 'SELECT a ' with the cursor at 9 leaves 'SELECT '. With no such
     * character deletePos stays 0 and all text before the cursor is removed.
     */
    private void deleteWordBeforeCursor() {

        int cursorPos = queryText.getSelectionStart();
        int deletePos = 0;
        CharSequence cs = queryText.getText().toString();

        for (int i = cursorPos; i > 0; i--) {

            char c = cs.charAt(i - 1);

            if (c == ' ' || c == '\n') {

                if (i == cursorPos) {
                    continue;
                }
                deletePos = i;
                break;
            }
        }

        queryText.getEditableText().delete(deletePos, cursorPos);
    }

    /**
     * Focuses the editor with the cursor at the end, asking the window to keep the soft keyboard
     * hidden.
     */
    public void focusEditor(EditText editText) {
        editText.requestFocus();
        moveCursorToEnd(editText);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Replaces the database read from the intent extras.
     */
    @Override
    public void showDatabase(Database databaseInfo) {
        this.databaseInfo = databaseInfo;
    }

    @Override
    public void setPresenter(QueryContract.QueryPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Inserts at the cursor the checked column names of all selected tables, comma-separated and
     * optionally in parentheses. needComma spans tables, so id checked in one table and name in
     * another give '(id, name)'; with nothing checked and parentheses on, '()' is inserted.
     */
    @Override
    public void onInsertColumns(List<SelectColumnsAdapter.TableSelection> data,
                                boolean parentheses) {

        StringBuilder sb = new StringBuilder();

        if (parentheses) {
            sb.append("(");
        }

        boolean needComma = false;

        for (int i = 0; i < data.size(); i++) {

            SelectColumnsAdapter.TableSelection table = data.get(i);

            table.getTable().getName();

            for (int columnIndex = 0; columnIndex < table.getColumnCount(); columnIndex++) {

                if (table.isColumnChecked(columnIndex)) {

                    if (needComma) {
                        sb.append(", ");
                    }

                    needComma = true;

                    sb.append(table.getColumn(columnIndex).getName());
                }
            }
        }

        if (parentheses) {
            sb.append(")");
        }

        queryText.getText().insert(queryText.getSelectionStart(), sb.toString());
    }

    /**
     * Joins table names with ', ' and no comma after the last, so [users, orders] with parentheses
     * gives '(users, orders)'; an empty list inserts nothing, not even parentheses.
     */
    @Override
    public void onInsertTables(List<String> data, boolean parentheses) {
        StringBuilder sb = new StringBuilder();

        if (data.size() > 0) {
            if (parentheses) {
                sb.append("(");
            }

            int commaPos = data.size() - 1;
            String val;

            for (int i = 0, size = data.size(); i < size; i++) {

                val = data.get(i);

                sb.append(val);

                if (i != commaPos) {
                    sb.append(", ");
                }

            }

            if (parentheses) {
                sb.append(")");
            }

            queryText.getText().insert(queryText.getSelectionStart(), sb.toString());
        }
    }

    @Override
    public Database getDatabase() {
        return databaseInfo;
    }

    /**
     * Handles only a successful pick with the picker's code. The file isn't run here: with
     * permission held it is queued for onPostResume; otherwise checkWritePermission starts a
     * request and a grant queues it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("QueryActivity", "data:" + data);
        Log.i("QueryActivity", "REQUEST_PICK_DB_FILE:" + filePickRequestCode);
        Log.i("QueryActivity", "resultCode:" + resultCode);

        if (requestCode == filePickRequestCode && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = Uri.parse(data.getDataString());
                filePath = StorageUtils.normalizePath(uri.getPath());

                // after user selects file, check if we have permission to write
                boolean hasWritePermission = checkWritePermission();

                if (hasWritePermission) {
                    pendingAction = this::runSqlFileAfterPick;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_run_query: {
                runQuery();
                break;
            }
            case R.id.btn_backspace: {
                deleteWordBeforeCursor();
                break;
            }
            case R.id.btn_arrow_left: {
                moveCursorByWord(-1);
                break;
            }
            case R.id.btn_arrow_right: {
                moveCursorByWord(1);
                break;
            }
        }
    }

    /**
     * Binds the screen through SectionRegistry before reading extras; an incomplete intent
     * finishes the activity before any view is set up.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SectionRegistry.instance.bindQueryScreen(this, getIntent().getExtras(),
                savedInstanceState);

        if (!readIntentExtras()) {
            Log.e("QueryActivity", "QueryActivity is missing some extra data to work properly");
            finish();
            return;
        }

        setContentView(R.layout.activity_query);
        setupToolbar();

        queryText = (EditText) findViewById(R.id.query_text);

        setUpButtonListeners();
        buildStatementButtons();
        buildSymbolButtons();

        applyQueryAction();

        focusEditor(queryText);

        initResources();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.query_activity_menu, menu);
        return true;
    }

    /**
     * Long presses act on the whole text: clear it, jump to the start, jump to the end. Returning
     * true consumes the event, so no short click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backspace: {
                clearQueryText();
                break;
            }
            case R.id.btn_arrow_left: {
                queryText.setSelection(0);
                break;
            }
            case R.id.btn_arrow_right: {
                queryText.setSelection(queryText.length());
                break;
            }
        }

        return true;
    }

    /**
     * Each dialog is shown under its own tag; this activity implements their selection listeners,
     * onInsertTables and onInsertColumns.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.action_show_dialog_insert_tables: {
                InsertTablesDialogFragment dialogFragment = new InsertTablesDialogFragment();
                dialogFragment.show(getSupportFragmentManager(), "dialog-insert-tables");

                return true;
            }
            case R.id.action_show_dialog_insert_columns: {
                InsertColumnsDialogFragment dialogFragment = new InsertColumnsDialogFragment();
                dialogFragment.show(getSupportFragmentManager(), "dialog-insert-columns");

                return true;
            }
            case R.id.action_run_sql_from_file: {
                clearAndPickFile();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Paired with presenter.onStart in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        presenter.onStop();
    }

    /**
     * Deferred file work runs here because onActivityResult and onRequestPermissionsResult arrive
     * before the activity is resumed; clearing it afterwards makes it run once.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Handles only the code 105 request from checkWritePermission; an empty result array, as when
     * the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 105) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("QueryActivity", "onRequestPermissionsResult -> User Granted permission");

                pendingAction = this::runSqlFileAfterGrant;

            } else {
                Log.d("QueryActivity", "onRequestPermissionsResult -> User Denied permission");

                showLongToast(getString(R.string.error_message_user_denied_write_permission));
            }
        }
    }

    /**
     * Realm is opened before the presenter starts and stays open until onStop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        openRealm();
        presenter.onStart();
    }

    /**
     * Pairs with openRealm in onResume; subscribeToQuery reopens Realm if a run comes after the
     * close.
     */
    @Override
    protected void onStop() {
        super.onStop();
        releaseRealm();
    }

    /**
     * Runs the entry's saved text, not the live editor text; it is the save's success callback and
     * is also called directly for run_query. Empty text shows an info panel with a syntax help
     * link. A read with rows opens the results screen, a read with none reports zero records, and
     * other statements report success; a SQLiteException from either path goes to a dialog.
     */
    public void executeQuery() {

        dismissMessagePanel();

        String query = this.query.getDisplay();

        if (TextUtils.isEmpty(query)) {

            showMessagePanel(getString(R.string.info_message_title_info) + ": ",
                    getString(R.string.info_message_type_sql_query),
                    StorageUtils.Status.NEUTRAL,
                    new StorageUtils.MessageSpec("Basic SQLite Syntax ",
                            "https://www.tutorialspoint.com/sqlite/sqlite_syntax.htm"));

            return;
        }

        try {

            if (isReadStatement()) {

                SchemaObject result = SectionRegistry.instance.dataLoader.rawQuery(query);

                if (result.getRowCount() > 0) {
                    showQueryResults(result);
                } else {
                    showMessagePanel(getString(R.string.info_message_title_success) + ": ",
                            getString(
                                    R.string.info_message_query_returned_x_records,
                                    result.getRowCount()
                            ),
                            StorageUtils.Status.SUCCESS,
                            null);
                }
            } else {

                SectionRegistry.instance.dataLoader.executeSql(query);

                showMessagePanel(getString(R.string.info_message_title_success) + ": ",
                        getString(R.string.info_message_query_executed),
                        StorageUtils.Status.SUCCESS,
                        null);
            }
        } catch (SQLiteException error) {
            showMessageDialog(error.toString());
        }
    }

    /**
     * Values accepted in the QUERY_ACTION_TYPE extra.
     */
    private interface Action {

        String NEW_QUERY = "new_query";
        String RUN_QUERY = "run_query";
        String EDIT_QUERY = "edit_query";

    }
}
