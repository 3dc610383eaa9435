/*
 * Describes a named item with a size, a ratio and a last-modified time, ordered by a separate sort
 * key. compareTo delegates to compareBySortKey, which compares keys ignoring case, so every item
 * must have its sortKey set before sorting.
 */
package com.ralberia.sqliteprime.schema;

import java.io.Serializable;

public class Item implements Serializable, Comparable {
    private String name;
    /**
     * Key compared case-insensitively when sorting
     */
    private String sortKey;

    private long size;

    private double ratio;

    private long lastModified;

    public int compareBySortKey(Item that) {
        // A null sortKey on either side throws NullPointerException; "apple" against "Banana"
        // gives a negative result.
        return this.sortKey.compareToIgnoreCase(that.sortKey);
    }

    public String getName() {
        return name;
    }

    public void setRatio(double v) {
        this.ratio = v;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getRatio() {
        return ratio;
    }

    public void setSortKey(String normalized) {
        this.sortKey = normalized;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable: a non-Item argument throws ClassCastException.
        return compareBySortKey((Item)o);
    }

    public String getSortKey() {
        return sortKey;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
