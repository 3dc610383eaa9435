/*
 * Builds a form for creating a table, where each added row describes one column, and hands the
 * result to a presenter. Rows are inflated from a layout and read by child position: 0 is the
 * delete button, 1 the name, 2 the type spinner, 3 to 6 the primary key, unique, not null and
 * autoincrement checkboxes, and 7 the default value. SectionRegistry supplies the presenter
 * through setPresenter during onCreate. The create button validates the rows, turns them into
 * Column objects, calls presenter.createTable and closes the screen with RESULT_OK. Layout change
 * listeners on three cells of each row keep the header cells as wide as those cells.
 */
package com.ralberia.sqliteprime.activity;

import android.app.Activity;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.types.ColumnAffinity;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.sections.view_data.CreateTableContract;
import com.ralberia.sqliteprime.wiring.SectionRegistry;

import java.util.ArrayList;
import java.util.List;

public class NewTableActivity extends BaseActivity implements View.OnClickListener,
        View.OnLayoutChangeListener, CreateTableContract.CreateTableView {

    private EditText tableNameInput;
    private TableLayout tableLayout;
    /**
     * The three column headers are resized in onLayoutChange. createTableButton is enabled only
     * while at least one row exists.
     */
    private View headerTable, columnNameHeader, columnTypeHeader, defaultValueHeader, createTableButton;

    /**
     * Shared by every type spinner. createTableFromRows reads a spinner's selected position as an
     * index into ColumnAffinity.values(), so the entries of this list are taken in enum order.
     */
    private ArrayAdapter<CharSequence> dataTypeAdapter;

    /**
     * Assigned by setPresenter when SectionRegistry binds the screen in onCreate.
     * createTableFromRows uses it without a null check.
     */
    private CreateTableContract.CreateTablePresenter presenter;

    /**
     * After a removal, the rows below move up one index, so each autoincrement checkbox tag is
     * rewritten to its row's new index. For example, when row 1 of three rows is removed, the old
     * row 2 moves to index 1 and its tag becomes 1. onAutoIncrementChanged passes this tag to
     * initRowDefaults, so an outdated tag would point at the wrong row or past the end of the
     * table.
     */
    private void removeRow(View row) {
        tableLayout.removeView(row);
        // Row indices shift after a removal; keep the autoincrement tags in step.
        for (int rowIndex = 0; rowIndex < tableLayout.getChildCount(); rowIndex++) {
            ((ViewGroup) tableLayout.getChildAt(rowIndex)).getChildAt(6).setTag(rowIndex);
        }
        updateCreateButtonState();
    }

    /**
     * Needs the view to already have layout params, which it has once it is attached to a parent.
     */
    private void setViewWidth(View v, int width) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.width = width;
        v.setLayoutParams(layoutParams);
    }

    // -100: table name missing, -200: a column name missing.
    private void showValidationError(int errorCode) {
        int messageId;
        switch (errorCode) {
            case -100: messageId = R.string.info_message_type_name_of_table; break;
            case -200: messageId = R.string.info_message_type_name_of_column; break;
            // Any other code shows nothing.
            default: return;
        }
        showToast(getString(messageId));
    }

    /**
     * The checkbox tag is the row index kept by addColumnRow and removeRow. Checking the box
     * resets that row to INTEGER and checks its primary key and unique boxes. Unchecking it
     * changes nothing.
     */
    private void onAutoIncrementChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            initRowDefaults((Integer) buttonView.getTag());
            showLongToast(getString(R.string.info_message_autoincrement_explanation));
        }
    }

    /**
     * Maps a column affinity to the type name written into the Column. Any value not listed, such
     * as NONE, gives "NONE".
     */
    private String toSqlTypeName(ColumnAffinity columnSpecs) {
        switch (columnSpecs) {
            case TEXT:
                return "TEXT";
            case INTEGER:
                return "INTEGER";
            case REAL:
                return "REAL";
            case BLOB:
                return "BLOB";
            case NUMERIC:
                return "NUMERIC";
            default:
                return "NONE";
        }
    }

    /**
     * Selects INTEGER in the row's type spinner and checks children 3 and 4, which
     * createTableFromRows reads as primary key and unique.
     */
    private void initRowDefaults(int rowIndex) {
        ViewGroup newRow = (ViewGroup) this.tableLayout.getChildAt(rowIndex);
        Spinner spinnerType = (Spinner) newRow.getChildAt(2);
        spinnerType.setAdapter(this.dataTypeAdapter);
        spinnerType.setSelection(ColumnAffinity.INTEGER.ordinal());

        CheckBox checkBoxSwitch = (CheckBox) newRow.getChildAt(3);
        checkBoxSwitch.setChecked(true);
        checkBoxSwitch = (CheckBox) newRow.getChildAt(4);
        checkBoxSwitch.setChecked(true);
    }

    private void findHeaderViews() {
        columnNameHeader = headerTable.findViewById(R.id.column_name);
        columnTypeHeader = headerTable.findViewById(R.id.column_type);
        defaultValueHeader = headerTable.findViewById(R.id.default_value);
    }

    /**
     * Both buttons go to onClick, which tells them apart by id. Any other clicked view is treated
     * as a row's delete button.
     */
    private void bindButtons() {
        createTableButton = findViewById(R.id.btn_create_table);
        createTableButton.setOnClickListener(this);
        findViewById(R.id.btn_add_column).setOnClickListener(this);
    }

    /**
     * Validation stops at the first failure and shows a toast. A missing table name (-100) is
     * caught before any row is read. The first row with an empty column name (-200) ends the loop,
     * and then presenter.createTable is not called. TextUtils.isEmpty only rejects null or zero
     * length, so a name made of spaces passes. Columns are listed in row order, from top to
     * bottom.
     */
    private boolean createTableFromRows() {
        String tableName = tableNameInput.getText().toString();
        if (!TextUtils.isEmpty(tableName)) {
            List<Column> columns = new ArrayList<>();
            ViewGroup row;
            for (int rowIndex = 0; rowIndex < tableLayout.getChildCount(); rowIndex++) {
                row = (ViewGroup) tableLayout.getChildAt(rowIndex);
                EditText nameEditText = (EditText) row.getChildAt(1);
                String columnName = nameEditText.getText().toString();
                if (TextUtils.isEmpty(columnName)) {
                    showValidationError(-200);
                    return false;
                }
                Spinner spinnerType = (Spinner) row.getChildAt(2);
                int selectedTypePosition = spinnerType.getSelectedItemPosition();
                // When nothing is selected, the spinner returns INVALID_POSITION and the column
                // falls back to NONE, which is written as "NONE".
                ColumnAffinity selectedColumnAffinity = selectedTypePosition != AdapterView.INVALID_POSITION ?
                        ColumnAffinity.values()[selectedTypePosition] : ColumnAffinity.NONE;
                String typeName = toSqlTypeName(selectedColumnAffinity);
                CheckBox primaryKeyCheckBox = (CheckBox) row.getChildAt(3);
                CheckBox uniqueCheckBox = (CheckBox) row.getChildAt(4);
                CheckBox notNullCheckBox = (CheckBox) row.getChildAt(5);
                CheckBox autoIncrementCheckBox = (CheckBox) row.getChildAt(6);
                boolean isPrimaryKey = primaryKeyCheckBox.isChecked();
                boolean isUnique = uniqueCheckBox.isChecked();
                boolean isNotNull = notNullCheckBox.isChecked();
                boolean isAutoIncrement = autoIncrementCheckBox.isChecked();
                EditText defaultValueEditText = (EditText) row.getChildAt(7);
                String defaultValue = defaultValueEditText.getText().toString();
                Column column = new Column();
                column.setName(columnName);
                column.setType(typeName);
                column.setUnique(isUnique);
                column.setPrimaryKey(isPrimaryKey);
                column.setNotNull(isNotNull);
                column.setAutoIncrement(isAutoIncrement);
                // An empty default value field leaves the column's default unset instead of
                // setting an empty string.
                if (!TextUtils.isEmpty(defaultValue)) {
                    column.setDefaultValue(defaultValue);
                }
                columns.add(column);
            }
            presenter.createTable(tableName, columns);
            return true;
        }
        showValidationError(-100);
        return false;
    }

    /**
     * Disabling the button while there are zero rows means it cannot be pressed with an empty
     * column list.
     */
    private void updateCreateButtonState() {
        this.createTableButton.setEnabled((tableLayout.getChildCount() > 0));
    }

    private void initDataTypeAdapter() {
        dataTypeAdapter = ArrayAdapter.createFromResource(this, R.array.data_types_array, R.layout.spinner_item);
        dataTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private void addColumnRow() {
        // Inflating with attachToRoot set to false gives the row layout params from tableLayout
        // but leaves the adding to the addView call below.
        ViewGroup newRow = (ViewGroup) getLayoutInflater().inflate(R.layout.new_column_table_row, tableLayout, false);
        View deleteBtn = newRow.getChildAt(0);
        deleteBtn.setOnClickListener(this);
        Spinner spinnerType = (Spinner) newRow.getChildAt(2);
        spinnerType.setAdapter(this.dataTypeAdapter);
        spinnerType.addOnLayoutChangeListener(this);
        // These string tags tell onLayoutChange which header cell to resize.
        spinnerType.setTag("column_type");
        View columnNameView = newRow.getChildAt(1);
        columnNameView.addOnLayoutChangeListener(this);
        columnNameView.setTag("column_name");
        View defaultValueView = newRow.getChildAt(7);
        defaultValueView.addOnLayoutChangeListener(this);
        defaultValueView.setTag("default_value");
        View autoIncrementView = newRow.getChildAt(6);
        // The child count before addView is the index this row will have. For example, with two
        // rows already present, the new row's tag is 2.
        autoIncrementView.setTag(tableLayout.getChildCount());
        ((CheckBox) autoIncrementView).setOnCheckedChangeListener(this::onAutoIncrementChanged);

        tableLayout.addView(newRow);
        newRow.requestFocus();
        updateCreateButtonState();
    }

    /**
     * A SQLiteException thrown while the presenter creates the table is caught here. Its message
     * is extracted, square brackets are removed, and it is shown in a cancelable error dialog. The
     * screen finishes with RESULT_OK only when createTableFromRows returned true; a validation
     * failure keeps the form open.
     */
    private void createTable() {
        try {
            boolean isTableCreated = createTableFromRows();
            if (isTableCreated) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } catch (SQLiteException e) {
            String errorStr = StorageUtils.extractExceptionMessage(e.toString());
            errorStr = errorStr.replace("[", "");
            errorStr = errorStr.replace("]", "");
            showErrorDialog(errorStr, true);
        }
    }

    @Override
    public void setPresenter(CreateTableContract.CreateTablePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_table:
                createTable();
                break;
            case R.id.btn_add_column:
                addColumnRow();
                break;
            default:
                // The delete button is a direct child of its row, so its parent is the row to
                // remove.
                View row = (View) v.getParent();
                removeRow(row);
                break;
        }
    }

    /**
     * The order of these calls matters. findHeaderViews needs headerTable, and
     * updateCreateButtonState needs the button that bindButtons looks up. The type adapter exists
     * before any row is added. The registry binds the presenter last, using the intent extras and
     * the saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_table);
        tableNameInput = (EditText) findViewById(R.id.table_name_input);
        tableLayout = (TableLayout)  findViewById(R.id.table_layout);
        headerTable = findViewById(R.id.header_table);
        findHeaderViews();
        bindButtons();
        updateCreateButtonState();
        initDataTypeAdapter();
        setupToolbar();
        SectionRegistry.instance.bindCreateTableScreen(this, getIntent().getExtras(), savedInstanceState);
    }

    // Keeps the header cells as wide as the matching cells of the rows.
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        // Only a change in width counts: the new width is compared with the old right minus the
        // old left. Views without a tag are ignored. An unknown tag returns before setViewWidth,
        // so header is never null when it is used.
        int width = v.getWidth();
        if (width != (oldRight - oldLeft) && v.getTag() != null) {
            View header = null;
            switch ((String) v.getTag()) {
                case "column_name":
                    header = this.columnNameHeader;
                    break;
                case "column_type":
                    header = this.columnTypeHeader;
                    break;
                case "default_value":
                    header = this.defaultValueHeader;
                    break;
                default:
                    return;
            }
            setViewWidth(header, width);
        }
    }

}
