/*
 * Builds a collapsible checklist of tables and their columns in a RecyclerView, flattening tables
 * into rows: a collapsed table is one header row, an expanded table is one row per column with the
 * first also carrying the header. rebuildPositions maps each row to a view type, table index and
 * column index, and binding and clicks read those maps. The maps, expansion flags, checked state
 * and adapter callback are static so the static ColumnViewHolder can reach them; a holder's click
 * changes that state, then calls the adapter back to rebuild the maps and notifyDataSetChanged.
 */
package com.ralberia.sqliteprime.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.SchemaObject;

import java.util.ArrayList;
import java.util.List;

public class SelectColumnsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private final List<SchemaObject> tables;
    /**
     * Column for each column row, keyed by adapter position; collapsed header rows have no entry.
     */
    private SparseArray<Column> columnsByPosition;
    /**
     * One TableSelection per table, in the same order as tables, holding which columns are
     * checked.
     */
    private static List<TableSelection> tableSelections;
    /**
     * Expansion flag per table index, all false at construction, so every table starts collapsed;
     * its length drives getItemCount and rebuildPositions.
     */
    private static boolean[] expandedTables;
    private final int headerCount;
    private static int[] tableIndexes;
    /**
     * Column index for each position; collapsed header rows keep the array default 0.
     */
    private static int[] columnIndexes;
    /**
     * Set to the most recently constructed adapter, so any holder's subheader click rebuilds that
     * adapter's positions.
     */
    private static View.OnClickListener clickListener;
    private int[] viewTypes;

    public SelectColumnsAdapter(List<SchemaObject> tables) {
        this.tables = tables;
        columnsByPosition = new SparseArray<>();
        headerCount = 0;
        expandedTables = new boolean[tables.size()];
        clickListener = this;
        // Runs after expandedTables is allocated, since getItemCount, called inside, reads it to
        // size the arrays.
        rebuildPositions();
        buildTableSelections();
    }

    private void buildTableSelections() {
        tableSelections = new ArrayList<TableSelection>(tables.size());
        for(int i = 0; i < tables.size(); i++) {
            TableSelection table_selection = new TableSelection(tables.get(i));
            tableSelections.add(table_selection);
        }
    }

    /**
     * Fills the position maps from scratch. Example: table A with three columns expanded and table
     * B collapsed gives position 0 type 300 (A, column 0), positions 1 and 2 type 100 (A, columns
     * 1 and 2), and position 3 type 200 (B), four rows matching getItemCount.
     */
    private void rebuildPositions() {
        columnsByPosition.clear();
        int itemCount = getItemCount();
        tableIndexes = new int[itemCount];
        columnIndexes = new int[itemCount];
        viewTypes = new int[itemCount];

        int position = 0;
        for (int tableIndex = 0; tableIndex < expandedTables.length; tableIndex++) {
            if (expandedTables[tableIndex]) {
                List<Column> columns = tables.get(tableIndex).getColumns();
                for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
                    if (columnIndex == 0) {
                        // first column row also carries the expanded table header
                        viewTypes[position]  = 300;
                    } else {
                        viewTypes[position]  = 100;
                    }
                    tableIndexes[position] = tableIndex;
                    columnIndexes[position] = columnIndex;
                    columnsByPosition.put(position++, columns.get(columnIndex));
                }
            } else {
                tableIndexes[position] = tableIndex;
                // collapsed table header
                viewTypes[position] = 200;
                position++;
            }
        }
    }

    @Override
    public int getItemCount() {
        // An expanded table adds one row per column, so an expanded table with no columns adds
        // none; a collapsed table adds one header row.
        int itemCount = 0;
        for(int tableIndex = 0; tableIndex < expandedTables.length; tableIndex++) {
            if (expandedTables[tableIndex]) {
                itemCount += tables.get(tableIndex).getColumns().size();
            } else {
                itemCount++;
            }
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes[position];
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createColumnViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindColumnViewHolder((ColumnViewHolder) holder, position);
    }

    public void bindColumnViewHolder(ColumnViewHolder holder, int position) {

        int viewType = holder.getItemViewType();
        int tableIndex = tableIndexes[position];
        int columnIndex = columnIndexes[position];
        int columnCount = tableSelections.get(tableIndex).getColumnCount();

        Log.i("SelectColRecyAdapter", "---------------------");
        Log.i("SelectColRecyAdapter", "position: " + position);
        Log.i("SelectColRecyAdapter", "table Name: " + tables.get(tableIndex).getName());
        Log.i("SelectColRecyAdapter", "tableIndex: " + tableIndex);
        Log.i("SelectColRecyAdapter", "columnIndex: " + columnIndex);
        Log.i("SelectColRecyAdapter", "columnsCount: " + columnCount);

        // Read for every row type, including collapsed headers that show no checkbox and ask for
        // column 0; see isColumnChecked for tables without columns.
        boolean checked = tableSelections.get(tableIndex).isColumnChecked(columnIndex);

        switch(viewType) {
            case 200:
                String tableName = tables.get(tableIndex).getName();
                holder.subheaderTitle.setText(tableName);
                // Collapsed header layouts have no column title or checkbox, so binding stops
                // after the table name.
                return;
            case 300:
                holder.subheaderTitle.setText(tables.get(tableIndex).getName());
                // fall through
            case 100:
                // Only column rows have an entry in columnsByPosition, which is why the collapsed
                // header case returns before this lookup.
                String columnName = columnsByPosition.get(position).getName();
                holder.columnTitle.setText(columnName);
                holder.checkBox.setChecked(checked);
                break;
        }
    }

    /**
     * Positions depend on expansion, so the arrays are rebuilt before notifyDataSetChanged() is
     * called.
     */
    public void setAllExpanded(boolean isExpanded) {
        for (int i=0; i<expandedTables.length; i++)
            expandedTables[i] = isExpanded;

        rebuildPositions();
        notifyDataSetChanged();
    }

    public void setAllColumnsChecked(boolean isChecked) {
        for (int i = 0; i < tableSelections.size(); i++) {
            TableSelection tableSelection = tableSelections.get(i);
            for (int j = 0; j < tableSelection.getColumnCount(); j++) {
                tableSelection.setColumnChecked(j, isChecked);
            }
        }
        // Checked state lives in TableSelection, not in the maps; notifyDataSetChanged makes every
        // visible checkbox rebind from it.
        rebuildPositions();
        notifyDataSetChanged();
    }

    public ColumnViewHolder createColumnViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 300:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_columns_recycler_item_with_subheader_expanded,
                        parent, false);
                break;
            case 200:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_columns_recycler_item_with_subheader_collapsed,
                        parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_columns_recycler_item,
                        parent, false);
                break;
        }

        // The tag carries the view type into the ColumnViewHolder constructor, which receives only
        // the View and needs it to know which child views the layout has.
        view.setTag(viewType);
        return new ColumnViewHolder(view);
    }

    public static class ColumnViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView subheaderTitle;
        private TextView columnTitle;
        private CheckBox checkBox;

        public ColumnViewHolder(View parent) {
            super(parent);

            int viewType = (Integer) parent.getTag();

            // Type 300 wires the header and falls through to the column-row wiring, since its
            // layout has both; type 200 has only the header.
            switch(viewType) {
                case 300:
                    subheaderTitle = (TextView) parent.findViewById(R.id.subheader_title);
                    parent.findViewById(R.id.subheader).setOnClickListener(this);
                    // fall through
                case 100:
                    parent.findViewById(R.id.item).setOnClickListener(this);
                    columnTitle = (TextView) parent.findViewById(R.id.column_title);
                    checkBox = (CheckBox) parent.findViewById(R.id.checkbox);
                    break;
                case 200:
                    subheaderTitle = (TextView) parent.findViewById(R.id.subheader_title);
                    parent.findViewById(R.id.subheader).setOnClickListener(this);
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            Log.i("SelectColRecyAdapter", "onclick");
            String logString = "";
            int position = getAdapterPosition();
            int id = view.getId();
            if (id == R.id.item) {
                // The checkbox is flipped directly for immediate feedback and the new value is
                // stored in the table's TableSelection, so later rebinds show the same state.
                boolean newChecked = !checkBox.isChecked();
                checkBox.setChecked(newChecked);
                int tableIndex = tableIndexes[position];
                int columnIndex = columnIndexes[position];
                tableSelections.get(tableIndex).setColumnChecked(columnIndex, newChecked);
                logString = "onclick item";
            } else if (id == R.id.subheader) {
                int tableIndex = tableIndexes[position];
                // Only the shared flag changes here; the rows are rebuilt by the adapter's
                // onClick, reached through clickListener.
                boolean newExpanded = !expandedTables[tableIndex];
                expandedTables[tableIndex] = newExpanded;
                clickListener.onClick(view);
                logString = "onclick subheader_title";
            } else {
                return;
            }
            Log.i("SelectColRecyAdapter", logString);
        }
    }

    /**
     * Returns the shared static list itself, so callers see checks made after the call.
     */
    public List<TableSelection> getTableSelections() {
        return tableSelections;
    }

    /**
     * Checked flags for one table's columns, indexed like the table's column list and all false at
     * first; the list and count are taken once at construction.
     */
    public class TableSelection {
        private final SchemaObject table;
        private final List<Column> columns;
        private final boolean[] checked;
        private final int columnCount;

        public TableSelection(SchemaObject table) {
            this.table = table;
            this.columns = table.getColumns();
            columnCount = columns.size();
            checked = new boolean[columnCount];
        }

        public int getColumnCount() {
            return columnCount;
        }

        public Column getColumn(int index) {
            return columns.get(index);
        }

        public void setColumnChecked(int index, boolean isChecked) {
            checked[index] = isChecked;
        }

        public SchemaObject getTable() {
            return table;
        }

        public boolean isColumnChecked(int index) {
            // Header rows of a table with no columns still ask for index 0, which a zero-length
            // array has no slot for.
            if (columnCount == 0) {
                return false;
            } else {
                return checked[index];
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Reached from a holder after it toggles an expansion flag, so positions are rebuilt
        // before notifyDataSetChanged().
        rebuildPositions();
        notifyDataSetChanged();
    }
}
