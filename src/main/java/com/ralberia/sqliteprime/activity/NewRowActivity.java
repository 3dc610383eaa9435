/*
 * Builds a form with one row per column of the schema object supplied through setPresenter,
 * collects a value for each, and inserts them as a new row through the presenter. Values live in
 * two parallel lists indexed by column: fieldValues holds text or the "<blob>" placeholder, and
 * blobValues holds file bytes for fields filled from a file. Text edits come back from
 * RowEditorFragment through onChangesSaved, while blob files come through the popup menu, the file
 * picker and onBlobFileSelected. A draggable handle sets one shared width for every field title.
 */
package com.ralberia.sqliteprime.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.dialog.RowEditorFragment;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.CellRenderer;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.other.SuccessAnimator;
import com.ralberia.sqliteprime.sections.view_data.NewRowContract;
import com.ralberia.sqliteprime.wiring.SectionRegistry;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
Activity for row entry
Allows input row data and assign it to a table of current database
 */
public class NewRowActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener,
        View.OnClickListener,
        View.OnTouchListener,
        RowEditorFragment.RowFieldEditorDialogListener,
        NewRowContract.NewRowView {

    private ViewGroup fieldContainer; //fields container
    /**
     * Set in setPresenter and indexed in step with fieldValues, blobValues and the container's
     * children.
     */
    private ArrayList<Column> fields; //table fields
    private SchemaObject rowEditorModel;

    private NewRowContract.NewRowPresenter rowEditorPresenter;
    private View saveButton; //button to save new row
    /**
     * Field whose options menu was opened last; onBlobFileSelected writes to this index, so
     * showItemPopupMenu must set it before the picker returns.
     */
    private int clickedIndex = -1; //position of last field clicked
    private SuccessAnimator successMessage; //message to be displayed on successful row insertion
    private CellRenderer blobFormatter; //format blobs to string

    /**
     * Raw X and handle translation captured on ACTION_DOWN; each ACTION_MOVE measures its offset
     * from these instead of adding up deltas.
     */
    private float touchStartX;
    private float touchStartTranslation;
    private View widthDivider;
    /**
     * Clamp limits for the handle's translation, already shifted left by half the handle width in
     * initWidthConfigurator.
     */
    private int minTranslationX;
    private int maxTranslationX;
    private int dividerColor;
    private int accentColor;
    private View columnsWidthConfigurator;
    private View configuratorAnimHelper;
    private int successColor;
    private int errorColor;
    private AnimatorSet configuratorAnimator;
    /**
     * Scale targets for configuratorAnimHelper, read as floats from dimension resources in
     * initViews.
     */
    private float normalScale;
    private float pressedScale;
    private final int minColumnWidth = 100;
    private final int maxColumnWidth = 200;
    /**
     * Single slot holding half the handle width, used to convert between the handle's left edge
     * and the divider line it is centered on.
     */
    final int[] widthHolder = new int[1];

    private ArrayList<String> fieldValues;
    /**
     * A non-null entry means the field's value is file bytes, and saveRow sends those instead of
     * the text at the same index.
     */
    private ArrayList<byte[]> blobValues;

    //method called after activity is initialized and width configurator is ready
    private void initWidthConfigurator(int minTranslationX, int maxTranslationX, int startTranslationX) {

        // Centers the handle on the divider. A 48 px handle gives a half width of 24, so a start
        // of 200 puts the handle at 176 and the divider at 200, and a minimum of 100 becomes a
        // handle limit of 76. It runs from a post in initViews so that getWidth returns the
        // measured width.
        widthHolder[0] = columnsWidthConfigurator.getWidth() / 2;
        this.minTranslationX = minTranslationX - widthHolder[0];
        this.maxTranslationX = maxTranslationX - widthHolder[0];

        columnsWidthConfigurator.setTranslationX(startTranslationX - widthHolder[0]);
        configuratorAnimHelper.setTranslationX(startTranslationX - widthHolder[0]);
        widthDivider.setTranslationX(startTranslationX);

        // Title width equals the divider's x position.
        setFieldWidths(startTranslationX); //set width
    }

    /*
    Method to invoke on successful row insertion
    Displays a success message on the screen
     */
    private void onRowInserted(long rowId) {

        // A return of -1 from insertRows is treated as a failed insert.
        if (rowId != -1) {

            successMessage.play();

        } else {

            Toast.makeText(this, "Couldn't insert row", Toast.LENGTH_LONG).show();
        }
    }

    /*
    Fields clicked callback method
    Opens row editor
     */
    private void onFieldClick(View field) {

        // The tag is the field index set in buildFields.
        int index = (int) field.getTag();
        showRowEditor(index);
    }

    /*
    Set formatted text of data field
    Used mainly for sets blob text as '<blob>'
     */
    private void setFieldText(TextView fieldValueTextView, CharSequence text) {

        // Only the "<blob>" placeholder and null go through blobFormatter.labelFor; any other text
        // is shown as stored.
        if (text != null) {

            if (text.equals("<blob>")) {

                text = blobFormatter.labelFor(text.toString());
            }

        } else {

            text = blobFormatter.labelFor(null);
        }

        fieldValueTextView.setText(text);
    }

    /*
    Blob file selection callback
     */
    private void onBlobFileSelected(String filePath) {

        File file = new File(filePath);
        // Sizes above 1 from toMegabytes are rejected before the file is read: a size of 1.5 gives
        // a message ending "1.50 MegaBytes" and leaves the field unchanged, while exactly 1 is
        // accepted.
        double fileSize = StorageUtils.toMegabytes(file.length());

        if (fileSize > 1) { //file is too large

            //abort
            String largeFileErrorMessage = "Error: Maximum file size supported: " + 1 + " MegaByte. This file's size is: " + String.format("%.2f", fileSize) + " MegaBytes";
            showLongToast(largeFileErrorMessage);
            return;
        }

        byte[] fileBytes = StorageUtils.readFileBytes(filePath); //load file bytes

        //check if file was opened properly
        if (fileBytes == null) {

            //error dialog
            String errorMessage = "Error: Can't read data from file.";
            showLongToast(errorMessage);
            return;
        }

        //assign selected file to field
        fieldValues.set(clickedIndex, "<blob>");
        // The placeholder is what the form displays, while the bytes are what saveRow actually
        // inserts.
        blobValues.set(clickedIndex, fileBytes);

        refreshFieldValues();
    }

    private void loadColors() {
        successColor = getResources().getColor(R.color.message_success);
        errorColor = getResources().getColor(R.color.message_error);
    }

    /*
    Picks fields values and insert new row onto table of current database
     */
    private void saveRow() {

        // Merges the two lists column by column, and bytes take priority; with blob bytes at index
        // 2, rowData becomes [text0, text1, bytes2, ...].
        ArrayList<Object> rowData = new ArrayList<>(fieldValues.size());

        for (int i = 0; i < fieldValues.size(); i++) {

            byte[] blobValue = blobValues.get(i);

            Object value;

            if (blobValue != null) {

                value = blobValue;

            } else {

                value = fieldValues.get(i);
            }

            rowData.add(i, value);
        }

        //insert row
        try {

            // rowData is in the same order as fields, which is passed alongside it with the table
            // name.
            long rowId = rowEditorPresenter.insertRows(rowEditorModel.getName(), fields, rowData); //returns inserted row id
            onRowInserted(rowId);

        } catch (SQLiteException sqLiteException) {

            // SQLite errors are shown in a dialog, and the form values stay as entered.
            showMessageDialog(sqLiteException.toString());
        }
    }

    private void buildFields() {

        for (int i = 0; i < fields.size(); i++) {

            Column field = fields.get(i);

            View fieldView = getLayoutInflater().inflate(R.layout.form_field, fieldContainer, false); //inflate field view
            // The row and its options button both carry the field index as a tag, which
            // onFieldClick and showItemPopupMenu read back.
            fieldView.setTag(i); //set field index

            View optionsButton = fieldView.findViewById(R.id.btn_show_item_menu);
            optionsButton.setOnClickListener(this); //listen for options menu button clicks
            optionsButton.setTag(i); //set field index on button tag

            fieldView.setOnClickListener(v -> onFieldClick(v));

            // Even indexes use the light background and odd ones the dark.
            int layout = i % 2 == 0 ? R.drawable.table_row_bg_light : R.drawable.table_row_bg_dark; //alternate colors
            fieldView.setBackground(ContextCompat.getDrawable(this, layout));

            TextView fieldNameView = (TextView) fieldView.findViewById(R.id.field_title); //set field name
            fieldNameView.setText(field.getName());

            // Views are appended in field order, so child i of the container is field i;
            // refreshFieldValues and setFieldWidths depend on this.
            fieldContainer.addView(fieldView); //add item to items container
        }
    }

    private void refreshFieldValues() {

        for (int i = 0; i < fields.size(); i++) {

            // Child i is taken to be field i, as added by buildFields.
            View fieldView = fieldContainer.getChildAt(i);

            TextView fieldValueTextView = (TextView) fieldView.findViewById(R.id.field_value);

            setFieldText(fieldValueTextView, fieldValues.get(i));
        }
    }

    /*
    Initialize file picker for blob files
     */
    private void pickBlobFile() {

        launchFilePicker();
    }

    /*
    Show file picker intent
     */
    private void launchFilePicker() {
        // Launch intent to pick file for import
        Intent i = new Intent(this, FilePickerActivity.class);
        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        i.putExtra("nononsense.intent.MODE", 0);

        // The result comes back to onActivityResult under request code 333.
        startActivityForResult(i, 333);
    }

    @Override
    public void onFieldConfirmed(RowEditorFragment dialog) {

    }

    @Override
    public void setPresenter(NewRowContract.NewRowPresenter presenter) {

        this.rowEditorPresenter = presenter;
        // buildFields, initValues and the rest of the form code read fields, so this must run
        // before onCreate builds the form.
        rowEditorModel = rowEditorPresenter.getSchema();
        fields = rowEditorModel.getColumns();
    }

    @Override
    public void onChangesSaved(Map<Integer, String> changes) {

        for (Map.Entry<Integer, String> change : changes.entrySet()) {

            int columnIndex = change.getKey();
            String changeValue = change.getValue();

            // Keys are column indexes. Any value other than "<blob>", null included, drops the
            // stored bytes so the new text is what saveRow sends, while the placeholder keeps
            // them; for example, {1: "abc"} over a blob at index 1 clears blobValues[1].
            fieldValues.set(columnIndex, changeValue);

            if (!(changeValue != null && changeValue.equals("<blob>"))) {

                blobValues.set(columnIndex, null);
            }
        }

        refreshFieldValues();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_insert_blob_from_file:

                pickBlobFile();

                //closes menu
                return true;

            default:

                //keep menu up
                return false;
        }
    }

    @Override
    public void onFieldClosed(RowEditorFragment dialog) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        switch (requestCode) {

            case 333:
                // If the file selection was successful
                if (resultCode == RESULT_OK) {

                    if (i != null) {
                        // Get the URI of the selected file
                        final Uri uri = i.getData();

                        if (uri != null) {

                            // The picker returns a Uri, and its path is normalized by StorageUtils
                            // before being read as a file.
                            String filePath = StorageUtils.normalizePath(uri.getPath());

                            onBlobFileSelected(filePath);
                        }
                    }
                }
                break;
        }
    }

    public void setFieldWidths(int width) {

        for (int i = 0; i < fields.size(); i++) {

            ViewGroup fieldViewGroup = (ViewGroup) fieldContainer.getChildAt(i);
            // Child 0 of each field view is its title; only that width changes, and requestLayout
            // makes the row measure again.
            View fieldTitleView = fieldViewGroup.getChildAt(0);

            fieldTitleView.getLayoutParams().width = width;
            fieldViewGroup.requestLayout();
        }
    }

    /*
    Shows the row editor dialog for the given field
     */
    public void showRowEditor(int fieldIndex) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        //remove already existing dialogs
        Fragment prevDialog = fragmentManager.findFragmentByTag("RowEditorFragment");
        // Removes any earlier editor so that only one RowEditorFragment carries the tag.
        if (prevDialog != null) {

            fragmentManager.beginTransaction().remove(prevDialog).commit();
        }

        // The editor gets the whole column list, the index to start on and the schema's
        // getWithoutRowId value.
        RowEditorFragment editFragment = RowEditorFragment.newInstance("action_new_row", rowEditorModel.getWithoutRowId(), fields, fieldIndex);

        editFragment.show(fragmentManager, "RowEditorFragment");
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.btn_show_item_menu) {

            showItemPopupMenu(v);
        }
    }

    public void onButtonClick(View v) {

        int id = v.getId();

        if (id == R.id.fab_save) {

            saveRow();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SectionRegistry.instance.bindNewRowScreen(this, getIntent().getExtras(), savedInstanceState);

        setContentView(R.layout.activity_new_row);

        setupToolbar();

        //initialize UI
        fieldContainer = (ViewGroup) findViewById(R.id.main_container);

        successMessage = new SuccessAnimator((ViewGroup) findViewById(R.id.success_message_layout));
        successMessage.setMessage(getString(R.string.success_row_inserted));

        saveButton = findViewById(R.id.fab_save);
        saveButton.setOnClickListener(this::onButtonClick);

        loadColors();
        // Order matters: initViews posts initWidthConfigurator, which calls setFieldWidths on the
        // field views that buildFields creates next, and initValues must fill the lists before the
        // posted refreshFieldValues reads them.
        initViews();
        buildFields();
        initValues();
        // Posted, so it runs after onCreate returns, by which time blobFormatter below exists for
        // setFieldText.
        fieldContainer.post(this::refreshFieldValues);

        blobFormatter = new CellRenderer(this, fields);
    }

    /*
    Drags the column width configurator and resizes the field titles accordingly
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // getActionMasked strips the pointer index bits, so the multi-touch forms of these actions
        // also match the cases below.
        int action = MotionEventCompat.getActionMasked(event);

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                touchStartX = event.getRawX();
                touchStartTranslation = columnsWidthConfigurator.getTranslationX();
                widthDivider.setBackgroundColor(accentColor);
                // Cancels any running scale animation before retargeting it; child animations 0
                // and 1 are the scaleX and scaleY animators added in initViews.
                configuratorAnimator.cancel();
                ((ObjectAnimator) configuratorAnimator.getChildAnimations().get(0)).setFloatValues(pressedScale);
                ((ObjectAnimator) configuratorAnimator.getChildAnimations().get(1)).setFloatValues(pressedScale);
                configuratorAnimator.setDuration(100);
                configuratorAnimator.start();

                break;

            case MotionEvent.ACTION_MOVE:

                float dx = event.getRawX() - touchStartX;
                float newTranslation = touchStartTranslation + dx;

                // Keeps the handle between its limits. Starting at 76 with a maximum of 296, a 300
                // px drag gives 376, which is held at 296, so the divider sits at 320 when the
                // half width is 24.
                if (newTranslation > minTranslationX) {

                    if (newTranslation < maxTranslationX) {

                        columnsWidthConfigurator.setTranslationX(newTranslation);
                        configuratorAnimHelper.setTranslationX(newTranslation);
                        widthDivider.setTranslationX(newTranslation + widthHolder[0]);

                    } else {

                        columnsWidthConfigurator.setTranslationX(maxTranslationX);
                        configuratorAnimHelper.setTranslationX(maxTranslationX);
                        widthDivider.setTranslationX(maxTranslationX + widthHolder[0]);
                    }

                } else {

                    columnsWidthConfigurator.setTranslationX(minTranslationX);
                    configuratorAnimHelper.setTranslationX(minTranslationX);
                    widthDivider.setTranslationX(minTranslationX + widthHolder[0]);
                }

                // Field titles follow the divider's clamped position, so each move resizes every
                // row.
                setFieldWidths((int) widthDivider.getTranslationX());

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                widthDivider.setBackgroundColor(dividerColor);
                configuratorAnimator.cancel();
                ((ObjectAnimator) configuratorAnimator.getChildAnimations().get(0)).setFloatValues(normalScale);
                ((ObjectAnimator) configuratorAnimator.getChildAnimations().get(1)).setFloatValues(normalScale);
                configuratorAnimator.setDuration(300);
                configuratorAnimator.start();
                // Release and cancel return false and every other action returns true; returning
                // true on ACTION_DOWN is what keeps MOVE events coming to this listener.
                return false;
        }

        return true;
    }

    public void initValues() {

        // Every field starts as an empty string with no bytes, so saveRow sends "" for fields left
        // untouched.
        fieldValues = new ArrayList<>(fields.size());
        blobValues = new ArrayList<>(fields.size());

        for (int i = 0; i < fields.size(); i++) {

            fieldValues.add(i, "");
            blobValues.add(i, null);
        }
    }

    //initialize column width configurator views
    public void initViews() {

        Resources resources = getResources();
        dividerColor = resources.getColor(R.color.divider_on_light_bg);
        accentColor = resources.getColor(R.color.accent);

        TypedValue outValue = new TypedValue();
        resources.getValue(R.dimen.width_configurator_anim_helper_scale_normal, outValue, true);
        normalScale = outValue.getFloat();
        resources.getValue(R.dimen.width_configurator_anim_helper_scale_pressed, outValue, true);
        pressedScale = outValue.getFloat();

        columnsWidthConfigurator = findViewById(R.id.columns_width_configurator);
        columnsWidthConfigurator.setOnTouchListener(this);
        configuratorAnimHelper = findViewById(R.id.configurator_anim_helper);
        widthDivider = findViewById(R.id.width_configurator_divider);

        final int minWidth = resources.getDimensionPixelSize(R.dimen.form_column_title_min_width);
        final int defaultWidth = resources.getDimensionPixelSize(R.dimen.form_column_title_default_width);
        // A title may grow to the screen width minus the minimum; a 1080 px screen with a 100 px
        // minimum allows up to 980 px.
        final int maxWidth = resources.getDisplayMetrics().widthPixels - minWidth;

        //initialize width configurator after the view has been measured
        columnsWidthConfigurator.post(() -> initWidthConfigurator(minWidth, maxWidth, defaultWidth));

        // A single set scales both axes together, and onTouch retargets and restarts it on press
        // and on release.
        configuratorAnimator = new AnimatorSet();
        final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(configuratorAnimHelper, "scaleX", pressedScale);
        final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(configuratorAnimHelper, "scaleY", pressedScale);
        configuratorAnimator.play(scaleXAnimator).with(scaleYAnimator);
        configuratorAnimator.setDuration(200);
    }

    @Override
    public List<String> getOriginalValues() {
        // Returns the form's own list object, not a copy.
        return fieldValues;
    }

    public void showItemPopupMenu(View anchorView) {

        // Records which field the menu belongs to, so a blob file picked from that menu is stored
        // at this index.
        clickedIndex = (int) anchorView.getTag();

        //anchor menu popup to clicked view
        PopupMenu menu = new PopupMenu(this, anchorView);
        menu.getMenuInflater().inflate(R.menu.new_row_field_item_popup_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(this);
        menu.show();
    }
}
