package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm (the served library cannot load on the JVM): the one in-memory store that
 * every {@link Realm} instance and thread shares. Objects are kept per class, in insertion order.
 */
final class RealmStore {

    static final RealmStore INSTANCE = new RealmStore();

    private final Map<Class<?>, List<RealmModel>> objects = new HashMap<>();
    /** One writer at a time, as in Realm. */
    final ReentrantLock writeLock = new ReentrantLock();
    /** Counts every change, so live results know when to look again. */
    private long version = 0;
    private final List<Registration> listeners = new ArrayList<>();

    private RealmStore() {
    }

    synchronized long version() {
        return version;
    }

    synchronized void add(RealmModel object) {
        List<RealmModel> list = objects.get(object.getClass());
        if (list == null) {
            list = new ArrayList<>();
            objects.put(object.getClass(), list);
        }
        if (!list.contains(object)) {
            list.add(object);
            version++;
        }
    }

    synchronized boolean remove(RealmModel object) {
        List<RealmModel> list = objects.get(object.getClass());
        boolean removed = list != null && list.remove(object);
        if (removed) {
            version++;
        }
        return removed;
    }

    synchronized void clear(Class<?> clazz) {
        objects.remove(clazz);
        version++;
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> all(Class<E> clazz) {
        List<RealmModel> list = objects.get(clazz);
        return list == null ? new ArrayList<E>() : new ArrayList<>((List<E>) list);
    }

    /** Drops everything, listeners included; for a clean start of the app. */
    synchronized void reset() {
        objects.clear();
        listeners.clear();
        version++;
    }

    /** Registers a callback that runs on the calling thread's looper after each commit. */
    synchronized void addListener(Object owner, Object listener, Runnable callback) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Change listeners need a thread with a Looper");
        }
        listeners.add(new Registration(owner, listener, new Handler(looper), callback));
    }

    synchronized void removeListener(Object owner, Object listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Registration r = listeners.get(i);
            if (r.owner == owner && (listener == null || r.listener == listener)) {
                listeners.remove(i);
            }
        }
    }

    /** Called after a commit: each listener hears of it on its own thread. */
    void notifyListeners() {
        List<Registration> copy;
        synchronized (this) {
            version++;
            copy = new ArrayList<>(listeners);
        }
        for (final Registration r : copy) {
            r.handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean registered;
                    synchronized (RealmStore.this) {
                        registered = listeners.contains(r);
                    }
                    if (registered) {
                        r.callback.run();
                    }
                }
            });
        }
    }

    private static final class Registration {
        final Object owner;
        final Object listener;
        final Handler handler;
        final Runnable callback;

        Registration(Object owner, Object listener, Handler handler, Runnable callback) {
            this.owner = owner;
            this.listener = listener;
            this.handler = handler;
            this.callback = callback;
        }
    }
}
