package io.realm;

/**
 * Stand-in for Realm: sort order of query results.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
