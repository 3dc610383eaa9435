/*
 * Checked exception with only the default constructor and no added fields.
 */
package com.ralberia.sqliteprime.exceptions;

public class PlainException extends Exception {}
