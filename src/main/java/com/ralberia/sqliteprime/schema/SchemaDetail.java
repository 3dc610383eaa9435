package com.ralberia.sqliteprime.schema;

/**
 * Adds a description with no getter and keeps SchemaObject's name-only equality.
 */
public class SchemaDetail extends SchemaObject {

    private String description;

    public void setDescription(String s) {
        this.description = s;
    }
}
