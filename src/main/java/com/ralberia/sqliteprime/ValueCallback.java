/*
 * Single-method callback that hands one typed value to its receiver.
 */
package com.ralberia.sqliteprime;

public interface ValueCallback<T> { void setPresenter(T value); }
