package io.realm;

import java.util.List;

/**
 * Stand-in for Realm: an ordered collection of stored objects.
 */
public interface OrderedRealmCollection<E> extends List<E> {
}
