/*
 * Recomputes and re-sorts the query only when the store version the calling thread sees has moved,
 * comparing fields in order, with nulls first when ascending.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Realm: live query results, sorted as asked. A read sees the store as the calling
 * thread does (see {@link RealmStore#version()}).
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E>
        implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private final String[] fieldNames;
    private final Sort[] sortOrders;
    private List<E> snapshot;
    private long snapshotVersion = -1;

    RealmResults(RealmQuery<E> query, String[] fieldNames, Sort[] sortOrders) {
        this.query = query;
        this.fieldNames = fieldNames;
        this.sortOrders = sortOrders;
    }

    private synchronized List<E> current() {
        long version = RealmStore.INSTANCE.version();
        if (snapshot == null || version != snapshotVersion) {
            List<E> found = query.evaluate();
            Collections.sort(found, new Comparator<E>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(E left, E right) {
                    for (int i = 0; i < fieldNames.length; i++) {
                        Comparable<Object> a = (Comparable<Object>) RealmQuery.read(left, fieldNames[i]);
                        Object b = RealmQuery.read(right, fieldNames[i]);
                        int result = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
                        if (result != 0) {
                            return sortOrders[i] == Sort.ASCENDING ? result : -result;
                        }
                    }
                    return 0;
                }
            });
            snapshot = found;
            snapshotVersion = version;
        }
        return snapshot;
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return new RealmResults<>(query, new String[]{fieldName1, fieldName2},
                new Sort[]{sortOrder1, sortOrder2});
    }

    public boolean deleteAllFromRealm() {
        // No write transaction is needed here, unlike Realm, which throws IllegalStateException
        // outside one.
        List<E> all = new ArrayList<>(current());
        for (E object : all) {
            RealmStore.INSTANCE.remove(object);
        }
        return !all.isEmpty();
    }

    public void deleteFromRealm(int location) {
        RealmStore.INSTANCE.remove(get(location));
    }

    public void addChangeListener(final RealmChangeListener<RealmResults<E>> listener) {
        RealmStore.INSTANCE.addListener(this, listener, new Runnable() {
            @Override
            public void run() {
                listener.onChange(RealmResults.this);
            }
        });
    }
}
