// Stand-in for Realm (see README: stubs/io/realm): live results, evaluated again on each read so
// that they follow later changes.
package io.realm;

import java.util.AbstractList;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    RealmStore store() {
        return query.store();
    }

    @Override
    public E get(int location) {
        return query.find(sortField, sortOrder).get(location);
    }

    @Override
    public int size() {
        return query.find(sortField, sortOrder).size();
    }

    /**
     * No write transaction is required here, unlike Realm, which throws outside one.
     */
    public boolean deleteAllFromRealm() {
        boolean deleted = false;
        for (E object : query.find(null, null)) {
            ((RealmObject) object).deleteFromRealm();
            deleted = true;
        }
        return deleted;
    }
}
