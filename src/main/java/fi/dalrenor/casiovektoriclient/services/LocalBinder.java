package fi.dalrenor.casiovektoriclient.services;

import android.os.Binder;

/**
 * Binder that holds a reference to a value of the generic type.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Set once at construction; getValue always returns this same reference.
     */
    final T value;

    public LocalBinder(T value){
        super();
        this.value = value;
    }

    public T getValue(){
        return value;
    }
}
