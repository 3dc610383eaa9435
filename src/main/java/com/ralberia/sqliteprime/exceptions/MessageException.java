package com.ralberia.sqliteprime.exceptions;

public class MessageException extends Exception {

    private String failedStatement;

    public MessageException() {}

    public MessageException(Throwable exception) {
        super(exception);
    }

    /**
     * The statement that failed. Null until setFailedStatement is called. After that, never
     * null, since null becomes "".
     */
    public String getFailedStatement() {
        return failedStatement;
    }

    public void setFailedStatement(String statement) {
        this.failedStatement = statement == null ? "" : statement;
    }
}
