package io.realm.internal;

/**
 * Stand-in for Realm: the interface of the generated proxy classes. The in-memory store makes no
 * proxies, so no object implements it.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
