/*
 * Describes one table, view, index, trigger or query: its name, columns, source table name, where
 * clause, search text, row count and sort state. sortBy keeps a chosen column index and order,
 * which getSortColumnName and getOrderKeyword turn into a column name and an SQL keyword. Equality
 * and hashing use only the name. An object also equals a String holding that name.
 */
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

        public SortOrder toggle() {
            // NONE toggles to ASC, as DESC does; only ASC gives DESC.
            return equals(ASC) ? DESC : ASC;
        }
    }


    private ArrayList<Column> columns;

    private ObjectType type = ObjectType.TABLE;
    private String name;
    private String whereClause;

    private String tableName;

    private int rowCount;
    private String searchText;
    private int titleWidth;

    private boolean withoutRowId = true;

    // sorting
    private int sortColumnIndex = -1;
    /**
     * Starts with no column chosen and NONE, so the first sortBy call yields ASC.
     */
    private SortOrder order = SortOrder.NONE;
    private Collation collation = Collation.NONE;


    public String getName() {
        return name;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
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

    public void setWithoutRowId(boolean withoutRowId) {
        this.withoutRowId = withoutRowId;
    }

    public ArrayList<Column> getColumns() {
        // Returns the stored list itself, or null until setColumns is called.
        return columns;
    }

    /**
     * Selects the column to sort by; selecting the same column again toggles the order.
     *
     * @param columnIndex the column index
     */
    public void sortBy(int columnIndex) {
        // Example: from the start, sortBy(2) sets column 2 with ASC, sortBy(2) again gives DESC
        // and then ASC, and sortBy(3) moves to column 3 with ASC.
        if (columnIndex == sortColumnIndex) {
            order = order.toggle();
        } else {
            sortColumnIndex = columnIndex;
            order = SortOrder.defaultOrder();
        }
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public ObjectType getType() {
        return type;
    }

    public void setTitleWidth(int titleWidth) {
        this.titleWidth = titleWidth;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public String getTableName() {
        return tableName;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public int getRowCount() {
        return rowCount;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public String getSortColumnName() {
        // -1 is the starting value and means no column chosen.
        if (sortColumnIndex == -1)
            return null;
        // sortColumnIndex is a position in columns, so it must be a valid index into the current
        // list.
        return columns.get(sortColumnIndex).getName();
    }

    /**
     * The SQL keyword of the sort order, ASC or DESC.
     */
    public String getOrderKeyword() {
        // NONE also maps to ASC, so an object never sorted yields "ASC".
        return order == SortOrder.DESC ? "DESC" : "ASC";
    }

    public SortOrder getOrder() {
        return order;
    }

    public int getTitleWidth() {
        return titleWidth;
    }

    public boolean getWithoutRowId() {
        return withoutRowId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        String compareName;
        // A subclass such as SchemaDetail also matches here by name alone, so a detail equals a
        // plain object with the same name.
        if (obj instanceof SchemaObject) {
            compareName = ((SchemaObject) obj).name;
        } else if (obj instanceof String) {
            compareName = (String) obj;
        } else {
            return false;
        }

        // An object whose name is not set yet equals no other.
        return compareName != null && compareName.equals(name);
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
        // Returns null while no name is set.
        return name;
    }
}
