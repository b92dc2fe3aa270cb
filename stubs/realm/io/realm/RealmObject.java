package io.realm;

/**
 * Stand-in for Realm: base of the stored classes. The store keeps the objects themselves, so a
 * setter on a stored object changes what every query finds.
 */
public abstract class RealmObject implements RealmModel {

    /** Removes this object from the store. */
    public final void deleteFromRealm() {
        if (!RealmStore.INSTANCE.remove(this)) {
            throw new IllegalStateException("Object is not stored, or already deleted");
        }
    }
}
