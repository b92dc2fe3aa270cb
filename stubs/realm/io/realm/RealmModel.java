package io.realm;

/**
 * Stand-in for Realm: marks the classes that the in-memory store keeps.
 */
public interface RealmModel {
}
