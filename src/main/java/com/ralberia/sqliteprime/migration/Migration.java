/*
 * Migrates between any two Realm schema versions by deleting every stored object.
 */
package com.ralberia.sqliteprime.migration;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class Migration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        realm.deleteAll();
    }
}
