/*
 * Shows the rows of one table, view or query result, hosting a viewer fragment (paginated or list)
 * and a form fragment for a single row in one container, with one of them shown at a time. In
 * onCreate, SectionRegistry binds the screen and hands over the presenter through setPresenter,
 * which attaches both fragments hidden and then shows the viewer. Presenter callbacks for rows,
 * counts, blobs and titles go to whichever fragment is visible. Searching writes a where clause
 * into the schema object, marks search mode and reloads the data; Back leaves the form first, then
 * search mode.
 */
package com.ralberia.sqliteprime.sections.view_data;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralberia.sqliteprime.ItemInfo;
import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.activity.BaseActivity;
import com.ralberia.sqliteprime.loader.CellEvent;
import com.ralberia.sqliteprime.database.SqliteDataSource;
import com.ralberia.sqliteprime.dialog.SearchDialogFragment;
import com.ralberia.sqliteprime.dialog.ErrorDialogFragment;
import com.ralberia.sqliteprime.dialog.PopupMenuFragment;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.types.ViewMode;
import com.ralberia.sqliteprime.wiring.SectionRegistry;

public class ManagerActivity extends BaseActivity
        implements SearchDialogFragment.SearchListener,
                    ErrorDialogFragment.ErrorDialogListener,
                    PopupMenuFragment.PopupMenuListener,
                    TableDataContract.TableDataView {

    public static final String TAG = ManagerActivity.class.getSimpleName();
    /**
     * Tags used with the support fragment manager to find the viewer, form, search and popup
     * fragments again, including after the activity is recreated; IN_SEARCH_MODE_TAG is also the
     * key for the saved-state flag and the intent extra.
     */
    public static final String SEARCH_DIALOG_TAG = "search_dialog_fragment";
    public static final String VIEWER_FRAGMENT_TAG = "viewer_fragment";
    public static final String FORM_FRAGMENT_TAG = "form_fragment";
    public static final String POPUP_FRAGMENT_TAG = "PopupMenuFragment";
    public static final String IN_SEARCH_MODE_TAG = "IN_SEARCH_MODE";

    /**
     * Either a PaginatedModeFragment or a ListViewerFragment; its class sets viewMode whenever the
     * viewer is shown.
     */
    private BaseModeFragment viewerFragment;
    private FormModeFragment formFragment;
    private TableDataContract.TableDataPresenter presenter;
    /**
     * Schema object taken from the presenter; the search text and where clause are set on and
     * cleared from this same object.
     */
    private SchemaObject tableInfo;
    private int animDuration;
    private boolean inSelectionMode;
    /**
     * Read by attachViewerFragment before updateViewMode sets it, so with this starting value a
     * new viewer is a PaginatedModeFragment.
     */
    private ViewMode viewMode = ViewMode.PAGINATED;
    /**
     * Restored in onRestoreInstanceState, where it defaults to false.
     */
    private boolean inSearchMode = false;

    public ManagerActivity() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);
        // Must deliver the presenter through setPresenter before returning, since that is the only
        // place presenter is assigned and the next line uses it.
        SectionRegistry.instance.bindTableDataScreen(this, getIntent().getExtras(), savedInstanceState);
        presenter.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Not right after presenter.onCreate: the loader reset it queues first drops a reload
        // queued before the reset has run.
        presenter.refreshTable();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // The presenter's onStop hook runs here on destroy rather than in the activity's onStop.
        presenter.onStop();
    }

    @Override
    public void onDatabaseOpenFailed() {
        // The message is the localized error title, a colon and the cannot-open text.
        String message = getString(R.string.info_message_title_error) + ": " + getString(R.string.info_message_cant_open_database);
        showErrorDialog(message, false);
    }

    public TableDataContract.TableDataPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onTextSizeChanged(int textSize) {
        Log.i(TAG, "onTableTextSizeChanged");
        // The new size is not used here; the viewer is refreshed even while the form is showing.
        refreshViewer();
    }

    @Override
    public void onTextPaddingChanged(int textPadding) {
        Log.i(TAG, "onTableTextPaddingChanged");
        refreshViewer();
    }

    @Override
    public void onPaginationChanged(boolean newPaginated) {
        // do nothing.
    }

    @Override
    public void onBlobLoaded(int rowIndex, int columnIndex, byte[] bytes) {
        activeFragment().onBlobLoaded(rowIndex, columnIndex, bytes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected");
        // Each item handled here consumes the event; action_settings is consumed without doing
        // anything, and home acts like the Back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_search:
                showSearchDialog();
                return true;

            case R.id.action_refresh:
                presenter.refreshTable();
                return true;

            case R.id.action_menu:
                showPopupMenu();
                return true;

            case R.id.action_settings:
                return true;
        }

        // Unhandled items reach the form fragment only in FORM mode, and its answer is returned as
        // is; otherwise the framework default decides.
        switch (viewMode) {
            case FORM:
                if (formFragment != null) {
                    return formFragment.onOptionsItemSelected(item);
                }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Chooses a menu resource from the object's type and the current view mode;
        // invalidateOptionsMenu calls in this class bring the menu back here, and tableInfo must
        // already be set.
        switch (tableInfo.getType()) {
            case TABLE:
                if (viewMode == ViewMode.PAGINATED) {
                    getMenuInflater().inflate(R.menu.table_mode_menu_for_table, menu);
                    return true;
                }
                else if (viewMode == ViewMode.FORM) {
                    getMenuInflater().inflate(R.menu.form_mode_menu_for_row, menu);
                }

            case VIEW:
                if (viewMode == ViewMode.PAGINATED) {
                    getMenuInflater().inflate(R.menu.table_mode_menu_for_view, menu);
                    return true;
                }
                else if (viewMode == ViewMode.FORM) {
                    return super.onPrepareOptionsMenu(menu);
                }

            case QUERY:
                if (viewMode == ViewMode.PAGINATED) {
                    getMenuInflater().inflate(R.menu.table_mode_menu_for_query_result, menu);
                    return true;
                }
                else if (viewMode == ViewMode.FORM) {
                    return super.onPrepareOptionsMenu(menu);
                }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the search flag is saved; the search text and where clause are kept on tableInfo.
        outState.putBoolean(IN_SEARCH_MODE_TAG, inSearchMode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        inSearchMode = savedInstanceState.getBoolean(IN_SEARCH_MODE_TAG, false);
    }

    @Override
    public void onBackPressed() {
        // Handle the form mode first.
        if (formFragment != null && formFragment.isVisible()) {
            closeFormToViewer();
            return;
        }
        // Now handle the search mode.
        if (inSearchMode) {
            exitSearchMode();
            return;
        }

        // Neither the form nor search mode is active, so Back leaves the activity as usual.
        super.onBackPressed();
    }

    public void onActionUnsupported() {
        showToast(getString(R.string.info_message_action_not_supported_in_selection_mode));
    }

    @Override
    public void showTitleInfo(ItemInfo info) {
        activeFragment().showTitleInfo(info);
    }

    @Override
    public void onSearchRequested(SearchDialogFragment dialog) {
        Log.i(TAG, "onSearchDialogPositiveClick");

        // Create the search condition.
        String searchText = dialog.getSearchText();
        // Null or empty search text leaves search mode and tableInfo unchanged, so the dialog
        // closes with no effect.
        if (!TextUtils.isEmpty(searchText)) {
            // The where clause is built from the text, the match type and the chosen columns, and
            // is set on tableInfo before enterSearchMode reloads the data.
            String select = SqliteDataSource.buildWhereClause(searchText, dialog.getMatchType(), dialog.getSelectedColumns());
            tableInfo.setSearchText(searchText);
            tableInfo.setWhereClause(select);

            enterSearchMode();
        }
    }

    @Override
    public void onSearchCancelled(SearchDialogFragment dialog) {
        // * do nothing.
    }

    @Override
    public void onRowsDeleted(OperationResult result, String message) {
        activeFragment().onRowsDeleted(result, message);
    }

    @Override
    public void onRowDeleted(OperationResult result, String message) {
        activeFragment().onRowDeleted(result, message);
    }

    @Override
    public void onRowUpdated(OperationResult result, String message) {
        activeFragment().onRowUpdated(result, message);
    }

    @Override
    public void showError(String error) {
        showErrorDialog(getString(R.string.info_message_title_error) + ": " + error, false);
    }

    @Override
    public void onRowLoaded(CellEvent event) {
        activeFragment().onRowLoaded(event);
    }

    @Override
    public void setPresenter(TableDataContract.TableDataPresenter presenter) {
        this.presenter = presenter;
        // tableInfo is set before the fragments are attached because attachViewerFragment and
        // updateViewMode call invalidateOptionsMenu, which leads to onPrepareOptionsMenu reading
        // it; updateViewMode runs last to show the viewer that both attach steps left hidden.
        this.tableInfo = presenter.getTableSchema();
        loadAnimDuration();
        attachViewerFragment();
        attachFormFragment();
        updateViewMode();
    }

    @Override
    public void onRowCountChanged(Integer rowCount) {
        activeFragment().onRowCountChanged(rowCount);
    }

    @Override
    public void onPageRequested(Integer page) {
        // Page requests are passed on only while the viewer is visible and are dropped while the
        // form is showing.
        if (viewerFragment.isVisible()) {
            viewerFragment.onPageRequested(page);
        }
    }

    public void setInSelectionMode(boolean inSelectionMode) {
        this.inSelectionMode = inSelectionMode;
    }

    public void openRow(int position) {
        showForm(position);
    }

    @Override
    public void onErrorDialogBackKeyPressed() {
        // Backing out of the error dialog closes the whole screen.
        finish();
    }

    public void showSearchDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment oldFragment = fm.findFragmentByTag(SEARCH_DIALOG_TAG);
        // So a repeated request replaces the earlier search dialog instead of stacking a second
        // one.
        if (oldFragment != null) { // replace the old dialog if any.
            fm.beginTransaction().remove(oldFragment).commit();
        }
        // Create and show the dialog.
        SearchDialogFragment newFragment = SearchDialogFragment.newInstance(tableInfo);
        newFragment.show(fm, SEARCH_DIALOG_TAG);
    }

    public boolean isInSearchMode() {
        return inSearchMode;
    }

    private void loadAnimDuration() {
        // Medium animation duration from the platform resources, in milliseconds.
        animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    private void attachViewerFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Sync a viewer fragment (even on configuration changes, the following returns the instance created below).
        BaseModeFragment temp = (BaseModeFragment)fm.findFragmentByTag(VIEWER_FRAGMENT_TAG);
        FragmentTransaction ft;
        // Null on a first creation; after recreation the fragment manager has restored the viewer
        // under its tag, and it is reused whatever its class.
        if (temp == null) {
            // find & create the viewer fragment based on the view mode.
            switch (viewMode) {
                case LIST:
                    temp = ListViewerFragment.newInstance();
                    break;

                default:
                    temp = PaginatedModeFragment.newInstance();
            }
            ft = fm.beginTransaction().add(R.id.fragment_container, temp, VIEWER_FRAGMENT_TAG);
        }
        else {
            ft = fm.beginTransaction();
        }
        // The viewer is hidden in both cases; updateViewMode shows it after the form fragment has
        // been attached.
        ft.hide(temp).commit();

        // set the viewerFragment (mostly affected by configuration changes).
        viewerFragment = temp;

        // Make sure the viewer fragment has received its arguments.
        ensureViewerExtras();
        invalidateOptionsMenu();
    }

    private void attachFormFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // try to retrieve it via the tag. This should return an instance of form fragment even on configuration changes.
        formFragment = (FormModeFragment)fm.findFragmentByTag(FORM_FRAGMENT_TAG);
        FragmentTransaction ft;
        // As with the viewer, a restored form fragment is reused; it stays hidden until showForm.
        if (formFragment == null) {
            formFragment = FormModeFragment.newInstance();
            ft = fm.beginTransaction().add(R.id.fragment_container, formFragment, FORM_FRAGMENT_TAG);
        }
        else {
            ft = fm.beginTransaction();
        }
        ft.hide(formFragment).commit();
    }

    private void updateViewMode() {
        FragmentManager fm = getSupportFragmentManager();
        // Shown in its own transaction, after the hide transactions committed by the two attach
        // steps.
        fm.beginTransaction().show(viewerFragment).commit();

        // A ListViewerFragment, or any viewer that is not paginated, gives LIST.
        viewMode = (viewerFragment instanceof PaginatedModeFragment) ?
                        ViewMode.PAGINATED : ViewMode.LIST;
        invalidateOptionsMenu();
    }

    private void closeFormToViewer() {
        // A paginated viewer is given the form's row index through onPageRequested before it is
        // shown again.
        if (viewerFragment instanceof PaginatedModeFragment) {
            ((PaginatedModeFragment) viewerFragment).onPageRequested(formFragment.getRowIndex());
        }
        // the animations.
        FragmentManager fm = getSupportFragmentManager();
        // The form leaves with the exit animation; the same animations are set for the pop
        // direction.
        fm.beginTransaction().setCustomAnimations(R.anim.form_fragment_instant_enter_anim,
                R.anim.form_fragment_exit_anim,
                R.anim.form_fragment_instant_enter_anim,
                R.anim.form_fragment_exit_anim)
                .hide(formFragment).commit();
        // Shown in a transaction of its own: in one transaction the viewer (added first) gets its
        // onHiddenChanged first, and the form's presenter.onStop then clears the viewer's
        // subscriptions.
        fm.beginTransaction().setCustomAnimations(R.anim.form_fragment_instant_enter_anim,
                R.anim.form_fragment_exit_anim).show(viewerFragment).commit();
        // viewMode returns to the viewer's mode so that the menu rebuilt next matches it.
        viewMode = (viewerFragment instanceof PaginatedModeFragment) ?
                ViewMode.PAGINATED : ViewMode.LIST;
        invalidateOptionsMenu();
    }

    /**
     * While formFragment.isVisible() is true, forwarded callbacks go to the form fragment; otherwise they
     * go to the viewer. Both fragments must already be set by setPresenter.
     */
    private BaseModeFragment activeFragment() {
        return formFragment.isVisible() ?
                formFragment : viewerFragment;
    }

    private void showForm(int index) {
        // The row index is set before the form is shown in this same call.
        formFragment.setRowIndex(index);
        FragmentManager fm = getSupportFragmentManager();
        // The viewer is hidden and the form shown in one transaction, with the form's enter
        // animation.
        fm.beginTransaction().setCustomAnimations(R.anim.form_fragment_enter_anim,
                        R.anim.form_fragment_delayed_instant_exit_anim,
                        R.anim.form_fragment_enter_anim,
                        R.anim.form_fragment_delayed_instant_exit_anim)
                .hide(viewerFragment).show(formFragment).commit();
        // FORM makes onOptionsItemSelected pass unhandled items to the form fragment.
        viewMode = ViewMode.FORM;
        invalidateOptionsMenu();
    }

    private void enterSearchMode() {
        inSearchMode = true;
        // The home icon becomes a close icon; pressing it calls onBackPressed, which leaves search
        // mode when the form is not showing.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        // pass needed data to the viewer fragment.
        getIntent().putExtra("TABLE_INFO", tableInfo);
        getIntent().putExtra(IN_SEARCH_MODE_TAG, inSearchMode);
        // needed for the viewer mode.
        activeFragment().onSearchModeChanged();
        // call the presenter to load table data.
        presenter.refreshTable();
    }

    private void exitSearchMode() {
        inSearchMode = false;
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // clear the search info that would have been set.
        tableInfo.setSearchText(null);
        tableInfo.setWhereClause(null);
        // pass needed data to the viewer fragment.
        getIntent().putExtra("TABLE_INFO", tableInfo);
        getIntent().putExtra(IN_SEARCH_MODE_TAG, inSearchMode);
        // needed for the viewer mode.
        activeFragment().onSearchModeChanged();
        // call the presenter to load table data.
        presenter.refreshTable();
        invalidateOptionsMenu();
    }

    /**
     * Arguments are given only when viewerFragment.getArguments() returns null, so a restored viewer keeps
     * the arguments it already has.
     */
    public void ensureViewerExtras() {
        // Ensure we have data needed for viewer fragment.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
        }
        if (viewerFragment.getArguments() == null) {
            viewerFragment.setArguments(extras);
        }
    }

    private void showPopupMenu() {
        // A new popup fragment is created and shown on every menu tap, under POPUP_FRAGMENT_TAG.
        PopupMenuFragment popupDialog = PopupMenuFragment.newInstance();
        popupDialog.show(getSupportFragmentManager(), POPUP_FRAGMENT_TAG);
    }

    public void onPopupMenuItemClick(View view) {
    }

    private void refreshViewer() {
        // Always refreshes the viewer, not the form.
        viewerFragment.refreshTable();
    }
}
