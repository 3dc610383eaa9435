package com.ralberia.sqliteprime.schema;

/**
 * A trigger, with its name and the name of its table.
 */
public class TriggerDef extends SchemaObject {
}
