package com.ralberia.sqliteprime.customviews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.loader.CellEvent;
import com.ralberia.sqliteprime.other.SettingsPrefs;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.CellRenderer;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.sections.view_data.TableDataContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Horizontally scrolling table that shows one page of rows at a time. Row views are reused across
 * pages, so a row's child index is its position within the current page, not its cursor position.
 */
public class PaginationScrollView extends HorizontalScrollView implements
        View.OnClickListener,
        View.OnLongClickListener {
    private int totalItems;
    private int toolbarHeight;
    private int pageCount;
    private int footerSpace;
    private int currentPage = 1;
    private int itemsPerPage;
    private List<Column> tableFields;
    private CellRenderer fieldViewBinder;
    private LayoutInflater inflater;
    private boolean toolbarVisible = true;
    private LinearLayout tableContainer;
    private int tabBarHeight;
    private int footerHeight;
    private int itemHeight;
    private int toolbarOffset;
    private int viewHeight;
    private PaginationListener itemClickListener;
    private TabBarTableFields tabBarTableFields;
    private int startPosition;
    private int textSize;
    private int textPadding;
    private int rowPadding;
    private SettingsPrefs preferences;
    private TableDataContract.TableDataPresenter presenter;
    private int textHeight;
    private List<CellEvent> loadedRows;
    private Rect hitRect;
    private Set<Integer> selectedRows;
    private Context context;
    private Drawable lightRowBackground;
    private Drawable darkRowBackground;
    private SchemaObject schemaObject;

    /**
     * Keeps toolbar visibility and the first cursor position of the current page, so refresh() can
     * rebuild the same page after the view is recreated.
     */
    private static class SavedState extends View.BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        boolean toolbarVisible;
        int startPosition;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            // Read order must match writeToParcel: the toolbar flag as 1/0, then startPosition.
            toolbarVisible = in.readInt() != 0;
            startPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(toolbarVisible ? 1 : 0);
            dest.writeInt(startPosition);
        }
    }

    public PaginationScrollView(Context context) {
        super(context);
    }

    public PaginationScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaginationScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PaginationScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Fills the reused row view for cursor position `row`. With onlyUpdateVisible true, only
     * fields now on screen are set. With false, only the off-screen ones are set, so the two calls
     * together set each field once. Field views are matched to presenter.getColumns() by child
     * order. A position with no row child on the current page is ignored.
     */
    private void populateRow(int row, List list, boolean onlyUpdateVisible) {
        boolean shouldUpdate = !onlyUpdateVisible;
        int i = toRowIndex(row);
        ViewGroup row_EL = (ViewGroup) tableContainer.getChildAt(i);
        if (row_EL == null) {
            return;
        }
        // The tag holds the cursor position; onClick and onLongClick read it back.
        row_EL.setTag(row);
        int e_EL = 0;
        for (Column field : presenter.getColumns()) {
            View fV_EL = row_EL.getChildAt(e_EL);
            // If value is not available set to "?".
            if(list == null || field.getOrdinal() >= list.size()) {
                fieldViewBinder.bindText(fV_EL, "?");
            }
            else if((onlyUpdateVisible && isFieldVisible(fV_EL)) || (shouldUpdate && !isFieldVisible(fV_EL))) {
                fieldViewBinder.bindText(fV_EL, list.get(field.getOrdinal()));
            }
            e_EL++;
        }
    }

    /**
     * hitRect is used as scratch space; getLocalVisibleRect overwrites it with the visible part of
     * the view.
     */
    private boolean isFieldVisible(View view) {
        //noinspection RedundantIfStatement
        if (view.getLocalVisibleRect(hitRect)) {
            return true;
        } else {
            return false;
        }
    }

    private void populateHiddenFields(CellEvent newItem) {
        populateRow(newItem.position, newItem.values, false);
    }

    private void populateVisibleFields(CellEvent newItem) {
        populateRow(newItem.position, newItem.values, true);
    }

    /**
     * 1-based page that holds a 0-based cursor position. For example, with 25 per page, position
     * 50 gives page 3. As a side effect, an itemsPerPage of 0 is set to 1.
     */
    private int getPageNumber(int position) {
        if (position == 0) {
            return 1;
        }
        // Avoid a possible divide by zero.
        itemsPerPage = (itemsPerPage == 0) ? 1 : itemsPerPage;
        return 1 + (position / itemsPerPage);
    }

    /**
     * Also stores the result in startPosition, which is saved state. For example, page 3 with 25
     * per page gives 50.
     */
    private int updateStartPosition(int pageNumber) {
        // Starting position, first page has starting position of 0.
        startPosition = (pageNumber == 1) ? 0 : (pageNumber - 1) * itemsPerPage;
        return startPosition;
    }

    /**
     * Walks the ContextWrapper chain to the hosting Activity; returns null when the chain holds
     * none.
     */
    private AppCompatActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (AppCompatActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Calculate ending position for provided page number
     * e.g. for second page: ending position = items per page * 2
     */
    private int getEndPosition(int pageNumber) {
        // For example, with 25 per page and 60 items, page 3 gives 75, which is capped to 60 and
        // returned as 59. The end is inclusive.
        int end_POS = pageNumber * itemsPerPage;
        // Last page, override calculated end position and set last item as ending position.
        if (end_POS >= totalItems) {
            end_POS = totalItems;
        }
        // Return ending position reduced by 1, we need 0 position element for dynamic row
        // population to work.
        return end_POS - 1;
    }

    /**
     * Translates cursor position to row position
     */
    private int toRowIndex(int cursor_POS) {
        // Equals cursor_POS - itemsPerPage * (currentPage - 1). For example, page 3 with 25 per
        // page maps cursor 55 to row 5. Positions outside the current page give an index with no
        // child.
        if (currentPage == 1) {
            return cursor_POS;
        } else {
            // Subtract the items of all previous pages.
            return cursor_POS - itemsPerPage * (currentPage - 2) - itemsPerPage;
        }
    }

    private void loadRow(int cursor_POS) {
        // Manually update row values
        presenter.requestRow(cursor_POS);
    }

    /**
     * Off-screen fields are filled only after the last row of the page has arrived. Because this
     * is posted, it runs after the populateVisibleFields posts queued before it.
     */
    private void checkPageComplete(int cursor_POS) {
        if (cursor_POS == getEndPosition(currentPage)) {
            post(this::populateHiddenRows);
        }
    }

    /**
     * Item height is one line of "M" at the current text size plus padding above and below. For
     * example, a 40 px line with 8 px padding gives 56 px.
     */
    private void measureItemHeight() {
        rowPadding = StorageUtils.dpToPx(textPadding);
        // Measure text height
        TextView dummy_TV = (TextView) inflater.inflate(R.layout.table_field_text, null, false);
        Log.i("PaginationScrollView", "   mTextSize: " + textSize);
        dummy_TV.setText("M");
        dummy_TV.setTextSize(textSize);
        dummy_TV.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textHeight = dummy_TV.getMeasuredHeight();
        // Calculate item height
        itemHeight = textHeight + (rowPadding * 2);
        Log.i("PaginationScrollView", "measured mItemHeight: " + itemHeight);
    }

    /**
     * When pageCount is 0, currentPage ends up 0, since the lower bound is only checked when the
     * upper one did not apply.
     */
    private void clampCurrentPage() {
        if (currentPage > pageCount) {
            currentPage = pageCount;
        } else if (currentPage < 1) {
            currentPage = 1;
        }
    }

    /**
     * Determines how many items at maximum can be displayed without going
     * below the bottom of the activity and updates item height
     */
    private void calculateItemsPerPage() {
        int total_ITEMS         = totalItems;
        // Hide PaginationScrollView without data.
        if (total_ITEMS == 0) {
            // INVISIBLE keeps the view's space in the layout, unlike GONE.
            setVisibility(View.INVISIBLE);
            itemsPerPage = 0;
            pageCount = 0;
            return;
        } else {
            setVisibility(View.VISIBLE);
        }
        int screen_HEIGHT       = viewHeight;
        int toolbar_HEIGHT      = (toolbarVisible)? toolbarOffset : 0;
        int primary_TAB_HEIGHT  = tabBarHeight;
        int footer_HEIGHT       = footerHeight;
        int item_HEIGHT         = itemHeight;
        int rest                = screen_HEIGHT - toolbar_HEIGHT - primary_TAB_HEIGHT - footer_HEIGHT;
        // Not enough space
        if (rest <= 0 || item_HEIGHT == 0) {
            return;
        }
        int items_POSSIBLE      = (int) Math.floor(1d*rest/item_HEIGHT);
        itemsPerPage            = items_POSSIBLE;
         pageCount              = (int) Math.ceil(1d*total_ITEMS/itemsPerPage);
        // Remaining space is added to the footer.
        footerSpace         = rest - itemsPerPage * item_HEIGHT + footer_HEIGHT;
    }

    /**
     * Creates missing row items.
     */
    private void createMissingRows() {
        // Return if no data available.
        if (totalItems == 0) {
            return;
        }
        // Create missing children.
        int child_COUNT = tableContainer.getChildCount();
        int BG_TYPE = 220;
        if (child_COUNT < itemsPerPage) {
            int missing_ROWS = itemsPerPage - child_COUNT;
            for (int i = child_COUNT; i < (child_COUNT + missing_ROWS); i++) {
                BG_TYPE = (i % 2 == 0)? 220 : 240;
                FrameLayout row = (FrameLayout) inflater.inflate(
                        R.layout.table_row,
                        tableContainer,
                        false);
                // Tag row with its background type, alternating light and dark backgrounds to mimic zebra stripes.
                row.setTag(R.id.key_row_bg_type, BG_TYPE);
                row.setOnClickListener(this);
                row.setOnLongClickListener(this);
                // Apply vertical row padding.
                row.setPadding(
                        row.getPaddingLeft(),
                        rowPadding,
                        row.getPaddingRight(),
                        rowPadding);
                if (BG_TYPE == 220) {
                    // Each row gets its own drawable built from the shared constant state, so one
                    // Drawable instance is not shared between views.
                    row.setBackground(lightRowBackground.getConstantState().newDrawable());
                } else if (BG_TYPE == 240) {
                    row.setBackground(darkRowBackground.getConstantState().newDrawable());
                }
                // Fields are placed side by side through cumulative left margins inside the
                // FrameLayout. For example, widths 100 and 150 give margins 0, 100 and 250.
                int field_LEFT_MARGIN = 0;
                // Add field_VIEWs to each row
                for (Column field : tableFields) {
                    TextView field_VIEW = (TextView) fieldViewBinder.createView(field, row, textHeight);
                    // Hide field views and their descendants from accessibility services.
                    field_VIEW.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    field_VIEW.setTextSize(textSize);
                    ((FrameLayout.LayoutParams)field_VIEW.getLayoutParams()).leftMargin = field_LEFT_MARGIN;
                    row.addView(field_VIEW);
                    // Keep track of which field is being added to set layout margin.
                    field_LEFT_MARGIN+= field.getWidth();
                }
                tableContainer.addView(row);
            }
        }
    }

    /**
     * Performs optional hiding of static rows content
     */
    private void updateRowVisibility() {
        // Only needed on the first two and the last two pages, or after a jump from a page that
        // hid rows (hidden rows always end the container).
        if (!(currentPage == 1 || currentPage == 2 || currentPage == pageCount || currentPage == pageCount -1)
                && tableContainer.getChildAt(tableContainer.getChildCount() - 1).getVisibility() == View.VISIBLE) {
            return;
        }
        // Rows past the last index of the page become INVISIBLE, keeping their height. For
        // example, a last page holding 10 of 25 rows hides indices 10 to 24.
        int last_POS = toRowIndex(getEndPosition(currentPage));
        for (int i = 0; i < tableContainer.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) tableContainer.getChildAt(i);
            if (i <= last_POS) {
                // Display the rows.
                row.setVisibility(View.VISIBLE);
            } else {
                // Hide only visible items.
                if (row.getVisibility() == View.VISIBLE) {
                    row.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void dimTable() {
        // Make table semi-transparent while the page updates.
        animate().cancel();
        setAlpha(0.6f);
    }

    private void restoreTableOpacity() {
        // Restore table opacity
        animate().cancel();
        animate().alpha(1).setDuration(200).start();
    }

    /**
     * Recaptured on each page load in parent coordinates; isFieldVisible reuses it as scratch.
     */
    private void updateHitRect() {
        hitRect = new Rect();
        getHitRect(hitRect);
    }

    /**
     * Only rows of the current page are touched. When the set is empty nothing changes, so
     * deselecting has to reset the row itself.
     */
    private void updateSelectionState() {
        // Show items selection state.
        if (selectedRows.size() > 0) {
            int firstChild      = updateStartPosition(currentPage);
            int lastChild       = getEndPosition(currentPage);
            // From first to last item
            for (int cursor_POS = firstChild; cursor_POS <= lastChild; cursor_POS++) {
                // Trigger selection state on all selected items
                tableContainer.getChildAt(toRowIndex(cursor_POS)).setSelected(selectedRows.contains(cursor_POS));
            }
        }
    }

    /**
     * Each row's fill is posted separately, so other queued work can run between rows.
     */
    private void populateHiddenRows() {
        // Populate the fields that were not visible when the rows were loaded.
        for (int i = 0; i < loadedRows.size(); i++) {
            CellEvent newItem = loadedRows.get(i);
            post(() -> populateHiddenFields(newItem));
        }
    }

    /**
     * Nothing happens until a positive view height is known. Items per page is computed first
     * because getPageNumber divides by it. The page is derived from the saved startPosition, so
     * the same rows stay in view after a size change: start 50 with 20 per page gives page 3. Rows
     * are created before updatePage fills them.
     */
    public void refresh() {
        if (hasViewHeight()) {
            calculateItemsPerPage();
            currentPage = getPageNumber(startPosition);
            clampCurrentPage();
            createMissingRows();
            updatePage();
        }
    }

    /**
     * Out-of-range page numbers are clamped before loading.
     */
    public void goToPage(int pageNumber) {
        currentPage = pageNumber;
        clampCurrentPage();
        updatePage();
    }

    /**
     * Must run before setTotalItems or setViewHeight, since refresh uses the inflater, fields and
     * presenter set here. table_container is looked up among this view's children, so the layout
     * must already be inflated.
     */
    public void init(Context context, TableDataContract.TableDataPresenter tableSchema) {
        // Initialize view.
        this.context = context;
        presenter = tableSchema;
        lightRowBackground = android.support.v4.content.ContextCompat.getDrawable(this.context, R.drawable.table_row_bg_light);
        darkRowBackground = android.support.v4.content.ContextCompat.getDrawable(this.context, R.drawable.table_row_bg_dark);
        tableFields = tableSchema.getColumns();
        schemaObject = tableSchema.getTableSchema();
        preferences = SettingsPrefs.getInstance(this.context);
        textSize = preferences.getPaginatedTextSize();
        textPadding = preferences.getPaginatedTextPadding();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tableContainer = (LinearLayout) findViewById(R.id.table_container);
        fieldViewBinder = new CellRenderer(this.context, tableFields);
        // Calculate offset height
        Resources resources = getResources();
        toolbarHeight = (int) resources.getDimension(R.dimen.toolbar_height);
        toolbarOffset = (int) resources.getDimension(R.dimen.toolbar_height);
        tabBarHeight = (int) resources.getDimension(R.dimen.tab_bar_height);
        footerHeight = (int) resources.getDimension(R.dimen.pagination_footer_height);
        measureItemHeight();
        selectedRows       = new TreeSet<>();
        currentPage        = 1;
    }

    /**
     * loadedRows must already exist, set by loadPage, before the first row arrives.
     */
    public void onRowLoaded(CellEvent newItem) {
        // Populate visible fields first, the rest once the page is complete.
        post(() -> populateVisibleFields(newItem));
        loadedRows.add(newItem);
        checkPageComplete(newItem.position);
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
        refresh();
    }

    public boolean hasViewHeight() {
        return viewHeight > 0;
    }

    public void firstPage() {
        currentPage = 1;
        updatePage();
    }

    /**
     * Updates view height and triggers update.
     */
    public void setViewHeight(int newHeight) {
        // A zero or negative height is always stored and refreshed, but refresh then does nothing.
        // The same positive height is ignored.
        if (newHeight <= 0 || newHeight != viewHeight) {
            viewHeight = newHeight;
            refresh();
        }
    }

    public void lastPage() {
        // With no pages this sets currentPage to 0.
        currentPage = pageCount;
        updatePage();
    }

    /**
     * Only sets the page and startPosition; nothing is reloaded. For example, position 37 with 15
     * per page gives page 3 starting at 30.
     */
    public void setPageForPosition(int position) {
        currentPage = (position / itemsPerPage) + 1;
        updateStartPosition(currentPage);
    }

    public void nextPage() {
        if (currentPage < pageCount) {
            currentPage++;
            updatePage();
        }
    }

    public void toggleSelection(int position) {
        // Select or deselect the item
        if (selectedRows.contains(position)) {
            // Cleared explicitly because updateSelectionState skips all rows when the set becomes
            // empty.
            selectedRows.remove(position);
            tableContainer.getChildAt(toRowIndex(position)).setSelected(false);
        } else {
            selectedRows.add(position);
        }
        updateSelectionState();
        itemClickListener.onSelectionChanged(selectedRows.size());
    }

    public void previousPage() {
        if (currentPage > 1) {
            currentPage--;
            updatePage();
        }
    }

    /**
     * Updates the view for the current page.
     */
    public void updatePage() {
        // The listener must be set before the first page update. Surplus rows are hidden first,
        // then the table is dimmed, the rows are requested, the table fades back in over 200 ms,
        // and selection is reapplied.
        itemClickListener.onPageLoaded(currentPage, pageCount);
        updateRowVisibility();
        dimTable();
        loadPage();
        restoreTableOpacity();
        updateSelectionState();
    }

    public int getCurrentPage() {
        // Return zero-based currently selected page position.
        return currentPage - 1;
    }

    public int getPageCount() {
        return pageCount;
    }

    public Set<Integer> getSelectedRows() {
        return selectedRows;
    }

    /**
     * Populates the table with data for current page.
     */
    public void loadPage() {
        // Replaced for every page, so rows arriving afterwards collect in the new list.
        loadedRows = new ArrayList<>(itemsPerPage);
        int first_CHILD = updateStartPosition(currentPage);
        int last_CHILD = getEndPosition(currentPage);
        updateHitRect();
        // From first to last position as modified for dynamic population.
        for (int i = first_CHILD; i <= last_CHILD; i++) {
            // Populate current row.
            loadRow(i);
        }
    }

    public void updateTextSizeAndPadding() {
        // Update text size
        textSize = preferences.getPaginatedTextSize();
        textPadding = preferences.getPaginatedTextPadding();
        Log.d("PaginationScrollView", "updateTextSizeAndPadding -> mTextSize: " + textSize);
        Log.d("PaginationScrollView", "updateTextSizeAndPadding -> mTextTopBottomPadding: " + textPadding);
        measureItemHeight();
        // All rows are dropped so createMissingRows rebuilds them with the new text size and
        // padding.
        tableContainer.removeAllViews();
        refresh();
    }

    /**
     * No rows selected
     */
    public void clearSelection() {
        selectedRows.clear();
        for (int i = 0; i < tableContainer.getChildCount(); i++) {
            tableContainer.getChildAt(i).setSelected(false);
        }
    }

    /**
     * Adds all database positions.
     */
    public void selectAll() {
        selectedRows.clear();
        // Selects every cursor position, including those on other pages; only rows of the current
        // page are redrawn.
        for (int i = 0; i < totalItems; i++) {
            selectedRows.add(i);
        }
        updateSelectionState();
        itemClickListener.onSelectionChanged(selectedRows.size());
    }

    /**
     * All items selected
     */
    public boolean isAllSelected() {
        // Compares sizes only.
        return selectedRows.size() == totalItems;
    }

    /**
     * Resets to the first page.
     */
    public void reset() {
        // Takes effect on the next refresh or page update; nothing is reloaded here.
        startPosition = 0;
        currentPage = 1;
    }

    @Override
    public void onClick(View itemView) {
        // The tag is set by populateRow; rows not yet filled have no tag and are ignored.
        if (itemView.getTag() != null) {
            int position = (int) itemView.getTag();
            itemClickListener.onRowClick(position);
        }
    }

    @Override
    public boolean onLongClick(View itemView) {
        // Long-press selection applies only to TABLE objects. Returning false otherwise leaves the
        // long press unconsumed.
        if(schemaObject.getType() == SchemaObject.ObjectType.TABLE) {
            if (itemView.getTag() != null) {
                int position = (int) itemView.getTag();
                itemClickListener.onRowLongClick(position);
                // Select item.
                toggleSelection(position);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States of another type go to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        toolbarVisible = ss.toolbarVisible;
        startPosition = ss.startPosition;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.toolbarVisible = toolbarVisible;
        ss.startPosition = startPosition;
        return ss;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The header is shifted by the negative scroll offset so columns line up with the rows.
        // setTabBarTableFields must be called before the first scroll.
        tabBarTableFields.setTranslationTabBarAndVerticalDividers(-l);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setItemClickListener(PaginationListener clickListener) {
        itemClickListener = clickListener;
    }

    public void setTabBarTableFields(TabBarTableFields tabBarTableFields) {
        this.tabBarTableFields = tabBarTableFields;
    }

    public interface PaginationListener {

        /**
         * When individual page gets loaded.
         *
         * @param currentPage  Selected page.
         * @param totalPages   Total pages available.
         */
        void onPageLoaded(int currentPage, int totalPages);

        /**
         * On row long click.
         *
         * @param position Zero-based row position.
         */
        void onRowLongClick(int position);

        /**
         * On individual row click
         */
        void onRowClick(int position);

        /**
         * When multiple row selection has changed.
         */
        void onSelectionChanged(int selectedCount);
    }
}
