// Stand-in for Realm (see README: stubs/io/realm).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
