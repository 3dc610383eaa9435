// Stand-in for Realm (see README: stubs/io/realm). The in-memory store starts empty in every
// process, so no migration ever runs.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
