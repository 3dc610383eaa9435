// Stand-in for Realm (see README: stubs/io/realm): base class of the model classes.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** The store that holds this object, or null while it is not managed. */
    transient RealmStore store;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("This object is not managed by Realm");
        }
        store.delete(this);
    }
}
