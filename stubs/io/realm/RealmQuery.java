// Stand-in for Realm (see README: stubs/io/realm): a query over the objects of one model class.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final RealmStore store;
    private final Class<E> clazz;
    private final List<String[]> conditions = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // A field name the model lacks fails only when the query is evaluated, unlike Realm, which
        // throws in equalTo.
        conditions.add(new String[]{fieldName, value});
        return this;
    }

    public E findFirst() {
        List<E> found = find(null, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(this, fieldName, sortOrder);
    }

    RealmStore store() {
        return store;
    }

    /** Evaluates the query against the objects stored now. */
    @SuppressWarnings("unchecked")
    List<E> find(String sortField, Sort sortOrder) {
        List<E> result = new ArrayList<>();
        for (RealmObject object : store.all(clazz)) {
            boolean matches = true;
            for (String[] condition : conditions) {
                matches &= Objects.equals(RealmStore.read(object, condition[0]), condition[1]);
            }
            if (matches) {
                result.add((E) object);
            }
        }
        if (sortField != null) {
            Comparator<E> comparator = Comparator.comparing(
                    e -> (Comparable<Object>) RealmStore.read(e, sortField),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            result.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        }
        return result;
    }
}
