/*
 * Describes one table column: its name, declared type, constraints, default value, position,
 * display width and visibility. Setting the type also derives a numeric affinity code from the
 * type text, which getAffinity then returns. No other setter touches the affinity.
 */
package com.ralberia.sqliteprime.schema;

import android.text.TextUtils;

import com.ralberia.sqliteprime.types.Collation;

import java.io.Serializable;

/**
 * Note that CellRenderer.createView uses width as the cell's pixel width.
 */
public class Column implements Serializable {

    private int width;
    private String name;
    private String type;

    /**
     * Written only by setType, so it stays 0 until a type is set.
     */
    private int affinity;
    private boolean unique;
    private boolean primaryKey;
    private boolean notNull;
    private boolean autoIncrement;
    private String defaultValue;
    private int ordinal;


    private boolean visible = true;
    private Collation collation = Collation.NONE;

    public String getName() {
        return name;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getType() {
        return type;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setType(String type) {
        this.type = type;

        // affinity codes: 1 integer, 2 real, 3 text, 4 blob
        int affinity = 4;
        if (!TextUtils.isEmpty(type)) {
            // Order matters: BLOB wins over INT, and INT wins over TEXT or REAL. Matching ignores
            // case, as SQLite's does. Examples: "BIGINT" gives 1, "varchar(20)" gives 3, "DOUBLE"
            // gives 2, "NUMERIC" gives 1, and null or "" gives 4.
            if (type.matches("(?i)^.*?(BLOB).*$")) {
                affinity = 4;
            } else if (type.matches("(?i)^.*?(INT).*$")) {
                // Any substring counts: "POINT" gives 1 because it contains INT.
                affinity = 1;
            } else if (type.matches("(?i)^.*?(TEXT|CHAR|CLOB).*$")) {
                affinity = 3;
            } else if (type.matches("(?i)^.*?(REAL|DOUBLE|FLOAT).*$")) {
                // Reached only when none of BLOB, INT, TEXT, CHAR or CLOB appears, so "FLOAT"
                // gives 2 but "FLOATINT" gives 1.
                affinity = 2;
            } else {
                // Any other non-empty type, such as "DATE" or "BOOLEAN", also gets 1.
                affinity = 1;
            }
        }
        // The local variable shadows the field, and this line is the field's only write.
        this.affinity = affinity;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getAffinity() {
        return affinity;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean getUnique() {
        return unique;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public int getWidth() {
        return width;
    }

    public boolean getPrimaryKey() {
        return primaryKey;
    }

    public boolean getNotNull() {
        return notNull;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean getAutoIncrement() {
        return autoIncrement;
    }

    @Override
    public String toString() {
        // Returns null while no name is set.
        return name;
    }
}
