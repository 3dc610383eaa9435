/*
 * Shows table rows one page at a time in a PaginationScrollView, with a bottom bar holding
 * previous/next buttons, a page indicator and a new-row button. The fragment takes data callbacks
 * (loaded rows, row counts, deletions) and passes them to the scroll view, which reports page
 * loads, row clicks and selection changes back to it. Long-pressing a row of a table starts an
 * action mode for multi-row selection; while it is open, row clicks toggle selection and sorting
 * is refused. Views are looked up in onCreateView, but bindViews, the tab-bar fields and
 * paginationView.init wait for onActivityCreated, because they use the inherited tableInfo and
 * presenter.
 */
package com.ralberia.sqliteprime.sections.view_data;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.activity.NewRowActivity;
import com.ralberia.sqliteprime.customviews.PaginationScrollView;
import com.ralberia.sqliteprime.customviews.SortingInfoTextView;
import com.ralberia.sqliteprime.customviews.TabBarTableFields;
import com.ralberia.sqliteprime.customviews.TableVerticalDividersView;
import com.ralberia.sqliteprime.loader.CellEvent;
import com.ralberia.sqliteprime.ui.HideOnScrollListener;
import com.ralberia.sqliteprime.other.SuccessAnimator;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.dialog.NumberSelectorDialog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PaginatedModeFragment extends BaseModeFragment
        implements View.OnClickListener, View.OnLongClickListener, PaginationScrollView.PaginationListener, TabBarTableFields.SortOrderProvider, NumberSelectorDialog.NumberSelectorListener {

    private TextView pageIndicator;
    private View prevButton;
    private View nextButton;
    private View newRowButton;
    private View emptyListView;
    private TabBarTableFields tabBar;
    private TableVerticalDividersView verticalDividers;
    private PaginationScrollView paginationView;
    private SuccessAnimator successMessageView;
    private HideOnScrollListener toolbarHelper;
    private SortingInfoTextView sortingInfo;

    private android.view.ActionMode actionMode;

    /**
     * Drives selection mode: actionMode is non-null only between startActionMode in onRowLongClick
     * and onDestroyActionMode, and the click, selection and sort handlers below branch on that.
     */
    private android.view.ActionMode.Callback actionModeCallback = new android.view.ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
            // Returning true lets the mode start. The activity is marked in selection mode for as
            // long as the mode lasts.
            mode.getMenuInflater().inflate(R.menu.row_context_menu_for_table, menu);
            ((ManagerActivity) getActivity()).setInSelectionMode(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
            ((ManagerActivity) getActivity()).setInSelectionMode(true);
            // Returning false tells Android the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete_selected_rows:
                    deleteSelectedRows();
                    return true;
                case R.id.action_select_all:
                    selectAllRows();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            // Ending the mode from any path (back, finish() on success, or zero selected rows)
            // clears the selection and resets actionMode to null so a later long-press can start a
            // new mode.
            paginationView.clearSelection();
            ((ManagerActivity) getActivity()).setInSelectionMode(false);
            actionMode = null;
        }
    };

    /**
     * Receives the raw list emitted by the tab bar's fields observable after the debounce set up
     * in onActivityCreated.
     */
    private void dispatchRows(List rows) {
        presenter.saveColumnWidths(rows);
    }

    private void openNewRowScreen() {
        // Only TABLE objects get the new-row screen, with the database and table schema passed as
        // extras; a VIEW shows the not-supported toast with the view label, and any other type
        // uses the query-result label.
        SchemaObject.ObjectType type = tableInfo.getType();
        if (type == SchemaObject.ObjectType.TABLE) {
            Intent intent = new Intent(getContext(), NewRowActivity.class);
            intent.putExtra("DATABASE_INFO", presenter.getDatabase());
            intent.putExtra("TABLE_INFO", presenter.getTableSchema());
            startActivity(intent);
        } else {
            final String warning;
            if (type == SchemaObject.ObjectType.VIEW) {
                String what = getString(R.string.type_view);
                warning = getString(R.string.warning_message_editing_not_supported, what);
            } else {
                String what = getString(R.string.type_result_of_query);
                warning = getString(R.string.warning_message_editing_not_supported, what);
            }
            Toast.makeText(getContext(), warning, Toast.LENGTH_LONG).show();
        }
    }

    private void showNextPage() {
        paginationView.nextPage();
    }

    private void showPreviousPage() {
        paginationView.previousPage();
    }

    /**
     * Page indexes are zero-based here. With pageCount 3: on page 0 prev is disabled and next
     * enabled; on page 2 next is disabled. With 0 or 1 pages both buttons take the false-flag
     * variant and the indicator stops opening the page selector.
     */
    private void updatePageButtons() {
        int currentPage = paginationView.getCurrentPage();
        int pageCount = paginationView.getPageCount();

        if (pageCount <= 1) {
            disableView(prevButton, false);
            disableView(nextButton, false);
            pageIndicator.setOnClickListener(null);
        } else {
            if (currentPage <= 0) {
                disableView(prevButton, true);
            } else {
                enableView(prevButton, true);
            }

            if (currentPage >= pageCount - 1) {
                disableView(nextButton, true);
            } else {
                enableView(nextButton, true);
            }

            pageIndicator.setOnClickListener(this);
        }
    }

    private void selectAllRows() {
        paginationView.selectAll();
    }

    /**
     * When every row is selected outside search mode, the whole table is cleared by name instead
     * of deleting rows by position; in search mode even a full selection goes through
     * deleteRowsAt.
     */
    private void deleteSelectedRows() {
        if (paginationView.isAllSelected() && !isInSearchMode()) {
            presenter.clearTable(tableInfo.getName());
        } else {
            Set<Integer> selectedRows = paginationView.getSelectedRows();
            presenter.deleteRowsAt(selectedRows);
        }
    }

    /**
     * Called through post from onActivityCreated so the root view has been laid out; before layout
     * its height would still be 0.
     */
    private void updateHeight() {
        paginationView.setViewHeight(getView().getHeight());
    }

    public static PaginatedModeFragment newInstance() {
        return new PaginatedModeFragment();
    }

    private void restoreState(Bundle savedInstanceState) {
        // nothing to restore
    }

    /**
     * Both page buttons start hidden until onPageLoaded reports a page count. The new-row button
     * is shown only for tables.
     */
    private void bindViews(View rootView) {
        // Runs from onActivityCreated, not onCreateView, because the new-row check reads
        // tableInfo.
        pageIndicator = (TextView) rootView.findViewById(R.id.page_number_indicator);
        prevButton = rootView.findViewById(R.id.btn_prev);
        nextButton = rootView.findViewById(R.id.btn_next);
        newRowButton = rootView.findViewById(R.id.btn_new_row);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        newRowButton.setOnClickListener(this);
        prevButton.setOnLongClickListener(this);
        nextButton.setOnLongClickListener(this);

        disableView(prevButton, false);
        disableView(nextButton, false);

        if(tableInfo.getType() != SchemaObject.ObjectType.TABLE) {
            disableView(newRowButton, false);
        } else {
            enableView(newRowButton, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mode_paginated, container, false);
        emptyListView = rootView.findViewById(R.id.view_for_empty_list);
        sortingInfo = (SortingInfoTextView) rootView.findViewById(R.id.sorting_info);
        paginationView = (PaginationScrollView) rootView.findViewById(R.id.paginated_scroll_view);
        paginationView.setItemClickListener(this);

        tabBar = rootView.findViewById(R.id.tab_bar_table_fields);
        tabBar.setUpTabDividerAnimHelper(rootView);
        tabBar.setTabListener(this);
        tabBar.setPagination(true);

        verticalDividers = rootView.findViewById(R.id.table_vertical_dividers);
        tabBar.setTableVerticalDividersView(verticalDividers);

        // The scroll view's first child holds the table rows; the tab bar and scroll view are
        // linked both ways so header and rows stay aligned.
        ViewGroup tableContainer = (ViewGroup) paginationView.getChildAt(0);
        tabBar.setTableContainer(tableContainer);
        paginationView.setTabBarTableFields(tabBar);

        FrameLayout bottomContainer = (FrameLayout) rootView.findViewById(R.id.toolbar_container);
        toolbarHelper = new HideOnScrollListener(getContext(), bottomContainer);

        restoreState(savedInstanceState);
        return rootView;
    }

    @Override
    public void onPageLoaded(int page, int pageCount) {
        pageIndicator.setText(getString(R.string.bottom_bar_status_page_x_out_of_y, page, pageCount));

        if (pageCount <= 0) {
            pageIndicator.setVisibility(View.INVISIBLE);
            verticalDividers.setVisibility(View.INVISIBLE);
            emptyListView.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.VISIBLE);
            verticalDividers.setVisibility(View.VISIBLE);
            emptyListView.setVisibility(View.INVISIBLE);
        }

        updatePageButtons();
    }

    @Override
    public void onBlobLoaded(int rowId, int columnId, byte[] data) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here, once the view exists; onRowsDeleted plays it.
        successMessageView = new SuccessAnimator((ViewGroup) view.findViewById(R.id.success_message_layout));
    }

    @Override
    public void onRowDeleted(OperationResult result, String message) {

    }

    @Override
    public void onRowLoaded(CellEvent data) {
        paginationView.onRowLoaded(data);
    }

    @Override
    public void onRowCountChanged(Integer count) {
        paginationView.setTotalItems(count);
    }

    @Override
    public void onRowLongClick(int rowId) {
        // Selection mode only starts for tables and only when no mode is running, so repeated
        // long-presses do not stack modes.
        if (actionMode == null && tableInfo.getType() == SchemaObject.ObjectType.TABLE) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
    }

    /**
     * On success, selection mode closes if still open and the selection is cleared before the
     * deleted-rows message plays. Other results are ignored here.
     */
    @Override
    public void onRowsDeleted(OperationResult result, String message) {
        switch (result) {
            case SUCCESS: {
                // Selection mode may have ended before the result arrived.
                if (actionMode != null) {
                    actionMode.finish();
                }
                paginationView.clearSelection();
                successMessageView.setMessage(getString(R.string.success_rows_deleted));
                successMessageView.play();
                break;
            }
            case ERROR: {
                showError(message);
                break;
            }
        }
    }

    @Override
    public void onSelectionChanged(int selectedRowsCount) {
        // The title reads as the count followed by the localized label. Deselecting down to 0 rows
        // finishes the mode, which runs onDestroyActionMode.
        if (actionMode != null && tableInfo.getType() == SchemaObject.ObjectType.TABLE) {
            actionMode.setTitle(selectedRowsCount + " " + getString(R.string.toolbar_title_row_count_selected));

            if(selectedRowsCount == 0) {
                if(actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    }

    @Override
    public void onRowUpdated(OperationResult result, String message) {

    }

    @Override
    public void onRowClick(int rowId) {
        // Outside selection mode a click opens the row; inside it the same click only toggles that
        // row's selection.
        if (actionMode == null) {
            ((ManagerActivity) getActivity()).openRow(rowId);
        } else {
            paginationView.toggleSelection(rowId);
        }
    }

    @Override
    public SchemaObject.SortOrder getSortOrder(int fieldIndex) {
        // Changing the sort resets pagination and asks the presenter to reload, so rows reappear
        // in the new order from the start. In selection mode sorting is refused and NONE is
        // returned.
        if (actionMode == null) {
            tableInfo.sortBy(fieldIndex);
            sortingInfo.showSortOrder(tableInfo.getSortColumnName(), tableInfo.getOrder());
            paginationView.reset();
            presenter.refreshTable();

            return tableInfo.getOrder();
        }

        ((ManagerActivity) getActivity()).onActionUnsupported();
        return SchemaObject.SortOrder.NONE;
    }

    @Override
    public void refreshTable() {
        // Re-applies text size and padding only; no data is reloaded.
        paginationView.updateTextSizeAndPadding();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: bindViews needs the view and tableInfo, fields are set on the tab bar
        // before the scroll view is initialised with the presenter, and the height is applied
        // after layout. Field changes from the tab bar are debounced by 500 ms, so a burst of
        // changes saves column widths only once, with the last list.
        super.onActivityCreated(savedInstanceState);

        Log.d("PaginatedModeFragment", "onActivityCreated -> : setPresenter");

        bindViews(getView());
        tabBar.setFields(tableInfo.getColumns());
        paginationView.init(getContext(), presenter);

        getView().post(() -> PaginatedModeFragment.this.updateHeight());

        // Field changes from the tab bar end up in dispatchRows, which forwards them to
        // presenter.saveColumnWidths.
        tabBar.getFieldsObservable().debounce(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(rows -> PaginatedModeFragment.this.dispatchRows(rows));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onNumberSelected(int pageNumber) {
        // Called with the page picked in the number selector opened from the page indicator.
        paginationView.goToPage(pageNumber);
    }

    @Override
    public void onPageRequested(Integer newPage) {
        paginationView.setPageForPosition(newPage);
    }

    public void setItemCount(int count) {
        // Same effect as onRowCountChanged, callable directly.
        paginationView.setTotalItems(count);
    }

    @Override
    public void onSearchModeChanged() {
        // Entering or leaving search mode drops the current pages and selection state held by the
        // scroll view.
        paginationView.reset();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_next: {
                showNextPage();
                break;
            }

            case R.id.btn_prev: {
                showPreviousPage();
                break;
            }

            case R.id.page_number_indicator: {
                // Opens the page selector at the current page; the fragment implements
                // NumberSelectorListener, so the pick lands in onNumberSelected.
                showNumberSelector(ManagerActivity.VIEWER_FRAGMENT_TAG, paginationView.getCurrentPage());
                break;
            }

            case R.id.btn_new_row: {
                openNewRowScreen();
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Long-pressing prev or next jumps to the first or last page; returning true consumes the
        // event so no normal click follows.
        int id = view.getId();
        switch (id) {
            case R.id.btn_prev: {
                paginationView.firstPage();
                return true;
            }

            case R.id.btn_next: {
                paginationView.lastPage();
                return true;
            }
        }
        return false;
    }
}
