package io.realm;

/**
 * Stand-in for Realm: told on its own thread after each commit.
 */
public interface RealmChangeListener<T> {
    void onChange(T element);
}
