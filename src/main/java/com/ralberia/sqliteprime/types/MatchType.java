/*
 * How search text matches a field; the search dialog maps its spinner positions to this order.
 */
package com.ralberia.sqliteprime.types;

public enum MatchType {
    ANY_PART_OF_FIELD,
    WHOLE_FIELD,
    START_OF_FIELD,
    END_OF_FIELD,
    WILDCARD;
}
