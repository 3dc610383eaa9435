/*
 * Shows one database row at a time as a vertical form, with one inflated field view per column,
 * and lets the user page through rows, edit or copy field values, and view, export or insert BLOB
 * data. Every kind of navigation (buttons, long presses, horizontal flings, the row-number
 * selector) goes through loadItem, which clamps rowIndex and asks the presenter for that row; the
 * presenter's callbacks onRowCountChanged and onRowLoaded then fill the field views. BLOB actions
 * first record pendingAction and selectedFieldIndex, may stop for a storage permission request,
 * and then request the bytes, which come back in onBlobLoaded and are routed to viewing or export.
 * A draggable width configurator sets the title width of every field and saves it through the
 * presenter when released. Field views must be built before values are bound, because binding and
 * width changes reach each field by its child position.
 */
package com.ralberia.sqliteprime.sections.view_data;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.customviews.FormScrollView;
import com.ralberia.sqliteprime.dialog.NumberSelectorDialog;
import com.ralberia.sqliteprime.dialog.RowEditorFragment;
import com.ralberia.sqliteprime.loader.CellEvent;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.other.SuccessAnimator;
import com.ralberia.sqliteprime.schema.CellRenderer;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormModeFragment extends BaseModeFragment
        implements PopupMenu.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
        FormScrollView.FlingListener,
        NumberSelectorDialog.NumberSelectorListener,
        RowEditorFragment.RowFieldEditorDialogListener {

    /* -> Constants ------------------------------------------------------------------------------*/
                                                    private static final String  TAG                = FormModeFragment.class.getSimpleName();
                                                    /**
                                                     * Request code for the write-storage permission
                                                     * request; onRequestPermissionsResult acts only on
                                                     * this value.
                                                     */
                                                    private static final int     PERMISSION_REQ     = 105;
                                                    /**
                                                     * Values of pendingAction: they tell onBlobLoaded
                                                     * and the permission callback whether the fetched
                                                     * BLOB is to be opened in another app or written out
                                                     * as a file.
                                                     */
                                                    private static final int     PENDING_VIEW_BLOB   = 444;
                                                    private static final int     PENDING_EXPORT_BLOB = 555;
                                                    /**
                                                     * Request code for the file picker started by
                                                     * launchFilePicker; onActivityResult matches it to
                                                     * insert the chosen file as BLOB data.
                                                     */
                                                    private static final int     INSERT_FROM_FILE   = 333;

    /* -> Enums ----------------------------------------------------------------------------------*/
    private enum BlobViewType {TEXT, IMAGE, AUDIO, VIDEO, PDF, DOC, XLS, PPT, ZIP, GENERIC}

    /* -> UI elements ----------------------------------------------------------------------------*/
    private FormScrollView    formScrollView;
    /**
     * Holds one field view per column, added in column order by buildFieldViews; other methods
     * reach child i by index.
     */
    private ViewGroup         rowContainer;
    /**
     * Enlarged by animatorSet while the configurator is pressed, and moved with the configurator
     * on every translation.
     */
    private View              configuratorAnimHelper;
    private TextView          pageNumberIndicator;
    private View              nextButton;
    private View              prevButton;
    private View              widthConfigurator;
    private View              widthConfiguratorDivider;
    private View              newRowButton;
    private SuccessAnimator   messageBanner;

    /* -> Resources ------------------------------------------------------------------------------*/
    private CellRenderer               fieldAdapter;
    /**
     * Translation bounds for the configurator's left edge, set in applyColumnWidth once its width
     * is known; both are shifted by half the configurator width so that its centre stays within
     * the allowed title widths.
     */
    private int                        maxConfiguratorX;
    private int                        minConfiguratorX;
    private int                        dividerColor;
    private int                        accentColor;
    /**
     * Configurator translation at ACTION_DOWN; each ACTION_MOVE adds the finger offset to it.
     */
    private float                      configuratorStartX;
    /**
     * Press and rest scale factors, read from dimension resources in setupWidthConfigurator.
     */
    private float                      scalePressed;
    private float                      scaleNormal;
    /**
     * Last valid row index, rowCount - 1; it keeps its old value when the row count drops to zero.
     */
    private int                        maxRowIndex;
    private BlobViewType               blobViewType;
    /**
     * Created in applyColumnWidth after the configurator's first layout with a changed, nonzero
     * width; onTouch uses it without a null check.
     */
    private AnimatorSet                animatorSet;
    /**
     * Raw screen X of the finger at ACTION_DOWN.
     */
    private float                      touchDownX;
    /**
     * Values of the row now shown, indexed by column position; null until the first row arrives,
     * which openRowEditor checks for.
     */
    private List<String>               fieldValues;
    /**
     * Column whose popup menu was opened last; -1 until showItemMenu sets it, and the target of
     * BLOB view, export and insert.
     */
    private int                        selectedFieldIndex = -1;
    /**
     * One of the PENDING_ constants; it survives the permission dialog and the asynchronous BLOB
     * load so the right action resumes afterwards.
     */
    private int                        pendingAction;
    /**
     * Zero-based index of the shown row; the user sees rowIndex + 1.
     */
    private int                        rowIndex;
    private int                        rowCount;

    /* -> Static ---------------------------------------------------------------------------------*/
    public static FormModeFragment newInstance() {
        // Creates the fragment with no arguments; all state comes from the inherited fields and
        // later presenter callbacks.
        return new FormModeFragment();
    }

    /*=> OVERRIDDEN METHODS ========================================================================*/
    @Override public void onDestroy() {
        super.onDestroy();
        // Removes the cached BLOB file written for viewing, when storage permission is held.
        deleteTempBlob();
    }

    /**
     * Inflates the form and wires flings and the navigation buttons; rowContainer stays empty
     * until onActivityCreated builds the field views.
     */
    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mode_form, container, false);
        formScrollView  = (FormScrollView)  root.findViewById(R.id.form_scroll_view);
        formScrollView.setFlingListener(this);
        rowContainer    = (ViewGroup)       root.findViewById(R.id.main_container);
        // The renderer formats each cell value into its TextView in updateFieldValues.
        fieldAdapter    = new CellRenderer(getActivity(), columns);

        bindNavigation(root);
        newRowButton = root.findViewById(R.id.btn_new_row);
        // New-row creation is not offered in form mode, so the button stays hidden but keeps its
        // space.
        newRowButton.setVisibility(View.INVISIBLE);
        return root;
    }

    /**
     * A positive velocity (finger moving right) shows the previous row and any other the next;
     * both stop at the first and last rows.
     */
    @Override public void onHorizontalFling (float velX) {
        if (velX > 0) {
            previousRow();
        } else {
            nextRow();
        }
    }

    /*<= OVERRIDDEN METHODS ========================================================================*/
    @Override public void onRowCountChanged(Integer rowCount) {
        // Keeps rowIndex inside the new count and reloads it; e.g. with rowIndex 9 and a new count
        // of 5, maxRowIndex becomes 4 and row 4 is loaded. A count of zero leaves the form through
        // the activity's back action.
        this.rowCount = rowCount;
        if (rowCount > 0) {
            maxRowIndex = rowCount - 1;
            if (rowIndex > maxRowIndex) rowIndex = maxRowIndex;
            loadItem(rowIndex);
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override public void onRowLoaded(CellEvent event) {
        // The delivered values become fieldValues and are bound to the field views.
        updateFieldValues(event.values);
    }

    @Override public void refreshTable () {
    }

    /**
     * Only a successful picker result carrying a URI is handled; its normalised path is read and
     * stored into selectedFieldIndex.
     */
    @Override public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INSERT_FROM_FILE
                && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            insertBlobFromPath(StorageUtils.normalizePath(data.getData().getPath()));
        }
    }

    /**
     * Receives bytes requested by dispatchFieldAction and routes them by pendingAction; a null
     * array gets a toast that names export or viewing, depending on the pending action.
     */
    @Override public void onBlobLoaded (int rowIndex, int columnIndex, byte[] bytes) {
        if (bytes != null) {
            if (pendingAction == PENDING_VIEW_BLOB) {
                viewBlob(bytes);
            } else if (pendingAction == PENDING_EXPORT_BLOB) {
                exportBlob(bytes);
            }
        } else {
            int messageRes  = pendingAction == PENDING_EXPORT_BLOB
                    ? R.string.error_message_cant_export_null_data
                    : R.string.error_message_cant_view_null_data;
            showLongToast(getString(messageRes));
        }
    }

    /**
     * On success the same index is requested again, so the row that now sits at that position is
     * shown.
     */
    @Override public void onRowDeleted(OperationResult result, String message) {
        switch (result) {
            case SUCCESS:
                messageBanner.setMessage(getString(R.string.success_row_deleted));
                messageBanner.play();
                presenter.requestRow(rowIndex);
                break;
            case ERROR:
                showError(message);
                break;
        }
    }

    @Override public void onRowsDeleted(OperationResult result, String message) {
    }

    /**
     * Only reports the outcome; the field views are not reloaded here.
     */
    @Override public void onRowUpdated(OperationResult result, String message) {
        switch (result) {
            case SUCCESS:
                messageBanner.setMessage(getString(R.string.success_row_update));
                messageBanner.play();
                break;
            case ERROR:
                showError(message);
                break;
        }
    }

    /**
     * Resumes the action that asked for permission, using pendingAction and, for viewing, the
     * stored blobViewType; only the first result is checked, since one permission is requested.
     */
    @Override public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAction == PENDING_VIEW_BLOB) {
                    viewBlobAs(blobViewType);
                } else if (pendingAction == PENDING_EXPORT_BLOB) {
                    requestExport();
                }
            } else {
                showLongToast(getString(R.string.error_message_write_permission_denied));
            }
        }
    }

    /**
     * The delete-row item removes the shown row; every other item goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == R.id.action_delete_row) {
            deleteCurrentRow();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the field popup opened by showItemMenu: each view-as entry picks a MIME family,
     * while export and insert act on selectedFieldIndex. Unknown items return false so the event
     * passes on.
     */
    @Override public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_view_as_text:
                viewBlobAs(BlobViewType.TEXT);
                break;
            case R.id.action_view_as_image:
                viewBlobAs(BlobViewType.IMAGE);
                break;
            case R.id.action_view_as_video:
                viewBlobAs(BlobViewType.VIDEO);
                break;
            case R.id.action_view_as_audio:
                viewBlobAs(BlobViewType.AUDIO);
                break;
            case R.id.action_view_as_pdf:
                viewBlobAs(BlobViewType.PDF);
                break;
            case R.id.action_view_as_doc:
                viewBlobAs(BlobViewType.DOC);
                break;
            case R.id.action_view_as_xls:
                viewBlobAs(BlobViewType.XLS);
                break;
            case R.id.action_view_as_ppt:
                viewBlobAs(BlobViewType.PPT);
                break;
            case R.id.action_view_as_zip:
                viewBlobAs(BlobViewType.ZIP);
                break;
            case R.id.action_view_as_generic:
                viewBlobAs(BlobViewType.GENERIC);
                break;
            case R.id.action_export_blob_as_file:
                requestExport();
                break;
            case R.id.action_insert_blob_from_file:
                pickBlobFile();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override public void onPageRequested(Integer bool) {
    }

    @Override public void onFieldConfirmed(RowEditorFragment editorFragment) {
    }

    @Override public void onFieldClosed(RowEditorFragment editorFragment) {
    }

    /**
     * Field views are built here, after onCreateView has set rowContainer; setupWidthConfigurator
     * needs getView(), which is available by now.
     */
    @Override public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        buildFieldViews();
        setupWidthConfigurator(getView());
    }

    @Override public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Banner that plays the success message after a row update or delete.
        messageBanner = new SuccessAnimator((ViewGroup) view.findViewById(R.id.success_message_layout));
    }

    /**
     * Hiding resets the scroll to the top; showing again reloads the current row and refreshes the
     * navigation state.
     */
    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onSearchModeChanged();
        } else {
            loadCurrentItem();
        }
    }

    /**
     * Receives the editor's changes as column index to new value and saves them for the shown row.
     */
    @Override public void onChangesSaved (Map<Integer, String> modifiedValues) {
        saveRowChanges(modifiedValues);
    }

    /**
     * The selector works in one-based numbers, so choosing 3 loads rowIndex 2, clamped as loadItem
     * does.
     */
    @Override public void onNumberSelected(int rowNumber) {
        loadItem(rowNumber - 1);
    }

    /*<= LISTENERS =================================================================================*/
    @Override public void onClick(View v) {
        // Field roots carry their column index as tag, which the default branch relies on; the
        // page indicator only has a listener when there is more than one row.
        switch (v.getId()) {
            case R.id.btn_show_item_menu:
                showItemMenu(v);
                break;
            case R.id.btn_next:
                nextRow();
                break;
            case R.id.btn_prev:
                previousRow();
                break;
            case R.id.page_number_indicator:
                // Passes the one-based current row as the selector's starting value.
                showNumberSelector(ManagerActivity.FORM_FRAGMENT_TAG, rowIndex + 1);
                break;
            default: // Field, open editor (tag contains field index!!!)
                openRowEditor((int) v.getTag());
                break;
        }
    }

    /**
     * Any tagged view is a field root tagged with its column index, so its value is copied; the
     * navigation buttons are untagged and jump to the last or first row.
     */
    @Override public boolean onLongClick(View v) {
        if (v.getTag() != null) {     // Field, copy value to clipboard
            copyFieldValue((int) v.getTag());
            return true;
        }
        switch (v.getId()) {
            case R.id.btn_next:
                loadItem(maxRowIndex);
                return true;
            case R.id.btn_prev:
                loadItem(0);
                return true;
        }
        return false;
    }

    /**
     * Drag handler for the width configurator: a press enlarges the helper and highlights the
     * divider, a move follows the finger within bounds, and a release restores both and saves the
     * width.
     */
    @Override public boolean onTouch(View v, MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the touched view itself moves during the
                // drag, which would shift view-relative X.
                touchDownX          = event.getRawX();
                configuratorStartX  = widthConfigurator.getTranslationX();
                widthConfiguratorDivider.setBackgroundColor(accentColor);
                // The running animation is cancelled before its targets change, so the new scale
                // starts from the current state.
                animatorSet.cancel();
                ((ObjectAnimator) animatorSet.getChildAnimations().get(0)).setFloatValues(scalePressed);
                ((ObjectAnimator) animatorSet.getChildAnimations().get(1)).setFloatValues(scalePressed);
                animatorSet.setDuration(100);
                animatorSet.start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                widthConfiguratorDivider.setBackgroundColor(dividerColor);
                animatorSet.cancel();
                ((ObjectAnimator) animatorSet.getChildAnimations().get(0)).setFloatValues(scaleNormal);
                ((ObjectAnimator) animatorSet.getChildAnimations().get(1)).setFloatValues(scaleNormal);
                animatorSet.setDuration(300);
                animatorSet.start();
                // The divider sits at the configurator's centre, so its translation is the title
                // width being saved.
                int width = (int) widthConfiguratorDivider.getTranslationX();
                presenter.saveTitleWidth(width);
                // Up and cancel return false, reporting the event as not consumed; the other
                // actions return true.
                return false;
            case MotionEvent.ACTION_MOVE:
                // e.g. start at 100 and move the finger 40 px right: newLocation is 140, and if
                // maxConfiguratorX is 120 it is held at 120. The divider goes half the
                // configurator width further, at its centre.
                float dx = event.getRawX() - touchDownX;
                float newLocation = configuratorStartX + dx;
                if (newLocation > minConfiguratorX) {
                    if (newLocation < maxConfiguratorX) {
                        widthConfigurator.setTranslationX(newLocation);
                        configuratorAnimHelper.setTranslationX(newLocation);
                        widthConfiguratorDivider.setTranslationX(newLocation + widthHolder[0]);
                    } else {
                        widthConfigurator.setTranslationX(maxConfiguratorX);
                        configuratorAnimHelper.setTranslationX(maxConfiguratorX);
                        widthConfiguratorDivider.setTranslationX(maxConfiguratorX + widthHolder[0]);
                    }
                } else {
                    widthConfigurator.setTranslationX(minConfiguratorX);
                    configuratorAnimHelper.setTranslationX(minConfiguratorX);
                    widthConfiguratorDivider.setTranslationX(minConfiguratorX + widthHolder[0]);
                }
                // All field titles are resized live while dragging, not only on release.
                applyColumnWidths((int) widthConfiguratorDivider.getTranslationX());
                break;
        }
        return true;
    }

    /*=> PRIVATE METHODS ===========================================================================*/
    final int[] widthHolder        = new int[1];

    /**
     * Copies the shown value of one field as plain text; a missing clipboard service, a NULL value
     * and the "<blob>" marker each get their own message instead.
     */
    private void copyFieldValue(int fieldIndex) {
        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        int messageRes;
        if (clipboard == null) {
            messageRes      = R.string.error_message_cant_copy_clipboard_unavailable;
        } else {
            String fieldValue   = fieldValues.get(fieldIndex);
            if (fieldValue == null) {
                messageRes  = R.string.error_message_cant_copy_null;
            } else if (fieldValue.equals("<blob>")) {
                messageRes  = R.string.error_message_cant_copy_blob;
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("Field value", fieldValue));
                messageRes  = R.string.info_message_copied_to_clipboard;
            }
        }
        showToast(getString(messageRes));
    }

    /**
     * Reads colours and scale factors and finds the configurator views; positioning waits for a
     * layout-change listener, because view widths are zero before layout.
     */
    private void setupWidthConfigurator(final View fragmentView) {
        dividerColor                = getResources().getColor(R.color.divider_on_light_bg);
        accentColor                 = getResources().getColor(R.color.accent);
        TypedValue tempValue        = new TypedValue();

        getResources().getValue(
                R.dimen.width_configurator_anim_helper_scale_normal, tempValue, true);
        scaleNormal                 = tempValue.getFloat();

        getResources().getValue(
                R.dimen.width_configurator_anim_helper_scale_pressed, tempValue, true);
        scalePressed                = tempValue.getFloat();

        // Width configurator + touch listener
        widthConfigurator       = fragmentView.findViewById(R.id.columns_width_configurator);
        widthConfigurator.setOnTouchListener(this);
        configuratorAnimHelper  = fragmentView.findViewById(R.id.configurator_anim_helper);

        // Will move together with the width configurator
        widthConfiguratorDivider  = fragmentView.findViewById(R.id.width_configurator_divider);
        final int     minTitleWidth = getResources().getDimensionPixelSize(R.dimen.form_column_title_min_width);
        final int     titleWidth = tableInfo.getTitleWidth();
        // e.g. a 1080 px wide screen with a 100 px minimum title width gives a maximum title width
        // of 880.
        final int     maxWidth  = getResources().getDisplayMetrics().widthPixels - minTitleWidth * 2;


        // The listener runs on every layout change; applyColumnWidth only acts when the width
        // changed and is nonzero.
        widthConfigurator.addOnLayoutChangeListener(

                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> applyColumnWidth(
                        null, minTitleWidth, maxWidth, titleWidth, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        );
    }

    /**
     * Places the configurator so that its centre sits at the saved title width; e.g. a 48 px
     * configurator gives widthHolder 24, so titleWidth 300 puts it at 276 and the divider at 300,
     * and both bounds are shifted by 24. Then it builds the press animation.
     */
    private void applyColumnWidth(View.OnLayoutChangeListener layoutChangeListener, int minTitleWidth, int maxWidth, int titleWidth, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int newWidth = v.getWidth();
        if (newWidth != (oldRight - oldLeft) && newWidth > 0) {
            widthConfigurator.removeOnLayoutChangeListener(layoutChangeListener);

            widthHolder[0] = widthConfigurator.getWidth() / 2;
            minConfiguratorX = minTitleWidth - widthHolder[0];
            maxConfiguratorX = maxWidth - widthHolder[0];
            widthConfigurator.setTranslationX(titleWidth - widthHolder[0]);
            configuratorAnimHelper.setTranslationX(titleWidth - widthHolder[0]);
            widthConfiguratorDivider.setTranslationX(titleWidth);
            applyColumnWidths(titleWidth);

            // Both child animators start out aimed at scalePressed; onTouch sets new target values
            // before each start.
            animatorSet = new AnimatorSet();
            ObjectAnimator scaleUp = ObjectAnimator.ofFloat(configuratorAnimHelper, "scaleX", scalePressed);
            ObjectAnimator scaleDwn = ObjectAnimator.ofFloat(configuratorAnimHelper, "scaleY", scalePressed);
            animatorSet.play(scaleUp).with(scaleDwn);
            animatorSet.setDuration(200);
        }
    }

    /**
     * The first child of each field view is its title, so giving every one the same width lines
     * the titles up; this needs a child in rowContainer for every column.
     */
    public void applyColumnWidths(int newWidth) {
        for (int i = 0; i < columns.size(); i++) {
            ViewGroup field     = (ViewGroup) rowContainer.getChildAt(i);
            field.getChildAt(0).getLayoutParams().width = newWidth;
            field.requestLayout();
        }
    }

    /**
     * Opens the editor dialog in modify mode for tables and view-only mode for other objects; any
     * editor already attached under the tag is removed first. Before the first row has loaded it
     * shows a toast instead.
     */
    public void openRowEditor(int fieldIndex) {
        if (fieldValues != null && fieldIndex < fieldValues.size()) {
            String mode = tableInfo.getType() == SchemaObject.ObjectType.TABLE ? "action_modify_row" : "action_view_row";
            FragmentManager  fragmentManager = getFragmentManager();
            Fragment existingFragment = fragmentManager.findFragmentByTag("RowEditorFragment");
            if (existingFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(existingFragment);
                ft.commit();
            }
            RowEditorFragment
                    .newInstance(mode, tableInfo.getWithoutRowId(), columns, fieldIndex)
                    .show(fragmentManager, "RowEditorFragment");
        } else {
            Toast.makeText(getActivity(), "Row data not yet loaded", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The menu button's tag is its column index, kept for the chosen menu action.
     */
    public void showItemMenu(View v) {
        selectedFieldIndex = (Integer) v.getTag();
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenuInflater().inflate(R.menu.form_field_item_popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Records the requested type so the permission callback can resume it; the bytes are requested
     * only once storage permission is held.
     */
    private void viewBlobAs(BlobViewType dataType) {
        pendingAction  = PENDING_VIEW_BLOB;
        blobViewType = dataType;
        if (!StorageUtils.hasStoragePermission(getActivity())) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQ);
        } else {
            dispatchFieldAction();
        }
    }

    /**
     * Writes the bytes to a fixed cache file, replacing any earlier one, and opens it with
     * ACTION_VIEW and a MIME type chosen by blobViewType; wildcard types accept any matching
     * viewer.
     */
    private void viewBlob(byte[] data) {
        File cacheDir       = StorageUtils.getBlobCacheDir();
        File cacheFile      = new File(cacheDir, "blob_data");
        if (!StorageUtils.isExternalStorageMounted(cacheFile.getPath()) || !writeBlobFile(cacheFile, data)) {
            showLongToast(getString(R.string.error_message_cant_store_blob));
        } else {
            Intent   viewIntent     = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.fromFile(cacheFile));
            String   type;
            switch (blobViewType) {
                case TEXT:      type = "text/*";                        break;
                case IMAGE:     type = "image/*";                       break;
                case AUDIO:     type = "audio/*";                       break;
                case VIDEO:     type = "video/*";                       break;
                case PDF:       type = "application/pdf";               break;
                case DOC:       type = "application/msword";            break;
                case XLS:       type = "application/vnd.ms-excel";      break;
                case PPT:       type = "application/mspowerpoint";      break;
                case ZIP:       type = "application/zip";               break;
                default:        type = "*/*";                           break;
            }
            viewIntent.setDataAndType(Uri.fromFile(cacheFile), type);
            // NO_HISTORY keeps the viewer activity out of the history stack once the user leaves
            // it.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            Context context = getActivity();
            PackageManager packageManager = context.getPackageManager();
            // Checks that at least one activity accepts the intent before starting it; otherwise
            // the user is told an app is missing.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(viewIntent, 0);
            boolean isIntentSafe = activities.size() > 0;
            if (isIntentSafe) {
                // Allow file:// URIs to be passed to other apps
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The StrictMode method is looked up by reflection; if that fails the error is
                    // only printed and the viewer is still started.
                    try {
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                startActivity(viewIntent);
            } else {
                // The enum name of the chosen type is formatted into the message.
                showLongToast(getString(R.string.error_message_required_app_not_installed, blobViewType));
            }
        }
    }

    /**
     * Inflates one field per column, tags it and its menu button with the column index for the
     * click handlers, and alternates light and dark backgrounds by index parity.
     */
    private void buildFieldViews() {
        TextView    fieldTitle;
        View        root;
        View        menuButton;
        for (int j = 0; j < columns.size(); j++) {
            Column column   = columns.get(j);
            // Build layout
            root            = getActivity().getLayoutInflater().inflate(R.layout.form_field, rowContainer, false);
            root.setTag(j);
            root.setOnClickListener(this);
            menuButton      = root.findViewById(R.id.btn_show_item_menu);
            menuButton.setOnClickListener(this);
            menuButton.setTag(j);
            root.setOnLongClickListener(this);
            // Row color
            if (j % 2 == 0) root.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.table_row_bg_light));
            else root.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.table_row_bg_dark));
            // Build cell
            fieldTitle      = (TextView) root.findViewById(R.id.field_title);
            fieldTitle.setText(column.getName());
            // Add the field to the container
            rowContainer.addView(root);
        }
    }

    /**
     * Both buttons start disabled until a row count arrives and updateNavButtons sets them.
     */
    private void bindNavigation(View root) {
        pageNumberIndicator = (TextView) root.findViewById(R.id.page_number_indicator);
        nextButton          = root.findViewById(R.id.btn_next);
        prevButton          = root.findViewById(R.id.btn_prev);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnLongClickListener(this);
        prevButton.setOnLongClickListener(this);
        disableView(nextButton, false);
        disableView(prevButton, false);
    }

    /**
     * Asks the presenter to delete the shown row; the outcome arrives in onRowDeleted.
     */
    private void deleteCurrentRow() {
        Log.d(TAG, "deleteRow -> mRowIndex: " + rowIndex);
        // For a WITHOUT ROWID table the row is identified by its current field values; otherwise
        // it is identified by its position rowIndex.
        if (tableInfo.getWithoutRowId()) {
            presenter.deleteRowByKey(fieldValues);
        } else {
            presenter.deleteRowAsync(rowIndex);
        }
    }

    /**
     * Used both for editor saves and for BLOB inserts; the outcome arrives in onRowUpdated.
     */
    private void saveRowChanges(Map<Integer, ? extends Object> modValues) {
        Log.d(TAG, "saveRowChanges -> mRowIndex: " + rowIndex);
        // The row is identified the same way as in deleteCurrentRow: by field values when
        // getWithoutRowId() is true, by position otherwise.
        if (tableInfo.getWithoutRowId()) {
            presenter.updateRowByKey(fieldValues, modValues);
        } else {
            presenter.updateRow(rowIndex, modValues);
        }
    }

    /**
     * e.g. with maxRowIndex 4, a rowIndex of 7 becomes 4 and -1 becomes 0.
     */
    private void clampRowIndex() {
        if (rowIndex > maxRowIndex) {
            rowIndex = maxRowIndex;
        } else if (rowIndex < 0) rowIndex = 0;
    }

    /**
     * Refreshes the buttons and the row counter, then requests the row only if any exist; the
     * values arrive in onRowLoaded.
     */
    private void loadCurrentItem() {
        updateNavButtons();
        updateRowStatus();
        if (rowCount > 0) {
            Log.d(TAG, "loadItemData -> " + rowIndex);
            presenter.requestRow(rowIndex);
        }
    }

    /**
     * Files over one megabyte are refused with their size; e.g. 1.5 MB is shown as "1.50". Smaller
     * files go into the selected column through the same update path as edits.
     */
    private void insertBlobFromPath(String path) {
        double size = StorageUtils.toMegabytes( new File(path).length());
        if (size > 1) {
            String sizeMb = String.format("%.2f", size);
            showLongToast(getString(R.string.error_message_blob_max_size_exceeded, sizeMb));
        } else {
            byte[] data = StorageUtils.readFileBytes(path);
            if (data == null) {
                showLongToast(getString(R.string.error_message_cannot_read_file));
            } else {
                Map<Integer, Object> dataHolder = new HashMap<>();
                dataHolder.put(selectedFieldIndex, data);
                saveRowChanges(dataHolder);
            }
        }
    }

    /**
     * At the last row this does nothing; a long press on the next button jumps there instead.
     */
    private void nextRow() {
        if (rowIndex < maxRowIndex) {
            loadItem(rowIndex + 1);
        }
    }

    private void previousRow() {
        if (rowIndex > 0) {
            loadItem(rowIndex - 1);
        }
    }

    /**
     * Shared entry point for all navigation: sets, clamps and then loads the row.
     */
    private void loadItem(int position) {
        Log.d(TAG, "loadItem -> rowIndex: " + position);
        rowIndex = position;
        clampRowIndex();
        loadCurrentItem();
    }

    /**
     * With one row or none both buttons are disabled and the row selector is switched off;
     * otherwise each button follows the position, and the next button is only re-enabled while it
     * is disabled.
     */
    private void updateNavButtons() {
        if (rowCount <= 1) {
            disableView(prevButton, false);
            disableView(nextButton, false);
            pageNumberIndicator.setOnClickListener(null);
        } else {
            if (rowIndex <= 0) {
                disableView(prevButton, true);
            } else {
                enableView(prevButton, true);
            }
            if (rowIndex >= maxRowIndex) {
                disableView(nextButton, true);
            } else if (!nextButton.isEnabled()) {
                enableView(nextButton, true);
            }
            pageNumberIndicator.setOnClickListener(this);
        }
    }

    /**
     * Shows the one-based position; e.g. rowIndex 0 of 12 rows fills in 1 and 12.
     */
    private void updateRowStatus() {
        pageNumberIndicator.setText(
                getString(R.string.bottom_bar_status_row_x_out_of_y, rowIndex + 1, rowCount)
        );
    }

    /**
     * Each column's ordinal picks both the child view and the value, so ordinals must match
     * container order and list positions.
     */
    private void updateFieldValues(List<String> fieldValues) {
        this.fieldValues = fieldValues;
        for (Column column : columns) {
            int index           = column.getOrdinal();
            TextView valueView  = (TextView) rowContainer.getChildAt(index)
                    .findViewById(R.id.field_value);
            String value        = this.fieldValues.get(index);
            fieldAdapter.bindText(valueView, value);
        }
    }

    /**
     * Returns the shown row's values, the same list used as the key for WITHOUT ROWID updates and
     * deletes.
     */
    @Override public List<String> getOriginalValues() {
        return fieldValues;
    }

    private void pickBlobFile() {
        launchFilePicker();
    }

    /**
     * Mirrors viewBlobAs: records the action, asks for permission if needed, and otherwise
     * requests the bytes.
     */
    private void requestExport() {
        pendingAction = PENDING_EXPORT_BLOB;
        if (!StorageUtils.hasStoragePermission(getActivity())) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQ);
        } else {
            dispatchFieldAction();
        }
    }

    /**
     * Starts the picker for one selection with folder creation allowed and mode 0 as given; the
     * result returns under INSERT_FROM_FILE.
     */
    private void launchFilePicker() {
        Intent i = new Intent(getActivity(), FilePickerActivity.class);

        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        i.putExtra("nononsense.intent.MODE", 0);

        startActivityForResult(i, INSERT_FROM_FILE);
    }

    private void dispatchFieldAction() {
        // The fetched bytes arrive in onBlobLoaded, which routes them by pendingAction.
        presenter.requestBlob(rowIndex, selectedFieldIndex);
    }


    /**
     * Writes the bytes to a file named from the table and column; on success the folder path is
     * shown and copied to the clipboard, and a second toast then reports the copy or the failure.
     */
    private void exportBlob(byte[] data) {
        File dir       = StorageUtils.getExportBlobDir();
        String filename = StorageUtils.buildUniqueName(tableInfo.getName(), columns.get(selectedFieldIndex).getName());
        File file      = new File(dir, filename);
        if (!StorageUtils.isExternalStorageMounted(file.getPath())) {
            showLongToast(getString(R.string.error_message_cant_store_blob));
        } else {
            int resMsg;
            if (StorageUtils.writeBytesToFile(data, file)) {
                showLongToast(getString(R.string.info_message_blob_exported_to_path, file.getParentFile().getPath()));
                ((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Path", file.getParentFile().getPath()));
                resMsg = R.string.info_message_path_copied;
            } else {
                resMsg = R.string.error_message_cant_export_blob;
            }
            showLongToast(getString(resMsg));
        }
    }


    /**
     * Deletes the previous temporary file first so that only the new data remains, then reports
     * the write result.
     */
    private boolean writeBlobFile(File file, byte[] data) {
        boolean success = true;
        deleteTempBlob();
        if (!StorageUtils.writeBytesToFile(data, file)) success = false;
        return success;
    }

    /**
     * Acts only with storage permission; uses the same fixed file name as viewBlob.
     */
    private void deleteTempBlob() {
        if (StorageUtils.hasStoragePermission(getActivity())) {
            File dir = StorageUtils.getBlobCacheDir();
            File blobFile = new File(dir, "blob_data");
            if (blobFile.exists()) blobFile.delete();
        }
    }

    /**
     * Zero-based index of the shown row.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Sets the index without clamping or loading; the next loadCurrentItem uses it as is.
     */
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Returns the form to its top, used when the fragment is hidden.
     */
    @Override public void onSearchModeChanged() {
        formScrollView.setScrollY(0);
    }

    /*<= PRIVATE METHODS ===========================================================================*/
}
