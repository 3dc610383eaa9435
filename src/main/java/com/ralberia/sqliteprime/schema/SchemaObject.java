package com.ralberia.sqliteprime.schema;

import com.ralberia.sqliteprime.types.Collation;

import java.io.Serializable;
import java.util.ArrayList;

public class SchemaObject implements Serializable {

    public enum ObjectType {
        QUERY, TABLE, VIEW, INDEX, TRIGGER
    }

    public enum SortOrder {
        ASC, DESC, NONE;

        static public SortOrder defaultOrder() {
            return ASC;
        }

        /**
         * Anything but ASC toggles to ASC, so NONE becomes ASC.
         */
        public SortOrder toggle() {
            return equals(ASC) ? DESC : ASC;
        }
    }


    private ArrayList<Column> columns;

    private ObjectType type = ObjectType.TABLE;
    private String name;
    private String sql;

    private String tableName;

    private int rootPage;
    private String comment;
    private int rowCount;

    private boolean editable = true;

    // sorting
    private int selectedColumn = -1;
    private SortOrder order = SortOrder.NONE;
    private Collation collation = Collation.NONE;


    public String getName() {
        return name;
    }

    public void setRootPage(int rootPage) {
        this.rootPage = rootPage;
    }

    public void setType(ObjectType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColumns(ArrayList<Column> columns) {
        this.columns = columns;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public ArrayList<Column> getColumns() {
        return columns;
    }

    /**
     * Selects the column to sort by; selecting the same column again toggles the order.
     *
     * @param column_index the column index
     */
    public void sortBy(int column_index) {
        // First pick of a column gives ASC, picking it again gives DESC, then ASC again.
        if (column_index == selectedColumn) {
            order = order.toggle();
        } else {
            selectedColumn = column_index;
            order = SortOrder.defaultOrder();
        }
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public ObjectType getType() {
        return type;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getTableName() {
        return tableName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getRootPage() {
        return rootPage;
    }

    public String getComment() {
        return comment;
    }

    public String getSql() {
        return sql;
    }

    public String getSelectedColumn() {
        if (selectedColumn == -1)
            return null;
        // selectedColumn is a position in columns, so it must be a valid index into the current
        // list.
        return columns.get(selectedColumn).getName();
    }

    /**
     * The SQL keyword of the sort order, ASC or DESC.
     */
    public String isAscending() {
        return order == SortOrder.DESC ? "DESC" : "ASC";
    }

    public SortOrder getOrder() {
        return order;
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean getEditable() {
        return editable;
    }

    /**
     * Equality is by name only. A plain String with the same name also counts as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        String compare_name;
        if (obj instanceof SchemaObject) {
            compare_name = ((SchemaObject) obj).name;
        } else if (obj instanceof String) {
            compare_name = (String) obj;
        } else {
            return false;
        }

        // An object whose name is not set yet equals no other.
        return compare_name != null && compare_name.equals(name);
    }

    /**
     * The name's hash, as a String with the same name has, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
