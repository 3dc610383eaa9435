// Stand-in for Realm (see README: stubs/io/realm): the untyped view a migration gets.
package io.realm;

public class DynamicRealm {
    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public void deleteAll() {
        store.deleteAll();
    }
}
