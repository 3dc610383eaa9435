package com.ralberia.sqliteprime.schema;

/**
 * An index, with its name and the name of its table.
 */
public class IndexInfo extends SchemaObject {
}
