package com.ralberia.sqliteprime.types;

public enum SqlKeyword {
    /**
     * toString returns the text, so GROUPBY, ORDERBY and INSERTINTO print with a space.
     */
    SELECT("SELECT"), FROM("FROM"), WHERE("WHERE"), GROUPBY("GROUP BY"), HAVING("HAVING"), ORDERBY("ORDER BY"),
    DISTINCT("DISTINCT"), INSERTINTO("INSERT INTO"), UPDATE("UPDATE"), CREATE("CREATE"), DROP("DROP"), DELETE("DELETE");

    private final String text;

    SqlKeyword(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
