package com.ralberia.sqliteprime.schema;

/**
 * Adds a description and keeps SchemaObject's name-only equality.
 */
public class SchemaDetail extends SchemaObject {

    private String description;

    public void setDescription(String s) {
        this.description = s;
    }

    public String getDescription() {
        return description;
    }
}
