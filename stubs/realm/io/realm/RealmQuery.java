/*
 * Builds conditions that are tested against a fresh list of the class's stored objects each time
 * it is evaluated, in insertion order.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Stand-in for Realm: a query over one class of stored objects, reading fields by name.
 */
public class RealmQuery<E extends RealmModel> {

    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(final String fieldName, final Object value) {
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Object fieldValue = read(object, fieldName);
                return value == null ? fieldValue == null : value.equals(fieldValue);
            }
        });
        return this;
    }

    public RealmQuery<E> greaterThan(final String fieldName, final long value) {
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Object fieldValue = read(object, fieldName);
                // A non-numeric field just fails to match here, while Realm throws
                // IllegalArgumentException for it.
                return fieldValue instanceof Number && ((Number) fieldValue).longValue() > value;
            }
        });
        return this;
    }

    public E findFirst() {
        List<E> found = evaluate();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, new String[0], new Sort[0]);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAllSorted(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> findAllSorted(String[] fieldNames, Sort[] sortOrders) {
        return new RealmResults<>(this, fieldNames, sortOrders);
    }

    /** The stored objects that meet every condition, in insertion order. */
    List<E> evaluate() {
        List<E> result = new ArrayList<>();
        for (E object : RealmStore.INSTANCE.all(clazz)) {
            boolean matches = true;
            for (Condition condition : conditions) {
                matches &= condition.matches(object);
            }
            if (matches) {
                result.add(object);
            }
        }
        return result;
    }

    /** Reads a field by its declared name, from the class or one of its superclasses. */
    static Object read(Object object, String fieldName) {
        try {
            return FieldUtils.readField(object, fieldName, true);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Condition {
        boolean matches(Object object);
    }
}
