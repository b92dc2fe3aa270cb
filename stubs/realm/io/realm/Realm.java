/*
 * Hands out handles on one shared in-memory store; writes take the store's lock and async ones run
 * on one background thread.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Stand-in for Realm (the served library cannot load on the JVM): a handle on the in-memory store
 * that all instances and threads share. Only the members that the app calls are here.
 */
public class Realm {

    private static final ExecutorService asyncWriter = Executors.newSingleThreadExecutor();
    private static Context initContext;

    private final RealmStore store = RealmStore.INSTANCE;
    private boolean closed = false;

    /**
     * Called by each new application. The store lives in memory, so a new application (a new
     * process) starts with an empty one.
     */
    public static synchronized void init(Context context) {
        // Unlike Realm, which keeps data in a file, a new application context empties the store.
        Context application = context.getApplicationContext();
        if (initContext != application) {
            RealmStore.INSTANCE.reset();
            initContext = application;
        }
    }

    public static Realm getDefaultInstance() {
        // A new handle per call, unlike Realm's cached per-thread instance.
        return new Realm();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        checkOpen();
        store.writeLock.lock();
    }

    public void commitTransaction() {
        store.notifyListeners();
        store.writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // Earlier changes stay stored, unlike Realm, which cancels the transaction and rolls
            // them back.
            store.writeLock.unlock();
            throw e;
        }
        commitTransaction();
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    /**
     * Runs the transaction on a background thread; the callbacks run on the calling thread's
     * looper.
     */
    public void executeTransactionAsync(final Transaction transaction,
                                        final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        checkOpen();
        Looper looper = Looper.myLooper();
        final Handler handler = looper != null ? new Handler(looper) : null;
        asyncWriter.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.executeTransaction(transaction);
                    if (onSuccess != null && handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onSuccess.onSuccess();
                            }
                        });
                    }
                } catch (final Throwable error) {
                    if (onError != null && handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onError.onError(error);
                            }
                        });
                    } else {
                        android.util.Log.e("Realm", "Async transaction failed", error);
                    }
                } finally {
                    realm.close();
                }
            }
        });
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        // Works outside a transaction, unlike Realm, which throws IllegalStateException.
        E object = newInstance(clazz);
        store.add(object);
        return object;
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        List<Field> keys = FieldUtils.getFieldsListWithAnnotation(clazz, PrimaryKey.class);
        if (keys.isEmpty()) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
        }
        E object = newInstance(clazz);
        try {
            FieldUtils.writeField(keys.get(0), object, primaryKeyValue, true);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        store.add(object);
        return object;
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        // Stores and returns this very object without needing a transaction, unlike Realm, which
        // returns a managed copy.
        store.add(object);
        return object;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.clear(clazz);
    }

    public void addChangeListener(final RealmChangeListener<Realm> listener) {
        checkOpen();
        store.addListener(this, listener, new Runnable() {
            @Override
            public void run() {
                listener.onChange(Realm.this);
            }
        });
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        store.removeListener(this, listener);
    }

    public void close() {
        store.removeListener(this, null);
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getSimpleName(), e);
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
