/*
 * Builds a checklist of schema tables and views in a RecyclerView with two collapsible groups,
 * tables first, then views. buildItems flattens the groups into rows, each mapped to a view type
 * and an index into the object list; binding fills rows from those maps and the checked array.
 * Expansion flags, the row index map, checked array and adapter callback are static so the static
 * TableViewHolder can reach them: a header click flips its group's flag and calls the adapter
 * back, which rebuilds rows and calls notifyDataSetChanged.
 */
package com.ralberia.sqliteprime.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.SchemaObject;

import java.util.ArrayList;
import java.util.List;

public class SelectTablesAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Both flags start true when the class loads and the constructor never resets them, so a new
     * adapter keeps the last expansion state while its checked array starts cleared.
     */
    private static boolean tablesExpanded = true;
    private static boolean viewsExpanded = true;
    /**
     * Index into tables for each adapter position; collapsed header rows keep the default 0.
     */
    private static int[] tableIndexes;
    private final List<SchemaObject> tables;
    /**
     * Checked flag per object in tables, covering tables and views alike.
     */
    private static boolean checked[];
    private int[] viewTypes;
    private final String tablesTitle;
    private final String viewsTitle;
    private final int tableCount;
    private final int viewCount;

    /**
     * Most recently constructed adapter; header clicks in any holder rebuild its rows.
     */
    private static View.OnClickListener listener;

    public SelectTablesAdapter(Context context, List<SchemaObject> tables) {

        Resources resources = context.getResources();
        tablesTitle = resources.getString(R.string.tab_title_tables);
        viewsTitle = resources.getString(R.string.tab_title_views);

        this.tables = tables;
        tableCount = countTables(tables);
        viewCount = tables.size() - tableCount;
        checked = new boolean[this.tables.size()];
        listener = this;

        // tableCount and viewCount are set first, since buildItems sizes its arrays through
        // getItemCount.
        buildItems();
    }

    /**
     * Counts only the leading run of TABLE objects, stopping at the first other type, so tables
     * must come first for the two groups to split as shown. Example: table, table, view gives 2,
     * leaving viewCount 1.
     */
    private int countTables(List<SchemaObject> objects) {
        int tableCount = 0;
        for (int i=0; i<objects.size(); i++) {
            if (objects.get(i).getType() == SchemaObject.ObjectType.TABLE) {
                tableCount++;
            } else {
                break;
            }
        }
        return tableCount;
    }

    /**
     * Each group is either one collapsed header row (400 tables, 600 views) or one row per object
     * with the first also showing the header (300 tables, 500 views, others 100). Example: two
     * tables expanded and one view collapsed gives position 0 type 300 index 0, 1 type 100 index
     * 1, 2 type 600.
     */
    private void buildItems() {
        int count = getItemCount();
        tableIndexes = new int[count];
        viewTypes = new int[count];

        int position = 0;
        for (int type=0; type<2; type++) {
            int startIndex, endIndex;
            boolean isExpanded;
            if (type == 0) {
                startIndex = 0;
                endIndex = tableCount;
                isExpanded = tablesExpanded;
            } else {
                startIndex = tableCount;
                endIndex = tableCount + viewCount;
                isExpanded = viewsExpanded;
            }

            if (isExpanded) {
                int i;
                for (i = startIndex; i < endIndex; i++) {
                    if (i == startIndex) {
                        // first row of a group also carries the expanded header (300 tables, 500 views)
                        if (type == 0) {
                            viewTypes[position] = 300;
                        } else {
                            viewTypes[position] = 500;
                        }
                    } else {
                        viewTypes[position] = 100;
                    }
                    tableIndexes[position] = i;
                    position++;
                }
            } else {
                // collapsed header (400 tables, 600 views)
                if (type == 0) {
                    viewTypes[position] = 400;
                } else {
                    viewTypes[position] = 600;
                }
                position++;
            }
        }
    }

    @Override
    public int getItemCount() {
        // An expanded group adds one row per object, so an expanded group with no objects adds no
        // rows and shows no header; a collapsed group adds one.
        int itemCount = 0;

        if (tablesExpanded) {
            itemCount += tableCount;
        } else {
            itemCount++;
        }
        if (viewsExpanded) {
            itemCount += viewCount;
        } else {
            itemCount++;
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes[position];
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTableViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTableViewHolder((TableViewHolder) holder, position);
    }

    public void bindTableViewHolder(TableViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        String headerTitle = "";
        // remember which group the header toggles: 100 tables, 200 views
        switch(viewType) {
            case 300:
            case 400:
                headerTitle = tablesTitle;
                holder.viewType = 100;
                break;
            case 100:
                break;
            default:
                headerTitle = viewsTitle;
                holder.viewType = 200;
                break;
        }

        // Collapsed headers have no name or checkbox, so they stop after the title; expanded
        // headers go on to fill their item like a plain row.
        switch(viewType) {
            case 300:
            case 500:
                holder.subheaderTitle.setText(headerTitle);
                break;
            case 400:
            case 600:
                holder.subheaderTitle.setText(headerTitle);
                return;
            case 100:
                break;
            default:
                return;
        }

        // Only reached for types 100, 300 and 500, each of which maps its position to an object
        // index.
        int tableIndex = tableIndexes[position];

        String title = tables.get(tableIndex).getName();
        holder.tableName.setText(title);
        boolean isChecked = checked[tableIndex];
        holder.checkBox.setChecked(isChecked);
   }

    public void setExpanded(boolean isExpanded) {
        tablesExpanded = isExpanded;
        viewsExpanded = isExpanded;
        // Positions depend on the flags, so rows are rebuilt before notifyDataSetChanged.
        buildItems();
        notifyDataSetChanged();
    }

    public void setAllChecked(boolean isChecked) {
        for (int i = 0; i < tables.size(); i++) {
            checked[i] = isChecked;
        }
        buildItems();
        notifyDataSetChanged();
    }

    public TableViewHolder createTableViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Tables and views share the expanded and collapsed header layouts; only the header text,
        // set when binding, differs.
        switch(viewType) {
            case 300:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_tables_recycler_item_with_subheader_expanded,
                        parent, false);
                break;
            case 400:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_tables_recycler_item_with_subheader_collapsed,
                        parent, false);
                break;
            case 500:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_tables_recycler_item_with_subheader_expanded,
                        parent, false);
                break;
            case 600:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_tables_recycler_item_with_subheader_collapsed,
                        parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_tables_recycler_item,
                        parent, false);
                break;
        }

        // The tag passes the view type to the TableViewHolder constructor, which needs it to know
        // which child views exist.
        view.setTag(viewType);
        return new TableViewHolder(view);
    }

    public static class TableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView subheaderTitle;
        private TextView tableName;
        private CheckBox checkBox;
        /**
         * Group this header toggles, set at bind time: 100 tables, 200 views; stays 0 for plain
         * rows, which have no header to click.
         */
        private int viewType;

        public TableViewHolder(View parent) {
            super(parent);

            int type = (Integer) parent.getTag();
            // Collapsed headers return after wiring the header; expanded headers leave the switch
            // to also wire the item row, as plain rows do.
            switch(type) {
                case 400:
                case 600:
                    subheaderTitle = (TextView) parent.findViewById(R.id.subheader_title);
                    parent.findViewById(R.id.subheader).setOnClickListener(this);
                    return;
                case 300:
                case 500:
                    subheaderTitle = (TextView) parent.findViewById(R.id.subheader_title);
                    parent.findViewById(R.id.subheader).setOnClickListener(this);
                    break;
            }
            parent.findViewById(R.id.item).setOnClickListener(this);
            tableName = (TextView) parent.findViewById(R.id.table_name);
            checkBox = (CheckBox) parent.findViewById(R.id.checkbox);
        }

        @Override
        public void onClick(View view) {
            String logString = "";
            int position = getAdapterPosition();
            int id = view.getId();
            if (id == R.id.item) {
                // Flips the checkbox at once and records it by object index, so rebinding and
                // getCheckedTableNames agree with the screen.
                boolean newChecked = !checkBox.isChecked();
                checkBox.setChecked(newChecked);
                int tableIndex = tableIndexes[position];
                checked[tableIndex] = newChecked;
                logString = "onclick item";
            } else if (id == R.id.subheader) {
                int tableIndex = tableIndexes[position];
                // The holder's viewType picks which group's flag to flip; the rows are rebuilt by
                // the adapter's onClick through listener.
                if (viewType == 100) {
                    tablesExpanded = !tablesExpanded;
                } else {
                    viewsExpanded = !viewsExpanded;
                }
                listener.onClick(view);
                logString = "onclick subheader_title";
            } else {
                return;
            }
            Log.i("SelectTablRecycAdapter", logString);
        }
    }

    /**
     * Reached from a holder after it flips a group's flag, so rows are rebuilt before
     * notifyDataSetChanged.
     */
    @Override
    public void onClick(View view) {
        buildItems();
        notifyDataSetChanged();
    }

    /**
     * Names come in list order and include checked views as well as tables.
     */
    public List<String> getCheckedTableNames() {
        final List<String> checkedTables = new ArrayList<>();
        for (int i=0; i<tables.size(); i++) {
            if (checked[i]) {
                checkedTables.add(tables.get(i).getName());
            }
        }
        return checkedTables;
    }
}
