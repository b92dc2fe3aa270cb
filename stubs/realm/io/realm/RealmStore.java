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
    /** The version that each looper thread has heard of: its live results show the store as of it. */
    private final Map<Looper, Long> heard = new HashMap<>();

    private RealmStore() {
    }

    /**
     * The version that the calling thread sees: the newest on a thread without a looper, else the
     * one that its looper has delivered, or its own last change.
     */
    synchronized long version() {
        Looper looper = Looper.myLooper();
        if (looper != null && !heard.containsKey(looper)) {
            heard.put(looper, version);
        }
        return looper == null ? version : heard.get(looper);
    }

    synchronized void add(RealmModel object) {
        List<RealmModel> list = objects.get(object.getClass());
        if (list == null) {
            list = new ArrayList<>();
            objects.put(object.getClass(), list);
        }
        if (!list.contains(object)) {
            list.add(object);
            changed();
        }
    }

    synchronized boolean remove(RealmModel object) {
        List<RealmModel> list = objects.get(object.getClass());
        boolean removed = list != null && list.remove(object);
        if (removed) {
            changed();
        }
        return removed;
    }

    synchronized void clear(Class<?> clazz) {
        objects.remove(clazz);
        changed();
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> all(Class<E> clazz) {
        List<RealmModel> list = objects.get(clazz);
        return list == null ? new ArrayList<E>() : new ArrayList<>((List<E>) list);
    }

    /** A change: the thread that makes it sees it at once. */
    private void changed() {
        version++;
        if (Looper.myLooper() != null) {
            heard.put(Looper.myLooper(), version);
        }
    }

    /** Drops everything, listeners included; for a clean start of the app. */
    synchronized void reset() {
        objects.clear();
        listeners.clear();
        heard.clear();
        version++;
    }

    /** Registers a callback that runs on the calling thread's looper after each commit. */
    synchronized void addListener(Object owner, Object listener, Runnable callback) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Change listeners need a thread with a Looper");
        }
        version();
        listeners.add(new Registration(owner, listener, looper, callback));
    }

    synchronized void removeListener(Object owner, Object listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Registration r = listeners.get(i);
            if (r.owner == owner && (listener == null || r.listener == listener)) {
                listeners.remove(i);
            }
        }
    }

    /**
     * Called after a commit. Each looper thread hears of it
     * when its looper delivers it: its live results change then, and its listeners run.
     */
    void notifyListeners() {
        List<Looper> loopers;
        synchronized (this) {
            changed();
            loopers = new ArrayList<>(heard.keySet());
        }
        for (final Looper looper : loopers) {
            boolean posted = new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    List<Registration> hearing = new ArrayList<>();
                    synchronized (RealmStore.this) {
                        heard.put(looper, version);
                        for (Registration r : listeners) {
                            if (r.looper == looper) {
                                hearing.add(r);
                            }
                        }
                    }
                    for (Registration r : hearing) {
                        boolean registered;
                        synchronized (RealmStore.this) {
                            registered = listeners.contains(r);
                        }
                        if (registered) {
                            r.callback.run();
                        }
                    }
                }
            });
            if (!posted) {
                synchronized (this) {
                    heard.remove(looper);
                }
            }
        }
    }

    private static final class Registration {
        final Object owner;
        final Object listener;
        final Looper looper;
        final Runnable callback;

        Registration(Object owner, Object listener, Looper looper, Runnable callback) {
            this.owner = owner;
            this.listener = listener;
            this.looper = looper;
            this.callback = callback;
        }
    }
}
