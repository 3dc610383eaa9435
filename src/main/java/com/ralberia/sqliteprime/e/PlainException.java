package com.ralberia.sqliteprime.e;

/**
 * Checked exception with only the implicit no-argument constructor.
 */
public class PlainException extends Exception {}
