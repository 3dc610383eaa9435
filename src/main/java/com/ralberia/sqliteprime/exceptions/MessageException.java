package com.ralberia.sqliteprime.exceptions;

public class MessageException extends Exception {

    private String message;

    public MessageException() {}

    public MessageException(Throwable exception) {
        super(exception);
    }

    /**
     * Null until setErrorMessage is called. After that, never null, since null becomes "".
     */
    public String getErrorMessage() {
        return message;
    }

    public void setErrorMessage(String message) {
        this.message = message == null ? "" : message;
    }
}
