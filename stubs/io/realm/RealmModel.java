// Stand-in for Realm (see README: stubs/io/realm): the marker of model classes.
package io.realm;

public interface RealmModel {
}
