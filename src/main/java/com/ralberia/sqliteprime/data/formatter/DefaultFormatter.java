/*
 * An empty implementation of Formatter that declares no members of its own and adds no behaviour.
 */
package com.ralberia.sqliteprime.data.formatter;

public class DefaultFormatter implements Formatter {
}
