// Stand-in for Realm (see README: stubs/io/realm).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
