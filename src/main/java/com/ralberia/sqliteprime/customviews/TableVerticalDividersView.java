/*
 * Draws a full-height vertical line at each column's right edge, computed as running sums of the
 * column widths. A shared horizontal offset follows the header's scrolling, and one line can be
 * drawn in the accent color while its column is dragged. Widths are kept so that resizing one
 * column moves all later lines.
 */
package com.ralberia.sqliteprime.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ralberia.sqliteprime.R;

import java.util.ArrayList;
import java.util.List;

public class TableVerticalDividersView extends View {

    private Paint dividerPaint, hoverPaint;
    /**
     * dividerPositions holds cumulative right edges; dividerOffsets holds a translation per line,
     * always set to the same value; columnWidths is this view's own copy of the widths.
     */
    private List<Integer> dividerPositions, dividerOffsets, columnWidths;
    /**
     * -1 means no line is highlighted.
     */
    private int hoverIndex = -1;

    public TableVerticalDividersView(Context context) {
        super(context);
        initPaints();
    }

    public TableVerticalDividersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TableVerticalDividersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TableVerticalDividersView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void addDivider(int position) {
        dividerPositions.add(position);
        dividerOffsets.add(0);
        invalidate();
    }

    private void initPaints() {
        int dividerColor = getContext().getResources().getColor(R.color.divider_on_light_bg);
        int accentColor = getContext().getResources().getColor(R.color.accent);
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.table_vertical_divider_width);
        dividerPaint = new Paint(0);
        dividerPaint.setStrokeWidth(width);
        dividerPaint.setColor(dividerColor);
        hoverPaint = new Paint(0);
        hoverPaint.setStrokeWidth(width);
        hoverPaint.setColor(accentColor);
        dividerPositions = new ArrayList<>();
        dividerOffsets = new ArrayList<>();
        columnWidths = new ArrayList<>();
    }

    private void clearDividers() {
        dividerPositions.clear();
        dividerOffsets.clear();
        invalidate();
    }

    public void clearHover() {
        hoverIndex = -1;
        invalidate();
    }

    /**
     * Recomputes every position from the stored widths. Example: widths 100, 150, 80 with index 1
     * set to 200 give lines at 100, 300, 380. index must be inside columnWidths.
     */
    public void updateDividerWidth(int index, int width) {
        columnWidths.set(index, width);
        int sum = 0;
        for (int i = 0; i < dividerPositions.size(); i++) {
            sum += columnWidths.get(i);
            dividerPositions.set(i, sum);
        }
        invalidate();
    }

    /**
     * Copies the values, so later changes to the caller's list reach this view only through
     * updateDividerWidth. Example: widths 100, 150 give lines at 100 and 250.
     */
    public void setColumnWidths(List<Integer> widths) {
        clearDividers();
        columnWidths.clear();
        int sum = 0;
        for (int w : widths) {
            columnWidths.add(w);
            sum += w;
            addDivider(sum);
        }
    }

    int dividerX;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < dividerPositions.size(); i++) {
            dividerX = dividerPositions.get(i) + dividerOffsets.get(i);
            // Lines that the scroll offset moves outside the view are skipped.
            if (dividerX < 0 || dividerX > getWidth()) continue;
            canvas.drawLine(dividerX, 0, dividerX, getHeight(), (i == hoverIndex) ? hoverPaint : dividerPaint);
        }
    }

    /**
     * Replaces the offset rather than adding to it, so x is the absolute scroll amount.
     */
    public void setDividersTranslationX(int x) {
        for (int i = 0; i < dividerOffsets.size(); i++) {
            dividerOffsets.set(i, x);
        }
        invalidate();
    }

    /**
     * The index is a column position, the same one used by updateDividerWidth.
     */
    public void setHoverDivider(int fieldOrder) {
        hoverIndex = fieldOrder;
        invalidate();
    }
}
