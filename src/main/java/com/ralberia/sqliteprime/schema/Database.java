/*
 * Holds one database's name, a display name used by toString, and four lists: schema objects,
 * schema details, indexes and triggers. The setters store the given list references, so later
 * changes made by the list's owner show through the getters.
 */
package com.ralberia.sqliteprime.schema;

import java.io.Serializable;
import java.util.List;

public class Database implements Serializable {
    private String name;
    private String displayName;
    /**
     * Each list stays null until its setter is called.
     */
    private List<SchemaObject> objects;
    private List<SchemaDetail> details;
    private List<IndexInfo> indexes;
    private List<TriggerDef> triggers;

    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = s;
    }

    public void setObjects(List<SchemaObject> list) {
        this.objects = list;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String s) {
        this.displayName = s;
    }

    public void setDetails(List<SchemaDetail> list) {
        this.details = list;
    }

    public List<SchemaObject> getObjects() {
        return objects;
    }

    public void setIndexes(List<IndexInfo> list) {
        this.indexes = list;
    }

    public List<SchemaDetail> getDetails() {
        return details;
    }

    public void setTriggers(List<TriggerDef> list) {
        this.triggers = list;
    }

    public List<IndexInfo> getIndexes() {
        return indexes;
    }

    public List<TriggerDef> getTriggers() {
        return triggers;
    }

    @Override
    public String toString() {
        // Anything that renders this object as text shows displayName rather than name; it is null
        // until setDisplayName.
        return displayName;
    }
}
