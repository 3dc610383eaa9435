/*
 * Renders a horizontal header of column labels, with a draggable divider handle after each label,
 * placed side by side from a per-column width list. Dragging a handle resizes that column live:
 * the width list, the header positions, the cells in every row of an external table container and
 * the companion line view all follow the finger. Releasing clamps the width to a minimum, writes
 * it into the Column and emits the column list through an observable. Clicking a label asks a
 * sort-order provider and adds an arrow. setTableVerticalDividersView must come before setFields,
 * setUpTabDividerAnimHelper before any touch, and setTableContainer before any drag.
 */
package com.ralberia.sqliteprime.customviews;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.SchemaObject;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class TabBarTableFields extends FrameLayout {

    /**
     * Columns in display order; setFields stores the caller's list itself.
     */
    private List<Column> fields;
    private SortOrderProvider tabListener;

    private Context context;
    private LayoutInflater inflater;
    TableVerticalDividersView dividersView;
    private ViewGroup tableContainer;
    /**
     * Label whose tag equals the dragged column's ordinal, found on each touch down.
     */
    View activeField;
    /**
     * startTranslationX is the handle's translation at touch down; dragOffset is the total
     * horizontal drag in pixels and is reset to 0 on release.
     */
    float startTranslationX, dragOffset;
    List<View> fieldViews, dividerViews;
    /**
     * Pixel width per position, index-aligned with fieldViews and dividerViews; a drag changes it
     * in place.
     */
    List<Integer> fieldWidths;
    /**
     * fieldOrder indexes fieldWidths and views by position; fieldId indexes fields on release;
     * both come from the handle's tags.
     */
    int fieldStartWidth, fieldId, fieldOrder, newWidth;
    /**
     * How far left a drag may go before the width falls under minFieldWidth, e.g. width 200 and
     * minimum 60 give 140.
     */
    float maxLeftTranslation;

    /**
     * Handle width, used to center each handle on a column boundary.
     */
    int dividerWidth;
    int minFieldWidth;

    /**
     * Circle that stands in for the handle while it is dragged; animatorSet scales it up and down.
     * Both are set by setUpTabDividerAnimHelper.
     */
    View dividerAnimHelper;
    AnimatorSet animatorSet;
    private float pressedScale;
    float touchStartX;

    private boolean pagination = false;

    private int columnNameColor;
    private int accentColor;

    /**
     * Emits the whole column list after each finished resize; a PublishSubject replays nothing to
     * late subscribers.
     */
    private PublishSubject<List<Column>> fieldsSubject = PublishSubject.create();

    /**
     * Every constructor calls this. fields starts empty, while fieldWidths, fieldViews and
     * dividerViews stay null until setFields.
     */
    public void init() {
        context = getContext();
        inflater = LayoutInflater.from(context);
        Resources r = getResources();
        // getDimension returns a float; the cast drops the fraction.
        dividerWidth = (int) r.getDimension(R.dimen.tab_field_divider_width);
        minFieldWidth = (int) r.getDimension(R.dimen.tab_field_width_minimum);
        columnNameColor = r.getColor(R.color.tab_column_name);
        accentColor = r.getColor(R.color.accent_light);
        fields = new ArrayList<>();
    }

    /**
     * Widths come from each Column's getWidth(). Releasing a drag writes the new width back
     * through setWidth, so the value round-trips through the column.
     */
    private List<Integer> extractWidths(List<Column> fields) {
        List<Integer> widths = new ArrayList<>();
        for (Column f : fields) {
            widths.add(f.getWidth());
        }
        return widths;
    }

    private void highlightField(View fieldView) {
        resetHeaderColors();
        ((TextView) fieldView).setTextColor(accentColor);
    }

    /**
     * Runs on every drag move. It places each row's cells at cumulative widths, resizes the
     * dragged column's cells, and sets each row and the container to the total. Example: widths
     * 100, 150, 80 put cells at x 0, 100, 250 with a total of 330.
     */
    private void syncTableWidths() {
        int tableWidth = 0;
        for (int j = 0; j < tableContainer.getChildCount(); j++) {
            ViewGroup row = (ViewGroup) tableContainer.getChildAt(j);
            int x = 0;
            // Reset for each row; every row sums the same shared fieldWidths, so the last row's
            // total is the container width.
            tableWidth = 0;
            for (int i = 0; i < fields.size(); i++) {
                View cell = row.getChildAt(i);
                // Subtracting the cell's left margin makes the cell land at x whatever margin the
                // row layout gave it.
                cell.setTranslationX(x - ((FrameLayout.LayoutParams) cell.getLayoutParams()).leftMargin);
                int fieldWidth = fieldWidths.get(i);
                if (fieldOrder == i) {
                    cell.getLayoutParams().width = fieldWidth;
                    // forceLayout only marks the cell; row.requestLayout below starts the pass
                    // that measures it again.
                    cell.forceLayout();
                }
                x += fieldWidth;
                tableWidth += fieldWidth;
            }
            row.getLayoutParams().width = tableWidth;
            row.requestLayout();
        }
        tableContainer.getLayoutParams().width = tableWidth;
        tableContainer.requestLayout();
    }

    /**
     * Places cells like syncTableWidths on release, but leaves row and container widths as they
     * are.
     */
    private void relayoutTable() {
        for (int j = 0; j < tableContainer.getChildCount(); j++) {
            ViewGroup row = (ViewGroup) tableContainer.getChildAt(j);
            int x = 0;
            for (int i = 0; i < fields.size(); i++) {
                View cell = row.getChildAt(i);
                cell.setTranslationX(x - ((FrameLayout.LayoutParams) cell.getLayoutParams()).leftMargin);
                int fieldWidth = fieldWidths.get(i);
                if (fieldOrder == i) {
                    cell.getLayoutParams().width = fieldWidth;
                    cell.requestLayout();
                }
                x += fieldWidth;
            }
            row.requestLayout();
        }
        tableContainer.requestLayout();
    }

    /**
     * Puts the plain name back on every label, removing an arrow left by an earlier click.
     */
    private void updateHeaderTexts() {
        for (int i = 0; i < fieldViews.size(); i++) {
            String name = fields.get(i).getName();
            String text = name;
            ((TextView) fieldViews.get(i)).setText(text);
        }
    }

    private void resetHeaderColors() {
        for (View fieldView : fieldViews) {
            ((TextView) fieldView).setTextColor(columnNameColor);
        }
    }

    public TabBarTableFields(Context c) {
        super(c);
        init();
    }

    public TabBarTableFields(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }

    public TabBarTableFields(Context c, AttributeSet attrs, int defaultStyle) {
        super(c, attrs, defaultStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabBarTableFields(Context c, AttributeSet attrs, int defaultStyle, int defaultStyleRes) {
        super(c, attrs, defaultStyle, defaultStyleRes);
        init();
    }

    /**
     * The label's tag is the column ordinal, used both as the provider index and as the index into
     * fields. When the order is NONE, nothing changes. Example: ASC on "name" shows "name ↑".
     */
    public void onFieldClick(View fieldView) {
        int pos = (Integer) fieldView.getTag();
        if (tabListener != null) {
            SchemaObject.SortOrder sortOrder = tabListener.getSortOrder(pos);
            if (sortOrder != SchemaObject.SortOrder.NONE) {
                String order = sortOrder == SchemaObject.SortOrder.ASC ? " ↑" : " ↓";
                String name = fields.get(pos).getName();
                // Clearing all labels first leaves an arrow and the accent color on the clicked
                // label only.
                updateHeaderTexts();
                String text = name + order;
                ((TextView) fieldView).setText(text);
                highlightField(fieldView);
            }
        }
    }

    /**
     * The widths are read once from the columns here; dividersView must already be set.
     */
    public void setFields(List<Column> fields) {
        this.fields = fields;
        fieldWidths = extractWidths(fields);
        dividersView.setColumnWidths(fieldWidths);
        rebuildFieldViews();
    }

    /**
     * Touch handler for divider handles. It always returns true, so the handle receives the whole
     * gesture. Down records the start and scales the helper circle up. Move resizes live. Up or
     * cancel clamps, stores and relays out.
     */
    public boolean onFieldTouch(View v, MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Screen X is used so the reference point does not move when layoutFieldPositions
                // shifts the handle during the drag.
                touchStartX = event.getRawX();
                v.setActivated(true);
                startTranslationX = v.getTranslationX();
                fieldId = (Integer) v.getTag(R.id.field_id);
                fieldOrder = (Integer) v.getTag(R.id.field_order);
                fieldStartWidth = fieldWidths.get(fieldOrder);
                newWidth = fieldStartWidth;
                // Example: start width 200 and minimum 60 allow a drag of 140 pixels to the left.
                maxLeftTranslation = fieldStartWidth - minFieldWidth;
                Log.i("TabBarTableFields", "Field width: " + fieldStartWidth);
                Log.i("TabBarTableFields", "translationXLeftMax: " + maxLeftTranslation);
                activeField = findViewWithTag(fieldId);
                // The handle is hidden while the helper circle is shown in its place.
                v.setVisibility(View.INVISIBLE);
                dividersView.setHoverDivider(fieldOrder);
                int[] loc = new int[2];
                // The handle's screen position centers the helper circle horizontally on it.
                v.getLocationOnScreen(loc);
                ((FrameLayout.LayoutParams) dividerAnimHelper.getLayoutParams()).leftMargin = loc[0] - dividerAnimHelper.getWidth() / 2 + v.getWidth() / 2;
                // The previous drag's offset is dropped, so the circle starts on this handle.
                dividerAnimHelper.setTranslationX(0);
                dividerAnimHelper.setVisibility(View.VISIBLE);
                // Cancelling first stops a shrink animation from an earlier release from running
                // against this grow.
                animatorSet.cancel();
                ((ObjectAnimator) animatorSet.getChildAnimations().get(0)).setFloatValues(pressedScale);
                ((ObjectAnimator) animatorSet.getChildAnimations().get(1)).setFloatValues(pressedScale);
                // Grows to pressedScale in 100 ms.
                animatorSet.setDuration(100);
                animatorSet.start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchStartX = 0;
                v.setActivated(false);
                v.setVisibility(View.VISIBLE);
                animatorSet.cancel();
                ((ObjectAnimator) animatorSet.getChildAnimations().get(0)).setFloatValues(0);
                ((ObjectAnimator) animatorSet.getChildAnimations().get(1)).setFloatValues(0);
                // Shrinks to scale 0 in 300 ms; the helper stays VISIBLE but cannot be seen.
                animatorSet.setDuration(300);
                animatorSet.start();
                // Keeps the stored width from ever falling under the minimum.
                if (newWidth < minFieldWidth) newWidth = minFieldWidth;
                fieldWidths.set(fieldOrder, newWidth);
                // fields is indexed by ordinal here; rebuildFieldViews gives fieldId and
                // fieldOrder the same ordinal, so this relies on ordinals matching list positions.
                fields.get(fieldId).setWidth(newWidth);
                // Emits the same list instance that this view holds.
                fieldsSubject.onNext(fields);
                layoutFieldPositions();
                relayoutTable();
                dividersView.clearHover();
                dragOffset = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX();
                // touchStartX is updated on each move, so dx is the movement since the previous
                // event and dragOffset adds these steps up.
                float dx = x - touchStartX;
                dragOffset += dx;
                touchStartX = x;
                // Only leftward drags are limited. Example: maximum 140 and offset -170 give -140,
                // so the width becomes the minimum of 60.
                if (dragOffset < 0 && Math.abs(dragOffset) > maxLeftTranslation) {
                    dragOffset = -maxLeftTranslation;
                }
                newWidth = (int) (fieldStartWidth + dragOffset);
                fieldWidths.set(fieldOrder, newWidth);
                layoutFieldPositions();
                // The helper circle follows the finger by the same offset.
                dividerAnimHelper.setTranslationX(dragOffset);
                syncTableWidths();
                dividersView.updateDividerWidth(fieldOrder, newWidth);
                break;
        }
        // Returning true for every action keeps the whole gesture on this handle.
        return true;
    }

    /**
     * Creates one label and one divider handle per column, in list order. All tags come from
     * getOrdinal().
     */
    public void rebuildFieldViews() {
        // The views are rebuilt from scratch; earlier views and lists are dropped.
        fieldViews = new ArrayList<>();
        dividerViews = new ArrayList<>();
        removeAllViews();
        for (Column f : fields) {
            // Inflating with attachToRoot false gives FrameLayout params without adding the view;
            // addView below adds it.
            final View fieldView = inflater.inflate(R.layout.table_tab_field, this, false);
            final View dividerView = inflater.inflate(R.layout.table_tab_field_divider, this, false);
            dividerView.setOnTouchListener(this::onFieldTouch);
            ((TextView) fieldView).setText(f.getName());
            fieldView.setTag(f.getOrdinal());
            dividerView.setTag(R.id.field_id, f.getOrdinal());
            dividerView.setTag(R.id.field_order, f.getOrdinal());
            addView(fieldView);
            fieldView.setOnClickListener(this::onFieldClick);
            addView(dividerView);
            fieldViews.add(fieldView);
            dividerViews.add(dividerView);
        }
        // Moving the handles above all labels in drawing order lets them take touches where they
        // overlap a label's edge.
        for (View v : dividerViews)
            v.bringToFront();
        layoutFieldPositions();
    }

    /**
     * Sets cumulative left margins and centers each handle on its column's right edge. Example:
     * widths 100 and 150 with dividerWidth 20 put label 0 at 0, handle 0 at 90, label 1 at 100 and
     * handle 1 at 240.
     */
    public void layoutFieldPositions() {
        int left = 0;
        for (int i = 0; i < fieldViews.size(); i++) {
            final View fieldView = fieldViews.get(i);
            final View dividerView = dividerViews.get(i);
            int fieldWidth = fieldWidths.get(i);
            ((FrameLayout.LayoutParams) fieldView.getLayoutParams()).leftMargin = left;
            fieldView.getLayoutParams().width = fieldWidth;
            left += fieldWidth;
            ((FrameLayout.LayoutParams) dividerView.getLayoutParams()).leftMargin = left - dividerWidth / 2;
        }
        requestLayout();
    }

    public Observable<List<Column>> getFieldsObservable() {
        return fieldsSubject;
    }

    /**
     * Answers the sort order for a column, indexed by ordinal.
     */
    public interface SortOrderProvider {
        SchemaObject.SortOrder getSortOrder(int columnIdx);
    }

    public void setPagination(boolean pagination) {
        this.pagination = pagination;
    }

    public void setTabListener(SortOrderProvider listener) {
        this.tabListener = listener;
    }

    public void setTableContainer(ViewGroup tableContainer) {
        this.tableContainer = tableContainer;
    }

    public void setTableVerticalDividersView(TableVerticalDividersView dividersView) {
        this.dividersView = dividersView;
    }

    /**
     * Scrolls the header sideways: sets the same translation on every child and on the divider
     * lines.
     */
    public void setTranslationTabBarAndVerticalDividers(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.setTranslationX(x);
        }
        dividersView.setDividersTranslationX(x);
    }

    /**
     * Must run before the first touch, because it creates animatorSet. The top margin centers the
     * circle on the tab bar under the toolbar, e.g. toolbar 56, tab bar 48 and diameter 40 give 56
     * + 24 - 20 = 60.
     */
    public void setUpTabDividerAnimHelper(View headerView) {
        dividerAnimHelper = headerView.findViewById(R.id.tab_field_divider_anim_helper);
        final int circleDiameter = getResources().getDimensionPixelSize(R.dimen.table_tab_divider_anim_helper);
        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        int tabBarHeight = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
        final TypedValue mTmpValue = new TypedValue();
        // With resolveRefs true, getValue reads the float dimension resource used as the pressed
        // scale.
        getResources().getValue(R.dimen.width_configurator_anim_helper_scale_pressed, mTmpValue, true);
        pressedScale = mTmpValue.getFloat();
        ((FrameLayout.LayoutParams) dividerAnimHelper.getLayoutParams()).topMargin = toolbarHeight + tabBarHeight / 2 - circleDiameter / 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewOutlineProvider vop = new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    // On API 21 and up, the oval outline gives the circle a round shadow.
                    outline.setOval(0, 0, circleDiameter, circleDiameter);
                }
            };
            dividerAnimHelper.setOutlineProvider(vop);
        }
        dividerAnimHelper.setVisibility(INVISIBLE);
        // Starting at scale 0 makes the first press grow from nothing.
        dividerAnimHelper.setScaleX(0);
        dividerAnimHelper.setScaleY(0);
        animatorSet = new AnimatorSet();
        // Initial targets only; every touch down and up sets new target values.
        final ObjectAnimator anim1 = ObjectAnimator.ofFloat(dividerAnimHelper, "scaleX", pressedScale);
        final ObjectAnimator anim2 = ObjectAnimator.ofFloat(dividerAnimHelper, "scaleY", pressedScale);
        animatorSet.play(anim1)
            .with(anim2);
        animatorSet.setDuration(200);
    }
}
