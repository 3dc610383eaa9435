package com.ralberia.sqliteprime.schema;

import android.text.TextUtils;

import com.ralberia.sqliteprime.types.Collation;

import java.io.Serializable;

/**
 * Note that CellRenderer.createView uses index as the cell's pixel width.
 */
public class Column implements Serializable {

    private int index;
    private String name;
    private String type;

    private int affinity;
    private boolean primaryKey;
    private boolean unique;
    private boolean nullable;
    private boolean autoIncrement;
    private String defaultValue;
    private int length;


    private boolean visible = true;
    private Collation collation = Collation.NONE;

    public String getName() {
        return name;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getType() {
        return type;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Setting the type recomputes affinity; affinity has no setter of its own.
     */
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
                affinity = 1;
            } else if (type.matches("(?i)^.*?(TEXT|CHAR|CLOB).*$")) {
                affinity = 3;
            } else if (type.matches("(?i)^.*?(REAL|DOUBLE|FLOAT).*$")) {
                affinity = 2;
            } else {
                affinity = 1;
            }
        }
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

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean getPrimaryKey() {
        return primaryKey;
    }

    public int getLength() {
        return length;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public int getIndex() {
        return index;
    }

    public boolean getUnique() {
        return unique;
    }

    public boolean getNullable() {
        return nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean getAutoIncrement() {
        return autoIncrement;
    }

    @Override
    public String toString() {
        return name;
    }
}
