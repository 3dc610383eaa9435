/*
 * Base RecyclerView adapter over an ordered Realm collection that keeps it in realmList for
 * subclasses and passes true for both RealmRecyclerViewAdapter update flags, so changes to the
 * data refresh the list.
 */
package com.ralberia.sqliteprime.sections.query_creation;

import android.support.v7.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmModel;
import io.realm.RealmRecyclerViewAdapter;

abstract public class RealmListAdapter<T extends RealmModel, VH extends RecyclerView.ViewHolder>
        extends RealmRecyclerViewAdapter<T, VH> {
    protected OrderedRealmCollection<T> realmList;

    public RealmListAdapter(OrderedRealmCollection<T> data) {
        super(data, true, true);
        this.realmList = data;
    }

}
