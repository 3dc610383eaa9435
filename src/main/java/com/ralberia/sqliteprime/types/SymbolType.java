package com.ralberia.sqliteprime.types;

public enum SymbolType {
    /**
     * toString returns the symbol itself. Declaration order is the order of the symbol buttons.
     */
    ASTERISK("*"), COMMA(","), OPEN_PARENTHESIS("("), CLOSE_PARENTHESIS(")"), EQUALS("="), NOT_EQUALS("!="),
    LESS_THAN("<"), GREATER_THAN(">"), SINGLE_QUOTE("'"), DOUBLE_QUOTE("\""), PERCENT("%"), DOT("."), SEMICOLON(";");

    private final String text;

    SymbolType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
