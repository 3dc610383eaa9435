package com.ralberia.sqliteprime.loader;

import java.util.List;

/**
 * One loaded row: its position in the result and its cell values in column order.
 */
public class CellEvent {
    public final int position;
    public final List<String> values;

    public CellEvent(int position, List<String> values) {
        this.position = position;
        this.values = values;
    }
}
